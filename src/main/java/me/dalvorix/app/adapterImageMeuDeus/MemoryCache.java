package me.dalvorix.app.adapterImageMeuDeus;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded pictures by key, up to a quarter of the app's memory; the least recently used go first.
 */
public class MemoryCache {

	private final LruCache<String, Bitmap> cache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 4)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount();
				}
			};

	public Bitmap get(String id) {
		return id == null ? null : cache.get(id);
	}

	public void put(String id, Bitmap bitmap) {
		cache.put(id, bitmap);
	}

	public void clear() {
		cache.evictAll();
	}
}
