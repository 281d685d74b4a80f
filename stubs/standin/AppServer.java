/*
 * Stand-in for the app's server and for the video-search service, which cannot be reached from
 * here: a small working replacement that serves a folder of videos (.mp4, .3gp) and pictures
 * (.png, .jpg). Run it with `java standin.AppServer FOLDER PORT` and point the app at it with the
 * system property dalvorix.server=http://127.0.0.1:PORT (see StaticConfigs).
 *
 *   any other *.php            the video feed: one item (link, imagem, title) per video
 *   /services/config.php       the ten comma-separated service URLs, all on this server
 *   /services/thumb.php        ?idAlbum=N: the Nth picture, counted round the folder
 *   /feeds/api/videos          ?q=words: RSS of the videos whose titles hold any of the words
 *   /get_video_info            ?video_id=ID: the video's qualities, or status=fail when unknown
 *   /videos/NAME, /images/NAME the files (a video streamed, with no length given); /vi/ID/...:
 *                              the picture of video ID
 *   /GetAdContentExt.aspx      the ad server: always "0", no banner
 *
 * A video's title and id are its file name without extension; its picture is the picture of the
 * same name, or else the first picture.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppServer {

	private static final String[] QUALITIES = { "hd720", "medium", "small", "mobile" };
	private static final String[] SERVICES = { "config", "register", "albumSearch", "albumOpen", "albumFav",
			"thumb", "albumFeatures", "songOpen", "songDownload", "videoClic" };

	private final File folder;
	private final HttpServer server;

	/** Serves the folder on 127.0.0.1 at the port, or at a free port when it is 0. */
	public AppServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		AppServer s = new AppServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " at " + s.origin());
	}

	/** The address to give to the app's setting. */
	public String origin() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			if (path.equals("/GetAdContentExt.aspx")) {
				send(ex, 200, "text/plain", "0");
			} else if (path.equals("/services/config.php")) {
				List<String> urls = new ArrayList<String>();
				for (String service : SERVICES) {
					urls.add(origin() + "/services/" + service + ".php");
				}
				send(ex, 200, "text/plain", String.join(",", urls));
			} else if (path.equals("/services/thumb.php")) {
				List<File> pictures = files(".png", ".jpg");
				int id = Math.abs(Integer.parseInt(param(query, "idAlbum")));
				sendFile(ex, pictures.isEmpty() ? null : pictures.get(id % pictures.size()), false);
			} else if (path.equals("/feeds/api/videos")) {
				send(ex, 200, "application/rss+xml", search(param(query, "q")));
			} else if (path.equals("/get_video_info")) {
				send(ex, 200, "application/x-www-form-urlencoded", info(param(query, "video_id")));
			} else if (path.startsWith("/videos/") || path.startsWith("/images/")) {
				sendFile(ex, new File(folder, new File(path).getName()), path.startsWith("/videos/"));
			} else if (path.startsWith("/vi/")) {
				File video = video(path.split("/")[2]);
				sendFile(ex, video == null ? null : picture(video), false);
			} else if (path.endsWith(".php")) {
				send(ex, 200, "text/xml", feed());
			} else {
				sendFile(ex, null, false);
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", String.valueOf(e.getMessage()));
		}
	}

	private String feed() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<videos>\n");
		for (File video : files(".mp4", ".3gp")) {
			xml.append("<item><link>").append(escape(fileUrl("videos", video))).append("</link><imagem>")
					.append(escape(fileUrl("images", picture(video)))).append("</imagem><title>")
					.append(escape(title(video))).append("</title></item>\n");
		}
		return xml.append("</videos>\n").toString();
	}

	private String search(String words) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">"
				+ "<channel>\n");
		for (File video : files(".mp4", ".3gp")) {
			String title = title(video);
			boolean match = false;
			for (String word : words.toLowerCase(Locale.ROOT).split("\\s+")) {
				match |= word.length() > 0 && title.toLowerCase(Locale.ROOT).contains(word);
			}
			if (match) {
				xml.append("<item><link>").append(origin()).append("/watch?v=").append(encode(title)).append("</link><title>")
						.append(escape(title)).append("</title><media:group><media:thumbnail url=\"")
						.append(origin()).append(escape(path("/vi/" + title + "/default.jpg")))
						.append("\"/><yt:duration seconds=\"0\"/></media:group></item>\n");
			}
		}
		return xml.append("</channel></rss>\n").toString();
	}

	private String info(String id) {
		File video = video(id);
		if (video == null) {
			return "status=fail&errorcode=150&reason=" + encode("This video is unavailable.");
		}
		List<String> streams = new ArrayList<String>();
		for (String quality : QUALITIES) {
			streams.add("quality=" + quality + "&url=" + encode(fileUrl("videos", video) + "?quality=" + quality));
		}
		return "status=ok&url_encoded_fmt_stream_map=" + encode(String.join(",", streams));
	}

	private List<File> files(String... extensions) {
		List<File> found = new ArrayList<File>();
		File[] all = folder.listFiles();
		if (all != null) {
			Arrays.sort(all);
			for (File f : all) {
				for (String ext : extensions) {
					if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(ext)) {
						found.add(f);
					}
				}
			}
		}
		return found;
	}

	private File video(String id) {
		for (File video : files(".mp4", ".3gp")) {
			if (title(video).equals(id)) {
				return video;
			}
		}
		return null;
	}

	private File picture(File video) {
		List<File> pictures = files(".png", ".jpg");
		for (File picture : pictures) {
			if (title(picture).equals(title(video))) {
				return picture;
			}
		}
		return pictures.isEmpty() ? null : pictures.get(0);
	}

	private static String title(File f) {
		String name = f.getName();
		return name.substring(0, name.lastIndexOf('.'));
	}

	private String fileUrl(String kind, File f) {
		if (f == null) {
			return "";
		}
		return origin() + path("/" + kind + "/" + f.getName());
	}

	private static String path(String path) {
		try {
			return new URI(null, null, path, null).toASCIIString();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		throw new IllegalArgumentException("missing " + name);
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Sends the file; streamed, it goes in chunks, with no length ahead. */
	private static void sendFile(HttpExchange ex, File f, boolean streamed) throws IOException {
		if (f == null || !f.isFile()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		byte[] bytes = Files.readAllBytes(f.toPath());
		ex.sendResponseHeaders(200, streamed ? 0 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
