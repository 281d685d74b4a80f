/*
 * Shows the albums stored in the local database as a list of rows, each with a thumbnail and name
 * and artist text, above a banner ad sized to the screen width. onCreateView inflates the layout,
 * picks the ad size, sets up the image fetcher and its cache, and then starts
 * AlbumSearchLocalTask. That task fills results and three parallel string arrays in the
 * background, and its onPostExecute copies results into albums and calls moveForward, which
 * attaches the adapter and listeners. The adapter reads those arrays by position, so they must be
 * filled before moveForward runs; when no albums are found the list is never set up.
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

public class ConfigDownloadsFragment extends Fragment implements
        AdapterView.OnItemClickListener {

    /**
     * Used as the log tag for the column-count debug message.
     */
    public static final String TAG = ConfigDownloadsFragment.class
            .getSimpleName();

    /**
     * Ad sizes are in dp and are turned into pixels through the display metrics before they are
     * compared or laid out.
     */
    private static final int IAB_LEADERBOARD_WIDTH = 728;
    private static final int IAB_LEADERBOARD_HEIGHT = 90;
    private static final int MED_BANNER_WIDTH = 480;
    private static final int MED_BANNER_HEIGHT = 60;
    private static final int BANNER_AD_WIDTH = 320;
    private static final int BANNER_AD_HEIGHT = 50;

    private LinearLayout mmadContainere;

    private LinearLayout container;

    private static final String IMAGE_CACHE_DIR = "thumbs";

    /**
     * Holds a copy of the latest results; onPostExecute clears and refills it on each run of the
     * task.
     */
    List<Album> albums = new ArrayList<Album>();

    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private ImageAdapter mAdapter;
    private ImageFetcher mImageFetcher;

    private static final int RECOMMEND_SENT = 2;

    private ProgressDialog progressDialog;

    private View v;

    private static final String TAGG = "ImageGridFragment";

    /**
     * Recreated empty in onPreExecute and filled in doInBackground; its size is the adapter's item
     * count.
     */
    List<Album> results;

    private static final String DOWNLOAD_AUTHORITY = "configTag";
    private static final String DOWNLOAD_SCHEME = "class";
    public static final Uri DOWNLOAD_URI = new Uri.Builder()
            .scheme(DOWNLOAD_SCHEME).authority(DOWNLOAD_AUTHORITY).build();

    private ListView gridview;
    private ImageGridFragment activity;

    private Bitmap deaultPhoto;

    /**
     * Parallel to NameAlbumList, ArtistAlbumList and results: index j in each describes the same
     * album.
     */
    private String[] ImageViewList;

    private String[] NameAlbumList;
    private String[] ArtistAlbumList;

    public Animation anim;

    private List<Album> featuredList = new ArrayList<Album>();

    /**
     * The page counters are set back to 0 and -1 by resetSearch, and the task changes page by one
     * on each run.
     */
    private int page = 0;

    private int pageCount = -1;

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.download, container, false);
        gridview = (ListView) v.findViewById(R.id.list_grid_download);

    // Starts with the 320x50 banner and only moves to a larger size if it fits. A 728dp-wide
    // screen gets the leaderboard, a 600dp one the 480x60 banner, and a 360dp phone keeps 320x50.
    int placementWidth = BANNER_AD_WIDTH;
    int placementHeight = BANNER_AD_HEIGHT;


        if( canFit(IAB_LEADERBOARD_WIDTH) )
            {
            placementWidth = IAB_LEADERBOARD_WIDTH;
            placementHeight = IAB_LEADERBOARD_HEIGHT;
            }
        else
            {
            if ( canFit(MED_BANNER_WIDTH) )
            {
            placementWidth = MED_BANNER_WIDTH;
            placementHeight = MED_BANNER_HEIGHT;
            }
            }
    
    
            MMAdView adView = (MMAdView) v.findViewById(R.id.adView);
    
            MMRequest request = new MMRequest();
            adView.setMMRequest(request);
    
            // Sets the ad id, installs a fresh request and initializes the SDK before getAd asks
            // for an ad.
            ShowMillennialMediaAd();
            adView.getAd();
    
            // These take the dp values, while the layout params below get the sizes in pixels.
            adView.setWidth (placementWidth);
            adView.setHeight (placementHeight);
    
    
        // Converts the chosen dp size to pixels. At density 2.0, a 320x50 banner becomes 640x100
        // pixels.
        int adWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) placementWidth,
                getResources()
                .getDisplayMetrics()
                );
        int adHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) placementHeight,
                getResources()
                .getDisplayMetrics()
                );
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(adWidth, adHeight);
        
        // Pins the ad to the bottom centre of its RelativeLayout parent.
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    
        rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView.setLayoutParams( rl );

        this.mImageThumbSize = getResources().getDimensionPixelSize(
                R.dimen.image_thumbnail_size);
        this.mImageThumbSpacing = getResources().getDimensionPixelSize(
                R.dimen.image_thumbnail_spacing);

        this.mAdapter = new ImageAdapter(this.getActivity());

        // The ImageFetcher takes care of loading images into our ImageView
        // children asynchronously

        final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                this.getActivity(), ConfigDownloadsFragment.IMAGE_CACHE_DIR);

        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of
                                                   // mem class

        this.mImageFetcher = new ImageFetcher(this.getActivity(),
                this.mImageThumbSize);

        // Shown in each ImageView until its thumbnail has loaded.
        this.mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        this.mImageFetcher.addImageCache(this.getActivity()
                .getSupportFragmentManager(), cacheParams);
        // Runs off the UI thread; the list is only built once onPostExecute returns to the UI
        // thread.
        final AlbumSearchLocalTask searchTask = new AlbumSearchLocalTask(
                true);
        searchTask.execute();

        return this.v;
    }

    /**
     * Converts the ad width from dp to pixels and compares it with the screen width in pixels. At
     * density 3.0 and 1080px wide, 728dp is 2184px and 480dp is 1440px, so neither fits and the
     * caller keeps the 320dp banner.
     */
    protected boolean canFit(int adWidth)
    {
    int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) adWidth, getResources().getDisplayMetrics());
    DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
    return displaymetrics.widthPixels >= adWidthPx;
    }

    protected void ShowMillennialMediaAd()
    {
        // Any exception from the view lookup or the SDK setup is printed and swallowed, so
        // onCreateView still goes on to request the ad and build the list.
        try
        {
            MMAdView adView = (MMAdView) v.findViewById(R.id.adView);
            /* Set the APID */
            adView.setApid("YOUR_APID");

            MMRequest request = new MMRequest();
            adView.setMMRequest(request);
            MMSDK.initialize(getActivity());
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Restores the counters to their starting values.
     */
    public void resetSearch() {
        this.page = 0;
        this.pageCount = -1;
    }

    /**
     * Called from onPostExecute only after the parallel arrays are filled, because getView reads
     * them by position as soon as the adapter is attached.
     */
    public void moveForward() {

        this.gridview.setAdapter(this.mAdapter);
        this.gridview.setOnItemClickListener(this);
        this.gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView absListView,
                    final int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Pauses image loading during a fling and resumes it for any other scroll
                    // state, so decoding does not compete with fast scrolling.
                    ConfigDownloadsFragment.this.mImageFetcher
                            .setPauseWork(true);
                } else {
                    ConfigDownloadsFragment.this.mImageFetcher
                            .setPauseWork(false);
                }
            }

            @Override
            public void onScroll(final AbsListView view,
                    final int firstVisibleItem, final int visibleItemCount,
                    final int totalItemCount) {
            }
        });

        // This listener is used to get the final width of the list and then
        // calculate the number of columns and the width of each column.
        this.gridview.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs on every layout pass but computes the columns only while the
                        // adapter still reports 0, so it takes effect once.
                        if (ConfigDownloadsFragment.this.mAdapter
                                .getNumColumns() == 0) {
                            // The int division happens before floor. For a 1080px list with 200px
                            // thumbs and 10px spacing, 1080/210 gives 5 columns, and each column
                            // is 1080/5 - 10 = 206px wide.
                            final int numColumns = (int) Math
                                    .floor(ConfigDownloadsFragment.this.gridview
                                            .getWidth()
                                            / (ConfigDownloadsFragment.this.mImageThumbSize + ConfigDownloadsFragment.this.mImageThumbSpacing));
                            // Before the list has a width, this gives 0 columns, so nothing is
                            // stored and a later layout pass tries again.
                            if (numColumns > 0) {
                                final int columnWidth = (ConfigDownloadsFragment.this.gridview
                                        .getWidth() / numColumns)
                                        - ConfigDownloadsFragment.this.mImageThumbSpacing;
                                ConfigDownloadsFragment.this.mAdapter
                                        .setNumColumns(numColumns);
                                ConfigDownloadsFragment.this.mAdapter
                                        .setItemHeight(columnWidth);
                                if (BuildConfig.DEBUG) {
                                    Log.d(ConfigDownloadsFragment.TAG,
                                            "onCreateView - numColumns set to "
                                                    + numColumns);
                                }
                            }
                        }
                    }
                });

        if (this.page < this.pageCount) {

        }

    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View v, int position,
            final long id) {
    }

    /**
     * The main adapter that backs the album list.
     */
    public class ImageAdapter extends BaseAdapter {

        private final Context mContext;
        /**
         * The height starts at 40 and the layout params start at MATCH_PARENT height;
         * setItemHeight replaces both once the column width is known.
         */
        private int mItemHeight = 40;
        private int mNumColumns = 0;
        private int mActionBarHeight = 0;
        private AbsListView.LayoutParams mImageViewLayoutParams;

        public ImageAdapter(final Context context) {
            super();
            this.mContext = context;
            this.mImageViewLayoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {

            // The count comes from results, which matches the length of the parallel arrays
            // because both are filled in the same loop.
            return ConfigDownloadsFragment.this.results.size();
        }

        @Override
        public Object getItem(final int position) {
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types: the first row and the rest
            return 2;
        }

        @Override
        public int getItemViewType(final int position) {
            // Positions in the first row, below mNumColumns, get type 1 and the rest get type 0.
            // While mNumColumns is 0, every position is type 0.
            return (position < this.mNumColumns) ? 1 : 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup container) {

            // Now handle the main ImageView thumbnails

            LayoutInflater vi = (LayoutInflater) ConfigDownloadsFragment.this
                    .getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            View v;

            // Inflates a new row only when there is no recycled view to reuse.
            if (convertView == null) {
                v = new View(ConfigDownloadsFragment.this.getActivity());

                v = vi.inflate(R.layout.item_list_grid, null);
            } else {
                v = convertView;
            }
            // The row takes the height that setItemHeight worked out.
            v.setLayoutParams(this.mImageViewLayoutParams);

            // Bind the row every time, recycled views included
            final TextView textView = (TextView) v
                    .findViewById(R.id.text_album);
            // The font is loaded from the assets on every call, including for recycled rows.
            final Typeface abeakrgFont = Typeface.createFromAsset(
                    ConfigDownloadsFragment.this.getActivity().getAssets(),
                            "fonts/ABEAKRG.TTF");
            textView.setTypeface(abeakrgFont);

            // Gives two lines of text, the album name and then the artist, each followed by the
            // platform line separator.
            final String n = (ConfigDownloadsFragment.this.NameAlbumList[position])
                    .toString()
                    + System.getProperty("line.separator")
                    + (ConfigDownloadsFragment.this.ArtistAlbumList[position])
                            .toString()
                    + System.getProperty("line.separator");

            textView.setText(n);

            final ImageView imageView = (ImageView) v
                    .findViewById(R.id.imagemview_album);

            final String url = ConfigDownloadsFragment.this.ImageViewList[position];
            // The fetcher loads asynchronously, showing the loading image until the thumbnail for
            // this URL arrives.
            ConfigDownloadsFragment.this.mImageFetcher.loadImage(url,
                    imageView);

            if (position == 8) {
                System.out.println("FUMA");
            }

            return v;
        }

        /**
         * Sets the item height. Useful for when we know the column width so the
         * height can be set to match.
         */
        public void setItemHeight(final int height) {
            // Returning early on the same height avoids rebuilding the params and refreshing the
            // list for nothing.
            if (height == this.mItemHeight) {
                return;
            }
            this.mItemHeight = height;
            this.mImageViewLayoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, this.mItemHeight);
            // Resizes the fetched bitmaps to the new row height, and notifyDataSetChanged then
            // rebinds the visible rows with the new params.
            ConfigDownloadsFragment.this.mImageFetcher.setImageSize(height);
            this.notifyDataSetChanged();
        }

        public void setNumColumns(final int numColumns) {
            this.mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return this.mNumColumns;
        }
    }

    private class AlbumSearchLocalTask extends
            AsyncTask<Void, Void, Boolean> {

        /**
         * Picks whether doInBackground lowers or raises page by one.
         */
        private boolean back;

        public AlbumSearchLocalTask(final boolean back) {
            this.back = back;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work and dismissed in onPostExecute
            // whether or not any albums were found.
            ConfigDownloadsFragment.this.progressDialog = ProgressDialog.show(ConfigDownloadsFragment.this.getActivity(),
                    "", "Loading...");

            ConfigDownloadsFragment.this.results = new ArrayList<Album>();
        }

        @Override
        protected Boolean doInBackground(final Void... arg0) {

            if (this.back) {
                ConfigDownloadsFragment.this.page--;
            } else {
                ConfigDownloadsFragment.this.page++;
            }

            // The database is opened here and closed after the loop, both on the background
            // thread.
            final DBManager _m = new DBManager(ConfigDownloadsFragment.this.getActivity());
            _m.open();

            final List<me.dalvorix.app.util.Album> albums = _m.getAllAlbums();

            // Sized to the album count so that array indexes line up with the positions in
            // results.
            ConfigDownloadsFragment.this.ImageViewList = new String[albums.size()];
            ConfigDownloadsFragment.this.NameAlbumList = new String[albums.size()];
            ConfigDownloadsFragment.this.ArtistAlbumList = new String[albums.size()];

            for (int j = 0; j < albums.size(); j++) {

                final me.dalvorix.app.util.Album ab = albums.get(j);
                final Album temp = new Album();
                temp.setArtist(ab.get_singer());
                temp.setName(ab.get_name());
                temp.setIdAlbum((long) ab.get_id());

                ConfigDownloadsFragment.this.results.add(temp);

                // Puts the album id in the query string. For id 42 this gives THUMB_DOWNLOAD_URL
                // followed by ?idAlbum=42.
                final String urlImage = StaticConfigs.THUMB_DOWNLOAD_URL + "?"
                        + "idAlbum" + "=" + temp.getIdAlbum();

                ConfigDownloadsFragment.this.ImageViewList[j] = urlImage;
                ConfigDownloadsFragment.this.NameAlbumList[j] = temp.getName();
                ConfigDownloadsFragment.this.ArtistAlbumList[j] = temp.getArtist();

            }

            _m.close();
            // Always true, so whether the list is built depends only on the size of results.
            final boolean res = true;
            return res;

        }

        @Override
        protected void onPostExecute(final Boolean res) {

            // With no results, albums keeps its old contents and moveForward is not called.
            if (res && ConfigDownloadsFragment.this.results.size() != 0) {

                ConfigDownloadsFragment.this.albums.clear();
                try {
                    System.gc();
                } catch (final Exception e) {
                    Log.e("MyMixtapez", "error occurred: " + e.getMessage());

                }

                for (int i = 0; i < ConfigDownloadsFragment.this.results.size(); i++) {
                    ConfigDownloadsFragment.this.albums.add(ConfigDownloadsFragment.this.results.get(i));
                }
                ConfigDownloadsFragment.this.moveForward();

            }

            // Dismissed on every path, so the dialog never stays up after the task finishes.
            ConfigDownloadsFragment.this.progressDialog.dismiss();
        }

    }
}
