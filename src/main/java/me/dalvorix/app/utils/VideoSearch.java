/*
 * Holds one downloadable video from a search: id, search terms, a file name made safe to use as an
 * .mp4 file name, a thumbnail, and download progress as total size against bytes already on disk.
 * parse reads four ';'-separated fields and parseFeatured reads three ':'-separated fields, each
 * wrapped in parentheses. Both set the bytes read to the length of a same-named file in the
 * download folder, or to -1 when there is none. Items sort with the ones not yet on disk first,
 * then by name. Equality and hash use the id only.
 */
package me.dalvorix.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.StringTokenizer;

import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.exception.VideoTonezException;

public class VideoSearch implements Comparable<VideoSearch> {

    private String id;
    private String terms;
    private String name;
    private Bitmap thumb;
    private String thumbUrl;
    /**
     * -1 means the size is not known.
     */
    private long fileSize = -1;
    /**
     * -1 means no local file was found.
     */
    private long read = -1;

    public int featuredFails = 0;

    /**
     * Two fraction digits are set only in the private constructor used by the parsers; objects
     * made with the public constructor keep the percent formatter's default digits.
     */
    NumberFormat format = NumberFormat.getPercentInstance();

    private VideoSearch() {
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
    }

    /**
     * name must be non-null. ".mp4" is appended unless the name already ends with it in any case,
     * and only then are the forbidden characters replaced, so "a:b?" becomes "a;b.mp4".
     */
    public VideoSearch(String id, String terms, String name, String thumbUrl) {
        this.id = id;
        this.terms = terms;
        this.name = name;
        this.fileSize = -1;

        if (!this.name.toLowerCase().endsWith(".mp4")) {
            this.name += ".mp4";
        }

        // El slash, los dos puntos, el asterisco, el signo de interrogación, las
        // comillas dobles, los signos de menor que y mayor que, y la barra
        // vertical no se pueden usar.
        this.name = this.name.replace("\\", " ");
        this.name = this.name.replace("/", " ");
        this.name = this.name.replace(":", ";");
        this.name = this.name.replace("*", "+");
        this.name = this.name.replace("?", "");
        this.name = this.name.replace("\"", "''");
        this.name = this.name.replace("<", "[");
        this.name = this.name.replace(">", "]");
        this.name = this.name.replace("|", " ");

        this.thumbUrl = thumbUrl;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getRead() {
        return read;
    }

    public void setRead(long read) {
        this.read = read;
    }

    /**
     * Gives the share of bytes already read, for example read 512 and fileSize 1024 give 0.5,
     * shown as 50.00% when two fraction digits are set.
     */
    public String getPercent() {
        double p = 1.0 * read / fileSize;
        return format.format(p);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public Bitmap getThumb() {
        return thumb;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    /**
     * Fetches and decodes the image on the calling thread and blocks until it is done. Any failure
     * is swallowed and leaves the old thumbnail, but a stream that does not decode can set it to
     * null. The connection is always closed in finally.
     */
    public void setThumb(String url) {
        HttpURLConnection connection = null;
        try {
            URL myImageURL = new URL(url);
            connection = (HttpURLConnection) myImageURL.openConnection();

            connection.setDoInput(true);

            connection.connect();
            InputStream input = connection.getInputStream();

            try {
                thumb = BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }

        } catch (Exception e) {

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Items with read -1 sort before ones with a local file, and within each group names compare
     * ignoring case. An exception during the name comparison leaves the result at 0.
     */
    @Override
    public int compareTo(VideoSearch another) {

        int result;

        if (read != -1 && another.read == -1) {
            result = 1;
        } else if (read == -1 && another.read != -1) {
            result = -1;
        } else {
            result = 0;
            try {
                result = name.toString().compareToIgnoreCase(another.getName().toString());
            } catch (Exception e) {
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "(" + id + ":" + name + ":" + terms + ")";
    }

    /**
     * Expects "(id;name;terms;size)". StringTokenizer skips empty fields, so "(a;;b;5)" yields
     * three tokens and is rejected. The name is set as given, without the constructor's cleanup.
     */
    public static VideoSearch parse(String input) throws VideoTonezException {

        if (!input.startsWith("(") || !input.endsWith(")")) {
            // Error
            throw new VideoTonezException("Invalid Contact Input String.");
        }

        String body = input.substring(1, input.length() - 1);
        VideoSearch search = new VideoSearch();
        StringTokenizer tk = new StringTokenizer(body, ";");
        if (tk.countTokens() != 4) {
            // Error
            throw new VideoTonezException("Invalid Input String.");
        }

        try {
            search.setId(tk.nextToken());
            search.setName(tk.nextToken());
            String terms = tk.nextToken();
            search.setTerms(terms);
            // The terms field is also used as the thumbnail URL, so parsing makes a network
            // request; setThumb swallows its own failures, so a bad URL does not reject the input.
            search.setThumb(terms);
            search.setFileSize(Long.parseLong(tk.nextToken()));

            search.setRead(-1);

            // If a file with the trimmed name already exists, its length becomes the progress, for
            // example 300 bytes on disk of a 1000-byte size reads as 30.00%.
            File f = ConfigParams.getDownloadFolder();
            if (f != null) {
                File file = new File(f, search.getName().trim());
                if (file != null && file.exists()) {
                    search.setRead(file.length());
                }
            }

        } catch (Exception e) {
            // Error
            throw new VideoTonezException("Invalid Input String.");
        }

        return search;
    }

    /**
     * Expects "(id:name:size)", for example "(42:song.mp4:1000)" gives id "42", name "song.mp4"
     * and fileSize 1000. No thumbnail is fetched and terms stays null.
     */
    public static VideoSearch parseFeatured(String input) throws VideoTonezException {

        if (!input.startsWith("(") || !input.endsWith(")")) {
            // Error
            throw new VideoTonezException("Invalid Contact Input String.");
        }

        String body = input.substring(1, input.length() - 1);
        VideoSearch search = new VideoSearch();
        StringTokenizer tk = new StringTokenizer(body, ":");
        if (tk.countTokens() != 3) {
            // Error
            throw new VideoTonezException("Invalid Input String.");
        }

        try {
            search.setId(tk.nextToken());
            search.setName(tk.nextToken());
            search.setFileSize(Long.parseLong(tk.nextToken()));

            search.setRead(-1);

            File f = ConfigParams.getDownloadFolder();
            if (f != null) {
                File file = new File(f, search.getName().trim());
                if (file != null && file.exists()) {
                    search.setRead(file.length());
                }
            }

        } catch (Exception e) {
            // Error
            throw new VideoTonezException("Invalid Input String.");
        }

        return search;
    }

    /**
     * Uses only the id, matching equals; compareTo orders by read and name instead, so two items
     * can compare as 0 without being equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VideoSearch other = (VideoSearch) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }
}
