/*
 * Static helpers with no shared state: finding an equal element in a collection, building alert
 * dialogs from text or resource ids, turning milliseconds into a clock string, capitalizing words,
 * scaling and center-cropping bitmaps, checking email and phone strings, and decoding contact
 * photos or byte arrays at a reduced sample size. Each method stands alone and returns its result
 * without keeping anything between calls.
 */
package me.dalvorix.app.util;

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

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.regex.Pattern;

public class MyUtils {

	/**
	 * Returns the stored element that equals item, which may be a different instance from item, or
	 * null when none matches.
	 */
	public static <T> T locate(Collection<T> collection, T item){
		for (T object : collection) {
			if(object.equals(item))
				return object;
		}
		return null;
	}	
	
	/**
	 * A null title leaves the dialog without a title, and a null button text leaves it with no
	 * button, only the message.
	 */
	public static void showAlert(Context context, String title, String message, String okButtomText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);

		if (okButtomText != null) {
			// The listener does nothing; a positive button closes the dialog by itself when
			// clicked.
			builder.setPositiveButton(okButtomText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
				}
			});
		}
		builder.create().show();
	}
	
	/**
	 * Same dialog as showAlert, returned without being shown so the caller decides when to show
	 * it.
	 */
	public static AlertDialog getAlert(Context context, String title, String message, String okButtomText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);

		if (okButtomText != null) {
			builder.setPositiveButton(okButtomText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
				}
			});
		}
		
		return builder.create();
	}
	
	/**
	 * Resource ids are ints, so -1 marks an absent title or button; the message is always set and
	 * must be a real id.
	 */
	public static void showAlert(Context context, int title, int message, int okButtomText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != -1) {
			builder.setTitle(title);
		}
		builder.setMessage(message);

		if (okButtomText != -1) {
			builder.setPositiveButton(okButtomText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
				}
			});
		}
		builder.create().show();
	}
	
	public static AlertDialog getAlert(Context context, int title, int message, int okButtomText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != -1) {
			builder.setTitle(title);
		}
		builder.setMessage(message);

		if (okButtomText != -1) {
			builder.setPositiveButton(okButtomText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
				}
			});
		}
		
		return builder.create();
	}
	
	/**
	 * Example: 3725000 ms gives 3725 s, then 62 min 5 s, then 1 h 2 min, so "01:02:05"; 65000 ms
	 * gives "01:05". Leftover milliseconds are dropped, and hours appear only when there is at
	 * least one.
	 */
	public static String formatTime(int millis){
		int seconds = millis/1000;
		int minutes = 0;
		int hours = 0;
		if(seconds >= 60){
			minutes = seconds/60;
			seconds = seconds%60;
		}
		
		if(minutes >= 60){
			hours = minutes/60;
			minutes = minutes%60;
		}
		
		// The default locale's format is used, and two minimum digits pad 5 to "05".
		NumberFormat nf= NumberFormat.getNumberInstance();
		nf.setMinimumIntegerDigits(2);
		
		if(hours > 0)
			return nf.format(hours) + ":" + nf.format(minutes) + ":" + nf.format(seconds);
		else
			return nf.format(minutes) + ":" + nf.format(seconds);
	}
	
	/**
	 * Splits on single spaces after trimming, so "hello  world" gives "hello", "" and "world" and
	 * comes back as "Hello  World" with both spaces kept; only first letters change, so "mIXed"
	 * becomes "MIXed".
	 */
	public static String title(String s){
		String title = "";
		String [] words = s.trim().split(" ");
		if (words.length>0) {
			title += capitalize(words[0]);
			for(int i=1; i < words.length; i++){
				title += " " + capitalize(words[i]);
			}
		}
		
		return title;
	}
	
	/**
	 * Null and empty strings come back unchanged.
	 */
	private static String capitalize(String palabra){
		if(palabra != null && palabra.length()!=0)
			if(palabra.length() == 1)
				palabra = palabra.toUpperCase();
			else
				palabra =  (""+palabra.charAt(0)).toUpperCase() + palabra.substring(1);
		return palabra;
	}
	
	public static Bitmap resizeBitmat(Bitmap source, int dp){
		return resizeBitmat(source, dp, dp);
	} 
	
	/**
	 * Scales each axis by its target divided by the shorter source side, then crops the center.
	 * Example: 200x100 to 50x50 gives a scale of 0.5 and a 100x50 image, cropped from x = (100 -
	 * 50) / 2 = 25, y = 0.
	 */
	public static Bitmap resizeBitmat(Bitmap source, int dpWidth, int dpHeight){
		int width = source.getWidth();
		int height = source.getHeight();
		int mim = Math.min(width, height);
		float scaleWidth = ((float) dpWidth)/mim;
		float scaleHeight = ((float) dpHeight)/mim;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		source = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
		source = Bitmap.createBitmap(source, Math.max(0, (source.getWidth()-dpWidth)/2), Math.max(0, (source.getHeight()-dpHeight)/2), dpWidth, dpHeight);
		return source;
	}
	
	/**
	 * Local part of 1 to 256 letters, digits or + . _ % -, then @, a label starting with a letter
	 * or digit, and one or more dot-led labels; matches() needs the whole string to fit.
	 */
	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
	            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
	            "\\@" +
	            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
	            "(" +
	            "\\." +
	            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
	            ")+");
		
	public static boolean validateEmail(String s){
	    return EMAIL_ADDRESS_PATTERN.matcher(s).matches();
	}
	
	public static boolean validatePhoneNumber(String s){
	    // Runs the platform's phone-number match filter over the whole string.
	    return Linkify.sPhoneNumberMatchFilter.acceptMatch(s, 0, s.length());
	}
	
	/**
	 * Decodes in two passes: bounds only, then the full image at a power-of-two sample size; null
	 * when the contact has no photo or any step throws.
	 */
	public static Bitmap decodeStream(ContentResolver resolver, long contactId, int maxSize){
		InputStream is = null;
		Bitmap bp = null;
		
		try{
			is = ContactsContract.Contacts.openContactPhotoInputStream(resolver, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
		
			if(is != null){
				BitmapFactory.Options bop = new BitmapFactory.Options();
				bop.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, bop);
				is.close();
				
				int scale = 1;
				// Example: an 800x600 photo with maxSize 100 gives 600 / 100 = 6, log2 6 of about
				// 2.58 rounds to 3, and scale 8 yields about 100x75; when either side is within
				// maxSize, the image decodes at full size.
				if (bop.outHeight > maxSize && bop.outWidth > maxSize) {
				    scale = (int)Math.pow(2.0, (int) Math.round(Math.log(1.0 * Math.min(bop.outHeight, bop.outWidth) / maxSize) / Math.log(2.0)));
				}
				
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				
				is = ContactsContract.Contacts.openContactPhotoInputStream(resolver, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
				bp = BitmapFactory.decodeStream(is, null, o2);
				is.close();
			}
			
		}catch (Exception e) {
			bp = null;
		}
		
		return bp;
	}
	
	/**
	 * Same two-pass decode over a byte array; a fresh ByteArrayInputStream is needed because the
	 * bounds pass consumed the first one.
	 */
	public static Bitmap decodeStream(byte[] thumb, int maxSize){
		InputStream is = null;
		Bitmap bp = null;
		
		try{
			is = new ByteArrayInputStream(thumb);
		
			if(is != null){
				BitmapFactory.Options bop = new BitmapFactory.Options();
				bop.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, bop);
				is.close();
				
				int scale = 1;
				if (bop.outHeight > maxSize && bop.outWidth > maxSize) {
				    scale = (int)Math.pow(2.0, (int) Math.round(Math.log(1.0 * Math.min(bop.outHeight, bop.outWidth) / maxSize) / Math.log(2.0)));
				}
				
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				
				is = new ByteArrayInputStream(thumb);
				bp = BitmapFactory.decodeStream(is, null, o2);
				is.close();
			}
			
		}catch (Exception e) {
			bp = null;
		}
		
		return bp;
	}
	
}
