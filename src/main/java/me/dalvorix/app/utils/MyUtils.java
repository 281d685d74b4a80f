/*
 * Static helpers for dialogs, text formatting, bitmap scaling and decoding, input checks, and
 * network and file I/O, several of them built around a splash image cached in the download folder.
 * saveSplashToCache writes the image and its URL into an sp_cache subfolder that
 * readSplashBitmapCache and readSplashUrlCache read back. The I/O helpers catch exceptions and
 * report failure through null, false, an empty string or an error-text line rather than throwing.
 */
package me.dalvorix.app.utils;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.ContactsContract;
import android.text.util.Linkify;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.configuration.StaticConfigs;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MyUtils {

	/**
	 * A null title leaves the dialog untitled and a null button leaves it without buttons; the
	 * empty listener means a press only dismisses the dialog.
	 */
	public static void showAlert(Context context, String title, String text, String button) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		if (title != null) {
			alertBuilder.setTitle(title);
		}
		alertBuilder.setMessage(text);
		if (button != null) {
			alertBuilder.setPositiveButton(button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		alertBuilder.create().show();
	}

	/**
	 * Resource-ID variant: -1 stands for no title or no button, while the message ID is always
	 * applied.
	 */
	public static void showAlert(Context context, int title, int text, int button) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		if (title != -1) {
			alertBuilder.setTitle(title);
		}
		alertBuilder.setMessage(text);
		if (button != -1) {
			alertBuilder.setPositiveButton(button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		alertBuilder.create().show();
	}

	/**
	 * Takes milliseconds and drops the remainder below a second; hours appear only when nonzero.
	 * Example: 3725000 gives s=3725, then m=62 and s=5, then h=1 and m=2, so "01:02:05"; 65000
	 * gives "01:05".
	 */
	public static String formatTime(int tm) {
		int h = 0, m = 0;
		int s = tm / 1000;
		if (s >= 60) {
			m = s / 60;
			s = s % 60;
		}
		if (m >= 60) {
			h = m / 60;
			m = m % 60;
		}
		
		// Locale number format padded to at least two digits, so single-digit parts print as 05.
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumIntegerDigits(2);
		
		if (h > 0) {
			return nf.format(h) + ":" + nf.format(m) + ":" + nf.format(s);
		} else {
			return nf.format(m) + ":" + nf.format(s);
		}
	}

	/**
	 * Splits on single spaces, so runs of spaces yield empty words that capitalize returns
	 * unchanged and the original spacing is kept: "ab  cd" becomes "Ab  Cd". Only first letters
	 * are raised, the rest left as is: "hELLO" becomes "HELLO".
	 */
	public static String title(String str) {
		String title = "";
		String[] words = str.trim().split(" ");
		if (words.length > 0) {
			title += capitalize(words[0]);
		}
		for (int i = 1; i < words.length; i++) {
			title += " " + capitalize(words[i]);
		}
		return title;
	}
	
	private static String capitalize(String word) {
		if (word == null || word.length() == 0)
			return word;
		if (word.length() == 1) {
			word = word.toUpperCase();
		} else {
			word = ("" + word.charAt(0)).toUpperCase() + word.substring(1);
		}
		return word;
	}

	/**
	 * Square variant: scales and center-crops to newWidth by newWidth.
	 */
	public static Bitmap resizeBitmat(Bitmap bm, int newWidth) {
		return resizeBitmat(bm, newWidth, newWidth);
	}

	/**
	 * Both scale factors are taken against the shorter side, so each scaled dimension is at least
	 * its target and the second createBitmap crops the center. Example: 400x300 to 100x100 uses
	 * m=300 and factor 1/3, giving about 133x100, then a crop starting at x=16, y=0.
	 */
	public static Bitmap resizeBitmat(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		int m = Math.min(width, height);
		float scaleWidth = ((float) newWidth) / m;
		float scaleHeight = ((float) newHeight) / m;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap bmp = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return Bitmap.createBitmap(bmp, Math.max(0, (bmp.getWidth() - newWidth) / 2), Math.max(0, (bmp.getHeight() - newHeight) / 2), newWidth, newHeight);
	}

	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	public static boolean validateEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	/**
	 * Runs Linkify's phone match filter over the whole string, so acceptance follows that filter's
	 * rule rather than a pattern defined here.
	 */
	public static boolean validatePhoneNumber(String phone) {
		return Linkify.sPhoneNumberMatchFilter.acceptMatch(phone, 0, phone.length());
	}

	/**
	 * Decodes a contact's photo in two passes: a bounds-only decode reads its size, then the
	 * stream is reopened, since the first pass consumed it, and decoded with a power-of-two sample
	 * size. Returns null when the contact has no photo or anything fails.
	 */
	public static Bitmap decodeStream(ContentResolver res, long id, int reqSize) {
		try {
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(res, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
			if (input != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(input, null, options);
				input.close();

				// Calculate inSampleSize
				int inSampleSize = 1;
				// Sampling applies only when both sides exceed reqSize; the shorter side over
				// reqSize is rounded to the nearest power of two, so 600x800 with reqSize 100
				// gives ratio 6, log2 about 2.58, rounded to 3, sample 8 and a 75x100 result that
				// can fall below reqSize.
				if (options.outHeight > reqSize && options.outWidth > reqSize) {
					final int halfHeight = Math.min(options.outHeight, options.outWidth);
					final double heightRatio = (double) halfHeight / (double) reqSize;
					final double power = (int) Math.round(Math.log(heightRatio) / Math.log(2));
					inSampleSize = (int) Math.pow(2, power);
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = inSampleSize;

				input = ContactsContract.Contacts.openContactPhotoInputStream(res, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
				Bitmap bm = BitmapFactory.decodeStream(input, null, options);
				input.close();
				return bm;
			}
		} catch (Exception ex) {

		}
		return null;
	}

	/**
	 * Same two-pass sampled decode over a byte array; a fresh ByteArrayInputStream is needed for
	 * the second pass because the bounds decode read the first to its end.
	 */
	public static Bitmap decodeStream(byte[] data, int reqSize) {
		try {
			InputStream input = new ByteArrayInputStream(data);
			if (input != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(input, null, options);
				input.close();

				// Calculate inSampleSize
				int inSampleSize = 1;
				if (options.outHeight > reqSize && options.outWidth > reqSize) {
					final int halfHeight = Math.min(options.outHeight, options.outWidth);

					final double heightRatio = (double) halfHeight / (double) reqSize;
					final double power = (int) Math.round(Math.log(heightRatio) / Math.log(2));
					inSampleSize = (int) Math.pow(2, power);
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = inSampleSize;

				input = new ByteArrayInputStream(data);
				Bitmap bm = BitmapFactory.decodeStream(input, null, options);
				input.close();
				return bm;
			}
		} catch (Exception ex) {

		}
		return null;
	}

	/**
	 * POSTs the user's email and location as a form-encoded body and returns the first line of the
	 * response, or null on any failure; the address goes through StaticConfigs.url before use.
	 * getSplashData differs only in its REQ query value.
	 */
	public static String getBannerData(ConfigParams params) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(StaticConfigs.url("http://203.0.113.10:8080/GetAdContentExt.aspx?REQ=AD"));
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("userEmail", params.getUserEmail()));
			nameValuePairs.add(new BasicNameValuePair("userLocation", params.getUserLocation()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			DataInputStream in = null;
			try {
				in = new DataInputStream(response.getEntity().getContent());
				// The finally block still closes the stream after this return.
				return in.readLine();
			} catch (Exception e) {

			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (Exception e) {

		}
		return null;
	}

	public static String getSplashData(ConfigParams params) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(StaticConfigs.url("http://203.0.113.10:8080/GetAdContentExt.aspx?REQ=SP"));
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("userEmail", params.getUserEmail()));
			nameValuePairs.add(new BasicNameValuePair("userLocation", params.getUserLocation()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			DataInputStream in = null;
			try {
				in = new DataInputStream(response.getEntity().getContent());
				return in.readLine();
			} catch (Exception e) {

			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * On failure returns a line beginning "0 Operation failed. " followed by the exception message
	 * instead of null, so callers must check the text; null comes back only for an empty response
	 * body.
	 */
	public static String ReadLineFromURL(String urlString) {
		DataInputStream dis = null;
		try {
			URL url = new URL(urlString);
			URLConnection urlconn = url.openConnection();
			dis = new DataInputStream(urlconn.getInputStream());
			return dis.readLine();
		} catch (Exception e) {
			return ("0 Operation failed. " + e.getMessage());
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Returns "" when the file is missing or reading fails, and null when the file exists but is
	 * empty, since readLine returns null at end of stream.
	 */
	public static String readLineFromFile(String filePath) {
		String line = "";
		try {
			File f = new File(filePath);
			if (f != null && f.exists()) {
				InputStream inputStream = new FileInputStream(f);
				if (inputStream != null) {
					InputStreamReader inputreader = new InputStreamReader(inputStream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					line = buffreader.readLine();
				}
				inputStream.close();
			}
		} catch (Exception ex) {
		}
		return line;
	}

	/**
	 * Reads the URL that saveSplashToCache wrote next to the cached image.
	 */
	public static String readSplashUrlCache() {
		return readLineFromFile(ConfigParams.getDownloadFolder() + "/sp_cache/splash.url");
	}

	/**
	 * decodeFile returns null when the file is absent or not decodable, so null means there is no
	 * usable cached splash.
	 */
	public static Bitmap readSplashBitmapCache() {
		Bitmap bmp = null;
		try {
			String filePath = ConfigParams.getDownloadFolder() + "/sp_cache/splash.png";
			return BitmapFactory.decodeFile(filePath);
		} catch (Exception ex) {
		}
		return bmp;
	}

	/**
	 * Creates sp_cache if needed, writes the bitmap as PNG, whose quality argument is ignored
	 * because PNG is lossless, then overwrites splash.url with the URL; returns true only if both
	 * writes finish. Both writers are closed in finally whatever happens.
	 */
	public static boolean saveSplashToCache(Bitmap bmp, String url) {
		FileOutputStream fos = null;
		FileWriter fw = null;
		try {
			File directory = new File(ConfigParams.getDownloadFolder(), "sp_cache");
			if (directory != null && !directory.exists()) {
				directory.mkdirs();
			}
			File outputImageFile = new File(directory, "splash.png");
			if (!outputImageFile.exists()) {
				outputImageFile.createNewFile();
			}
			// Opening the stream truncates any earlier image.
			fos = new FileOutputStream(outputImageFile);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();

			File outputUrlFile = new File(directory, "splash.url");
			if (!outputImageFile.exists()) {
				outputImageFile.createNewFile();
			}
			fw = new FileWriter(outputUrlFile);
			fw.write(url);
			fw.flush();
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
			if (fw != null) {
				try {
					fw.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Copies the stream into the download folder in 1 KB chunks, overwriting any existing file;
	 * the input stream is left open for the caller. Success needs both the copy and the close to
	 * complete.
	 */
	public static boolean saveToCache(InputStream in, String fileName) {
		FileOutputStream outputStream = null;
		int length;
		byte[] buffer = new byte[1024];
		boolean success = false;
		File file = new File(ConfigParams.getDownloadFolder(), fileName);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			outputStream = new FileOutputStream(file);
			while ((length = in.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
			success = true;
		} catch (Throwable ex) {
		} finally {
			try {
				outputStream.close();
			} catch (Throwable ex) {
				success = false;
			}
		}
		return success;
	}

}
