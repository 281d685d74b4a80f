package me.dalvorix.app.adapterImageMeuDeus;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.dalvorix.app.R;
import me.dalvorix.app.gridutil.ImageFetcher;

/**
 * Shows pictures from URLs in the lazy adapters' views. A picture is looked up by its key in the
 * memory cache, then in the FileCache, and only then downloaded into the FileCache.
 */
public class ImageLoader {

	/** Pictures are decoded no smaller than this, in pixels. */
	private static final int REQUIRED_SIZE = 300;

	private final MemoryCache memoryCache = new MemoryCache();
	private final FileCache fileCache;
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/** One pool for every loader of the app. */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	/** Shows the picture of url, kept under key; the empty photo stands in until it arrives. */
	public void DisplayImage(final String url, final ImageView imageView, final String key) {
		imageViews.put(imageView, key);
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.empty_photo);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = getBitmap(url, key);
				if (loaded != null) {
					memoryCache.put(key, loaded);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (loaded != null && key.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url, String key) {
		File f = fileCache.getFile(key);
		Bitmap b = decodeFile(f);
		if (b != null) {
			return b;
		}
		try {
			ImageFetcher.download(url, f);
			return decodeFile(f);
		} catch (Throwable ex) {
			f.delete();
			if (ex instanceof OutOfMemoryError) {
				memoryCache.clear();
			}
			return null;
		}
	}

	private static Bitmap decodeFile(File f) {
		return f.isFile() ? ImageFetcher.decodeSampled(f, REQUIRED_SIZE) : null;
	}
}
