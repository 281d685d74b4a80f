package me.dalvorix.app;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.VideoView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import me.dalvorix.app.activity.ManagerActivity;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.configuration.StaticConfigs;
import me.dalvorix.app.contacts.ContactDAO;
import me.dalvorix.app.tone.ToneDAO;
import me.dalvorix.app.utils.MediaUtils;
import me.dalvorix.app.settings.EditToneActivity;
import me.dalvorix.app.utils.ToneUtils;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.AppServer;

import static org.robolectric.Shadows.shadowOf;

/** The test host's part: fresh app state per test, a served folder, waiting for background work. */
public final class TestHost {

	private static Map<Field, Object> staticConfigDefaults;

	private TestHost() {
	}

	/**
	 * Android's SAX parser processes namespaces unless told otherwise, so handlers get local
	 * names; the JVM's does not. Installed as the SAX parser factory, this gives the app
	 * Android's default on this host.
	 */
	public static class AndroidSaxParserFactory extends SAXParserFactory {

		private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

		public AndroidSaxParserFactory() {
			setNamespaceAware(true);
		}

		@Override
		public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
			jvm.setNamespaceAware(isNamespaceAware());
			jvm.setValidating(isValidating());
			return jvm.newSAXParser();
		}

		@Override
		public void setFeature(String name, boolean value)
				throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			jvm.setFeature(name, value);
		}

		@Override
		public boolean getFeature(String name)
				throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			return jvm.getFeature(name);
		}
	}

	/** Drops what earlier tests left in the app's process-wide state (Robolectric keeps statics). */
	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] { ContactDAO.class, ToneDAO.class, ConfigParams.class }) {
			setStatic(c, "instance", null);
		}
		((Collection<?>) getStatic(ToneUtils.class, "tones")).clear();
		setStatic(ToneUtils.class, "index", 0);
		setStatic(ToneUtils.class, "shufflePos", 0);
		((Collection<?>) getStatic(MediaUtils.class, "videos")).clear();
		((Collection<?>) getStatic(MediaUtils.class, "sounds")).clear();
		if (staticConfigDefaults == null) {
			staticConfigDefaults = new HashMap<Field, Object>();
			for (Field f : StaticConfigs.class.getFields()) {
				if (!Modifier.isFinal(f.getModifiers())) {
					staticConfigDefaults.put(f, f.get(null));
				}
			}
		}
		for (Map.Entry<Field, Object> e : staticConfigDefaults.entrySet()) {
			e.getKey().set(null, e.getValue());
		}
		System.clearProperty(StaticConfigs.SERVER_PROPERTY);
		System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
	}

	/** A content provider of the host that answers nothing; subclasses answer what they serve. */
	public abstract static class Provider extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A JUnit rule: fresh app state, and the replacement server over a folder of its own. */
	public static class Served extends ExternalResource {

		private final TemporaryFolder tmp = new TemporaryFolder();
		public File folder;
		public AppServer server;

		@Override
		protected void before() throws Throwable {
			reset();
			tmp.create();
			folder = tmp.getRoot();
			server = serve(folder);
		}

		@Override
		protected void after() {
			server.stop();
			tmp.delete();
		}
	}

	/** Starts the replacement server over the folder and points the app at it. */
	public static AppServer serve(File folder) throws IOException {
		AppServer server = new AppServer(folder, 0);
		System.setProperty(StaticConfigs.SERVER_PROPERTY, server.origin());
		return server;
	}

	/** A small stand-in video file: its bytes name it. */
	public static File video(File folder, String name) throws IOException {
		File f = new File(folder, name);
		folder.mkdirs();
		Files.write(f.toPath(), ("video " + name).getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** A real 40x30 PNG picture of one colour. */
	public static File picture(File folder, String name, Color color) throws IOException {
		return picture(folder, name, color, 40, 30);
	}

	public static File picture(File folder, String name, Color color, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		File f = new File(folder, name);
		folder.mkdirs();
		ImageIO.write(image, "png", f);
		return f;
	}

	/** A video on the device: a file of the download folder, where MediaUtils finds videos. */
	public static File deviceVideo(String name) throws IOException {
		return video(ConfigParams.getDownloadFolder(), name);
	}

	/** The host's video decoder gives the video a 64x48 first frame, one second long. */
	public static void thumbnail(File video) {
		String path = video.getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		// ThumbnailUtils takes the frame in the middle of the video.
		ShadowMediaMetadataRetriever.addFrame(path, 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
	}

	/**
	 * The tone editor as its user meets it: started for a result by the caller, its video
	 * prepared by the host's player (8 s long), the bar moved to videoTime, then OK; the result
	 * goes back to the caller. Returns the editor.
	 */
	public static EditToneActivity editTone(Activity caller, int videoTime) throws IOException {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		EditToneActivity editor = Robolectric.buildActivity(EditToneActivity.class, started.intent).setup().get();
		VideoView video = (VideoView) editor.findViewById(R.id.crop_video);
		String path = shadowOf(video).getVideoPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(8000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(path);
		player.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		((SeekBar) editor.findViewById(R.id.crop_bar)).setProgress(videoTime);
		editor.findViewById(R.id.crop_button).performClick();
		shadowOf(caller).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return editor;
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause();
		}
	}

	/** Opens a screen of the main window as its menu entry does, and returns its fragment. */
	public static Fragment open(ManagerActivity activity, Uri uri, String tag) {
		activity.updateContent(uri);
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Lets queued background work run for a while, and the main looper's clock move on as far. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		for (long idled = 0; idled < millis || System.currentTimeMillis() < end; idled += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			pause();
		}
	}

	private static void pause() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The views of a tree that are of the given type, in layout order. */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(find(group.getChildAt(i), type));
			}
		}
		return found;
	}

	/** The bitmap that a drawable shows, or null. */
	public static Bitmap bitmap(Drawable d) {
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
