/*
 * Lists the files of the instagram_photos folder on external storage once, when the view is
 * created, sorts them by path, and shows them in a grid. Each cell loads its file through an
 * ImageFetcher whose memory and disk caches are named "instagram". The fetcher is built in
 * onCreate, before onCreateView needs it, and its cache is closed in onDestroy. Files added later
 * appear only when the view is created again.
 */
package me.dalvorix.app.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import me.dalvorix.app.R;
import me.dalvorix.app.gridutil.ImageCache;
import me.dalvorix.app.gridutil.ImageFetcher;

/**
 * The pictures of external storage's instagram_photos folder, where the Instagram share of
 * AlbumSearch writes its pictures.
 */
public class InstagramFragment extends Fragment {

	public static final String TAG = InstagramFragment.class.getSimpleName();

	private static final String INSTAGRAM_SCHEME = "class";
	private static final String INSTAGRAM_AUTHORITY = "instagram";
	public static final Uri INSTAGRAM_URI = new Uri.Builder().scheme(INSTAGRAM_SCHEME)
			.authority(INSTAGRAM_AUTHORITY).build();

	private static final String IMAGE_CACHE_DIR = "instagram";

	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
		// This is a quarter of the app's maximum memory: with a 256 MB heap it is 0.25 × 268435456
		// / 1024 = 65536 KB.
		cacheParams.setMemCacheSizePercent(0.25f);
		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = (GridView) inflater.inflate(R.layout.instagram, container, false);
		File folder = new File(Environment.getExternalStorageDirectory() + "/instagram_photos/");
		// listFiles returns null when the folder is missing or cannot be read. It is replaced with
		// an empty array, so the grid shows no cells instead of failing.
		File[] found = folder.listFiles();
		final File[] photos = found == null ? new File[0] : found;
		// File order is by path name, so the order is alphabetical and positions stay fixed while
		// the view lives.
		Arrays.sort(photos);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return photos.length;
			}

			@Override
			public Object getItem(int position) {
				return photos[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView = (ImageView) convertView;
				if (imageView == null) {
					imageView = new ImageView(getActivity());
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// Layout params are set only on new views, because a recycled view already has
					// them: full column width and a fixed height of mImageThumbSize.
					imageView.setLayoutParams(new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, mImageThumbSize));
				}
				// The absolute path is the key that the fetcher uses for this picture.
				mImageFetcher.loadImage(photos[position].getAbsolutePath(), imageView);
				return imageView;
			}
		});
		return grid;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}
}
