/*
 * Runs the app's main screen: a sliding panel of actions beside a content area whose fragment is
 * picked by URI, with a banner ad along the bottom. onCreate sizes and places the MMAdView, ties
 * the enable checkbox to ConfigParams and list clicks to updateContent, then restores the last URI
 * and shows its fragment. updateContent maps each known URI to one tagged fragment in
 * R.id.content, hides the previous one by the tag kept in currentContentFragmentTag, and sends any
 * other non-null URI to a shared WebViewFragment. When the banner request fails, requestFailed
 * builds and fetches an RTB Ad, and adFetched shows it.
 */
package me.dalvorix.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brightroll.androidsdk.Ad;
import com.brightroll.androidsdk.AdDelegate;
import com.brightroll.androidsdk.RTB;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import me.dalvorix.app.R;
import me.dalvorix.app.adapters.ActionsAdapter;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.fragment.ConfigDownloadsFragment;
import me.dalvorix.app.fragment.ConfigurationFragment;
import me.dalvorix.app.fragment.ContatosFragment;
import me.dalvorix.app.fragment.DownloadsFragment;
import me.dalvorix.app.fragment.ImageGridFragment;
import me.dalvorix.app.fragment.IncomingVideoFragment;
import me.dalvorix.app.fragment.InstagramFragment;
import me.dalvorix.app.fragment.JustAddedFragment;
import me.dalvorix.app.fragment.MakeVideoFragment;
import me.dalvorix.app.fragment.ShuffleVideoFragment;
import me.dalvorix.app.fragment.VideosFragment;
import me.dalvorix.app.fragment.WebViewFragment;

import shared.ui.actionscontentview.ActionsContentView;

public class ManagerActivity extends FragmentActivity implements AdDelegate, LocationListener, RequestListener {

    /**
     * Bundle keys: onSaveInstanceState writes the shown URI and fragment tag under them, and
     * onCreate reads them back.
     */
    private final static String STATE_URI = "state:uri";
    private final static String STATE_FRAGMENT_TAG = "state:fragment_tag";

    private static final String TAG = ManagerActivity.class.getName();

    /**
     * Sliding container that holds the actions list and the content; onActionsButtonClick and list
     * clicks switch which part is shown.
     */
    private ActionsContentView viewActionsContentView;

    /**
     * Starts at the home grid; onCreate can replace it from saved state, and updateContent
     * replaces it after each change.
     */
    private Uri currentUri = ImageGridFragment.HOME_URI;
    /**
     * Tag of the fragment now shown, so the next updateContent can find and hide it; null until
     * the first fragment is shown.
     */
    private String currentContentFragmentTag = null;
    private ConfigParams config;
    /**
     * Set each time mRunnable runs; a new instance replaces the old one.
     */
    private MMInterstitial fetchAvailableDisplayInterstitial;
    /**
     * Private app file that readFromFile reads; its text becomes the user name label.
     */
    private static final String FILENAME = "nameUser.txt";
    /**
     * Ad sizes in dp. onCreate tries them from largest to smallest, and canFit checks each against
     * the screen width.
     */
    private static final int MED_BANNER_WIDTH = 480;
    private static final int MED_BANNER_HEIGHT = 60;
    private static final int BANNER_AD_WIDTH = 320;
    private static final int BANNER_AD_HEIGHT = 50;
    private static final int IAB_LEADERBOARD_WIDTH = 728;
    private static final int IAB_LEADERBOARD_HEIGHT = 90;
    /**
     * Private app file that readFromFilePhoto reads.
     */
    private static final String FILENAMEPHOTO = "photoUser.txt";

    /**
     * Returns true when an ad adWidth dp wide fits the screen width in pixels; e.g. at density
     * 2.0, 728 dp is 1456 px, so a 1080 px wide screen fails and the caller tries a smaller size.
     */
    protected boolean canFit(int adWidth) {
        // Convert adWidth to pixels
        int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
        // get screen resolution
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels >= adWidthPx;
    }

    /**
     * Sets the placement id and a new request on R.id.adView, then initializes the SDK with this
     * activity; any exception, such as a missing view, is printed and ignored.
     */
    protected void ShowMillennialMediaAd() {

        try {
            MMAdView adView = (MMAdView) findViewById(R.id.adView);
            adView.setApid("YOUR_MM_BANNER_APID");
            MMRequest request = new MMRequest();
            adView.setMMRequest(request);

            MMSDK.initialize(this);
        } catch (Exception e) {

            System.out.println(e);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The RTB fallback reports how long the app has been showing.
        startTime = System.currentTimeMillis();
        config = ConfigParams.getInstance(this);
        setContentView(R.layout.example);

        // Falls back from leaderboard to medium banner to standard banner: a screen that fits 480
        // dp but not 728 dp gets 480x60.
        int adWidth = BANNER_AD_WIDTH;
        int adHeight = BANNER_AD_HEIGHT;
        if (canFit(IAB_LEADERBOARD_WIDTH)) {
            adWidth = IAB_LEADERBOARD_WIDTH;
            adHeight = IAB_LEADERBOARD_HEIGHT;
        } else if (canFit(MED_BANNER_WIDTH)) {
            adWidth = MED_BANNER_WIDTH;
            adHeight = MED_BANNER_HEIGHT;
        }


        // Same view as in ShowMillennialMediaAd; it gets a new request and this activity as its
        // listener before the ad is requested.
        MMAdView adView = (MMAdView) findViewById(R.id.adView);
        MMRequest request = new MMRequest();
        adView.setMMRequest(request);
        // A failed request reaches requestFailed, which falls back to the RTB video ad.
        adView.setListener(this);
        ShowMillennialMediaAd();
        adView.getAd();
        adView.setWidth(adWidth);
        adView.setHeight(adHeight);
        // The view gets its size in dp, and its layout params get the same size in pixels, pinned
        // to the bottom centre.
        int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
        int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthPx, heightPx);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView.setLayoutParams(params);

        final RelativeLayout relative_actions = (RelativeLayout) findViewById(R.id.relative_actions);
        // Removing and adding again makes the ad the last child, drawn above its siblings and laid
        // out with the new params.
        relative_actions.removeView(adView);
        relative_actions.addView(adView);


        viewActionsContentView = (ActionsContentView) this.findViewById(R.id.actionsContentView);

        final ListView viewActionsList = (ListView) this.findViewById(R.id.actions);

        final TextView on_of = (TextView) this.findViewById(R.id.text_on_off);

        // The ON/OFF label follows config.isEnable() here and after each checkbox change.
        if (config.isEnable()) {
            on_of.setText("ON");

        } else {
            on_of.setText("OFF");
        }

        final CheckBox home_enable = (CheckBox) this.findViewById(R.id.ringer_home_enable);
        home_enable.setChecked(config.isEnable());
        home_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the new state through ConfigParams, then reads it back for the label, so
                // the label shows what config holds.
                config.setEnable(isChecked);

                if (config.isEnable())
                    on_of.setText("ON");
                else
                    on_of.setText("OFF");

            }
        });

        final ActionsAdapter actionsAdapter = new ActionsAdapter(this);
        viewActionsList.setAdapter(actionsAdapter);
        viewActionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // Each row stands for a URI; the content is swapped first, then the panel slides
                // to show it.
                Uri uri = actionsAdapter.getItem(position);
                updateContent(uri);
                viewActionsContentView.showContent();
            }
        });

        // After a restart the saved URI and tag replace the defaults, so updateContent can hide
        // the restored fragment by its tag.
        if (savedInstanceState != null) {
            currentUri = Uri.parse(savedInstanceState.getString(STATE_URI));
            currentContentFragmentTag = savedInstanceState.getString(STATE_FRAGMENT_TAG);
        }

        // Shows the content for currentUri, then fills the user name label.
        updateContent(currentUri);
        onActionsButtonClickReload();
    }

    /**
     * Reads photoUser.txt from private storage and joins its lines with no separator; e.g. lines
     * "ab" and "cd" give "abcd". A missing or unreadable file is logged and gives "".
     */
    private String readFromFilePhoto() {

        String ret = "";

        try {
            InputStream inputStream = openFileInput(FILENAMEPHOTO);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Same reading as readFromFilePhoto, but for nameUser.txt; lines are joined without breaks,
     * and failures are logged and give "".
     */
    private String readFromFile() {

        String ret = "";

        try {
            InputStream inputStream = openFileInput(FILENAME);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Puts the stored user name into R.id.nameUserid and loads fotouser.png from the
     * instagram_photos folder on external storage through Drawable.createFromPath.
     */
    public void onActionsButtonClickReload() {

        TextView name = (TextView) findViewById(R.id.nameUserid);
        String textFromFileString = readFromFile();

        name.setText(textFromFileString);
        File dest = new File(Environment.getExternalStorageDirectory() + "/instagram_photos/");
        String getfilepath = dest + "/fotouser.png";
        Drawable.createFromPath(getfilepath);

    }

    /**
     * Toggles the side panel: shows the content if the actions are open, otherwise opens the
     * actions.
     */
    public void onActionsButtonClick(View view) {

        if (viewActionsContentView.isActionsShown()) {
            viewActionsContentView.showContent();
        }
        else {
            viewActionsContentView.showActions();
        }
    }

    /**
     * Opens the AlbumSearch screen on top of this one.
     */
    public void onSearchAlbum(View view) {
        Intent it = new Intent(this, AlbumSearch.class);
        startActivity(it);
    }


    public static final int CUSTOMER_DATA = 505;
    Intent intent;
    /**
     * Set in onCreate in ms; ShowBannerVideo reports the whole seconds since then.
     */
    long startTime;
    DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;

    /**
     * Saves the URI as a string and the tag, which may be null, for onCreate to restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_URI, currentUri.toString());
        outState.putString(STATE_FRAGMENT_TAG, currentContentFragmentTag);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the address in R.string.sources_link with whatever app handles ACTION_VIEW.
     */
    public void onSourceCodeClick(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getString(R.string.sources_link)));
        startActivity(i);
    }

    /**
     * View click handler: runs the default back handling, then finishes the activity.
     */
    public void onBackPressed(View v) {
        super.onBackPressed();
        finish();
    }

    /**
     * Swaps the content in one transaction: hides the current fragment by tag, picks or makes the
     * target, shows it if already added or adds it under its tag, then records uri and tag. A null
     * uri returns before commit, so nothing changes, not even the hide.
     */
    public void updateContent(Uri uri) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();

        // Hiding rather than removing keeps the old fragment and its state for when its URI is
        // picked again.
        if (currentContentFragmentTag != null) {
            Fragment currentFragment = fm.findFragmentByTag(currentContentFragmentTag);
            if (currentFragment != null) {
                tr.hide(currentFragment);
            }
        }


        String fragmentTag = null;
        Fragment fragment = null;

        // Most URIs reuse the fragment already registered under their tag, so going back to them
        // restores it without a rebuild.
        if (ImageGridFragment.HOME_URI.equals(uri)) {
            fragmentTag = ImageGridFragment.TAGG;
            fragment = fm.findFragmentByTag(fragmentTag);
            if (fragment == null) {
                fragment = new ImageGridFragment();
            }

        } else if (DownloadsFragment.DOWNLOAD_URI.equals(uri)) {
            fragmentTag = DownloadsFragment.TAG;
            fragment = fm.findFragmentByTag(fragmentTag);

            if (fragment == null) {
                fragment = new DownloadsFragment();
            }

        } else if (ConfigurationFragment.CONFIGURATION_URI.equals(uri)) {
            fragmentTag = ConfigurationFragment.TAG;
            fragment = fm.findFragmentByTag(fragmentTag);

            if (fragment == null) {
                fragment = new ConfigurationFragment();
            }

        } else if (IncomingVideoFragment.INCOMING_URI.equals(uri)) {
            fragmentTag = IncomingVideoFragment.TAGG;
            fragment = fm.findFragmentByTag(fragmentTag);
            // A new one each time, as it loads its list when its view is made; the old one goes.
            if (fragment != null) {
                tr.remove(fragment);
            }
            fragment = new IncomingVideoFragment();
        } else if (ContatosFragment.CONTATOS_URI.equals(uri)) {
            fragmentTag = ContatosFragment.TAG;
            fragment = fm.findFragmentByTag(fragmentTag);
            if (fragment == null) {
                fragment = new ContatosFragment();
            }
        } else if (ConfigDownloadsFragment.DOWNLOAD_URI.equals(uri)) {
            fragmentTag = ConfigDownloadsFragment.TAG;
            fragment = fm.findFragmentByTag(fragmentTag);

            if (fragment == null) {
                fragment = new ConfigDownloadsFragment();
            }

        } else if (VideosFragment.VIDEOS_URI.equals(uri)) {
            fragmentTag = VideosFragment.TAG;
            fragment = fm.findFragmentByTag(fragmentTag);
            if (fragment == null) {
                fragment = new VideosFragment();
            }
        } else if (JustAddedFragment.JUSTADD_URI.equals(uri)) {
            fragmentTag = JustAddedFragment.TAG;
            fragment = fm.findFragmentByTag(fragmentTag);
            // A new one each time, as it loads its list when its view is made; the old one goes.
            if (fragment != null) {
                tr.remove(fragment);
            }
            fragment = new JustAddedFragment();
        } else if (MakeVideoFragment.MAKE_URI.equals(uri)) {
            fragmentTag = MakeVideoFragment.TAGG;
            // A new one each time: the screen opens its dialog only when its view is made. The
            // old one goes.
            fragment = fm.findFragmentByTag(fragmentTag);
            if (fragment != null) {
                tr.remove(fragment);
            }
            fragment = new MakeVideoFragment();
        } else if (ShuffleVideoFragment.SHUFFLE_URI.equals(uri)) {
            fragmentTag = ShuffleVideoFragment.TAGG;
            // A new one each time: the screen opens its dialog only when its view is made. The
            // old one goes.
            fragment = fm.findFragmentByTag(fragmentTag);
            if (fragment != null) {
                tr.remove(fragment);
            }
            fragment = new ShuffleVideoFragment();
        } else if (InstagramFragment.INSTAGRAM_URI.equals(uri)) {
            fragmentTag = InstagramFragment.TAG;
            fragment = fm.findFragmentByTag(fragmentTag);
            if (fragment == null) {
                fragment = new InstagramFragment();
            }
        } else if (uri != null) {
            fragmentTag = WebViewFragment.TAG;
            fragment = fm.findFragmentByTag(fragmentTag);
            if (fragment == null) {
                fragment = new WebViewFragment();
            }

            ((WebViewFragment) fragment).setUrl(uri.toString());
        }
        else {
            return;
        }

        // New and recreated fragments are not yet added, so they go in with their tag; a reused
        // hidden one is just shown again.
        if (fragment.isAdded()) {
            tr = tr.show(fragment);
        } else {
            tr = tr.add(R.id.content, fragment, fragmentTag);
        }

        // commit only schedules the transaction, and it throws if called after
        // onSaveInstanceState; the fields below change at once.
        tr.commit();

        // Set only after a fragment was picked, so a null uri never replaces the stored one.
        currentUri = uri;
        currentContentFragmentTag = fragmentTag;
    }

    LocationManager locationManager;

    /**
     * Name from getBestProvider with empty criteria; false lets disabled providers count as well.
     */
    String providerr;

    /**
     * Last known fix, replaced by onLocationChanged; address holds the first geocoder result for
     * it.
     */
    Location location;
    Ad ad;
    Address address;

    final Handler handler = new Handler();
    /**
     * Builds an RTB Ad with this activity as delegate, fills its targeting from fixed values, the
     * last known location and the geocoded address when present, then fetches it. Any exception,
     * such as a null provider or a refused location request, is swallowed and no ad is fetched.
     */
    protected void ShowBannerVideo() {
        try {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            Criteria criteria = new Criteria();
            providerr = locationManager.getBestProvider(criteria, false);
            location = locationManager.getLastKnownLocation(providerr);
            // Reset so that each failed banner request builds a fresh Ad.
            ad = null;
            RTB.init(this);

            if (ad == null) {
                ad = new Ad();
                ad.setDelegate(this);
                ad.setSitePlacementId(3851862);

                RTB rtb = ad.getRTB();
                rtb.setAppUrl("https://play.google.com/store/apps/details?id=com.google.android.videos");
                rtb.setAppName("Google Play Movies");

                // Coordinates are sent as decimal strings only when a last fix exists.
                if (location != null) {
                    rtb.setDeviceLatitude(String.valueOf(location.getLatitude()));
                    rtb.setDeviceLongitude(String.valueOf(location.getLongitude()));

                }

                rtb.setHasPrivacyPolicy(true);
                rtb.setPaid(false);

                rtb.setAppCategories(new String[]{"Arts & Entertainment", "Technology & Computing"});
                rtb.setSectionCategories(new String[]{"Sports"});
                rtb.setPageCategories(new String[]{"Rugby"});

                rtb.setContentTitle("2011 Rugby World Cup Finals");
                rtb.setContentDescription("2011 Rugby World Cup featuring France vs New Zealand");
                rtb.setContentLanguage("en");

                rtb.setPageTitle("2011 Rugby World Cup");

                rtb.setUserGender("m");
                rtb.setUserAge("22");
                // Whole seconds since onCreate, each time truncated before subtracting; e.g. a
                // start at 10,999 ms and now at 15,001 ms give 15 - 10 = 5.
                rtb.setAdDisplayTime(String.valueOf((System.currentTimeMillis() / 1000) - (startTime / 1000)));

                // address is set only by onLocationChanged, so it stays null until a location
                // update arrives.
                if (address != null) {
                    rtb.setGeoCity(address.getLocality());
                    rtb.setGeoCountry(address.getCountryCode());
                    rtb.setGeoRegion(address.getAdminArea());
                    rtb.setGeoZip(address.getPostalCode());
                }

                rtb.setUserCity("San Francisco");
                rtb.setUserCountry("US");
                rtb.setUserMetro("807");
                rtb.setUserRegion("CA");
                rtb.setUserZip("94114");

                // The result comes back through adFetched or adFetchFailed.
                ad.fetch();
            }

        } catch (Exception e) {
        }

    }

    @Override
    public void adDismissed(Ad arg0) {

    }

    /**
     * Drops the failed Ad; the next banner failure builds a new one.
     */
    @Override
    public void adFetchFailed(Ad arg0) {

        ad = null;

    }

    /**
     * Result of the last interstitial display() call in mRunnable.
     */
    boolean displayed;
    @Override
    public void adFetched(Ad arg0) {
        arg0.show();
        ad = null;
    }

    @Override
    public Activity getAdActivity() {
        return this;
    }

    @Override
    public void onLocationChanged(Location locationt) {
        location = locationt;
        Geocoder geocoder = new Geocoder(this);
        address = null;
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses.size() > 0) {
                address = addresses.get(0);
            }
        } catch (IOException e) {
        }

    }

    /**
     * Creates an interstitial for this activity, fetches it and tries to display it, keeping
     * whether display succeeded in displayed; any exception is printed.
     */
    Runnable mRunnable = new Runnable() {

        public void run() {
            try {
                fetchAvailableDisplayInterstitial = new MMInterstitial(ManagerActivity.this);
                fetchAvailableDisplayInterstitial.setApid("YOUR_MM_INTERSTITIAL_APID");
                fetchAvailableDisplayInterstitial.fetch();

                fetchAvailableDisplayInterstitial.isAdAvailable();
                displayed = fetchAvailableDisplayInterstitial.display();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Ask before leaving; "Yes" sends the user to the home screen
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Exit")
                        .setMessage("Really Exit ?")
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Starting the home screen moves the app to the background
                                        // instead of finishing it; "No" just closes the dialog.
                                        Intent intent = new Intent(
                                                Intent.ACTION_MAIN);
                                        intent.addCategory(Intent.CATEGORY_HOME);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton("No", null).show();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Pager adapter with 100 pages, each a new ImageGridFragment. Titles count from 1: position 0
     * is "OBJECT 1" and 99 is "OBJECT 100".
     */
    public static class DemoCollectionPagerAdapter extends FragmentStatePagerAdapter {

        public DemoCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment f = new ImageGridFragment();
            Bundle b = new Bundle();

            return f;
        }

        @Override
        public int getCount() {
            return 100;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return "OBJECT " + (position + 1);
        }
    }

    /**
     * This banner callback and the location callbacks below are required by the implemented
     * interfaces and do nothing.
     */
    @Override
    public void MMAdOverlayLaunched(MMAd arg0) {

    }

    @Override
    public void MMAdRequestIsCaching(MMAd arg0) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void requestCompleted(MMAd mmAd) {

    }

    @Override
    public void requestFailed(MMAd mmAd, MMException arg1) {
        ShowBannerVideo();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
