package me.dalvorix.app.adapterImageMeuDeus;

import android.content.Context;

import java.io.File;

/**
 * The disk cache of the lazy adapters' pictures: a file per key in the app's cache folder.
 */
public class FileCache {

	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "lazylist");
		cacheDir.mkdirs();
	}

	public File getFile(String key) {
		return new File(cacheDir, Integer.toHexString(key.hashCode()));
	}
}
