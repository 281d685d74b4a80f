package me.dalvorix.app.gridutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

/**
 * The caches of the pictures that ImageFetcher loads: a memory cache of decoded bitmaps, sized as
 * a share of the app's memory, and a disk cache with a file per picture.
 */
public class ImageCache {

	public static class ImageCacheParams {

		private final File diskCacheDir;
		private int memCacheSizeKb = 4 * 1024;

		/** The disk cache is the folder of the app's cache named uniqueName. */
		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/** The memory cache takes this share (0.01 to 0.8) of the app's memory. */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8");
			}
			memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	private final LruCache<String, Bitmap> memoryCache;
	private final File diskCacheDir;

	public ImageCache(ImageCacheParams params) {
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
		diskCacheDir = params.diskCacheDir;
		diskCacheDir.mkdirs();
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	public void addBitmapToMemCache(String key, Bitmap bitmap) {
		memoryCache.put(key, bitmap);
	}

	/** The file that holds, or will hold, the picture of this key on disk. */
	public File getDiskCacheFile(String key) {
		return new File(diskCacheDir, Integer.toHexString(key.hashCode()));
	}

	public void clearMemCache() {
		memoryCache.evictAll();
	}
}
