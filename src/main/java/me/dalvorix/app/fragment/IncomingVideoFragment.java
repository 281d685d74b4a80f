/*
 * Lets the user pick one stored video tone from a checkbox list, save it as the default video tone
 * in ConfigParams, preview it, and open EditToneActivity to set its start times. onCreateView
 * refreshes tones through ToneUtils and ToneDAO, binds them to MyCustomAdapter, wires the OK and
 * Play buttons, and sizes a banner ad to the screen width. Ticking a row's checkbox sets the
 * shared selectedTone field, which both buttons read. The editor's result comes back in
 * onActivityResult, which writes the chosen video and sound start times onto the default tone and
 * persists it. name() shows the same layout inside a Dialog, and ConfigDownloadTask fetches a
 * comma-separated service configuration with up to three attempts.
 */
package me.dalvorix.app.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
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

import com.brightroll.androidsdk.Ad;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.dalvorix.app.R;
import me.dalvorix.app.activity.ManagerActivity;
import me.dalvorix.app.adapterImageMeuDeus.FileCache;
import me.dalvorix.app.adapterImageMeuDeus.ImageLoader;
import me.dalvorix.app.adapterImageMeuDeus.LazyAdapter;
import me.dalvorix.app.adapterImageMeuDeus.LazyAdapterHome;
import me.dalvorix.app.adapterImageMeuDeus.MemoryCache;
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
import me.dalvorix.app.utils.ToneUtils;
import me.dalvorix.app.utils.VideoSearch;

/**
 * Registered as the item click listener of the tone list and the grid, but onItemClick is empty,
 * so row taps do nothing and selection happens only through the row checkboxes.
 */
public class IncomingVideoFragment extends Fragment implements AdapterView.OnItemClickListener{

	public static final String TAGG = IncomingVideoFragment.class.getSimpleName();
	   
    private static final String TAG = "ImageGridFragment";
    private static final String IMAGE_CACHE_DIR = "thumbs";

    private static final int BANNER_AD_WIDTH = 320;
    private static final int BANNER_AD_HEIGHT = 50;
    private static final int IAB_LEADERBOARD_WIDTH = 728;
    private static final int IAB_LEADERBOARD_HEIGHT = 90;
    private static final int MED_BANNER_WIDTH = 480;
    private static final int MED_BANNER_HEIGHT = 60;

    	private String[] ImageViewList;
    	private String[] nameList;
    	private String[] albumViewList;
    	private String[] ImageViewListe;
		private ImageView image = null;
    	GridView gridview;
    	private ListView gridviewe;
    	LazyAdapter adaptere;
        public ProgressDialog myprogressdialog;
		public Dialog progressDialog;
		
		FileCache fileCache; 
		MemoryCache memoryCache = new MemoryCache();
		public ImageLoader imageLoader;
    	
    	private int mImageThumbSize;
	    private int mImageThumbSpacing;
	    private ImageAdapter mAdapter;
	    private ImageFetcher mImageFetcher;
	    
	    private static final String INCOMING_SCHEME = "class";
	    private static final String INCOMING_AUTHORITY = "incoming";
	    public static final Uri INCOMING_URI = new Uri.Builder()
	            .scheme(INCOMING_SCHEME)
	            .authority(INCOMING_AUTHORITY)
	            .build();

		private ListView listView;

		private List<Album> featuredListe;
		
		private Context mContext;
		
		private List<Video> featuredList;
		
		/**
		 * Request code passed to startActivityForResult by both OK buttons; onActivityResult
		 * handles only this code.
		 */
		public static final int EDIT_DEFAULT_TONE = 121;
		private Tone selectedTone;
		private static LayoutInflater inflater=null;
		private GridView mGridView;
		private RelativeLayout panel;
		private LinearLayout mmadContainer;
		private Bitmap[] imagelist;
		private ImageView[] imagesArray;
		private Vibrator vibrator;

		Ad ad;
		Address address;
		Location location;
		long startTime = 0L;
		VideoSearch clicked = null;
		
		/**
		 * Starts both lists empty, so they are not null before onCreateView fills anything.
		 * Fragments need a public no-argument constructor for the system to recreate them.
		 */
		public IncomingVideoFragment(){
			
			featuredList = new ArrayList<Video>();
			featuredListe = new ArrayList<Album>();
			
		}
		
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
		}
		     
		
		MyCustomAdapter dataAdapter = null;
		private ConfigParams config;
		private ToneDAO toneDAO;
		private View incomingVideoFragmentView;
		private static final int RECOMMEND_SENT = 2;

		private static final String URL_VIDEOS = "http://203.0.113.10/sites/topVideos/videoapp/dom/app/appXML.php";
		public static ConfigDownloadTask configDownloadTask;
		
		LayoutInflater vi;
		
		
		/**
		 * Order matters: the image fetcher and the DAO and config singletons are created before
		 * any listener can use them. The ad view is resized and moved last, after the list and
		 * buttons are bound.
		 */
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			setHasOptionsMenu(true);
			LayoutInflater inflater1 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
			mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		    mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

		    mAdapter = new ImageAdapter(getActivity());

		    ImageCache.ImageCacheParams cacheParams =
		            new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
		    // Lets the image cache use a quarter of the memory cache budget for thumbnails.
		    cacheParams.setMemCacheSizePercent(0.25f);

			mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
	        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
	        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

	        imageLoader=new ImageLoader(getActivity().getApplicationContext());
	        
			toneDAO = ToneDAO.getInstance(getActivity().getApplicationContext());
			config = ConfigParams.getInstance(getActivity().getApplicationContext());

			String pack = getActivity().getPackageName();
			System.out.println("Package Name = " + pack);
			
			// Inflated with attachToRoot false, because the fragment manager attaches the returned
			// view to the container itself.
			incomingVideoFragmentView = inflater1.inflate(R.layout.list_incoming,container, false);
			mGridView = (GridView) incomingVideoFragmentView.findViewById(R.id.gridview); //init GridView
			
			// Captured as final so the OK button's anonymous listener below can read and update
			// the default tone.
			final ConfigParams conf = ConfigParams.getInstance(getActivity());
			ToneDAO toneDAO1 = ToneDAO.getInstance(getActivity().getApplicationContext());
			ToneUtils.updateToneList(toneDAO1, getActivity().getContentResolver());
			// Stored in the fragment-level list field, which ThumbnailLoader reads by position
			// when rows are bound.
			list = toneDAO1.getAll();
			String[] items =new String[list.size()];
			boolean[] selected= new boolean[list.size()];
			for(int i=0; i< items.length; i++){
				items[i] = list.get(i).getFormatName();
				selected[i] = list.get(i).isShuffle();
				String videolink = list.get(i).getFormatName();
			}
			listView = (ListView)incomingVideoFragmentView.findViewById(R.id.list_shuffle);
			listView.setOnItemClickListener(this);
			 // This is the array adapter, it takes the context of the activity as a    
			 // first parameter, the type of list view as a second parameter and your    
			 // array as a third parameter.    
			 dataAdapter = new MyCustomAdapter(getActivity(),     
					 R.layout.checkbox, list);    
			 listLoadTask = new ListLoadTask();
			 listView.setAdapter( dataAdapter );
			
			TextView title = (TextView) incomingVideoFragmentView.findViewById(R.id.text_title);
			title.setText("Choose call video");
			
			Button btn_ok = (Button) incomingVideoFragmentView.findViewById(R.id.btn_ok_incoming);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// selectedTone is set by the row checkbox listener. When it is null, the stored
					// default is kept and still opened for editing. When there is no stored
					// default, nothing happens.
					Tone t = selectedTone;
					if(t != null){
						if(!t.equals(conf.getDefaultVideoTone())){
							conf.setDefaultVideoTone(t);
						}	
					}	
					if(conf.getDefaultVideoTone() != null){
						Intent cropDefaultVT = new Intent(getActivity(), EditToneActivity.class);
						cropDefaultVT.putExtra("editTime", conf.getDefaultVideoTone().getType() != Tone.ToneType.CUSTOM_TONE);
						cropDefaultVT.putExtra("title", "Default Videotone");
						cropDefaultVT.putExtra("videoTone", conf.getDefaultVideoTone().toString());
						startActivityForResult(cropDefaultVT, EDIT_DEFAULT_TONE);
					}
				}
			});
			
			// Play opens the selected tone's video file in any installed player through an
			// ACTION_VIEW intent with a video MIME type, or shows a toast when nothing is ticked.
			Button btn_play = (Button) incomingVideoFragmentView.findViewById(R.id.btn_play_incoming);
			btn_play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						if(selectedTone == null){
						Toast.makeText(getActivity(), "No video selected", Toast.LENGTH_SHORT).show();
					}
					else{
					File myvid = new File(selectedTone.getVideoPath());
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(myvid), "video/*");
					startActivity(intent);
					
					}
					
				}
			});
			
			// The ad size falls back to a standard 320x50 dp banner unless a wider format fits the
			// screen.
			int adWidth = BANNER_AD_WIDTH;
			int adHeight = BANNER_AD_HEIGHT;
			
			//Check what size ads will fit nicely on this device screen
			if(canFit(IAB_LEADERBOARD_WIDTH))
			{
				// Chosen on wide screens. For example, at density 2.0 a 728 dp leaderboard needs
				// 1456 pixels, so a 1080-pixel-wide phone falls through to the next check.
				adWidth = IAB_LEADERBOARD_WIDTH;
				adHeight = IAB_LEADERBOARD_HEIGHT;
			}
			else if(canFit(MED_BANNER_WIDTH))
			{
				// At density 2.0, 480 dp needs 960 pixels, so a 1080-pixel-wide screen gets the
				// 480x60 banner.
				adWidth = MED_BANNER_WIDTH;
				adHeight = MED_BANNER_HEIGHT;
			}
			
			// The ad view gets a request here and a second one inside ShowMillennialMediaAd, which
			// also sets its placement id and initializes the SDK before getAd asks for an ad.
			MMAdView adView = (MMAdView) incomingVideoFragmentView.findViewById(R.id.adView);
		    MMRequest request = new MMRequest();
		    adView.setMMRequest(request);
			ShowMillennialMediaAd();
			adView.getAd();

			// These are still dp values. The pixel sizes computed just below go into the layout
			// params instead.
			adView.setWidth(adWidth);
			adView.setHeight(adHeight);
			
			//Converts DPs to pixels
			adWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics()));
			adHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,adHeight, getResources().getDisplayMetrics()));
			
			//Set layout and add the ad view to the layout.
			RelativeLayout.LayoutParams relLayout = new RelativeLayout.LayoutParams(adWidth, adHeight);
			// Pins the banner to the bottom centre of the RelativeLayout, whatever size was
			// chosen.
			relLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			adView.setLayoutParams(relLayout);
			
			// Add the ad view to your activity layout
			RelativeLayout relative_list_incoming = (RelativeLayout) incomingVideoFragmentView.findViewById(R.id.relative_list_incoming);
			// A view cannot be added while it still has a parent, so it is removed first.
			// Re-adding places it last among the children, so it is laid out and drawn after the
			// list.
			relative_list_incoming.removeView(adView);
			relative_list_incoming.addView(adView);
			
	        return incomingVideoFragmentView;
		}
		
		/**
		 * Converts the wanted width from dp to pixels at the current density and compares it with
		 * the screen width in pixels. For example, 480 dp at density 1.5 is 720 pixels, which fits
		 * on a 768-pixel-wide screen.
		 */
		protected boolean canFit(int desiredWidthInDp)
		{
			int minimumWidthInDp = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredWidthInDp, getResources().getDisplayMetrics()));

			DisplayMetrics metrics = getResources().getDisplayMetrics();

			return metrics.widthPixels >= minimumWidthInDp;
		}

		/**
		 * Looks up the ad view again from the inflated layout, so it must run after
		 * incomingVideoFragmentView is set. Any exception is printed and swallowed, so ad setup
		 * cannot stop the fragment from showing.
		 */
		protected void  ShowMillennialMediaAd(){
			
			try {
				MMAdView adView2 = (MMAdView) incomingVideoFragmentView.findViewById(R.id.adView);
				adView2.setApid("YOUR_APID");

				MMRequest request = new MMRequest();
				adView2.setMMRequest(request);  
				MMSDK.initialize(getActivity());;
			} catch(Exception ex) {
				System.out.println(ex);
			}
		}
		
		@Override
	    public void onResume() {

	        super.onResume();
	        // Pairs with onPause: fetcher work is allowed again when the fragment returns, and the
	        // adapter is asked to redraw.
	        mImageFetcher.setExitTasksEarly(false);
	        mAdapter.notifyDataSetChanged();
	    }
		
		@Override
	    public void onPause() {
	        super.onPause();
	        // Tells the fetcher to stop queued work early and flushes its cache while the fragment
	        // is hidden.
	        mImageFetcher.setExitTasksEarly(true);
	        mImageFetcher.flushCache();
	    } 
		
		@Override
	    public void onDestroy() {
	        super.onDestroy();
	        // Closes the image cache opened through addImageCache in onCreateView.
	        mImageFetcher.closeCache();
	    }

		@TargetApi(16)
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		}
	    
	    /**
	     * Decodes an image file at reduced size. The first pass reads only the dimensions, and the
	     * second decodes with a power-of-two sample size. A missing file returns null silently,
	     * while other I/O errors are printed and also return null.
	     */
	    private Bitmap decodeFile(File f) {
			try {
				// Decode image size
				BitmapFactory.Options o = new BitmapFactory.Options();
				// With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
				// allocating pixels.
				o.inJustDecodeBounds = true;
				FileInputStream stream1 = new FileInputStream(f);
				BitmapFactory.decodeStream(stream1, null, o);
				stream1.close();

				// Find the correct scale value. It should be the power of 2.
				final int REQUIRED_SIZE = 300;
				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;
				// Halves while both halves stay at least 300. For example, 1600x1200 becomes
				// 800x600 (scale 2), then 400x300 (scale 4), and stops because 200 is below 300,
				// so scale is 4.
				while (true) {
					if (width_tmp / 2 < REQUIRED_SIZE
							|| height_tmp / 2 < REQUIRED_SIZE)
						break;
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}

				// Decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				// A second stream is opened because the first was consumed and closed by the
				// bounds pass.
				o2.inSampleSize = scale;
				FileInputStream stream2 = new FileInputStream(f);
				Bitmap b = BitmapFactory.decodeStream(stream2, null, o2);
				stream2.close();
				return b;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	
		/**
		 * Shows the tone picker in a title-less Dialog, using the same layout and adapter type as
		 * onCreateView. It reassigns the listView field to the dialog's list, and its OK button
		 * also dismisses the dialog and shows a volume hint.
		 */
		public void name()
		{
			final ConfigParams conf = ConfigParams.getInstance(getActivity());
			final Dialog dialogList;
			ToneDAO toneDAO1 = ToneDAO.getInstance(getActivity().getApplicationContext());
			ToneUtils.updateToneList(toneDAO1, getActivity().getContentResolver());
			List<Tone> list = toneDAO1.getAll();
			String[] items =new String[list.size()];
			boolean[] selected= new boolean[list.size()];
			for(int i=0; i< items.length; i++){
				items[i] = list.get(i).getFormatName();
				selected[i] = list.get(i).isShuffle();
			}
			
			dialogList = new Dialog(getActivity());
			Window window = dialogList.getWindow();
			dialogList.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogList.setContentView(R.layout.list_incoming);
			
			// Overwrites the listView field, so later code that uses listView reaches the dialog's
			// list instead of the fragment's.
			listView = (ListView)dialogList.findViewById(R.id.list_shuffle);
			listView.setOnItemClickListener(this);
			 // This is the array adapter, it takes the context of the activity as a    
			 // first parameter, the type of list view as a second parameter and your    
			 // array as a third parameter.    
			 MyCustomAdapter dataAdapter = new MyCustomAdapter(getActivity(),     
					 R.layout.checkbox, list);    
			listView.setAdapter( dataAdapter );
			// Clears any earlier pick, so OK and Play act only on a checkbox ticked in this
			// dialog.
			selectedTone = null;
			Button btn_ok = (Button) dialogList.findViewById(R.id.btn_ok_incoming);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tone t = selectedTone;
					if(t != null){
						if(!t.equals(conf.getDefaultVideoTone())){
							conf.setDefaultVideoTone(t);
						}	
					}	
					if(conf.getDefaultVideoTone() != null){
						Intent cropDefaultVT = new Intent(getActivity(), EditToneActivity.class);
						cropDefaultVT.putExtra("editTime", conf.getDefaultVideoTone().getType() != Tone.ToneType.CUSTOM_TONE);
						cropDefaultVT.putExtra("title", "Default Videotone");
						cropDefaultVT.putExtra("videoTone", conf.getDefaultVideoTone().toString());
						startActivityForResult(cropDefaultVT, EDIT_DEFAULT_TONE);
					}
					// The editor has already been started for a result before the dialog closes,
					// so onActivityResult can still apply its times.
					dialogList.dismiss();
					
					// The hint's Ok button also starts ManagerActivity, so the user returns from
					// the editor to that screen.
					new AlertDialog.Builder(getActivity())
					.setTitle("Hint")
					.setMessage("Please put your ringtone volume on silent")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent mainIntent = new Intent(getActivity(),ManagerActivity.class);
				        startActivity(mainIntent);
					}
					}).show();
				}
			});
			Button btn_play = (Button) dialogList.findViewById(R.id.btn_play_incoming);
			btn_play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns early with a toast, so no intent is built from a null tone.
					if(selectedTone == null){
						Toast.makeText(getActivity(), "No video selected", Toast.LENGTH_SHORT).show();
						return;
					}
					File myvid = new File(selectedTone.getVideoPath());
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(myvid), "video/*");
					startActivity(intent);
				}
			});
			// Cancel only dismisses the dialog. The default tone changes only through OK.
			Button btn_cancel = (Button) dialogList.findViewById(R.id.btn_cancel_incoming);
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogList.dismiss();
				}
			});
			dialogList.show();
		}
		
		/**
		 * Called when an activity launched here (specifically, EditToneActivity)
		 * exits, giving you the requestCode you started it with, the
		 * resultCode it returned, and any additional data from it.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Results are ignored unless the editor finished with RESULT_OK, so a cancelled edit
			// leaves the saved tone unchanged.
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case EDIT_DEFAULT_TONE:
					// -1 marks a missing videoTime extra. In that case, or when no default tone
					// exists, nothing is saved.
					int videoTime = data.getIntExtra("videoTime", -1);
					if (config.getDefaultVideoTone() == null || videoTime == -1) {
						break;
					}

					// soundTime defaults to 0 when the editor did not send it.
					int soundTime = data.getIntExtra("soundTime", 0);
					Tone t = config.getDefaultVideoTone();
					t.setVideoInitTime(videoTime);
                    t.setSoundInitTime(soundTime);

					// The updated tone is written both to ConfigParams and through the DAO, so the
					// config copy and the stored row carry the same times.
					config.setDefaultVideoTone(t);
					toneDAO.update(t);
					break;
				}
			}
		}
	/**
	 * Opens the picker dialog first, then binds the grid to LazyAdapterHome built from the three
	 * string arrays.
	 */
	public void moveForward()
	{
				name();
				LazyAdapterHome adapterr =new LazyAdapterHome(getActivity(),ImageViewList,nameList,albumViewList);
				mGridView.setAdapter(adapterr);
			    mGridView.setOnItemClickListener(this);
			    // Pausing the fetcher during a fling keeps scrolling smooth. Any other scroll
			    // state lets it resume.
			    mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			        @Override
			        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			            // Pause fetcher to ensure smoother scrolling when flinging
			            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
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
		
		
		
		// Loads the video thumbnail of a tone into an ImageView
		public class ThumbnailLoader implements Runnable{
		    ImageView imageView;
		    int position;
		    List<Tone> listTone;
			
		    ThumbnailLoader(ImageView reference, int pos, List<Tone> list){
		        this.imageView = reference;
		        this.position = pos;
		        this.listTone = list;
		    }
		    public void run(){
		    	// Runs on whatever thread calls run(). MyCustomAdapter calls run() directly, so
		    	// the thumbnail is made during row binding.
		    	final Tone item = listTone.get(position);
		    	// Passes the tone's id as the path argument. The bitmap is cached on the tone and
		    	// then shown, and it may be null if no frame could be extracted.
		    	item.setThumb(GetVideoThumbnail(item.getId()));
		    	Bitmap bit_img = item.getThumb();
		    	imageView.setImageBitmap(bit_img);
		    }
		}

	    /**
	     * Grid adapter that puts one row of blank spacer views above the images, one per column.
	     * It then loads each image by URL through the shared ImageFetcher.
	     */
	    public class ImageAdapter extends BaseAdapter {

	        private final Context mContext;
	        private int mItemHeight = 0;
	        private int mNumColumns = 0;
	        private int mActionBarHeight = 0;
	        private GridView.LayoutParams mImageViewLayoutParams;

	        public ImageAdapter(Context context) {
	        	mContext = context;
	            mImageViewLayoutParams = new GridView.LayoutParams(
	                    GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT);
	        }

	        /**
	         * For example, with 3 columns and 10 images the grid holds 13 items, and positions 0
	         * to 2 are spacers.
	         */
	        @Override
	        public int getCount() {
	            // Size + number of columns for top empty row
	        	return ImageViewList.length +
	                    mNumColumns;

	        }

	        @Override
	        public Object getItem(int position) {
	        	// Shifts positions past the spacer row, so with 3 columns position 5 maps to image
	        	// index 2. Spacers return null.
	        	return position < mNumColumns ?
	                    null : ImageViewList[position - mNumColumns];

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
	        	// Type 1 marks spacers and type 0 marks images, so recycled views are only reused
	        	// for the same kind of item.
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
	                // A spacer is a plain empty View and is reused as-is when recycled.
	                if (convertView == null) {
	                    convertView = new View(mContext);

	                }

	            // Now check if we're recycling a view
	            } else {
	            	final ImageView imageView;
	                if (convertView == null) {
	                    imageView = new ImageView(mContext);
	                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	                    imageView.setLayoutParams(mImageViewLayoutParams);

	                } else {
	                	imageView = (ImageView) convertView;

	                }
	                // A recycled ImageView may still carry the height from before setItemHeight
	                // changed it, so its layout params are replaced.
	                if (imageView.getLayoutParams().height != mItemHeight) {
	                	imageView.setLayoutParams(mImageViewLayoutParams);

	                }
	                // Finally load the image asynchronously into the ImageView, this also takes care of
	                // setting a placeholder image while the background thread runs
	            	mImageFetcher.loadImage(ImageViewList[position - mNumColumns], imageView);

	                return imageView;

	            }

	            return convertView;

	        }

	        /**
	         * Sets the item height. Useful for when we know the column width so the height can be set
	         * to match.
	         *
	         * @param height
	         */
	        public void setItemHeight(int height) {
	            // Same height means nothing to rebuild and no redraw is needed.
	            if (height == mItemHeight) {
	                return;

	            }

	            mItemHeight = height;

	            // New params are built rather than edited, and getView compares each view's height
	            // against mItemHeight to spot stale ones.
	            mImageViewLayoutParams =
	                    new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, mItemHeight);

	            // Keeps the fetcher decoding images at the new cell height, then redraws every
	            // cell.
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
	    
  //****************GettingTheVideoImages*************//	    
	    
	    protected Bitmap GetVideoThumbnailFULL(String path) {
			return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
		}
		
		/**
		 * MICRO_KIND gives a small square thumbnail suited to list rows. The FULL version above
		 * gives a screen-size frame. Both can return null when no frame can be read.
		 */
		protected Bitmap GetVideoThumbnail(String path) {
			return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
		}
		
	//****************GettingTheVideoImages*****************//
	    
	    
		
		List<Tone> list;
	   
		ListLoadTask listLoadTask;
	    
	    /**
	     * Fetches the service configuration off the UI thread and applies it to StaticConfigs. Its
	     * pre- and post-execute steps do nothing.
	     */
	    public class ConfigDownloadTask extends AsyncTask<Void, Void, Void> {

			public ConfigDownloadTask( ) {	
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				String configuration;
				// Up to three attempts. After a failure the do-while loop decrements first, so 3
				// goes to 2 and then 1, and a third failure leaves 0 and ends the loop. A success
				// sets -1, which decrements to -2 and stops at once.
				int maxTries = 3;
				InputStream is = null;
				do {
					try {
						configuration = Util.openUrl(StaticConfigs.ConfigURL, "GET", new Bundle());
						SetConfiguration(configuration);
						// Reached only if openUrl and SetConfiguration both finish without
						// throwing. Any Throwable is logged with its message, or "ERROR" when the
						// message is null.
						maxTries = -1;

					} catch (Throwable e) {
						Log.i("MT", e.getMessage()==null?"ERROR":e.getMessage());

					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (Throwable e) { }
						}
					}
				}
				while(--maxTries > 0);
				return null;
			}

			private void SetConfiguration(String config) {
				// A null or empty response skips the update, but the current StaticConfigs values
				// are still logged.
				if (config != null && config.length()>0) {
					String[] temp = config.split(",");
					// Only a response with exactly ten comma-separated fields is applied. Any
					// other count leaves the current configuration in place.
					if (temp.length == 10) {
						StaticConfigs.UpdateServicesConfig(temp);
					}
				}
				Log.i("Config", "REGISTER_URL: " + StaticConfigs.REGISTER_URL);
				Log.i("Config", "ALBUM_SEARCH_URL: " + StaticConfigs.ALBUM_SEARCH_URL);
				Log.i("Config", "ALBUM_OPEN_URL: " + StaticConfigs.ALBUM_OPEN_URL);

				Log.i("Config", "ALBUM_FAV_URL: " + StaticConfigs.ALBUM_FAV_URL);
				Log.i("Config", "THUMB_DOWNLOAD_URL: " + StaticConfigs.THUMB_DOWNLOAD_URL);

				Log.i("Config", "ALBUM_FEATURES_URL: " + StaticConfigs.ALBUM_FEATURES_URL);
				Log.i("Config", "SONG_OPEN_URL: " + StaticConfigs.SONG_OPEN_URL);
				Log.i("Config", "SONG_DOWNLOAD_URL: " + StaticConfigs.SONG_DOWNLOAD_URL);

				Log.i("Config", "VIDEO_CLIC: " + StaticConfigs.VIDEO_CLIC);
				Log.i("Config",config);
			}

			@Override
			protected void onPostExecute(Void temp) {
			}

		}
	
	    /**
	     * List adapter for tone rows. Each row has a name, a checkbox that drives selectedTone,
	     * and a video thumbnail.
	     */
	    private class MyCustomAdapter extends ArrayAdapter<Tone> {

			private ArrayList<Tone> toneList;

			public MyCustomAdapter(Context context, int textViewResourceId, List<Tone> toneList) {
				super(context, textViewResourceId, toneList);
				// Keeps its own copy of the list passed in, so later changes to the caller's list
				// do not change the rows' names or checkbox states.
				this.toneList = new ArrayList<Tone>();
				this.toneList.addAll(toneList);
			}

			/**
			 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
			 */
			private class ViewHolder {
				public ViewHolder() {
				}
				TextView code;
				CheckBox name;
				ImageView image_song;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				// Binding row 0 reloads the fragment-level list from the DAO. ThumbnailLoader reads
				// thumbnails by position from that reloaded list, while text and checkbox come
				// from toneList. The two must keep the same order and length.
				if (position==0) IncomingVideoFragment.this.list = toneDAO.getAll();
				Log.v("ConvertView", String.valueOf(position));

				// New rows are inflated without a parent. The checkbox listener is attached once
				// per inflated row, not on every bind.
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.checkbox, null);

					holder = new ViewHolder();
					holder.code = (TextView) convertView.findViewById(R.id.txt_name_music);
					
					holder.image_song = (ImageView) convertView.findViewById(R.id.img_music);
					
					holder.name = (CheckBox) convertView.findViewById(R.id.checkbox);
					convertView.setTag(holder);

					// The listener reads the tone from the checkbox tag at click time, so a
					// recycled row acts on whichever tone was bound to it last.
					holder.name.setOnClickListener( new View.OnClickListener() {  
						public void onClick(View v) {  
							CheckBox cb = (CheckBox) v ;
							Tone tone = (Tone) cb.getTag();
							// Unticking the picked tone leaves nothing picked.
							if (cb.isChecked()) {
								selectedTone = tone;
							} else if (tone.equals(selectedTone)) {
								selectedTone = null;
							}
						}
					});  
				} 
				else {
					// A recycled row reuses its holder and keeps its existing checkbox listener.
					holder = (ViewHolder) convertView.getTag();
				}

				// Text and checkbox come from the adapter's own copy of the list, while the
				// thumbnail below comes from the fragment's list.
				Tone tone = toneList.get(position);
				holder.code.setText(tone.getFormatName());
				// The checkbox starts from the tone's stored selected flag, not from selectedTone.
				// setChecked does not fire the click listener, so binding never changes
				// selectedTone.
				holder.name.setChecked(tone.isSelected());
				holder.name.setTag(tone);
				// Calling run() directly builds the thumbnail synchronously before the row is
				// returned.
				new ThumbnailLoader(holder.image_song,position,IncomingVideoFragment.this.list).run();
				return convertView;
			}
		}
	    
	    /**
	     * Shows a "Loading videos" progress dialog while the task runs and dismisses it when the
	     * task finishes.
	     */
	    public class ListLoadTask extends AsyncTask<Void,Void,Boolean>{
	    	public void onPreExecute(){
	    		myprogressdialog = new ProgressDialog(getActivity());
	    		myprogressdialog.setMessage("Loading videos...");
	    		myprogressdialog.show();
	    	}
	    	
			@Override
			protected Boolean doInBackground(Void... params) {
				try{
					// Any exception while setting the adapter is printed, and the task still
					// completes, so the progress dialog is still dismissed.
					listView.setAdapter(dataAdapter);
				}catch(Exception e){
					e.printStackTrace();
				}
				// Returns null, so onPostExecute always receives a null result.
				return null;
			}
			
			public void onPostExecute(Boolean result){
				// Dismisses the dialog created in onPreExecute. That dialog is shared through the
				// myprogressdialog field.
				myprogressdialog.dismiss();
				super.onPostExecute(result);
			}
	    }
}
