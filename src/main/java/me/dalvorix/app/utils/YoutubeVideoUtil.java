package me.dalvorix.app.utils;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dalvorix.app.adapterImageMeuDeus.Utils;
import me.dalvorix.app.configuration.StaticConfigs;

/**
 * Asks the video service about one video, given the link of a search result. The service's reply
 * is form-encoded: its status, and a stream map listing the video's qualities, best first, each
 * form-encoded with its quality and URL.
 */
public class YoutubeVideoUtil {

	/** What the service answers for a video that it refuses to hand out. */
	public static final String LOGIN_REQUIRED = "login_required";

	private static final String INFO_URL = "https://www.youtube.com/get_video_info?video_id=";

	private static YoutubeVideoUtil instance;

	public static YoutubeVideoUtil GetInstance() {
		if (instance == null) {
			instance = new YoutubeVideoUtil();
		}
		return instance;
	}

	/** The URL to stream the video at, or LOGIN_REQUIRED when the service refuses the video. */
	public String GetVideoDownloadUrlStream(String link) throws IOException {
		List<String> urls = GetVideoDownloadUrlqualy(link);
		return urls.isEmpty() ? LOGIN_REQUIRED : urls.get(0);
	}

	/** The URLs of the video's qualities, best first; none when the service refuses the video. */
	public List<String> GetVideoDownloadUrlqualy(String link) throws IOException {
		List<String> urls = new ArrayList<String>();
		Map<String, String> info = parseForm(read(INFO_URL + Uri.encode(videoId(link))));
		String streams = info.get("url_encoded_fmt_stream_map");
		if ("ok".equals(info.get("status")) && streams != null) {
			for (String stream : streams.split(",")) {
				String url = parseForm(stream).get("url");
				if (url != null) {
					urls.add(url);
				}
			}
		}
		return urls;
	}

	/**
	 * The URL of the quality at that place of the list, or of the last quality when the list is
	 * shorter; LOGIN_REQUIRED when the service refuses the video.
	 */
	public String GetVideoDownloadUrlqualySelect(String link, int quality) throws IOException {
		List<String> urls = GetVideoDownloadUrlqualy(link);
		return urls.isEmpty() ? LOGIN_REQUIRED : urls.get(Math.min(quality, urls.size() - 1));
	}

	/** The "v" parameter of a watch link, or else its last path segment. */
	private static String videoId(String link) {
		Uri uri = Uri.parse(link);
		String id = uri.getQueryParameter("v");
		return id != null ? id : uri.getLastPathSegment();
	}

	private static String read(String url) throws IOException {
		InputStream in = new URL(StaticConfigs.url(url)).openStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			Utils.CopyStream(in, body);
			return body.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : form.trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}
}
