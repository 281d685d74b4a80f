package me.dalvorix.app.configuration;

import java.io.File;

import me.dalvorix.app.config.ConfigParams;

/**
 * The addresses of the app's services. They start on the app's server and are replaced by the
 * ten comma-separated URLs of the server's config reply (ConfigDownloadTask).
 */
public class StaticConfigs {

	/**
	 * The setting that points the app at another server: a system property holding an origin,
	 * such as http://127.0.0.1:8000. Unset, the app uses the addresses that its code names.
	 */
	public static final String SERVER_PROPERTY = "dalvorix.server";

	public static final String SERVER = "http://203.0.113.10";

	/** The app's server, on any port, and the video-search service. */
	private static final String FIXED_ORIGINS =
			"^https?://(203\\.0\\.113\\.10|gdata\\.youtube\\.com|www\\.youtube\\.com)(:\\d+)?(?=[/?#]|$)";

	public static String ConfigURL = SERVER + "/services/config.php";
	public static String REGISTER_URL = SERVER + "/services/register.php";
	public static String ALBUM_SEARCH_URL = SERVER + "/services/albumSearch.php";
	public static String ALBUM_OPEN_URL = SERVER + "/services/albumOpen.php";
	public static String ALBUM_FAV_URL = SERVER + "/services/albumFav.php";
	public static String THUMB_DOWNLOAD_URL = SERVER + "/services/thumb.php";
	public static String ALBUM_FEATURES_URL = SERVER + "/services/albumFeatures.php";
	public static String SONG_OPEN_URL = SERVER + "/services/songOpen.php";
	public static String SONG_DOWNLOAD_URL = SERVER + "/services/songDownload.php";
	public static String VIDEO_CLIC = SERVER + "/services/videoClic.php";

	/** Takes the ten fields of the config reply, in the order of the fields above. */
	public static void UpdateServicesConfig(String[] urls) {
		ConfigURL = urls[0].trim();
		REGISTER_URL = urls[1].trim();
		ALBUM_SEARCH_URL = urls[2].trim();
		ALBUM_OPEN_URL = urls[3].trim();
		ALBUM_FAV_URL = urls[4].trim();
		THUMB_DOWNLOAD_URL = urls[5].trim();
		ALBUM_FEATURES_URL = urls[6].trim();
		SONG_OPEN_URL = urls[7].trim();
		SONG_DOWNLOAD_URL = urls[8].trim();
		VIDEO_CLIC = urls[9].trim();
	}

	/**
	 * The address to open for a URL of the app's server or of the video-search service: the
	 * same URL on the server that SERVER_PROPERTY names, when it is set. Other URLs pass unchanged.
	 */
	public static String url(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		return server == null || url == null ? url : url.replaceFirst(FIXED_ORIGINS, server);
	}

	/** A folder of the download folder, created when missing. */
	public static File getDownloadFolder(String sub) {
		File folder = new File(ConfigParams.getDownloadFolder(), sub);
		folder.mkdirs();
		return folder;
	}
}
