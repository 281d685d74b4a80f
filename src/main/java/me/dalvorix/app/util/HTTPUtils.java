/*
 * Loads images over HTTP through an on-disk file cache, and parses XML fetched from a URL with a
 * SAX handler. readBitmap first looks in the cache folder for a file of the given name; on a miss
 * it downloads, copies the whole response into that file through cache, then decodes from the file
 * with fromCache. The thumb readers call readBitmap up to five times until a bitmap comes back,
 * naming the file after the album id so later calls hit the cache. Errors are swallowed and show
 * up only as a null result. parseXML feeds a URL's stream to the caller's handler and returns what
 * the handler collected.
 */
package me.dalvorix.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import me.dalvorix.app.configuration.StaticConfigs;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HTTPUtils {

	/**
	 * A null id returns null without touching the network; the test attempts-- > 0 lets the body
	 * run for the values 5, 4, 3, 2, 1, so five tries at most.
	 */
	public static Bitmap readAlbumThumb(Long idAlbum){
		Bitmap result = null;
		if(idAlbum != null){
			String urlString = StaticConfigs.THUMB_DOWNLOAD_URL + "?idAlbum=" + idAlbum;
			
			int attempts = 5;
			while (attempts-- > 0) {
				result = readBitmap(urlString, "album_" + idAlbum + ".png");
				if(result != null)
					break;
			}
		}
		return result;
	}
	
	/**
	 * The caller gives the URL and the id only names the cache file, so a null id gives the file
	 * "album_null.png".
	 */
	public static Bitmap readAlbumThumbbg(String urlString, Long idAlbum){
		int attempts = 5;
		Bitmap result = null;
		while (attempts-- > 0) {
			result = readBitmap(urlString, "album_" + idAlbum + ".png");
			if (result != null)
				break;
		}

		return result;
	}
	
	/**
	 * The URL goes through StaticConfigs.url before it is opened; the result is null when neither
	 * the cache nor the download yields a decodable image.
	 */
	public static Bitmap readBitmap(String urlString, String filenameId){
		// try the file cache
		Bitmap result = fromCache(filenameId);
		
		if (result == null) {
			// else download from the network
			InputStream is = null;
			try {
				URL url = new URL(StaticConfigs.url(urlString));
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				is = urlConnection.getInputStream();
				// the stream is consumed by the cache, so decode from the cached file
				if (cache(is, filenameId)) {
					result = fromCache(filenameId);
				}

			} catch (Throwable e) {

			} finally {
				// Closing in finally releases the stream whether the copy succeeded or threw.
				if (is != null) {
					try {
						is.close();
					} catch (Throwable e) {

					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Copies the stream into the cache file in 1024-byte chunks until read returns -1, replacing
	 * any earlier content, and returns true only when the whole stream was written.
	 */
	private static boolean cache(final InputStream is, final String filenameId) {
		boolean result = false;
		byte bufferBits[] = new byte[1024];

		File memoryCacheFile = null;
		FileOutputStream fos = null;
		memoryCacheFile = new File(StaticConfigs.getDownloadFolder("cache_img"), filenameId);

		try {
			int length;
			if (!memoryCacheFile.exists()) {
				memoryCacheFile.createNewFile();
			}

			fos = new FileOutputStream(memoryCacheFile);
			while ((length = is.read(bufferBits)) != -1) {
				fos.write(bufferBits, 0, length);
			}

			result = true;
		} catch (final Throwable e) {

		} finally {
			try {
				fos.close();
			} catch (final Throwable e) {
			}
		}

		return result;
	}
	
	/**
	 * Returns null when the file is missing or unreadable.
	 */
	public static Bitmap fromCache(final String filenameId) {
		Bitmap result = null;
		File memoryCacheFile = null;
		FileInputStream is = null;

		try {
			memoryCacheFile = new File(StaticConfigs.getDownloadFolder("cache_img"), filenameId);
			if (memoryCacheFile.exists()
					&& memoryCacheFile.canRead()) {

				is = new FileInputStream(memoryCacheFile);
				result = BitmapFactory.decodeStream(is);

			}
		} catch (Exception e) {
			Log.i("MT", "Error> " + e.getMessage());
			// Removing the file makes the next readBitmap miss the cache and download again.
			if (memoryCacheFile != null && memoryCacheFile.exists()){
				Log.i("MT", "Deleting " + memoryCacheFile.getName());
				memoryCacheFile.delete();
			}
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {

				}
			}
		}

		return result;
	}
	
	/**
	 * The handler receives SAX events while the stream is read, and getResult is called only after
	 * parse returns; any failure leaves the result null.
	 */
	public static <T> T parseXML(String urlString, XMLHandler<T> handler){
		T result = null;
		InputStream in = null;
		
		try{
	        /* Create a URL we want to load some xml-data from. */
	        URL url = new URL(StaticConfigs.url(urlString));

	        /* Get a SAXParser from the SAXParserFactory. */
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();

	        /* Get the XMLReader of the SAXParser we created. */
	        XMLReader xr = sp.getXMLReader();
	        /* Do not resolve external entities, where the reader supports it. */
	        try {
	        	// Either call can throw when the reader does not know the feature, and the empty
	        	// catch lets parsing go on with the reader's defaults.
	        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (SAXException e) {
	        }
	        /* Apply the ContentHandler to the XML-Reader*/
	        xr.setContentHandler(handler);
	        
	        /* Parse the xml-data from our URL. */
	        in = url.openStream();
	        InputSource is = new InputSource(in);
			xr.parse(is);
			/* Parsing has finished. */
	        
	        /* The handler now provides the parsed data to us. */
	        result = handler.getResult();
		}catch (Exception e) {
			Log.i("MT", "Error> " + e.getMessage());  
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		
		return result;
	}
}
