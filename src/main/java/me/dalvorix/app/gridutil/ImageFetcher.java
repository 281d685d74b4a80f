package me.dalvorix.app.gridutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.dalvorix.app.adapterImageMeuDeus.Utils;
import me.dalvorix.app.configuration.StaticConfigs;

/**
 * Loads pictures, from a URL or a local file path, into ImageViews in the background. The view
 * shows the loading image until its picture arrives. Pictures are kept in an ImageCache: decoded
 * in memory, and as downloaded files on disk.
 */
public class ImageFetcher {

	private final Handler handler = new Handler(Looper.getMainLooper());
	/** One pool for every fetcher of the app. */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	/** The picture that each view waits for; a recycled view only takes its latest one. */
	private final Map<ImageView, String> requests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Object pauseLock = new Object();
	private ImageCache imageCache;
	private int imageSize;
	private int loadingImage;
	private boolean pauseWork;
	private volatile boolean exitTasksEarly;

	public ImageFetcher(Context context, int imageSize) {
		this.imageSize = imageSize;
	}

	public void setLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		imageCache = new ImageCache(cacheParams);
	}

	public void setImageSize(int size) {
		imageSize = size;
	}

	public void loadImage(final String data, final ImageView imageView) {
		if (data == null) {
			return;
		}
		requests.put(imageView, data);
		Bitmap bitmap = imageCache == null ? null : imageCache.getBitmapFromMemCache(data);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(loadingImage);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (pauseLock) {
					while (pauseWork && !exitTasksEarly) {
						try {
							pauseLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				if (exitTasksEarly || !data.equals(requests.get(imageView))) {
					return;
				}
				final Bitmap loaded = processBitmap(data);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (loaded != null && !exitTasksEarly && data.equals(requests.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	/** Holds the background work while the grid flings. */
	public void setPauseWork(boolean pause) {
		synchronized (pauseLock) {
			pauseWork = pause;
			if (!pause) {
				pauseLock.notifyAll();
			}
		}
	}

	/** Pending work ends without loading while this is set, as when the screen is left. */
	public void setExitTasksEarly(boolean exit) {
		exitTasksEarly = exit;
		setPauseWork(false);
	}

	/**
	 * Every download is written whole to the disk cache as it arrives, so no picture is left to
	 * write here.
	 */
	public void flushCache() {
	}

	/** Drops the decoded pictures; the disk cache stays for the next showing. */
	public void closeCache() {
		if (imageCache != null) {
			imageCache.clearMemCache();
		}
	}

	private Bitmap processBitmap(String data) {
		try {
			File file = new File(data);
			if (data.startsWith("http://") || data.startsWith("https://")) {
				file = imageCache.getDiskCacheFile(data);
				if (!file.exists()) {
					download(data, file);
				}
			}
			Bitmap bitmap = decodeSampled(file, imageSize);
			if (bitmap != null && imageCache != null) {
				imageCache.addBitmapToMemCache(data, bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/** Downloads url into file, through a partial file that takes its name once it is whole. */
	public static void download(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(StaticConfigs.url(url)).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		File part = new File(file.getPath() + ".part");
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(part);
		try {
			Utils.CopyStream(in, out);
		} finally {
			out.close();
			in.close();
			conn.disconnect();
		}
		part.renameTo(file);
	}

	/** Decodes the file at the largest power-of-two reduction that keeps both sides at minSize or more. */
	public static Bitmap decodeSampled(File file, int minSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int sample = 1;
		while (minSize > 0 && options.outWidth / (sample * 2) >= minSize
				&& options.outHeight / (sample * 2) >= minSize) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
