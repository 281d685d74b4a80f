/*
 * Shows a grid of featured videos read from a remote XML feed, lets the user mark device tones for
 * shuffle in a checkbox dialog, and downloads a chosen video into the download folder, where it is
 * saved as a new tone. onCreateView starts the config download when the config is not yet marked
 * downloaded, places a banner ad sized to the screen, opens the tone dialog and starts
 * FeaturedSearchTask. When that task finishes it fills three parallel arrays of thumbnail URLs,
 * titles and video links, and moveForward binds them to the grid, so a grid position indexes all
 * three. A tap opens a dialog whose share button sends the video link and whose download button
 * runs VideoDownloadTask, which on success stores a Tone built from the saved file. The image
 * fetcher follows the fragment lifecycle: it resumes in onResume, exits early and flushes in
 * onPause, and closes its cache in onDestroy.
 */
package me.dalvorix.app.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import me.dalvorix.app.R;
import me.dalvorix.app.activity.AlbumSearch;
import me.dalvorix.app.adapterImageMeuDeus.FileCache;
import me.dalvorix.app.adapterImageMeuDeus.ImageLoader;
import me.dalvorix.app.adapterImageMeuDeus.LazyAdapter;
import me.dalvorix.app.adapterImageMeuDeus.LazyAdapterHome;
import me.dalvorix.app.adapterImageMeuDeus.MemoryCache;
import me.dalvorix.app.adapterImageMeuDeus.Utils;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.configuration.StaticConfigs;
import me.dalvorix.app.facebook.Util;
import me.dalvorix.app.gridutil.ImageCache;
import me.dalvorix.app.gridutil.ImageFetcher;
import me.dalvorix.app.objetos.Album;
import me.dalvorix.app.objetos.Video;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.ToneDAO;
import me.dalvorix.app.util.HTTPUtils;
import me.dalvorix.app.utils.ToneUtils;
import me.dalvorix.app.utils.VideoSearch;

public class ShuffleVideoFragment extends Fragment implements AdapterView.OnItemClickListener{


	private static final String TAG = "ImageGridFragment";
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private static final String SHUFFLE_SCHEME = "class";
	private static final String SHUFFLE_AUTHORITY = "shuffle";
	/**
	 * Built only from the scheme and authority constants, so the URI has no path or query.
	 */
	public static final Uri SHUFFLE_URI = new Uri.Builder().scheme(SHUFFLE_SCHEME).authority(SHUFFLE_AUTHORITY).build();
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private ImageAdapter mAdapter;
	private ImageFetcher mImageFetcher;
	private ConfigParams config;
	private View v;
	private ImageView [] imagesArray;

	private Vibrator vibrator;
	public Dialog progressDialog;
	/**
	 * Static, so it is shared by every instance of this fragment; each onCreateView that finds the
	 * config not yet downloaded replaces it with a new running task.
	 */
	public static ConfigDownloadTask configDownloadTask;
	/**
	 * Feed read by FeaturedSearchTask; its XML is parsed into Video objects through the Video
	 * handler.
	 */
	private static final String URL_VIDEOS = "http://203.0.113.10/sites/topVideos/videoapp/dom/vuziq/vuziqXML.php";
	private List<Video> featuredList = new ArrayList<Video>();
	private List<Album> featuredListe = new ArrayList<Album>();

	/**
	 * Banner sizes in dp. onCreateView starts from 320 by 50 and takes the larger of the other two
	 * sizes whose width canFit reports as fitting the screen.
	 */
	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;
	private static final int RECOMMEND_SENT = 2;

	public static final String TAGG = ShuffleVideoFragment.class.getSimpleName();
	private LinearLayout mmadContainer;

	/**
	 * Static, so one inflater is kept across fragment instances; onCreate sets it and
	 * MyCustomAdapter inflates its rows with it, so onCreate must run before the tone list is
	 * drawn.
	 */
	private static LayoutInflater inflater = null;

	/**
	 * ImageViewList, nameList and albumViewList are parallel arrays filled together in
	 * FeaturedSearchTask.onPostExecute: index j of each comes from the same feed entry, and
	 * entries whose video has no link stay null in all three.
	 */
	private String[] ImageViewList;
	private String[] ImageViewListe;
	private String[] albumViewList;

	LazyAdapter adaptere;
	FileCache fileCache;
	private ListView gridviewe;

	GridView gridview;

	private Context mContext;
	private GridView mGridView;
	LayoutInflater vi;

	private ListView listView;

	private String[] nameList;

	//Threading.
	private Handler mHandler = new Handler();

	//Ringtone database object.
	private ToneDAO toneDAO;


	/**
	 * Holds the VideoSearch built by the most recent download button press.
	 */
	VideoSearch clicked = null;


	/**
	 * Created in the constructor, so it exists before onCreate. onItemClick reads it before
	 * falling back to imageLoader, and getBitmap clears it after an OutOfMemoryError.
	 */
	MemoryCache memoryCache;

	public ImageLoader imageLoader;

	private RelativeLayout panel;

	private ImageView image;

	public void finish(){

	}
	public ShuffleVideoFragment(){
		memoryCache = new MemoryCache();

	}

	/**
	 * Builds everything that does not need the view: the thumbnail fetcher with its cache, the
	 * static inflater, the image loader and the tone database object. These must exist before
	 * onCreateView, onResume and the adapters use them.
	 */
	@SuppressWarnings("static-access")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		vi = (LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);


		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

		mAdapter = new ImageAdapter(getActivity());

		// The 25 percent share is set on these parameters before addImageCache receives them
		// below.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f); 

		// Set memory cache to 25% of mem class

		// The ImageFetcher takes care of loading images into our ImageView children asynchronously
		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		// Drawable shown in each ImageView until its thumbnail arrives.
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
		inflater =  (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imageLoader=new ImageLoader(getActivity().getApplicationContext());

		//Ringtone database object.
		toneDAO = ToneDAO.getInstance(getActivity().getApplicationContext());

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read on every view creation, so a config that failed to download is tried again the next
		// time the view is built. The config field must be set before ConfigDownloadTask starts,
		// because SetConfiguration calls it.
		config = ConfigParams.getInstance(getActivity().getApplicationContext());

		if (!config.getConfigDownloaded()){
			configDownloadTask = new ConfigDownloadTask();
			configDownloadTask.execute();
		}

		gridview = (GridView)getActivity().findViewById(R.id.gridview);

		String x = getActivity().getPackageName();
		System.out.println("Package Name = "+x);
		
		v = inflater.inflate(R.layout.activity_home, container, false);


		mGridView = (GridView) v.findViewById(R.id.gridview);


		// Example: a 1280 pixel wide screen at density 1.5 fits 728 dp (1092 pixels) and gets the
		// 728 by 90 leaderboard; a 1080 pixel wide screen at density 3 fits neither 728 dp (2184)
		// nor 480 dp (1440) and keeps 320 by 50.
		int placementWidth = BANNER_AD_WIDTH;
		int placementHeight  =BANNER_AD_HEIGHT;
		if (canFit(IAB_LEADERBOARD_WIDTH)) {
			placementWidth = IAB_LEADERBOARD_WIDTH;
			placementHeight = IAB_LEADERBOARD_HEIGHT;
		} else if (canFit(MED_BANNER_WIDTH)) {
			placementWidth = MED_BANNER_WIDTH;
			placementHeight = MED_BANNER_HEIGHT;
		}

		MMAdView adView = (MMAdView) v.findViewById(R.id.adView);
		// Create an ad request.

		MMRequest request = new MMRequest();

		// Attach the request to an ad.
		adView.setMMRequest(request);

		// Download an ad.
		ShowMillennialMediaAd();
		// ShowMillennialMediaAd runs first so the ad view has its id and a request and the SDK is
		// initialised before the ad is fetched; the request attached just above is replaced by the
		// one it creates.
		adView.getAd();

		adView.setWidth(placementWidth);
		adView.setHeight(placementHeight);

		// The layout params need pixels, so the dp sizes are converted with the screen density:
		// 320 by 50 dp at density 2 becomes 640 by 100 pixels.
		int pixelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				placementWidth, getResources().getDisplayMetrics());

		int pixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				placementHeight, getResources().getDisplayMetrics());

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pixelWidth, pixelHeight);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adView.setLayoutParams(layoutParams);
		// Removing and re-adding the ad view applies the new bottom-centred params and makes it
		// the last child, so RelativeLayout draws it above the other children.
		RelativeLayout relative_home =  (RelativeLayout) v.findViewById(R.id.relative_home);
		relative_home.removeView(adView);
		relative_home.addView(adView);
		// Opens the AlbumSearch activity with no extras.
		Button btn_search = (Button) v.findViewById(R.id.btn_searchbutton);
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Opening new intent.
				Intent intent = new Intent(getActivity(), AlbumSearch.class);
				ShuffleVideoFragment.this.startActivity(intent);
			}
		});

		//Name.
		name();
		// name() opens the tone dialog right away on the main thread while the feed loads in the
		// background; moveForward opens the dialog again when the feed arrives.
		new FeaturedSearchTask().execute();

		return v;
	}



	/**
	 * Converts the ad width from dp to pixels with the current density and compares it with the
	 * display width in pixels; a width exactly equal to the screen counts as fitting.
	 */
	protected boolean canFit(int width) {
		int adWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				width, getResources().getDisplayMetrics());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels >= adWidth;
	}

	/**
	 * Any exception here is printed and swallowed, so a failed ad setup does not stop onCreateView
	 * from returning the view.
	 */
	protected void ShowMillennialMediaAd(){
		try{
			MMAdView adView = (MMAdView) v.findViewById(R.id.adView);

			// Set your Millennial Media APID on the MMAdView.
			adView.setApid("YOUR_MM_APID");

			// Create an ad request.
			MMRequest request = new MMRequest();

			// Attach the request to an ad.
			adView.setMMRequest(request);

			// Initialize the Millennial SDK
			MMSDK.initialize(this.getActivity());
		}
		catch(Exception e){
			System.out.println(e);
		}

	}



	/**
	 * Stores a new Dialog in progressDialog without showing it, then builds and returns an
	 * AlertDialog whose content is the pop_dialog_download layout. The returned dialog is not the
	 * one stored in the field.
	 */
	public Dialog onCreateDialog(int id){

		progressDialog =  new Dialog(getActivity(), R.layout.pop_dialog_download){
			@Override public void dismiss() {
				super.dismiss();
			}
		};


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		//inflate a xml View
		View dialoglayout = inflater.inflate(R.layout.pop_dialog_download, null);


		builder.setView(dialoglayout);


		AlertDialog alertDialog = builder.create();

		return alertDialog;
	}



	@Override
	public void onResume() {
		super.onResume();
		// Lets the fetcher run its loads again after onPause told it to exit early, and redraws
		// the adapter's items.
		mImageFetcher.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();


	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending loads exit early while the fragment is paused, and the cache is flushed here,
		// before onDestroy closes it.
		mImageFetcher.setExitTasksEarly(true);

		mImageFetcher.flushCache();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the cache that onCreate attached to the fetcher.
		mImageFetcher.closeCache();
	}

	/**
	 * Both the featured grid and the tone list in name() use this fragment as their click
	 * listener. For a grid tap it builds a detail dialog from the three parallel arrays at that
	 * position: title, cover image, a share button and a download button.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// Only the featured grid's videos open here; the tones are marked with their boxes.
		if (l != mGridView) {
			return;
		}
		final Dialog dialog = new Dialog(getActivity());
		dialog.getWindow();
		// requestWindowFeature has to come before setContentView; the platform rejects a feature
		// request once content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.pop_dialog_download);
		TextView textVideo = (TextView) dialog.findViewById(R.id.textVideo);
		// position is used as the array index as it stands, with no shift for header cells.
		final String nameVideo = nameList[position];
		textVideo.setText(nameVideo);
		ImageView imageAlbum = (ImageView)dialog.findViewById(R.id.imageCapaAlbum);
		String url = ImageViewList[position];
		final String linkVideo = albumViewList[position];
		// The memory cache is tried first. On a miss, the image loader tries the file cache that
		// getBitmap uses and then the network, in the background, and the placeholder stays when
		// both fail.
		Bitmap btr = memoryCache.get(url);
		if(btr!=null){
			imageAlbum.setImageBitmap(btr);
		}else{
			imageLoader.DisplayImage(url, imageAlbum, url);
		}
		
		Button btnShare = (Button) dialog.findViewById(R.id.btn_share);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
				alertDialog.setMessage("Share using your favorite social networks!");
				alertDialog.setPositiveButton("Instagram",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {

					}
				});
				// Sends the video link as plain text with the title in the subject, through a
				// chooser so the user picks the target app.
				alertDialog.setNeutralButton("Other Networks",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						String shareBody = linkVideo;
						sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
						sharingIntent.putExtra(Intent.EXTRA_SUBJECT,"Check out this video "+nameVideo+" @muz");
						startActivity(Intent.createChooser(sharingIntent, "Share"));

					}
				});

				alertDialog.show();
			}

		});
		Button btnDownlaoad = (Button) dialog.findViewById(R.id.btn_download);
		// The values are captured again for the download listener; they fix the entry at the
		// tapped position, so later taps on other items do not change them.
		final String link = albumViewList[position];
		final String nome = nameList[position];
		final String imagee = ImageViewList[position];
		btnDownlaoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The task opens the URL returned by getId and names the saved file with getName,
				// so both come from this object.
				clicked = new VideoSearch(link,"",nome,imagee);

				// Each press starts a separate task with its own progress dialog and byte count.
				VideoDownloadTask t = new VideoDownloadTask(clicked);
				t.execute();

			}

		});
		dialog.show();

	}



	/**
	 * The main adapter that backs the GridView. The number of columns in the GridView is used
	 * to create a top row of empty views.
	 */
	public class ImageAdapter extends BaseAdapter {

		private final Context mContext;
		private int mItemHeight = 0;
		/**
		 * Number of empty cells in the top row; until setNumColumns is called it is 0 and
		 * positions map straight to ImageViewList indexes.
		 */
		private int mNumColumns = 0;
		@SuppressWarnings("unused")
		private int mActionBarHeight = 0;
		private android.widget.AbsListView.LayoutParams mImageViewLayoutParams;

		public ImageAdapter(Context context) {
			super();
			mContext = context;
			mImageViewLayoutParams = new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		}

		@Override
		public int getCount() {
			// One empty header cell per column comes before the thumbnails: with 3 columns and 10
			// URLs the count is 13 and position 3 is ImageViewList[0].
			return (ImageViewList.length + mNumColumns);
		}

		@Override
		public Object getItem(int position) {
			return position < mNumColumns ?
					null : ImageViewList[position - mNumColumns];
		}

		@Override
		public long getItemId(int position) {
			// Header cells all get id 0 and thumbnails their array index; these position-derived
			// ids are the ones hasStableIds declares stable.
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Headers use type 1 and thumbnails type 0, so the grid only recycles a plain header
			// View into a header position and never passes it to the ImageView cast below.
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
				// Header cells are empty Views with no content; a recycled one is returned as is.
				if (convertView == null) {
					convertView = new View(mContext);
				}
				return convertView;
			}

			// Now handle the main ImageView thumbnails
			ImageView imageView;
			if (convertView == null) { // if it's not recycled, instantiate and initialize
				imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(mImageViewLayoutParams);
			} else { // Otherwise re-use the converted view
				imageView = (ImageView) convertView;
			}



			// Check the height matches our calculated column width
			if (imageView.getLayoutParams().height != mItemHeight) {
				// Params are reapplied only when the view's height differs from mItemHeight, so a
				// recycled view picks up a height changed by setItemHeight.
				imageView.setLayoutParams(mImageViewLayoutParams);
			}

			// Finally load the image asynchronously into the ImageView, this also takes care of
			// setting a placeholder image while the background thread runs
			mImageFetcher.loadImage(ImageViewList[position - mNumColumns], imageView);
			return imageView;
		}

		/**
		 * Sets the item height. Useful for when we know the column width so the height can be set
		 * to match.
		 */
		public void setItemHeight(int height) {
			// An unchanged height returns early, skipping a needless redraw. Otherwise new params
			// with the height are built, the fetcher is given the new image size and the grid
			// redraws.
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams =
					new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
			mImageFetcher.setImageSize(height);
			notifyDataSetChanged();
		}

		public void setNumColumns(int numColumns) {
			// Only stores the count and does not call notifyDataSetChanged, so the caller must do
			// that for the header row to change.
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}
	}



	/**
	 * The options menu is enabled in onCreate, but this fragment adds no items to it.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		


	}

	/**
	 * Loads a bitmap for url from the file cache, or downloads it into that cache file and then
	 * decodes it, so both paths pass through decodeFile and its downscaling. Connect and read each
	 * time out after 30 seconds. Any failure, including a malformed URL, returns null; an
	 * OutOfMemoryError also empties memoryCache.
	 */
	private Bitmap getBitmap(String url) {
		// A new FileCache is made on each call; getFile gives the file for this url, which is read
		// first and written on a download.
		fileCache = new FileCache(getActivity());
		File f = fileCache.getFile(url);

		//from SD cache
		Bitmap b = decodeFile(f);
		if(b != null)
			return b;

		//from web
		try {
			Bitmap bitmap = null;
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			try {
				Utils.CopyStream(is, os);
			} finally {
				// Both streams and the connection are closed even when the copy fails; the
				// exception then reaches the outer catch and null is returned.
				os.close();
				is.close();
				conn.disconnect();
			}
			bitmap = decodeFile(f);
			return bitmap;
		} catch (Throwable ex){
			ex.printStackTrace();
			if(ex instanceof OutOfMemoryError)
				memoryCache.clear();
			return null;
		}
	}


	/**
	 * Decodes in two passes: the first reads only the image size, the second decodes with a
	 * power-of-two sample size. A missing file returns null silently, which getBitmap treats as a
	 * cache miss.
	 */
	private Bitmap decodeFile(File f){
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream stream1 = new FileInputStream(f);
			BitmapFactory.decodeStream(stream1, null, o);
			stream1.close();

			//Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE=300;
			// Halves both sides while each half stays at least 300. Example: 1200 by 900 halves
			// once to 600 by 450 (scale 2) and stops because 450 / 2 = 225 is under 300; a 500 by
			// 400 image keeps scale 1.
			int width_tmp=o.outWidth, height_tmp=o.outHeight;
			int scale=1;
			while(true){
				if(width_tmp/2<REQUIRED_SIZE ||height_tmp/2<REQUIRED_SIZE) { 
					break;
				}
				width_tmp/=2;
				height_tmp/=2;
				scale*=2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize=scale;
			FileInputStream stream2 = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
			stream2.close();
			return bitmap;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {

			e.printStackTrace();

		}
		return null;
	}

	/**
	 * Refreshes the tone table from the content resolver, then shows a dialog listing every tone
	 * with a checkbox. The OK button writes each row's shuffle flag back to the database and turns
	 * the config's shuffle setting on when at least one tone is in shuffle.
	 */
	public void name(){
		final me.dalvorix.app.config.ConfigParams con = me.dalvorix.app.config.ConfigParams.getInstance(getActivity());
		
		//Forcing update tone list.
		final ToneDAO toneDAO = ToneDAO.getInstance(getActivity().getApplicationContext());
		ToneUtils.updateToneList(toneDAO, getActivity().getContentResolver());

		//Loading tones.
		final List<Tone> list = toneDAO.getAll();
		// items and selected hold each tone's name and shuffle flag at the tone's index in list.
		String[] items = new String[list.size()];
		boolean[] selected = new boolean[list.size()];
		for (int i=0; i < items.length; i++){
			items[i] = list.get(i).getFormatName();
			selected[i] = list.get(i).isShuffle();
		}
		final Dialog dialogList = new Dialog(getActivity());
		
		dialogList.getWindow();
		dialogList.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogList.setContentView(R.layout.list_shuffle_incoming);
		
		listView = (ListView) dialogList.findViewById(R.id.list_shuffle);
		// Row taps reach onItemClick, which returns at once for this list; the checkboxes change
		// state through their own listeners.
		listView.setOnItemClickListener(ShuffleVideoFragment.this);

		//Create an adapter from the tone list
		final MyCustomAdapter dataAdapter = new MyCustomAdapter(getActivity(), R.layout.checkbox, list);
		// The adapter's toneList holds the same Tone references as list, in the same order, so a
		// checkbox change is visible through both.
		listView.setAdapter(dataAdapter);
		
		Button btn_ok = (Button) dialogList.findViewById(R.id.btn_ok_shuffle);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because the two lists share references in the same order, rowTone and t are the
				// same object at each index, and every tone is written back whatever its state.
				ArrayList<Tone> toneList = dataAdapter.toneList;
				int c = 0;
				for (int i=0; i < list.size(); i++){
					Tone t = list.get(i);
					Tone rowTone = toneList.get(i);
					if (rowTone.isShuffle()){
						t.setShuffle(true);
						toneDAO.update(t);
					}
					else if (!rowTone.isShuffle()){
						t.setShuffle(false);
						toneDAO.update(t);

					}
					// The count is taken after the update. Shuffle is on in the config when a tone
					// ends up in shuffle, off when none does.
					if (t.isShuffle()){
						// Example: with three tones and only one checked, c ends at 1 and shuffle
						// is turned on; with none checked it ends at 0 and shuffle is turned off.
						c++;
					}
				}
				con.setShuffle(c != 0);
				dialogList.dismiss();
			}
		});
		
		
		dialogList.show();
		

	}

	/**
	 * Row adapter for the tone dialog. Each row shows the tone's name in the bundled font and a
	 * checkbox; checking it sets both the selected and the shuffle flag of that row's tone.
	 */
	private class MyCustomAdapter extends ArrayAdapter<Tone> {

		private ArrayList<Tone> toneList = new ArrayList<Tone>();
		Typeface ubuntuFont;


		public MyCustomAdapter(Context context, int textViewResourceId,
				List<Tone> toneList) {
			super(context, textViewResourceId, toneList);
			this.toneList.addAll(toneList);
			ubuntuFont = Typeface.createFromAsset(getActivity()
					.getAssets(), "fonts/Ubuntu-R.ttf");
		}

		private class ViewHolder {
			TextView code;
			CheckBox name;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Log.v("ConvertView", String.valueOf(position));

			ViewHolder holder = null;

			// A new row is inflated with the static inflater from onCreate and gets its checkbox
			// listener once; recycled rows reuse the holder stored in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.checkbox,null);

				holder = new ViewHolder();
				
				holder.code = (TextView) convertView.findViewById(R.id.txt_name_music);
				holder.name = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(holder);

			

				// The listener reads the Tone from the checkbox tag instead of capturing one,
				// because getView re-tags the checkbox each time the row is reused for another
				// position.
				holder.name.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v ;
						Tone tone = (Tone) cb.getTag();


						Toast.makeText(getContext(),
								"Clicked on Checkbox: " + cb.getText() +
								" is " + cb.isChecked(), Toast.LENGTH_LONG).show();
						tone.setSelected(cb.isChecked());
						tone.setShuffle(cb.isChecked());
					}
				});
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Tone tone = toneList.get(position);
			holder.code.setText(tone.getFormatName());
			holder.code.setTypeface(ubuntuFont);
			// The box is set from isSelected; the click listener sets isSelected and isShuffle
			// together.
			holder.name.setChecked(tone.isSelected());
			holder.name.setTag(tone);

			return convertView;

		}

	}

	/**
	 * Called once the feed is parsed. It opens the tone dialog again, binds the three arrays to
	 * the grid through LazyAdapterHome, makes this fragment the grid's click listener and pauses
	 * the image fetcher while the grid flings.
	 */
	public void moveForward() {

		name();

		//Using own adapter.
		LazyAdapterHome adapterr = new LazyAdapterHome(getActivity(), ImageViewList, nameList,albumViewList);
		mGridView.setAdapter(adapterr);

		mGridView.setOnItemClickListener(ShuffleVideoFragment.this);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Pause fetcher to ensure smoother scrolling when flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Work resumes on any other scroll state, including idle and touch scrolling.
					mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Downloads and parses the feed off the main thread, then on the main thread fills the
	 * parallel arrays and calls moveForward.
	 */
	private class FeaturedSearchTask extends AsyncTask<String, Void, Boolean> {

		List <Video> albums;

		@Override
		protected void onPreExecute() {
			// Starts as an empty list, so if every attempt throws, onPostExecute sees size 0 and
			// leaves the grid unchanged.
			albums = new ArrayList<Video>();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean res = false;
			featuredList.clear();
			InputStream in = null;
			int tryAgain = 10;
			// Up to 10 attempts. A null parse result waits one second before the next try, an
			// exception retries at once, and a non-null result sets tryAgain to -1 so the
			// post-decrement test fails and the loop ends.
			while(tryAgain-- > 0){
				try {
					albums = HTTPUtils.parseXML(URL_VIDEOS, Video.VideoHandler.getInstance());
					if (albums != null){
						tryAgain = -1;
						res = true;
					}
					else{
						try {
							Thread.sleep(1000);
						} catch (Throwable e) {
						}
					}
				} catch (Throwable e) {
				} finally{
					if (in != null){
						try {
							in.close();
						} catch (Throwable e) {
						}
					}
				}
			}
			// onPostExecute receives this flag but decides by albums instead.
			return res;
		}



		@Override
		protected void onPostExecute(Boolean res) {
			// A null from the final parse attempt arrives here as null and an empty feed as size
			// 0; both leave the grid as it was.
			if (albums != null){ 

				if (albums.size() > 0){
					featuredList.clear();

					

					try {
						System.gc();
					} catch (Exception ex) {
						Log.e ("MyMixtapez", "error occurred: " + ex.getMessage());
					}
					// All arrays are sized to the full feed and filled at the feed index j; an
					// entry without a video link leaves null at j in every array, keeping them
					// aligned, while featuredList receives only linked entries and can be shorter.
					ImageViewList = new String[albums.size()];
					imagesArray = new ImageView[albums.size()];

					nameList = new String[albums.size()];
					albumViewList = new String[albums.size()];
					for (int j=0; j < albums.size(); j++){
						Video al = albums.get(j);
						if (al.getLinkVideo() != null){
							featuredList.add(al);
							String urlImage = al.getLinkImage();
							nameList[j] = al.getTileVideo();
							albumViewList[j] = al.getLinkVideo();
							ImageViewList[j] = urlImage;
						}
					}

					// Runs only when the feed has at least one entry.
					moveForward();
					if (featuredList.size() >1){

					}
				}

			}
		}
	}

	/**
	 * Downloads one video to the download folder while a blocking progress dialog waits for the
	 * connection. The result code picks the outcome in onPostExecute: a saved tone, or a deleted
	 * partial file and a toast.
	 */
	private class VideoDownloadTask extends AsyncTask<Void, Void, Integer>{

		ProgressDialog waitDialog;

		VideoSearch videoSearch;
		long read = 0;

		/**
		 * Result codes: OK when the file is complete, FAIL_IO on a stream, file or naming error or
		 * a short file, FAIL_CANCEL when the download was cancelled.
		 */
		private final int OK = 1;
		private final int FAIL_IO = -1;
		private final int FAIL_CANCEL = -2;

		private boolean cancel = false;

		public VideoDownloadTask(VideoSearch videoSearch) {
			this.videoSearch = videoSearch;
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable by the user; doInBackground dismisses it once the
			// connection's input stream is open.
			waitDialog = ProgressDialog.show(getActivity(), ShuffleVideoFragment.this.getResources().getText(R.string.dialog_progress_wait_title), ShuffleVideoFragment.this.getResources().getText(R.string.ringer_v_search_progess_message), true, false);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			videoSearch.getId();
			InputStream in = null;
			// Records whether the dialog was already dismissed, so finally dismisses it only when
			// the connection failed first.
			boolean dismissDialog = false;
			int res;
			try {
				String auxUrl = videoSearch.getId();


				URL searchUrl = new URL(auxUrl);
				URLConnection connection = searchUrl.openConnection();
				in = connection.getInputStream();
				waitDialog.dismiss();
				dismissDialog = true;

				// getContentLength returns -1 when the length is unknown, and saveVideo then takes
				// the whole stream as the file.
				videoSearch.setFileSize(connection.getContentLength());
				res = saveVideo(in);
			} catch (Throwable e) {
				res = FAIL_IO;
			} finally{
				if (!dismissDialog){
					waitDialog.dismiss();
				}
				if (in != null){
					try {
						in.close();
					} catch (Throwable e) {
					}
				}
			}
			return res;
		}

		public void cancelDownload(){
			cancel = true;
		}

		/**
		 * Returns the target file directly in the download folder, or null when the trimmed name
		 * contains a path separator or is . or ..; for a/b.mp4 getName yields b.mp4, which
		 * differs, so null is returned.
		 */
		private File videoFile(){
			String name = videoSearch.getName().trim();
			if (!new File(name).getName().equals(name) || name.equals(".") || name.equals("..")){
				return null;
			}
			return new File(me.dalvorix.app.config.ConfigParams.getDownloadFolder(), name);
		}

		/**
		 * Copies the stream in 1 KB chunks until end of stream or until cancel is set, adding each
		 * chunk to read and passing the running total to videoSearch.
		 */
		private int saveVideo(InputStream in){
			byte[] buffer = new byte[1024];
			File file = videoFile();
			if (file == null){
				return FAIL_IO;
			}
			FileOutputStream out = null;
			int res = OK;
			try {
				if (!file.exists()){
					file.createNewFile();
				}
				out = new FileOutputStream(file);
				int l;
				long last = -1;
				while(!cancel && (l = in.read(buffer)) != -1){
					out.write(buffer, 0, l);
					read += l;
					videoSearch.setRead(read);
					if (l > 0){
						if ((last == -1 || (System.currentTimeMillis()-last)>=2500)){
							last = System.currentTimeMillis();
							mHandler.post(new Runnable() {
								@Override
								public void run() {
								}
							});						
						}
					}
					// When cancel is seen, cancel(false) is posted to the main thread; AsyncTask
					// then calls onCancelled instead of onPostExecute.
					if (cancel){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								cancel(false);
							}
						});
					}
				}
				// Example: with a length of 5,000,000 bytes, a stream ending at 4,000,000 gives
				// FAIL_IO; with length -1 any end of stream counts as OK.
				if (cancel){
					res = FAIL_CANCEL;
				} else if (read == videoSearch.getFileSize() || videoSearch.getFileSize() == -1){
					res = OK;
				} else{
					res = FAIL_IO;
				}
			} catch (Throwable e) {
				res = FAIL_IO;
			} finally{
				try {
					// When the file could not be opened out is null; the exception from close is
					// then ignored like any other.
					out.close();
				} catch (Throwable e2) {
				}
			}
			return res;
		}

		/**
		 * A null result returns without any cleanup; onCancelled routes cancellations here with
		 * FAIL_CANCEL.
		 */
		@Override
		protected void onPostExecute(Integer res) {
			if (res == null){
				return;
			}
			switch (res) {
			case OK:
				// videoFile recomputes the same path saveVideo wrote, since the name is read again
				// from videoSearch; the tone is saved with -1 as its second argument and passed to
				// ToneUtils.addOrReplaceTone.
				File file = videoFile();
				Tone tone = new Tone(file.getAbsolutePath(), -1);
				toneDAO.save(tone);
				ToneUtils.addOrReplaceTone(tone);
				break;
			case FAIL_CANCEL:
				file = videoFile();
				// A partial file is deleted when its length differs from the reported size; with
				// an unknown size of -1 any existing file differs and is deleted.
				if (file != null && file.exists() && file.length() != videoSearch.getFileSize()){	
					try {
						file.delete();
					} catch (Throwable e) {
					}
				}
				videoSearch.setRead(-1);
				Toast.makeText(getActivity(), "The download of '" + videoSearch.getName() + "' was canceled successfully.", Toast.LENGTH_LONG).show();
				break;
			case FAIL_IO:
				file = videoFile();
				if (file != null && file.exists() && file.length() != videoSearch.getFileSize()){	
					try {
						file.delete();
					} catch (Throwable e) {
					}
				}
				videoSearch.setRead(-1);

				Toast.makeText(getActivity(), "The download of '" + videoSearch.getName() + "' was canceled by connection lost.", Toast.LENGTH_LONG).show();
				break;
			}
		}

		@Override
		protected void onCancelled() {
			// Makes a cancellation take the same cleanup path as onPostExecute with FAIL_CANCEL.
			onPostExecute(FAIL_CANCEL);
		}
	}


	/**
	 * Fetches the services config as a comma-separated string and, when it has exactly ten fields,
	 * applies it to StaticConfigs and marks the config downloaded.
	 */
	public class ConfigDownloadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... values) {
			// Up to 3 attempts; only an exception leads to a retry. A response that returns
			// normally ends the loop even when SetConfiguration rejects it.
			int tryAgain = 3;
			while(tryAgain-- > 0){
				InputStream in = null;
				try {
					String auxUrl = Util.openUrl(StaticConfigs.ConfigURL, "GET", new Bundle());
					SetConfiguration(auxUrl);
					tryAgain = -1;
				} catch (Throwable ex) {
					Log.i("MT", ex.getMessage() == null ? "ERROR" : ex.getMessage());
				} finally{
					if (in != null){
						try {
							in.close();
						} catch (Throwable e) {
						}
					}
				}
			}
			return null;
		}

		private void SetConfiguration(String configString){
			if (configString!= null && configString.length() > 0){
				String[] temp = configString.split(",");
				// Example: a response with nine commas between values gives ten fields and is
				// applied; a,b,c gives three and is ignored, leaving getConfigDownloaded false so
				// the next onCreateView starts another download. split drops trailing empty
				// fields, so a line ending in commas can fall short of ten.
				if (temp.length == 10){
					StaticConfigs.UpdateServicesConfig(temp);
					config.setConfigDownloaded(true);
				}
			}

			// The field values are logged whether or not the update was applied.
			Log.i("Config", "REGISTER_URL: " + StaticConfigs.REGISTER_URL);
			Log.i("Config", "ALBUM_SEARCH_URL: " + StaticConfigs.ALBUM_SEARCH_URL);
			Log.i("Config", "ALBUM_OPEN_URL: " + StaticConfigs.ALBUM_OPEN_URL);
			Log.i("Config", "ALBUM_FAV_URL: " + StaticConfigs.ALBUM_FAV_URL);
			Log.i("Config", "THUMB_DOWNLOAD_URL: " + StaticConfigs.THUMB_DOWNLOAD_URL);
			Log.i("Config", "ALBUM_FEATURES_URL: " + StaticConfigs.ALBUM_FEATURES_URL);
			Log.i("Config", "SONG_OPEN_URL: " + StaticConfigs.SONG_OPEN_URL);
			Log.i("Config", "SONG_DOWNLOAD_URL: " + StaticConfigs.SONG_DOWNLOAD_URL);
			Log.i("Config", "VIDEO_CLIC: " + StaticConfigs.VIDEO_CLIC);
			Log.i("Config", configString);

		}

		@Override
		protected void onPostExecute(Void res) {
		}
	}
}
