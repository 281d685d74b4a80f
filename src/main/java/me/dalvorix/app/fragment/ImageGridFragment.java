package me.dalvorix.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.dalvorix.app.R;
import me.dalvorix.app.activity.AlbumSearch;
import me.dalvorix.app.gridutil.ImageCache;
import me.dalvorix.app.gridutil.ImageFetcher;
import me.dalvorix.app.objetos.Video;
import me.dalvorix.app.util.HTTPUtils;

/**
 * The home grid: the thumbnails of the videos of the app server's feed. A tap opens the video.
 */
public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {

	public static final String TAGG = ImageGridFragment.class.getSimpleName();

	private static final String HOME_SCHEME = "class";
	private static final String HOME_AUTHORITY = "home";
	public static final Uri HOME_URI = new Uri.Builder().scheme(HOME_SCHEME).authority(HOME_AUTHORITY).build();

	private static final String IMAGE_CACHE_DIR = "thumbs";
	private static final String URL_VIDEOS = "http://203.0.113.10/feed/videos.php";

	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private ImageAdapter mAdapter;
	private ImageFetcher mImageFetcher;

	/** Parallel: the thumbnail and the link of each video of the feed. */
	private String[] ImageViewList = new String[0];
	private String[] albumViewList = new String[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

		mAdapter = new ImageAdapter(getActivity());

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f);

		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_home, container, false);
		v.findViewById(R.id.btn_searchbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), AlbumSearch.class));
			}
		});

		final GridView mGridView = (GridView) v.findViewById(R.id.gridview);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Pause fetcher to ensure smoother scrolling when flinging
				mImageFetcher.setPauseWork(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});

		// The final width of the grid gives the number of columns, and the column width the
		// height of each item.
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mAdapter.getNumColumns() == 0) {
					final int numColumns = mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing);
					if (numColumns > 0) {
						mAdapter.setNumColumns(numColumns);
						mAdapter.setItemHeight(mGridView.getWidth() / numColumns - mImageThumbSpacing);
					}
				}
			}
		});

		new FeaturedSearchTask().execute();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (position < mAdapter.getNumColumns()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(albumViewList[position - mAdapter.getNumColumns()]), "video/*");
		startActivity(intent);
	}

	/**
	 * The main adapter that backs the GridView. The number of columns in the GridView is used to
	 * create a top row of empty views.
	 */
	public class ImageAdapter extends BaseAdapter {

		private final Context mContext;
		private int mItemHeight = 0;
		private int mNumColumns = 0;
		private AbsListView.LayoutParams mImageViewLayoutParams;

		public ImageAdapter(Context context) {
			super();
			mContext = context;
			mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}

		@Override
		public int getCount() {
			// Size + number of columns for top empty row
			return ImageViewList.length + mNumColumns;
		}

		@Override
		public Object getItem(int position) {
			return position < mNumColumns ? null : ImageViewList[position - mNumColumns];
		}

		@Override
		public long getItemId(int position) {
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public int getViewTypeCount() {
			// Two types of views, the normal ImageView and the top row of empty views
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return (position < mNumColumns) ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// First check if this is the top row
			if (position < mNumColumns) {
				return convertView != null ? convertView : new View(mContext);
			}
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(mImageViewLayoutParams);
			} else {
				imageView = (ImageView) convertView;
			}
			if (imageView.getLayoutParams().height != mItemHeight) {
				imageView.setLayoutParams(mImageViewLayoutParams);
			}
			// Loads the image in the background; the placeholder shows until it arrives.
			mImageFetcher.loadImage(ImageViewList[position - mNumColumns], imageView);
			return imageView;
		}

		/** Sets the item height, the column width, so that thumbnails are square. */
		public void setItemHeight(int height) {
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
			mImageFetcher.setImageSize(height);
			notifyDataSetChanged();
		}

		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}
	}

	/** Reads the feed; the videos that have a link fill the grid. */
	private class FeaturedSearchTask extends AsyncTask<Void, Void, List<Video>> {

		@Override
		protected List<Video> doInBackground(Void... params) {
			return HTTPUtils.parseXML(URL_VIDEOS, Video.VideoHandler.getInstance());
		}

		@Override
		protected void onPostExecute(List<Video> videos) {
			if (videos == null) {
				return;
			}
			List<String> images = new ArrayList<String>();
			List<String> links = new ArrayList<String>();
			for (Video video : videos) {
				if (video.getLinkVideo() != null) {
					images.add(video.getLinkImage());
					links.add(video.getLinkVideo());
				}
			}
			ImageViewList = images.toArray(new String[images.size()]);
			albumViewList = links.toArray(new String[links.size()]);
			mAdapter.notifyDataSetChanged();
		}
	}
}
