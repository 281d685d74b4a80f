/*
 * Loads the albums stored in the local database on a background task and shows them in a list,
 * each row with a name, an artist and a thumbnail fetched asynchronously through a cached image
 * fetcher. onCreateView sets up the fetcher and a bottom ad sized to the widest format the screen
 * can fit, then starts the task. The task fills results and three parallel arrays (thumbnail URL,
 * name, artist), and its onPostExecute calls moveForward, which attaches the adapter and its
 * scroll and layout listeners. The adapter reads results and those arrays, so it is attached only
 * after the task has filled them.
 */
package me.dalvorix.app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.util.ArrayList;
import java.util.List;

import me.dalvorix.app.BuildConfig;
import me.dalvorix.app.R;
import me.dalvorix.app.configuration.StaticConfigs;
import me.dalvorix.app.gridutil.ImageCache;
import me.dalvorix.app.gridutil.ImageFetcher;
import me.dalvorix.app.objetos.Album;
import me.dalvorix.app.util.DBManager;

public class DownloadsFragment extends Fragment implements AdapterView.OnItemClickListener {


    private static final String TAGG = "ImageGridFragment";
    private static final String IMAGE_CACHE_DIR = "thumbs";
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private ImageAdapter mAdapter;
    private ImageFetcher mImageFetcher;
    private ProgressDialog progressDialog;
    private ListView gridview;

    /**
     * Receives a copy of results after each load that returns at least one album.
     */
    List<Album> albums = new ArrayList<Album>();
    /**
     * Created anew in onPreExecute; the adapter's getCount reads its size, so it must exist before
     * the adapter is attached.
     */
    List<Album> results ;
    private static final int RECOMMEND_SENT = 2;

    private static final int IAB_LEADERBOARD_HEIGHT = 90;
    private static final int IAB_LEADERBOARD_WIDTH = 728;
    private static final int BANNER_AD_HEIGHT = 50;
    private static final int BANNER_AD_WIDTH = 320;
    private static final int MED_BANNER_HEIGHT = 60;
    private static final int MED_BANNER_WIDTH = 480;
    private LinearLayout mmadContainere;
    private LinearLayout container;

    /**
     * resetSearch restores page to 0 and pageCount to -1; each task run moves page by one in the
     * direction given by its back flag.
     */
    private int page = 0;
    private int pageCount = -1;

    private View v;

    /**
     * ImageViewList, NameAlbumList and ArtistAlbumList are indexed by list position and have the
     * same length as results; each task run rebuilds them.
     */
    private String[] ImageViewList;
    
    private String[] NameAlbumList;
    
    private String[] ArtistAlbumList;

    public Animation anim;

    public static final String TAG = DownloadsFragment.class.getSimpleName();

    private static final String DOWNLOAD_AUTHORITY = "download";
    private static final String DOWNLOAD_SCHEME = "class";
    /**
     * Built from a scheme and an authority only, with no path.
     */
    public static final Uri DOWNLOAD_URI = new Uri.Builder().scheme(DOWNLOAD_SCHEME)
            .authority(DOWNLOAD_AUTHORITY).build();
	private Bitmap deaultPhoto;
	private ImageGridFragment activity;

    public DownloadsFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.download, container, false);
        gridview = (ListView) v.findViewById(R.id.list_grid_download);

        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        mAdapter = new ImageAdapter(getActivity());


        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory


        mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
        // The ImageFetcher takes care of loading images into our ImageView
        // children asynchronously
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        // The cache is registered through the activity's fragment manager, using the 25% memory
        // setting above.
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        int placementWidth = BANNER_AD_WIDTH;
        int placementHeight = BANNER_AD_HEIGHT;

        // Takes the widest format that fits the screen: a 800 px screen at density 1.0 fits 728
        // dp, giving 728x90; at density 2.0 that needs 1456 px and 480 dp needs 960 px, so it
        // falls back to 320x50.
        if (canFit(IAB_LEADERBOARD_WIDTH)) {

            placementWidth = IAB_LEADERBOARD_WIDTH;
            placementHeight = IAB_LEADERBOARD_HEIGHT;

        } else if (canFit(MED_BANNER_WIDTH)) {

            placementWidth = MED_BANNER_WIDTH;
            placementHeight = MED_BANNER_HEIGHT;
        }

        // setup the ad view, letting it know the dimensions it will be displayed at
        MMAdView adView = (MMAdView) v.findViewById(R.id.adView);
        MMRequest request = new MMRequest();
        // grab an ad
        adView.setMMRequest(request);
        ShowMillennialMediaAd();
        adView.getAd();
        adView.setWidth(placementWidth);
        adView.setHeight(placementHeight);
        // The chosen size is in dp and is converted to pixels for the layout params.
        int widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
        int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthInPixels, heightInPixels);
        // The ad is pinned to the bottom centre of the parent RelativeLayout.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView.setLayoutParams(layoutParams);
        
		// Passing true makes the task decrement page before loading.
		AlbumSearchLocalTask task = new AlbumSearchLocalTask(true);
		task.execute();


        return v;
    }

    /**
     * Converts the dp width to pixels and compares it with the full screen width, not with the
     * width of the list.
     */
    protected boolean canFit(int adWidth) {

        int widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        return metrics.widthPixels >= widthInPixels;

    }

    /**
     * Sets the placement id and a fresh request on the ad view and initializes the SDK; any
     * exception is printed and swallowed, so onCreateView carries on.
     */
    protected void ShowMillennialMediaAd(){
        try{
            MMAdView adView = (MMAdView) v.findViewById(R.id.adView);
            adView.setApid("YOUR_MM_APID");

            MMRequest request = new MMRequest();
            adView.setMMRequest(request);
            MMSDK.initialize(getActivity());
        }catch (Exception ex){
            System.out.println(ex);
        }

    }

    public class ImageAdapter extends BaseAdapter {

        private final Context mContext;
        private int mItemHeight = 40;
        private int mNumColumns = 0;
        private int mActionBarHeight = 0;
        private android.widget.AbsListView.LayoutParams mImageViewLayoutParams;

        public ImageAdapter(Context context) {
            super();
            mContext = context;
            mImageViewLayoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);


        }


        @Override
        public int getCount() {
            // Row count comes straight from results, not from the albums copy.
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the Album.
            return position;
        }
        

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two types of views, the normal ImageView and the top row of empty views
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions below mNumColumns report type 1, but getView inflates the same layout for
            // both types.
            return (position < mNumColumns) ? 1 : 0;
        }

        @Override
        public boolean hasStableIds() {
            // Ids equal positions, so they stay stable while the data is unchanged.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            View convertView2 = null;

            LayoutInflater inflater2= (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    
            // A row is inflated only when there is nothing to recycle; text and image are bound
            // every time, recycled rows included.
            if (convertView == null) { 
            	// if it's not recycled, initialize some attributes  
            	convertView2 = new View(getActivity());
                convertView2 = inflater2.inflate(R.layout.item_list_grid, null);
            } else {           
            	// Otherwise re-use the converted view
            	convertView2 = convertView;  
            	} 
            // The row takes the height that setItemHeight worked out.
            convertView2.setLayoutParams(mImageViewLayoutParams);
            TextView albumName = (TextView)convertView2.findViewById(R.id.text_album);
            // The typeface is loaded from assets each time a row is bound.
            Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ABEAKRG.TTF");
            albumName.setTypeface(myTypeface);
            // Row text is name, line separator, artist, line separator, read by position from the
            // parallel arrays filled by the task.
            String albumNameFull = NameAlbumList[position].toString()
            		+System.getProperty("line.separator")
            		+ArtistAlbumList[position].toString()
            		+System.getProperty("line.separator");
            albumName.setText(albumNameFull);
            ImageView imageView = (ImageView)convertView2.findViewById(R.id.imagemview_album);
            // The fetcher shows the placeholder image until the thumbnail at this URL is loaded.
            mImageFetcher.loadImage(ImageViewList[position], imageView);
            if (position == 8) {
            	System.out.println("FUMA");
			}
        	
            return convertView2;
        }

        /**
         * Sets the item height. Useful for when we know the column width so the height can be set
         * to match.
         */
        public void setItemHeight(int height) {
            // Skips the rebuild and refresh when the height is unchanged.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams =
                    new android.widget.AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
            // The fetcher resizes its images to the new height, and notifyDataSetChanged rebinds
            // the rows so they take the new layout params.
            mImageFetcher.setImageSize(height);
            notifyDataSetChanged();
        }

        /**
         * Only stores the value; once it is non-zero, onGlobalLayout stops recomputing the
         * columns.
         */
        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }
    }
   

    public void resetSearch() {
        page = 0;
        pageCount = -1;
    }

    public void moveForward() {


    	// Runs from onPostExecute once the arrays and results are filled.
    	gridview.setAdapter(mAdapter);


        gridview.setOnItemClickListener(this);


        gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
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


        // This listener is used to get the final width of the list and then calculate the
        // number of columns and the width of each column. The column width is used to set
        // the height of each item.
        gridview.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs only while no column count has been set: a 1080 px list with 200 px
                        // thumbs and 10 px spacing gives 1080 / 210 = 5 columns by integer
                        // division, so the item height becomes 1080 / 5 - 10 = 206.
                        if (mAdapter.getNumColumns() == 0) {
                            final int numColumns = (int) Math.floor(
                                    gridview.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                            // Zero when the list has no width yet, so the next layout pass tries
                            // again.
                            if (numColumns > 0) {
                                final int columnWidth =
                                        (gridview.getWidth() / numColumns) - mImageThumbSpacing;
                                mAdapter.setNumColumns(numColumns);
                                mAdapter.setItemHeight(columnWidth);
                                if (BuildConfig.DEBUG) {
                                    Log.d(TAG, "onCreateView - numColumns set to " + numColumns);
                                }
                            }
                        }
                    }
                });


        if (page < pageCount) {
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    }


	/**
	 * Reads every album from the database, turning each into an app-level Album plus entries in
	 * the three parallel arrays.
	 */
	private class AlbumSearchLocalTask extends AsyncTask<Void, Void, Boolean> {
		private boolean back;
		public AlbumSearchLocalTask(boolean back) {
			this.back = back;
		}
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before loading and dismissed in onPostExecute whatever the
			// result.
			progressDialog = ProgressDialog.show(getActivity(), "",
					"Loading...");
			// Replaced before the background work starts, so albums from an earlier run are not
			// kept.
			results = new ArrayList<Album>();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean res = false;
			if (back) {
				page--;
			} else {
				page++;
			}
			
							DBManager mDBManager = new DBManager(getActivity());
							// The database is opened before the query and closed after the loop.
							mDBManager.open();

							final List<me.dalvorix.app.util.Album> albumes = mDBManager.getAllAlbums();
							
							// Each array is sized to the number of database rows, so indexes match
							// results.
							ImageViewList = new String[albumes.size()];
							NameAlbumList = new String[albumes.size()];
							ArtistAlbumList = new String[albumes.size()];
							
							for (int j = 0; j < albumes.size(); j++) {
								me.dalvorix.app.util.Album album = albumes.get(j);
								Album temp = new Album();
								temp.setArtist(album.get_singer());
								temp.setName(album.get_name());
								// The row id becomes the album id that the thumbnail URL is built
								// from.
								temp.setIdAlbum((long) album.get_id());
								results.add(temp);
								
								// The thumbnail is requested by album id as a query parameter on
								// the configured download URL.
								String urlImagen = StaticConfigs.THUMB_DOWNLOAD_URL+"?idAlbum="+temp.getIdAlbum();
								ImageViewList[j] = urlImagen;
								NameAlbumList[j] = temp.getName();
								ArtistAlbumList[j] = temp.getArtist();
							}
							mDBManager.close();
							res = true;
					
			return res;
		}
		@Override
		protected void onPostExecute(Boolean res) {
			// Only a non-empty result is copied into albums and shown; an empty database leaves
			// the list without an adapter.
			if (res && results.size() != 0 ) {
				albums.clear();
				try {
					// Only asks the runtime to collect garbage; any exception is logged and
					// loading continues.
					System.gc();
				} catch (Exception ex) {
					Log.e("MyMixtapez",
							"error occurred: " + ex.getMessage());
				}
				for (int i = 0; i < results.size(); i++) {
					albums.add(results.get(i));
				}
				moveForward();
			}
			// Dismissed on every outcome, so the dialog never stays up after the task ends.
			progressDialog.dismiss();
		}
	}	

}
