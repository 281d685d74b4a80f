/*
 * Shows a grid of featured videos read from a remote feed, lets the user share or download one,
 * and runs a dialog for building a custom tone from a stored video and a soundtrack. onCreateView
 * starts the config download when it has not yet succeeded, sizes and places a banner ad, opens
 * the tone dialog through name(), and launches FeaturedSearchTask. That task fills three parallel
 * arrays (thumbnail URLs, titles, video links); moveForward hands them to the grid, and
 * onItemClick indexes them by position. The tone dialog writes the user's picks into the shared
 * makeTone, using the selectedTone and selectedSound fields that the list adapters' checkboxes
 * set. EditToneActivity's result comes back through onActivityResult, and VideoDownloadTask saves
 * a chosen video and registers it as a tone.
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
import android.widget.EditText;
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

import java.io.DataInputStream;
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
import me.dalvorix.app.settings.EditToneActivity;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.ToneDAO;
import me.dalvorix.app.util.HTTPUtils;
import me.dalvorix.app.utils.MediaUtils;
import me.dalvorix.app.utils.ToneUtils;
import me.dalvorix.app.utils.VideoSearch;

public class MakeVideoFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	public static final String TAGG = MakeVideoFragment.class.getSimpleName();
	private static final String TAG = "ImageGridFragment";
	/**
	 * Static so both list adapters' getView methods can inflate rows with it; it is assigned in
	 * onCreate, so rows can only be built after onCreate has run.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Holds the most recent task that onCreateView started; it stays as it was when the config had
	 * already been downloaded.
	 */
	public static ConfigDownloadTask configDownloadTask;
	private RelativeLayout panel;
	public Dialog progressDialog;
	private static final String IMAGE_CACHE_DIR = "thumbs";

	private ImageAdapter mAdapter;
	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	LayoutInflater vi;

	/**
	 * nameList, ImageViewList and albumViewList are parallel: index j in each describes the same
	 * feed entry, as filled by FeaturedSearchTask.onPostExecute.
	 */
	private String[] nameList;

	private String[] ImageViewList;
	private String[] ImageViewListe;
	private String[] albumViewList;
	/**
	 * Receives only the feed videos whose link is not null; the parallel arrays keep a slot for
	 * every entry.
	 */
	private List<Video> featuredList = new ArrayList<Video>();
	private List<Album> featuredListe = new ArrayList<Album>();

	LazyAdapter adaptere;
	public ImageLoader imageLoader;
	FileCache fileCache;

	private View v;
	private ImageView[] imagesArray;
	private ImageView image;
	private Context mContext;
	/* Configuration */
	private ConfigParams config;
	private LinearLayout mmadContainer;

	public static final int EDIT_DEFAULT_TONE = 121;
	/**
	 * Request code passed to startActivityForResult for EditToneActivity and matched again in
	 * onActivityResult.
	 */
	public static final int EDIT_MAKE_TONE = 131;
	private static final int RECOMMEND_SENT = 2;
	private static final String MAKE_SCHEME = "class";
	private static final String MAKE_AUTHORITY = "make";
	public static final Uri MAKE_URI = new Uri.Builder()
			.scheme(MAKE_SCHEME).authority(MAKE_AUTHORITY).build();
	private ToneDAO toneDAO;
	/**
	 * A single custom tone created in onCreate and shared by every tone dialog, so paths picked
	 * earlier stay on it until they are replaced.
	 */
	private Tone makeTone;
	/**
	 * Reassigned each time the video or sound picker opens, so it always refers to the latest
	 * picker's list.
	 */
	private ListView listView;

	private Vibrator vibrator;
	private MediaUtils.SoundTrack selectedSound;
	private Tone selectedTone;
	/**
	 * Ad sizes are in dp; canFit and onCreateView convert them to pixels with the screen density.
	 */
	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;

	GridView gridview;
	private ListView gridviewe;

	VideoSearch clicked = null;
	private GridView mGridView;
	/**
	 * onItemClick reads thumbnails from here before loading them, and getBitmap clears it when
	 * decoding runs out of memory.
	 */
	MemoryCache memoryCache = new MemoryCache();
	/**
	 * Feed that FeaturedSearchTask parses with Video.VideoHandler.
	 */
	private static final String URL_VIDEOS = "http://203.0.113.10/feed/videos.php";

	/**
	 * Created along with the fragment, so runnables that the download thread posts here run on
	 * that thread.
	 */
	private Handler mHandler = new Handler();

	public void finish() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		vi = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Pixel size of one thumbnail, also given to the ImageFetcher as the size to load images
		// at.
		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		mAdapter = new ImageAdapter(getActivity());

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				getActivity(), IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f);

		// The ImageFetcher takes care of loading images into our ImageView
		// children asynchronously
		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				cacheParams);

		// Sets the static inflater that MyCustomAdapter and MyCustomAdapterMusic use to inflate
		// their rows.
		inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(getActivity().getApplicationContext());

		// Uses the application context rather than the activity when getting the DAO instance.
		toneDAO = ToneDAO.getInstance(getActivity().getApplicationContext());
		// The tone being built by the make-tone dialog; onActivityResult later updates its start
		// times.
		makeTone = new Tone(Tone.ToneType.CUSTOM_TONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		config = ConfigParams.getInstance(getActivity()
				.getApplicationContext());
		// The download runs again on every view creation until SetConfiguration marks the config
		// as downloaded.
		if (!config.getConfigDownloaded()) {
			configDownloadTask = new ConfigDownloadTask();
			configDownloadTask.execute();
		}

		// Looked up in the activity's hierarchy, not in this fragment's view; the grid that is
		// actually filled is mGridView, found in v below.
		gridview = (GridView) getActivity().findViewById(R.id.gridview);

		String packageName = getActivity().getPackageName();
		System.out.println("Package Name = " + packageName);

		v = inflater.inflate(R.layout.activity_home, container, false);

		// Keeps the largest ad that fits. For example, a screen 720 px wide at density 2 has room
		// for 360 dp: 728 dp (1456 px) and 480 dp (960 px) both fail canFit, so the 320x50 banner
		// stays.
		int adWidth = BANNER_AD_WIDTH;
		int adHeight = BANNER_AD_HEIGHT;
		// Add standard banner ad as we can fit that by default.
		// Add leader board if it fits.
		if (canFit(IAB_LEADERBOARD_WIDTH)) {
			adWidth = IAB_LEADERBOARD_WIDTH;
			adHeight = IAB_LEADERBOARD_HEIGHT;
		}
		// check to see if the basic 480x60 banner ad fits
		else if (canFit(MED_BANNER_WIDTH)) {
			adWidth = MED_BANNER_WIDTH;
			adHeight = MED_BANNER_HEIGHT;
		}
		// Order matters: a request is attached, ShowMillennialMediaAd sets the APID, attaches a
		// new request and initializes the SDK, and only then does getAd ask for an ad.
		MMAdView adView = (MMAdView) v.findViewById(R.id.adView);
		MMRequest request = new MMRequest();
		adView.setMMRequest(request);
		ShowMillennialMediaAd();
		adView.getAd();

		// Set ad height and width
		adView.setWidth(adWidth);
		adView.setHeight(adHeight);

		// Calculate the width in pixels
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				adWidth, getResources().getDisplayMetrics());

		// Calculate the height in pixels
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				adHeight, getResources().getDisplayMetrics());

		// Create new Layout Parameters and add them to the MMAdView

		RelativeLayout.LayoutParams adViewLayout = new RelativeLayout.LayoutParams(width, height);

		//Set the RelativeLayout bottom
		adViewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		//Center the ad
		adViewLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);

		adView.setLayoutParams(adViewLayout);
		
		
		// Removing the ad and adding it back makes it the last child, so the layout draws it after
		// the other children and it sits over the grid at the bottom.
		RelativeLayout relative_home = (RelativeLayout) v.findViewById(R.id.relative_home);
		relative_home.removeView(adView);

		// Add MMadView to the layout
		relative_home.addView(adView);		
		

		// The featured grid; moveForward gives it an adapter once the feed has loaded.
		mGridView = (GridView) v.findViewById(R.id.gridview);

		final Button btn_search = (Button) v.findViewById(R.id.btn_searchbutton);
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AlbumSearch.class));
			}
		});

		// Opens the make-tone dialog straight away; moveForward calls name() again when the feed
		// arrives, which shows a new dialog.
		name();
		new FeaturedSearchTask().execute();

		return v;
	}

	/**
	 * Converts the dp width to pixels and compares it with the screen width. For example, 480 dp
	 * at density 1.5 is 720 px, which fits a 720 px screen because the test uses >=.
	 */
	protected boolean canFit(int adWidth) {
		// Calculate the width in pixels
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				adWidth, getResources().getDisplayMetrics());

		// Retrieve the metrics for this screen
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Obtain the width of the screen in pixels
		int screenWidth = metrics.widthPixels;

		// Return true if the screen is wide enough to fit the provided ad size
		return screenWidth >= width;
	}

	/**
	 * Any exception is printed and swallowed, so onCreateView goes on to call getAd either way.
	 */
	protected void ShowMillennialMediaAd() {
		try {
			//
			// The MMAdView of the layout
			//
			MMAdView adView = (MMAdView) v.findViewById(R.id.adView);

			//
			// Set the MMAdView's APID
			//
			adView.setApid("YOUR_MM_APID");

			//
			// Create a new MMRequest and attach it to the MMAdView
			//
			MMRequest request = new MMRequest();
			adView.setMMRequest(request);

			//
			// Initialize the SDK
			//
			MMSDK.initialize(getActivity());

		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	/**
	 * Keeps an anonymous Dialog in progressDialog but returns a separate AlertDialog whose content
	 * is the download pop-up layout.
	 */
	public Dialog onCreateDialog(int id) {

		progressDialog = (Dialog) new Dialog(getActivity(),
				R.layout.pop_dialog_download) {

			@Override
			public void dismiss() {
				super.dismiss();

			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(getActivity().getLayoutInflater().inflate(
				R.layout.pop_dialog_download, null));

		return builder.create();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets the fetcher run background loads again after onPause stopped them, and redraws the
		// adapter.
		mImageFetcher.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops pending image work and writes out the cache while the fragment is hidden.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the image cache; mImageFetcher must not be used after this.
		mImageFetcher.closeCache();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onItemClick(AdapterView<?> parent, View v,
			final int position, long id) {
		// Only the featured grid's videos open here; the tone and sound lists are picked with
		// their boxes.
		if (parent != mGridView) {
			return;
		}
		// Builds the download pop-up for the tapped video: title, cover image, a share button and
		// a download button.
		Dialog dialog = new Dialog(getActivity());

		dialog.getWindow();

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.pop_dialog_download);

		Typeface ubuntuFont = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/Ubuntu-R.ttf");

		TextView textVideo = (TextView) dialog.findViewById(R.id.textVideo);
		textVideo.setTypeface(ubuntuFont);
		// position indexes the parallel arrays directly; an entry skipped for a null link leaves
		// null in all three.
		final String nameVideo = nameList[position];
		textVideo.setText(nameVideo);

		ImageView imageAlbum = (ImageView) dialog
				.findViewById(R.id.imageCapaAlbum);

		String url = ImageViewList[position];
		final String linkVideo = albumViewList[position];
		// A bitmap already in memory is shown at once; otherwise imageLoader loads it in the
		// background.
		Bitmap btr = memoryCache.get(url);
		if (btr != null) {
			imageAlbum.setImageBitmap(btr);
		} else {
			// Fetched in the background, into the same cache file that getBitmap reads.
			imageLoader.DisplayImage(url, imageAlbum, url);
		}

		Button btnShare = (Button) dialog.findViewById(R.id.btn_share);

		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The share dialog offers an Instagram button and an other-networks button that
				// sends the video link as plain text.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						getActivity());

				alertDialog.setMessage("Share using your favorite social networks!");

				alertDialog.setPositiveButton("Instagram",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {

							}
						});

				alertDialog.setNeutralButton("Other Networks",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								// The link goes in the text body and the video name in the
								// subject, and the system chooser picks the app.
								sendIntent.putExtra(Intent.EXTRA_TEXT,
										linkVideo);
								sendIntent.putExtra(
										Intent.EXTRA_SUBJECT,
										"Check out this video " + nameVideo
												+ " @muz");
								startActivity(Intent.createChooser(sendIntent,
										"Share"));

							}
						});
				alertDialog.show();
			}
		});
		
		Button btnDownlaoad = (Button) dialog.findViewById(R.id.btn_download);

		final String link = albumViewList[position]; 
        final String nome = nameList[position];
        final String imagee = ImageViewList[position];

		btnDownlaoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// VideoDownloadTask opens videoSearch.getId() as the URL and saves the file under
				// getName(), so these constructor values decide both the source and the file name.
				clicked = new VideoSearch(link, "", nome, imagee);
				final VideoDownloadTask t = new VideoDownloadTask(clicked);
				t.execute();
				
	
			}
		});
		dialog.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	/**
	 * Tries the cache file for the URL first; if it does not decode, it downloads the image into
	 * that same file with 30-second connect and read timeouts and then decodes the file. It
	 * returns null on any failure, and an OutOfMemoryError also empties memoryCache.
	 */
	private Bitmap getBitmap(String url) {

		fileCache = new FileCache(getActivity());
		File f = fileCache.getFile(url);

		// from SD cache
		Bitmap b = decodeFile(f);
		if (b != null)
			return b;
		// from web
		try {
			Bitmap bitmap = null;
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl
					.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			try {
				// The streams and connection are closed in finally, so the cache file is released
				// even when the copy fails.
				Utils.CopyStream(is, os);
			} finally {
				os.close();
				is.close();
				conn.disconnect();
			}
			bitmap = decodeFile(f);
			return bitmap;
		} catch (Throwable ex) {
			ex.printStackTrace();
			if (ex instanceof OutOfMemoryError)
				memoryCache.clear();
			return null;
		}
	}

	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the image size, without allocating pixels.
			o.inJustDecodeBounds = true;
			FileInputStream stream1 = new FileInputStream(f);
			BitmapFactory.decodeStream(stream1, null, o);
			stream1.close();

			// Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE = 300;
			// Halves the size while both halves stay at least 300. For example, 1200x900 gives
			// 600x450 (scale 2); halving again gives 300x225, and 225 < 300 stops the loop, so the
			// image decodes at 600x450.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with current scale values
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// inSampleSize 2 makes BitmapFactory keep every second pixel in each direction, so
			// memory use drops to a quarter.
			o2.inSampleSize = scale;
			FileInputStream stream2 = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
			stream2.close();
			return bitmap;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A missing cache file lands here through the silent FileNotFoundException, which is how
		// getBitmap falls through to the network.
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only the tone editor's result, and only when it returned data.
		if (requestCode == EDIT_MAKE_TONE && data != null) {
			// -1 means the editor sent no videoTime, and then nothing is saved; soundTime defaults
			// to 0 when it is absent.
			int videoTime = data.getIntExtra("videoTime", -1);
			if (makeTone != null) {
				if (videoTime != -1) {
					int soundTime = data.getIntExtra("soundTime", 0);
					makeTone.setVideoInitTime(videoTime);
					makeTone.setSoundInitTime(soundTime);
					toneDAO.update(makeTone);
				}
			}
		}
	}

	/**
	 * Refreshes the tone list, then builds and shows the make-tone dialog. Its buttons fill
	 * makeTone: one picks a video from the stored tones, another picks a soundtrack from the
	 * device's sounds, OK validates and opens the editor, and Cancel clears the fields.
	 */
	public void name() {

		me.dalvorix.app.config.ConfigParams.getInstance(getActivity());

		// Same DAO instance as the field; the listeners below use this local copy.
		final ToneDAO toneDAO = ToneDAO.getInstance(getActivity().getApplicationContext());
		// Updates the DAO from the content resolver before getAll, so the picker lists what is
		// currently on the device.
		ToneUtils.updateToneList(toneDAO, getActivity().getContentResolver());

		// Read once here; the video picker reuses this list every time it opens, even if tones
		// change later.
		final List<Tone> list = toneDAO.getAll();
		String[] items2 = new String[list.size()];
		boolean[] selected2 = new boolean[list.size()];

		for (int i = 0; i < items2.length; i++) {
			items2[i] = list.get(i).getFormatName();
			selected2[i] = list.get(i).isShuffle();
		}

		final Dialog dialogList = new Dialog(getActivity());

		dialogList.getWindow();

		dialogList.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialogList.setContentView(R.layout.ringer_make_tone_dialog);

		Typeface ubuntuFont = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/Ubuntu-R.ttf");


		TextView videoLabel = (TextView) dialogList.findViewById(R.id.text_name_video);
		videoLabel.setTypeface(ubuntuFont);
		
		TextView soundLabel = (TextView) dialogList.findViewById(R.id.text_name_musica);
		soundLabel.setTypeface(ubuntuFont);
		
		TextView nameLabel = (TextView) dialogList.findViewById(R.id.text_name_it);
		nameLabel.setTypeface(ubuntuFont);
		

		final EditText name = (EditText) dialogList
				.findViewById(R.id.ringer_make_hide);
		name.setTypeface(ubuntuFont);

		final TextView makeToneVideoTextView = (TextView) dialogList
				.findViewById(R.id.txt_name_video);
		makeToneVideoTextView.setTypeface(ubuntuFont);
		
		final TextView makeToneSoundTextView = (TextView) dialogList
				.findViewById(R.id.txt_name_music);
		makeToneSoundTextView.setTypeface(ubuntuFont);

		Button ok = (Button) dialogList.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // The name is trimmed; if reading it throws, the name is set to null, which
                    // counts as a missing name below.
                    makeTone.setName(name.getText().toString().trim());
                } catch (Exception e) {
                    makeTone.setName(null);
                }

                // The name check reads getId() after setName: a null or empty id is a missing
                // name, and an id the DAO already contains is a duplicate. The duplicate check
                // only runs when the id is present. Any of these, a missing path or an INVALID
                // status, blocks saving.
                boolean errorName = makeTone.getId() == null ||
                        makeTone.getId().length() == 0,
                        errorNameContraing = !errorName && toneDAO.containName(makeTone.getId()),
                        errorVideo = makeTone.getVideoPath() == null,
                        errorSound = makeTone.getSoundPath() == null, error = errorName ||
                        errorNameContraing || errorSound || errorVideo
                        || makeTone.getStatus() == Tone.ToneStatus.INVALID;
                if (error) {
                    String errorMSG = "Please: ";
                    // An INVALID tone takes priority: the picks are cleared, the tone and sound
                    // lists are refreshed, and a single message asks the user to choose again.
                    if (makeTone.getStatus() == Tone.ToneStatus.INVALID) {
                        makeToneSoundTextView.setText("");
                        makeToneVideoTextView.setText("");
                        if ((errorName) || errorNameContraing) {
                            name.setText("");

                        }
                        ToneUtils.updateToneList(toneDAO, getActivity()
                                .getContentResolver());
                        MediaUtils.updateSoundList(getActivity()
                                .getContentResolver());

                        errorMSG = "Video or Sound File are missed, please choose again.";
                        Toast.makeText(getActivity(), errorMSG,
                                Toast.LENGTH_LONG).show();

                    } else {
                        // The messages add up. For example, with no video and no soundtrack but a
                        // name typed, the toast reads "Please: Choose Video file. Choose
                        // Soundtrack file. ".
                        if (errorVideo)
                            errorMSG += "Choose Video file. ";
                        if (errorSound)
                            errorMSG += "Choose Soundtrack file. ";
                        if (errorName)
                            errorMSG += "Type Tone's name.";
                        else if (errorNameContraing) {
                            name.setText("");
                            errorMSG += "Type another Tone's name, already exist a Tone with name '"
                                    + makeTone.getFormatName() + "'.";
                        }
                        Toast.makeText(getActivity(), errorMSG,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // save and open the tone editor
                    toneDAO.update(makeTone);
                    // Runs after the DAO update, so the shared tone list receives the saved
                    // version of makeTone.
                    ToneUtils.addOrReplaceTone(makeTone);
                    name.setText("");
                    makeToneSoundTextView.setText("");
                    makeToneVideoTextView.setText("");

					Intent cropDefaultVT = new Intent(getActivity(),
							EditToneActivity.class);
					cropDefaultVT.putExtra("title",
							"Custom Tone '" + makeTone.getFormatName() + "'");
					// The tone goes to the editor as its toString() form; the chosen start times
					// come back under request code EDIT_MAKE_TONE.
					cropDefaultVT.putExtra("videoTone", makeTone.toString());
					startActivityForResult(cropDefaultVT, EDIT_MAKE_TONE);

				}

			}
		});

		Button chooseVideo = (Button) dialogList
				.findViewById(R.id.btn_select_video);
		chooseVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The video picker lists the stored tones with checkboxes; a checkbox click sets
				// selectedTone, and OK copies its video path and duration into makeTone.
				final Dialog dialogListVideo = new Dialog(getActivity());

				dialogListVideo.getWindow();

				dialogListVideo.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dialogListVideo.setContentView(R.layout.list_incoming);

				listView 		= (ListView) dialogListVideo
						.findViewById(R.id.list_shuffle);

				// onItemClick returns at once for any list other than mGridView, so selection here
				// depends only on the checkbox click handlers.
				listView.setOnItemClickListener(MakeVideoFragment.this);

				// create an ArrayAdapter from the tone list
				MyCustomAdapter dataAdapter = new MyCustomAdapter(
						getActivity(), R.layout.checkbox, list);

				listView.setAdapter(dataAdapter);

				Button btn_play = (Button) dialogListVideo
						.findViewById(R.id.btn_play_incoming);
				btn_play.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Plays the ticked tone's video in an external viewer; nothing happens
						// until a checkbox has been clicked.
						if (selectedTone != null) {
							File myvid = new File(selectedTone.getVideoPath());
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(myvid),
									"video/*");
							startActivity(intent);
						}

					}
				});

				Button btn_ok = (Button) dialogListVideo
						.findViewById(R.id.btn_ok_incoming);
				btn_ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// OK does nothing until a checkbox has set selectedTone, so the dialog stays
						// open. selectedTone is not cleared between openings, so an earlier pick is
						// reused.
						if (selectedTone != null) {
							makeTone.setVideoPath(selectedTone.getVideoPath());
							makeTone.setVideoDuration(selectedTone
									.getVideoDuration());
                            makeToneVideoTextView.setText(selectedTone.getFormatName());
							dialogListVideo.dismiss();
						}

					}
				});

				Button btn_cancel = (Button) dialogListVideo
						.findViewById(R.id.btn_cancel_incoming);
				btn_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dialogListVideo.dismiss();

					}
				});
				dialogListVideo.show();

			}
		});
		// Reset each time the dialog is built, so a sound picked for an earlier dialog is not
		// carried over; selectedTone is not reset.
		selectedSound = null;
		Button chooseSound = (Button) dialogList
				.findViewById(R.id.btn_selecte_music);
		chooseSound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final Dialog dialogListMusic = new Dialog(getActivity());

				dialogListMusic.getWindow();

				dialogListMusic.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dialogListMusic.setContentView(R.layout.list_incoming_music);

				// Refreshes the device's sound list before reading it, so each opening shows
				// current files.
				MediaUtils.updateSoundList(getActivity()
						.getContentResolver());

				List<MediaUtils.SoundTrack> soundList = MediaUtils.getSounds();

				String[] items = new String[soundList.size()];
				
				listView = (ListView) dialogListMusic
						.findViewById(R.id.list_shuffle);
				listView.setOnItemClickListener(MakeVideoFragment.this);

				// create an ArrayAdapter from the sound list
				MyCustomAdapterMusic dataAdapter = new MyCustomAdapterMusic(
						getActivity(), R.layout.checkbox, soundList);

				listView.setAdapter(dataAdapter);

				Button btn_ok = (Button) dialogListMusic
						.findViewById(R.id.btn_ok_incoming);
				btn_ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// As with the video picker, OK keeps the dialog open until a checkbox has
						// set selectedSound.
						if (selectedSound != null) {
							makeTone.setSoundPath(selectedSound.path);
							makeToneSoundTextView.setText(selectedSound.name);
							dialogListMusic.dismiss();
						}

					}
				});

				Button btn_cancel = (Button) dialogListMusic
						.findViewById(R.id.btn_cancel_incoming);
				btn_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
                        // Only the label changes to "Empty"; any sound path already stored on
                        // makeTone stays.
                        makeToneSoundTextView.setText("Empty");
						dialogListMusic.dismiss();

					}
				});
				dialogListMusic.show();

			}

		});

		Button cancel = (Button) dialogList.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears only the visible fields; makeTone keeps its paths, and selectedTone keeps
				// its value.
				name.setText("");

                makeToneVideoTextView.setText("");
                makeToneSoundTextView.setText("");

				dialogList.dismiss();

			}
		});
		dialogList.show();
	}

	/**
	 * Shows each tone as a row with its formatted name and a checkbox; clicking the checkbox makes
	 * that tone the fragment's selectedTone.
	 */
	private class MyCustomAdapter extends ArrayAdapter<Tone> {

		private ArrayList<Tone> toneList = new ArrayList<Tone>();

		public MyCustomAdapter(Context context, int textViewResourceId,
				List<Tone> toneList) {
			super(context, textViewResourceId, toneList);
			// Keeps its own copy of the list for getView, so later changes to the caller's list do
			// not reach getView.
			this.toneList.addAll(toneList);
		}

		private class ViewHolder {
			TextView code;
			CheckBox name;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Log.v("ConvertView", String.valueOf(position));

			ViewHolder holder = null;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.checkbox, null);

				holder = new ViewHolder();
				holder.code = (TextView) convertView
						.findViewById(R.id.txt_name_music);
				holder.name = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(holder);

				// Added once per new row view; it reads the tone from the checkbox's tag instead
				// of capturing one, so the listener stays right after the row is recycled.
				holder.name.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						Tone tone = (Tone) cb.getTag();
						selectedTone = tone;

					}
				});
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Tone tone = toneList.get(position);
			holder.code.setText(tone.getFormatName());
			// The tick shows the tone's isSelected state; clicking does not change that state, it
			// only sets selectedTone.
			holder.name.setChecked(tone.isSelected());
			// The tag is set on every bind, so a recycled row reports the tone it currently shows.
			holder.name.setTag(tone);

			return convertView;
		}

	}

	/**
	 * Same pattern as MyCustomAdapter for sound tracks, setting selectedSound instead of
	 * selectedTone.
	 */
	private class MyCustomAdapterMusic extends ArrayAdapter<MediaUtils.SoundTrack> {

		private ArrayList<MediaUtils.SoundTrack> soundList = new ArrayList<MediaUtils.SoundTrack>();

		public MyCustomAdapterMusic(Context context, int textViewResourceId,
				List<MediaUtils.SoundTrack> soundList) {
			super(context, textViewResourceId, soundList);
			this.soundList.addAll(soundList);
		}

		private class ViewHolder {
			TextView code;
			CheckBox name;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Log.v("ConvertView", String.valueOf(position));

			ViewHolder holder = null;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.checkbox, null);

				holder = new ViewHolder();
				holder.code = (TextView) convertView
						.findViewById(R.id.txt_name_music);
				holder.name = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(holder);

				holder.name.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						MediaUtils.SoundTrack sound = (MediaUtils.SoundTrack) cb.getTag();
						// The sound comes from the tag set at the last bind, so a recycled row
						// selects the track it currently shows.
						selectedSound = sound;

					}
				});
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MediaUtils.SoundTrack sound = soundList.get(position);
			holder.code.setText(sound.name);
			holder.name.setChecked(sound.isSelected());
			holder.name.setTag(sound);

			return convertView;
		}

	}

	/**
	 * Grid adapter with a first row of empty placeholder views, one for each column, followed by
	 * one thumbnail per URL in ImageViewList.
	 */
	public class ImageAdapter extends BaseAdapter {

		private final Context mContext;
		private int mItemHeight = 0;
		private int mNumColumns = 0;
		private int mActionBarHeight = 0;
		private AbsListView.LayoutParams mImageViewLayoutParams;

		public ImageAdapter(Context context) {
			super();
			mContext = context;
			mImageViewLayoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}

		@Override
		public int getCount() {
			// Counts the placeholders as well. For example, 3 columns and 10 URLs give 13 items,
			// and position 3 maps to ImageViewList[0].
			return ImageViewList.length + mNumColumns;

		}

		@Override
		public Object getItem(int position) {

			// Placeholder positions have no item; the rest shift back by mNumColumns.
			return position < mNumColumns ? null : ImageViewList[position
					- mNumColumns];

		}

		@Override
		public long getItemId(int position) {
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public int getViewTypeCount() {
			// Two types of views, the normal ImageView and the top row of
			// empty views
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is the empty top row and type 0 a thumbnail, so the list only recycles views
			// of the matching kind.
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
				// A plain View serves as the placeholder, and a recycled one is returned as it is.
				if (convertView == null) {
					convertView = new View(mContext);
				}

				return convertView;
			}

			// Now handle the main ImageView thumbnails
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(mImageViewLayoutParams);
			} else {
				imageView = (ImageView) convertView;
			}

			// Check the height matches our calculated column width
			if (imageView.getLayoutParams().height != mItemHeight) {
				// Reapplies the params when the height was set before a setItemHeight change, so
				// recycled views take the new height.
				imageView.setLayoutParams(mImageViewLayoutParams);
			}

			// Finally load the image asynchronously into the ImageView, this
			// also takes care of
			// setting a placeholder image while the background thread runs
			mImageFetcher.loadImage(
					ImageViewList[position - mNumColumns], imageView);
			return imageView;
		}

		/**
		 * Sets the item height. Useful for when we know the column width so the
		 * height can be set to match.
		 * 
		 * @param height the new item height in pixels
		 */
		public void setItemHeight(int height) {
			// Returns early when the height is unchanged, which avoids rebuilding the params and
			// redrawing.
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
			// Keeps the fetcher's requested image size equal to the cell height.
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

	/**
	 * Fetches and parses the video feed in the background with retries, then fills the parallel
	 * arrays on the UI thread and hands them to moveForward.
	 */
	private class FeaturedSearchTask extends
			AsyncTask<String, Void, Boolean> {
		List<Video> albums;

		@Override
		protected void onPreExecute() {

			albums = new ArrayList<Video>();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean res = false;

			// This clear runs on the background thread; onPostExecute clears the list again before
			// refilling it.
			featuredList.clear();
			// Allows up to 10 attempts. A null result waits 1 second before the next try; a thrown
			// error retries at once.
			int ret = 10;
			DataInputStream in = null;
			while (ret-- > 0) {
				try {
					albums = HTTPUtils.parseXML(
							URL_VIDEOS, Video.VideoHandler.getInstance());
					if (albums != null) {
						// Setting ret to -1 ends the loop, because the post-decrement test then
						// sees -1 > 0.
						ret = -1;
						res = true;
					} else {
						// wait before retrying
						try {
							Thread.sleep(1000);
						} catch (Throwable e) {
						}
					}
				} catch (Throwable e) {

				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Throwable e) {
						}

					}
				}

			}
			return res;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			// A failed or empty fetch leaves the grid and the arrays untouched.
			if (albums != null && albums.size() > 0) {
				featuredList.clear();
				try {
					System.gc();
				} catch (Exception ex) {
					Log.e("MyMixtapez", "error occurred: " + ex.getMessage());
				}

				// Sized to every parsed entry, so indexes line up with the feed; entries with a
				// null link stay null in all three arrays.
				ImageViewList = new String[albums.size()];
				imagesArray = new ImageView[albums.size()];
				nameList = new String[albums.size()];
				albumViewList = new String[albums.size()];

				for (int j = 0; j < albums.size(); j++) {
					Video al = albums.get(j);

					if (al.getLinkVideo() != null) {
						featuredList.add(al);
						String urlImage = al.getLinkImage();

						nameList[j] = al.getTileVideo();
						
						albumViewList[j] = al.getLinkVideo();
						ImageViewList[j] = urlImage;

					}

				}

				// Runs only when at least one entry was parsed.
				moveForward();
				if (featuredList.size() > 1) {

				}

			}
		}
	}

	/**
	 * Shows the make-tone dialog again, then puts the loaded arrays into the grid and makes this
	 * fragment its click handler.
	 */
	public void moveForward() {

		name();

		// LazyAdapterHome gets the same three arrays that onItemClick indexes, so grid positions
		// and array indexes match.
		LazyAdapterHome adapterr = new LazyAdapterHome(getActivity(),
				ImageViewList, nameList, albumViewList);
		mGridView.setAdapter(adapterr);
		mGridView.setOnItemClickListener(this);

		// Pause image loading while the GridView is flinging so that
		// scrolling stays smooth.
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
				// Image work pauses only while the grid is flinging and resumes in every other
				// scroll state.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});

	}

	/**
	 * Downloads one video with a blocking wait dialog, writes it to the download folder and, on
	 * success, saves it as a new tone.
	 */
	private class VideoDownloadTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Result codes handed from doInBackground to onPostExecute.
		 */
		private final int OK = 1, FAIL_IO = -1, FAIL_CANCEL = -2;
		VideoSearch videoSearch;
		ProgressDialog waitDialog;
		/**
		 * Running byte count, updated on every write and copied to videoSearch.
		 */
		long read = 0;

		public VideoDownloadTask(VideoSearch videoSearch) {
			this.videoSearch = videoSearch;
		}

		/**
		 * Checked after each buffer in saveVideo; cancelDownload sets it.
		 */
		private boolean cancel = false;

		@Override
		protected void onPreExecute() {

			// Indeterminate and not cancelable by the user; doInBackground dismisses it.
			waitDialog = ProgressDialog.show(getActivity(),
					getResources()
							.getText(R.string.dialog_progress_wait_title),
					getResources().getText(
							R.string.ringer_v_search_progess_message), true,
					false);

		}

		@Override
		protected Integer doInBackground(Void... params) {
			String id = videoSearch.getId(), url = id;
			// ret = 1 allows a single attempt; the loop form only matters if the count is raised.
			int res = FAIL_IO, ret = 1;
			InputStream in = null;
			boolean dismissDialog = false;
			while (ret-- > 0) {
				try {
					URL searchUrl = new URL(url);
					URLConnection connection = searchUrl.openConnection();
					in = connection.getInputStream();
					// The wait dialog closes as soon as the stream opens, before any bytes are
					// saved.
					waitDialog.dismiss();
					dismissDialog = true;
					// getContentLength returns -1 when the server sends no length. saveVideo
					// compares the bytes read against this value, when there is one.
					videoSearch.setFileSize(connection.getContentLength());
					res = saveVideo(in);
					if (res != FAIL_IO) {
						ret = -1;
					}
				} catch (Throwable e) {
					res = FAIL_IO;
				} finally {
					// If opening the connection threw, the dialog is still dismissed here; the
					// flag is reset for a possible next attempt.
					if (!dismissDialog)
						waitDialog.dismiss();
					dismissDialog = false;
					if (in != null) {
						try {
							in.close();
						} catch (Throwable e) {
						}
					}

				}
			}
			return res;
		}

		public void cancelDownload() {
			cancel = true;
		}

		/**
		 * Rejects names that would leave the download folder. For example, "a/b.mp4" gives a File
		 * named "b.mp4", which differs from the name, and "." or ".." are refused outright; both
		 * return null.
		 */
		private File getDownloadFile() {
			String name = videoSearch.getName().trim();
			File file = new File(me.dalvorix.app.config.ConfigParams
					.getDownloadFolder(), name);
			if (!file.getName().equals(name) || name.equals(".")
					|| name.equals("..")) {
				return null;
			}
			return file;
		}

		/**
		 * Copies the stream into the download file 1 KB at a time. It returns FAIL_CANCEL if the
		 * cancel flag was set, OK when the byte count matches the reported length or no length was
		 * sent, and FAIL_IO otherwise.
		 */
		private int saveVideo(InputStream in) {
			int res = FAIL_IO;
			FileOutputStream out = null;
			byte[] buffer = new byte[1024];

			File file = getDownloadFile();
			if (file == null) {
				return res;
			}
			try {
				// An existing file is truncated when the stream opens, so the new download
				// replaces it.
				if (!file.exists()) {
					file.createNewFile();
				}
				out = new FileOutputStream(file);
				int l;
				long last = -1;
				while (!cancel && (l = in.read(buffer)) != -1) {
					out.write(buffer, 0, l);
					read += l;
					videoSearch.setRead(read);
					// The first read and then at most one read every 2.5 seconds post a runnable
					// to the main thread.
					if (l > 0
							&& (last == -1 || (System.currentTimeMillis() - last) >= 2500)) {
						last = System.currentTimeMillis();
						mHandler.post(new Runnable() {

							@Override
							public void run() {
							}
						});
					}
					if (cancel) {
						// Cancels the AsyncTask from the main thread; cancel(false) does not
						// interrupt the loop, which stops on the flag instead.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								cancel(false);

							}
						});

					}
				}
				// For example, a reported length of 5000 with 4096 bytes read leaves res at
				// FAIL_IO, so a short download counts as a failure.
				if (cancel)
					res = FAIL_CANCEL;
				else if (read == videoSearch.getFileSize() || videoSearch.getFileSize() == -1)
					res = OK;
			} catch (Throwable e) {
				res = FAIL_IO;
			} finally {
				try {
					out.close();
				} catch (Throwable e) {
				}

			}

			return res;
		}

		@Override
		protected void onPostExecute(Integer res) {
			// Both failure cases delete a file whose length differs from the expected size and
			// mark videoSearch as not read (-1).
			if (res != null)
				switch (res) {
				case FAIL_CANCEL:
					File f = getDownloadFile();
					if (f != null && f.exists() && f.length() != videoSearch.getFileSize()) {
						try {
							f.delete();
						} catch (Throwable e) {
						}
					}

					videoSearch.setRead(-1);

					Toast.makeText(
							getActivity(),
							"The download of '" + videoSearch.getName()
									+ "' was canceled successfully.",
							Toast.LENGTH_LONG).show();
					break;
				case FAIL_IO:
					f = getDownloadFile();

					if (f != null && f.exists() && f.length() != videoSearch.getFileSize()) {
						try {
							f.delete();
						} catch (Throwable e) {
						}

					}
					videoSearch.setRead(-1);
					Toast.makeText(
							getActivity(),
							"The download of '" + videoSearch.getName()
									+ "' was canceled by connection lost.",
							Toast.LENGTH_LONG).show();
					break;

				case OK:
					File file = getDownloadFile();
					if (file == null)
						break;

					// The finished file becomes a new tone with -1 as its second argument, is
					// saved, and replaces any tone with the same entry in ToneUtils.
					Tone tone = new Tone(file.getAbsolutePath(), -1);
					toneDAO.save(tone);

					ToneUtils.addOrReplaceTone(tone);

					break;
				}
		}

		@Override
		protected void onCancelled() {
			// Routes cancellation through the FAIL_CANCEL branch, so a partial file is removed and
			// the user is told.
			onPostExecute(FAIL_CANCEL);
		}
	}

	/**
	 * Fetches the remote service configuration in the background and applies it to StaticConfigs.
	 */
	public class ConfigDownloadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... values) {

			// Up to 3 attempts; only a thrown error leads to another try, and any returned text,
			// valid or not, ends the loop.
			int ret = 3;

			InputStream in = null;
			while (ret-- > 0) {
				try {

					// A plain GET with no parameters; the body is expected to be a comma-separated
					// list.
					String configURLs = Util.openUrl(StaticConfigs.ConfigURL,
							"GET", new Bundle());
					SetConfiguration(configURLs);

					ret = -1;
				} catch (Throwable e) {
					String message = e.getMessage() == null ? "ERROR" : e
							.getMessage();
					Log.i("MT", message);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Throwable e) {
						}
					}
				}
			}
			return null;
		}

		/**
		 * Applies the config only when the text splits into exactly 10 comma-separated fields;
		 * anything else changes nothing and leaves the downloaded flag false, so the next
		 * onCreateView tries again.
		 */
		private void SetConfiguration(String configURLs) {
			if (configURLs != null && configURLs.length() > 0) {
				String[] temp = configURLs.split(",");
				if (temp.length == 10) {
					StaticConfigs.UpdateServicesConfig(temp);
					// Once this is set, onCreateView stops starting the download.
					config.setConfigDownloaded(true);

				}
			}

			// Logs the StaticConfigs URLs whether or not the update was applied.
			Log.i("Config", "REGISTER_URL: " + StaticConfigs.REGISTER_URL);
			Log.i("Config",
					"ALBUM_SEARCH_URL: " + StaticConfigs.ALBUM_SEARCH_URL);
			Log.i("Config", "ALBUM_OPEN_URL: " + StaticConfigs.ALBUM_OPEN_URL);
			Log.i("Config", "ALBUM_FAV_URL: " + StaticConfigs.ALBUM_FAV_URL);
			Log.i("Config", "THUMB_DOWNLOAD_URL: "
					+ StaticConfigs.THUMB_DOWNLOAD_URL);
			Log.i("Config", "ALBUM_FEATURES_URL: "
					+ StaticConfigs.ALBUM_FEATURES_URL);
			Log.i("Config", "SONG_OPEN_URL: " + StaticConfigs.SONG_OPEN_URL);
			Log.i("Config",
					"SONG_DOWNLOAD_URL: " + StaticConfigs.SONG_DOWNLOAD_URL);
			Log.i("Config", "VIDEO_CLIC: " + StaticConfigs.VIDEO_CLIC);

			Log.i("Config", configURLs);

		}

		@Override
		protected void onPostExecute(Void res) {

		}

	}
}
