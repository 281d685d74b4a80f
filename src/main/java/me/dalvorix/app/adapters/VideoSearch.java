/*
 * Models a video result: an id, a name made usable as an .mp4 file name, search terms, an optional
 * thumbnail, and byte counts for the total size and the bytes already on disk. parse and
 * parseFeatured build instances from parenthesised, delimited strings and take the read count from
 * a same-named file in the download folder. compareTo puts not-downloaded entries first, then
 * orders by name, while equality and hashing use only the id.
 */
package me.dalvorix.app.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;

import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.exception.VideoTonezException;
import me.dalvorix.app.utils.StringTokenizer;

public class VideoSearch implements Comparable<VideoSearch> {
	private String id;
	private String name;
	private String terms;
	private Bitmap thumb;
	private String thumbUrl;
	/**
	 * A value of -1 in fileSize and read means unknown or not downloaded, and compareTo relies on
	 * that sentinel.
	 */
	private long fileSize = -1;
	private long read = -1;
	public int featuredFails = 0;
	NumberFormat format = NumberFormat.getPercentInstance();
	
	/**
	 * Used by the parse methods, which fill fields through setters, so names parsed there are not
	 * sanitized or given the .mp4 suffix.
	 */
	private VideoSearch() {
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);
	}
	
	public VideoSearch(String id, String terms,String name,String thumbUrl) {
		this.id = id;
		this.terms = terms;
		this.name = name;
		this.fileSize = -1;
		// The name must be non-null and at least four characters long for this suffix check.
		// Example: "a:b?" gains ".mp4", then ":" becomes ";" and "?" is dropped, giving "a;b.mp4".
		if (! this.name.substring(name.length() - 4).toLowerCase().equals(".mp4")) this.name += ".mp4";
		this.name = this.name.replace("\\"," ");
		this.name = this.name.replace("/"," ");
		this.name = this.name.replace(":",";");
		this.name = this.name.replace("*","+");
		this.name = this.name.replace("?","");
		this.name = this.name.replace("\"","''");
		this.name = this.name.replace("<","[");
		this.name = this.name.replace(">","]");
		this.name = this.name.replace("|"," ");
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
	
	public String getPercent() {
		// This is read as a fraction of fileSize; for example, 512 of 2048 bytes gives 0.25 before
		// percent formatting.
		double p = (1.0 * this.read) / this.fileSize;
		return this.format.format(p);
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
	 * This blocks the calling thread for the network round trip. The input stream is closed and
	 * the connection disconnected whether or not decoding succeeds.
	 */
	public void setThumb(String url){
		HttpURLConnection connection = null;
		try {
			URL myImageURL = new URL(url);

			connection = (HttpURLConnection) myImageURL.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			try {
				this.thumb = BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
		} catch (Exception e) {
			// Thumbnail stays unset on failure
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public int compareTo(VideoSearch another) {
		// Example: an entry with read 100 compares greater than one with read -1, so downloaded
		// entries sort last. Two entries in the same state fall back to case-insensitive name
		// order.
		if (read != -1 && another.read == -1) return 1;
		if (read == -1 && another.read != -1) return -1;
		try {
			return name.toString().compareToIgnoreCase(another.getName().toString());
		} catch (Exception e) {
			return 0;			
		}
	}
	
	public String toString() {
		return "(" + id + ":" + name + ":" + terms + ")";
	}
	
	/**
	 * Expects "(id;name;terms;size)" with exactly four tokens. Any failure inside, including a
	 * non-numeric size, is rethrown as VideoTonezException.
	 */
	public static VideoSearch parse(String input)
			throws VideoTonezException {
		if (!input.startsWith("(") || !input.endsWith(")"))
			throw new VideoTonezException("Invalid Contact Input String.");
		String body = input.substring(1, input.length() - 1);
		VideoSearch search = new VideoSearch();
		StringTokenizer tk = new StringTokenizer(body, ";");
		
		if (tk.countTokens() != 4 )
			throw new VideoTonezException("Invalid Input String.");
		try {
			// id
			search.setId(tk.nextToken());
						
			// name
			search.setName(tk.nextToken());
			
			// terms
			String terms = tk.nextToken();
			search.setTerms(terms);
			
			//Bitmap thumb	
			search.setThumb(terms);
			
			//Size
			search.setFileSize(Long.parseLong(tk.nextToken()));
			
			//Assume not downloaded
			search.setRead(-1);
			
			File f = ConfigParams.getDownloadFolder();
			
			if (f != null) {
				File file = new File(f, search.getName().trim());
					if (file != null && file.exists()){
					 search.setRead(file.length());
				}
			}
		
		} catch (Exception e) {
			throw new VideoTonezException("Invalid Input String.");
		}
		return search;
	}
	
	/**
	 * Same as parse, but for "(id:name:size)" with three colon-separated tokens and no terms or
	 * thumbnail.
	 */
	public static VideoSearch parseFeatured(String input)
			throws VideoTonezException {
		if (!input.startsWith("(") || !input.endsWith(")"))
			throw new VideoTonezException("Invalid Contact Input String.");
		String body = input.substring(1, input.length() - 1);
		VideoSearch search = new VideoSearch();
		StringTokenizer tk = new StringTokenizer(body, ":");
		
		if (tk.countTokens() != 3 )
			throw new VideoTonezException("Invalid Input String.");
		try {
			// id
			search.setId(tk.nextToken());
						
			// name
			search.setName(tk.nextToken());
			
			//Size
			search.setFileSize(Long.parseLong(tk.nextToken()));
			
			//Assume not downloaded
			search.setRead(-1);
			
			File f = ConfigParams.getDownloadFolder();
			
			if (f != null) {
				File file = new File(f, search.getName().trim());
					if (file != null && file.exists()){
					 search.setRead(file.length());
				}
			}
		
		} catch (Exception e) {
			throw new VideoTonezException("Invalid Input String.");
		}
		return search;
	}

	/**
	 * Hashes only the id, matching equals, so results with the same id count as one in hash-based
	 * collections whatever their name or progress.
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
