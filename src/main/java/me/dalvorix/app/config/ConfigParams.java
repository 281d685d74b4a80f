package me.dalvorix.app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import me.dalvorix.app.R;
import me.dalvorix.app.exception.VideoTonezException;
import me.dalvorix.app.tone.Tone;

/**
 * Singleton holding the app's settings. Each one is kept in the "ConfigParams" preferences, so it
 * survives a restart.
 */
public class ConfigParams {

	/** The shortest delay that the settings can hold; the reset to defaults restores it. */
	public static final int minDelay = 0;

	/** The photo shown for a contact that has none. Set by the first getInstance. */
	public static Bitmap contactPhoto;

	private static final String DOWNLOAD_FOLDER = "ringer_downloads";

	private static ConfigParams instance;
	private final SharedPreferences prefs;

	private ConfigParams(Context context) {
		prefs = context.getSharedPreferences("ConfigParams", Context.MODE_PRIVATE);
		contactPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_default);
	}

	/**
	 * Only the first caller's Context is kept; the contexts passed on later calls are ignored.
	 */
	public static ConfigParams getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigParams(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The folder on external storage that holds the downloaded videos; it is created when missing.
	 */
	public static File getDownloadFolder() {
		File folder = new File(Environment.getExternalStorageDirectory(), DOWNLOAD_FOLDER);
		folder.mkdirs();
		return folder;
	}

	/** The video bundled with the app, played when no tone applies. */
	public static Uri getDefaultRawVideoUri() {
		return Uri.parse("android.resource://me.dalvorix.app/raw/default_video");
	}

	public int getDefaultRawVideoInit() {
		return 0;
	}

	public boolean isEnable() {
		return prefs.getBoolean("enable", true);
	}

	public void setEnable(boolean enable) {
		prefs.edit().putBoolean("enable", enable).commit();
	}

	public boolean isShuffle() {
		return prefs.getBoolean("shuffle", false);
	}

	public void setShuffle(boolean shuffle) {
		prefs.edit().putBoolean("shuffle", shuffle).commit();
	}

	public boolean isSilentRinger() {
		return prefs.getBoolean("silentRinger", true);
	}

	public void setSilentRinger(boolean silentRinger) {
		prefs.edit().putBoolean("silentRinger", silentRinger).commit();
	}

	/** 1 means the volume keys control the ringer, 2 the media volume. */
	public int getVolSetting() {
		return prefs.getInt("volSetting", 2);
	}

	public void setVolSetting(int volSetting) {
		prefs.edit().putInt("volSetting", volSetting).commit();
	}

	public void setDelay(int delay) {
		prefs.edit().putInt("delay", delay).commit();
	}

	public boolean isFullScreen() {
		return prefs.getBoolean("fullScreen", false);
	}

	public boolean getCallButtonsBottom() {
		return prefs.getBoolean("callButtonsBottom", true);
	}

	/** The tone that plays for callers without one of their own, or null. */
	public Tone getDefaultVideoTone() {
		String tone = prefs.getString("defaultVideoTone", null);
		try {
			return tone == null ? null : Tone.parse(tone);
		} catch (VideoTonezException e) {
			return null;
		}
	}

	public void setDefaultVideoTone(Tone tone) {
		prefs.edit().putString("defaultVideoTone", tone.toString()).commit();
	}

	public void removeDefaultVideoTone() {
		prefs.edit().remove("defaultVideoTone").commit();
	}

	public String getAnswerLogoURL() {
		return prefs.getString("answerLogoURL", null);
	}

	public void setAnswerLogoURL(String url) {
		prefs.edit().putString("answerLogoURL", url).commit();
	}

	public void removeAnswerLogoURL() {
		prefs.edit().remove("answerLogoURL").commit();
	}

	public String getSponsorURL() {
		return prefs.getString("sponsorURL", null);
	}

	public void setSponsorURL(String url) {
		prefs.edit().putString("sponsorURL", url).commit();
	}

	public String getBannerPath() {
		return prefs.getString("bannerPath", null);
	}

	public void setBannerPath(String path) {
		prefs.edit().putString("bannerPath", path).commit();
	}

	public boolean getConfigDownloaded() {
		return prefs.getBoolean("configDownloaded", false);
	}

	public void setConfigDownloaded(boolean downloaded) {
		prefs.edit().putBoolean("configDownloaded", downloaded).commit();
	}

	public boolean isEnableFacebook() {
		return prefs.getBoolean("enableFacebook", false);
	}

	public boolean isEnableTwitter() {
		return prefs.getBoolean("enableTwitter", false);
	}

	public String getUserEmail() {
		return prefs.getString("userEmail", "");
	}

	public String getUserLocation() {
		return prefs.getString("userLocation", "");
	}
}
