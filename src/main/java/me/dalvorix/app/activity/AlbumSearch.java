/*
 * Searches a public video RSS feed for typed text, shows the results in a grid, and for each
 * result opens a dialog to stream, share or download that video. VideoSearchTask parses the feed
 * into VideoSearch objects and copies them into three parallel arrays (thumbnail URL, title,
 * link), which the grid adapter and onItemClick index by the same position. Opening a result
 * starts VideoStreamTask, which resolves urlVideo and only then shows the dialog; the download
 * button runs QualitiesTask to fill qualityUrls, and the row picked from that list starts
 * VideoDownloadTask with its position. The currentDownload flag is shared by these steps: it is
 * set to 1 while a download runs, and saveVideo, a failure or the download-complete receiver set
 * it back to 0. Banner, interstitial and fallback RTB ads are requested along the way through the
 * listener interfaces this activity implements.
 */
package me.dalvorix.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import me.dalvorix.app.R;
import me.dalvorix.app.adapterImageMeuDeus.FileCache;
import me.dalvorix.app.adapterImageMeuDeus.ImageLoader;
import me.dalvorix.app.adapterImageMeuDeus.LazyAdapter;
import me.dalvorix.app.adapterImageMeuDeus.LazyAdapterHome;
import me.dalvorix.app.adapterImageMeuDeus.MemoryCache;
import me.dalvorix.app.adapterImageMeuDeus.Utils;
import me.dalvorix.app.adapters.AdapterListView;
import me.dalvorix.app.adapters.VideoSearch;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.configuration.StaticConfigs;
import me.dalvorix.app.exception.VideoTonezException;
import me.dalvorix.app.objetos.Album;
import me.dalvorix.app.objetos.ItemListView;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.ToneDAO;
import me.dalvorix.app.utils.Observer;
import me.dalvorix.app.utils.ToneUtils;
import me.dalvorix.app.utils.YoutubeVideoUtil;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Besides being the screen, the activity is the grid's item-click listener, the delegate of the
 * fallback RTB ad, the location listener that fills location and address for that ad, and the
 * listener for the banner request whose outcome decides between leaving for ManagerActivity and
 * the fallback ad.
 */
public class AlbumSearch extends Activity implements OnItemClickListener  , AdDelegate,LocationListener, RequestListener{

	public static final String PREFS_NAME = "DownFile";		
	private ArrayList<Album> items;
	private ArrayList<ItemListView> itens;

	private GridView listView;
	private ToneDAO toneDAO;
	
	private AdapterListView adapterListView;	
	
	FileCache fileCache;
	
	LocationManager locationManager;
	String providerr;

	Location location;

	Address address;

	Ad ad;
	private Button btnLoad;
	

	
	String pictureName;
	
	
	Dialog dialog;
	
	Intent intent;
	/**
	 * Set on the DownloadManager path of VideoDownloadTask; enqueue holds the id returned for the
	 * last queued request.
	 */
	public static DownloadManager dm;
	public static long enqueue;
	
	/**
	 * Created and started after each DownloadManager enqueue, watching the download folder by its
	 * path.
	 */
	public static Observer.delFileObserver fileObserver;
	
	SharedPreferences downPrefs;
	SharedPreferences.Editor editor;
	
	ImageView myanimationimage;
	
	Button btnSearch;
	
	EditText textSearch;
	
	ListView listViewe;
	
	Dialog dialogList;
	
	/**
	 * Parallel arrays rebuilt by each search: index j holds the thumbnail URL, the title and the
	 * link of the same video, so onItemClick reads all three with the grid position.
	 */
	private String[] ImageViewList,nameList,albumViewList;
	
	List<Album>albums;
	LazyAdapter adapter;
	
	
	Bitmap tr;
	
	
	/**
	 * Filled by QualitiesTask and deduplicated in order; the row picked from the list dialog is an
	 * index into this list and is passed to VideoDownloadTask as its quality.
	 */
	List<String> qualityUrls;
	
	/**
	 * Written from the background by VideoStreamTask and read by the stream button; it stays null
	 * or empty until a stream URL has been resolved.
	 */
	String urlVideo;
	
	private ArrayList<VideoSearch> itemss;
	
	
	
	
	
	ProgressDialog waitDialog,progressBar;
	
	
	
	
	
	public static final String PREFS_NAME_RATE_APP = "rate_app2";
	SharedPreferences mPrefs;
	
	Context mContext;
	
	
	
	long startTime;	
	
	private MMInterstitial fetchAvailableDisplayInterstitial;
	
	
	int countload=0;
	
	/**
	 * Reset to -1 at the start of every search.
	 */
	private int lastFirst = -1;
	
	private LinearLayout mmadContainere;

	
	/**
	 * Ad sizes in dp; onCreate tries the leaderboard first, then the medium banner, and keeps the
	 * 320x50 banner when neither fits.
	 */
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;
	
	
	private static final int RECOMMEND_SENT = 2;
	
	MemoryCache memoryCache;
	
	
	boolean displayed;	
	
	
	
	/**
	 * 0 when no download runs, 1 while one runs; the download button refuses to start a second
	 * while it is 1.
	 */
	int currentDownload;
	
	/**
	 * Video of the most recently opened dialog; replaced when a dialog opens and again on the
	 * download button, and handed by the quality list to VideoDownloadTask.
	 */
	VideoSearch clicked = null;
	
	private int page = 1;
	private int pageCount = -1;
	private String lastQuery = null;
	
	
	
	/**
	 * The memory cache exists from construction, so onItemClick can check it before any image is
	 * fetched.
	 */
	public AlbumSearch(){
		memoryCache =new MemoryCache();
		 currentDownload=0;
	}

    private int progressBarStatus = 0;
	
	
    private ProgressDialog progressDialog;
  
   
	public final boolean cancelar=false;
	/**
	 * API level of the device: 10 and below uses a blocking ProgressDialog while searching, higher
	 * levels use the loading animation.
	 */
	int currentapiVersion = android.os.Build.VERSION.SDK_INT;

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
	
		
		// Example: at density 2 on a 720 px wide screen, 728 dp needs 1456 px and 480 dp needs 960
		// px, so neither fits and the 320x50 banner stays.
		int adWidth = BANNER_AD_WIDTH;
		int adHeight = BANNER_AD_HEIGHT;
		
		
		if (canFit(IAB_LEADERBOARD_WIDTH)) {
			adWidth = IAB_LEADERBOARD_WIDTH;
			adHeight = IAB_LEADERBOARD_HEIGHT;
		} else if (canFit(MED_BANNER_WIDTH)) {
			adWidth = MED_BANNER_WIDTH;
			adHeight = MED_BANNER_HEIGHT;
		}		
		
		MMAdView adView = (MMAdView) findViewById(R.id.adView);
		MMRequest request = new MMRequest();
		adView.setMMRequest(request);
		// ShowMillennialMediaAd sets the placement id and initializes the SDK before getAd below
		// asks for an ad.
		ShowMillennialMediaAd();
		adView.getAd();
		adView.setWidth(adWidth);
		adView.setHeight(adHeight);		
		
		// The chosen size is in dp and the layout params take pixels; 320x50 at density 2 becomes
		// 640x100.
		int adWidthDIP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
		int adHeightDIP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adWidthDIP, adHeightDIP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adView.setLayoutParams(layoutParams);
	
		RelativeLayout relative_search = (RelativeLayout)findViewById(R.id.relative_search);
		// Removing and adding the view again makes it the last child, so it is drawn above the
		// grid with the new params applied.
		relative_search.removeView(adView);
		relative_search.addView(adView);
		
		
		
		
		
	
		// The keyboard search action and the search button prepare the query the same way: trim,
		// then each space becomes '+'; "foo bar " becomes "foo+bar" and "a  b" becomes "a++b".
		textSearch =(EditText)findViewById(R.id.search_txt);
		textSearch.setOnEditorActionListener(new OnEditorActionListener() {		    
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	String q = textSearch.getText().toString().trim();	
					q = q.replaceAll(" ", "+");	
		            new VideoSearchTask().execute(q);
		            handled = true;
		        }
		        return handled;
		    }
		    
		  
		});		
		
		btnSearch =(Button)findViewById(R.id.search_btn);
		listView = (GridView)findViewById(R.id.gridviewSearch);
		
	
		btnSearch.setOnClickListener(new OnClickListener() {	
			
			@Override
			public void onClick(View v) {				
					String q = textSearch.getText().toString().trim();	
					q = q.replaceAll(" ", "+");	
		            new VideoSearchTask().execute(q);					
					
			}

			
		});

		overridePendingTransition(R.anim.fadein, R.anim.fadein);
		
		
		toneDAO = ToneDAO.getInstance(getApplicationContext());	
		
		// Built once and reused: QualitiesTask fills its list and shows it for every download.
		dialogList = new Dialog(this);	
		dialogList.getWindow() ;			
		dialogList.requestWindowFeature(Window.FEATURE_NO_TITLE);			
		dialogList.setContentView(R.layout.quality_list);	

			listViewe =(ListView)dialogList.findViewById(R.id.listquality);
			// The clicked position is an index into the deduplicated qualityUrls and becomes the
			// quality of the download task.
			listViewe.setOnItemClickListener(new OnItemClickListener() {	
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {							

						Toast.makeText(AlbumSearch.this, "Your download has started!", Toast.LENGTH_LONG).show();
					    			
							VideoDownloadTask t = new VideoDownloadTask(clicked,position);
							t.execute();		 
				
							progressBarStatus = 0;
	    			
							// The task's first use of progressBar is a show posted to the main
							// thread, which runs after this listener returns and so after the
							// field is assigned here.
							progressBar = new ProgressDialog(AlbumSearch.this);
							progressBar.setCancelable(true);
							progressBar.setMessage("File downloading ...");
							progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							progressBar.setProgress(0);
							
							dialogList.dismiss();											

	   }
	    
	  });			
	
		// Registered for as long as the activity lives; onDestroy unregisters it.
		registerReceiver(downloadCompletee, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		

	}	

	@Override
	protected void onDestroy() {
		unregisterReceiver(downloadCompletee);
		super.onDestroy();
	}
	
	private Handler mHandler = new Handler();

	
	
	
	/**
	 * Converts the ad width from dp to pixels and compares it with the screen width in pixels.
	 */
	protected boolean canFit( int adWidth){
		
		int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		return metrics.widthPixels >= adWidthPx;
		
	}	
	

	/**
	 * Any exception is printed and onCreate goes on without the banner setup.
	 */
	protected void ShowMillennialMediaAd() {

		try {


		
				MMAdView adView = (MMAdView) findViewById(R.id.adView);
				adView.setApid("YOUR_BANNER_APID");
				
				MMRequest request = new MMRequest();				
				adView.setMMRequest(request);			
				
				
				MMSDK.initialize(this);


				
		}

		catch (Exception ex) {
			System.out.println(ex);
		}
		
	}	
	
	/**
	 * Fetches up to 20 feed entries for the prepared query in the background and rebuilds the grid
	 * from them on the main thread.
	 */
	private class VideoSearchTask extends AsyncTask<String, Void, Boolean> {

		ProgressDialog postDialog;
		
		@Override
		protected void onPreExecute() {
			
			lastFirst = -1;

			// The same API test in onPostExecute dismisses the dialog or stops the animation, so
			// the two branches always pair up.
			if(currentapiVersion<=10)
			{
				postDialog = ProgressDialog.show(AlbumSearch.this,
						getResources().getText(R.string.dialog_progress_wait_title),
						getResources().getText(R.string.ringer_v_search_progess_message), 
						true, false);		
				
				
			}
			else
			{
				showLoadingAnimation(1);				
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean res = false;

			// Replaced at the start of every search, so the grid shows only this search's results,
			// or the ones parsed before a failure.
			itemss = new ArrayList<VideoSearch>();
			// The callers join the words with '+', as a query takes them; that '+' is kept.
			String param = URLEncoder.encode(params[0]).replace("%2B", "+");
			// Example: the query "a+b&c" encodes to "a%2Bb%26c" and goes out as "a+b%26c".
			String url = "https://gdata.youtube.com/feeds/api/videos?max-results=20&alt=rss&v=2&q="+param;

			try {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				URL u = new URL(StaticConfigs.url(url));
				InputStream reply = u.openStream();
				Document doc;
				// The reply stream is closed whether or not parsing throws.
				try {
					doc = builder.parse(reply);
				} finally {
					reply.close();
				}
				
				// Each item becomes one VideoSearch: link is its id, title its name, and the url
				// attribute of the first media:thumbnail under media:group its thumbnail; an item
				// without media:group throws out of the loop, leaving the items added so far.
				NodeList nodes = doc.getElementsByTagName("item");
				for (int i=0; i<nodes.getLength(); i++) {
					Element element = (Element)nodes.item(i);

					// getElementValue returns "" when the tag is absent or has no text child.
					String id = getElementValue(element, "link");
					String name = getElementValue(element, "title");
					String terms = "";
					Element mediaGroup = (Element)element.getElementsByTagName("media:group").item(0);

					Element mediaThumb = (Element)mediaGroup.getElementsByTagName("media:thumbnail").item(0);
					String thumbUrl = mediaThumb.getAttribute("url");
					
					Element ytDuration = (Element)mediaGroup.getElementsByTagName("yt:duration").item(0);

					VideoSearch v = new VideoSearch(id, terms, name, thumbUrl);
					try {
						// A file already in the download folder under the sanitized title marks
						// the video as read up to that file's length; any failure here becomes a
						// VideoTonezException that ends the whole loop.
						File f = ConfigParams.getDownloadFolder();
						if(f != null) {
							File file = new File(f, fileName(v.getName()));
							if(file != null) {
								if(file.exists()) {
									
									v.setRead(file.length());
								}								
							}
						}
					} catch (Exception e) {
						throw new VideoTonezException("Invalid Input String.");
					}

					
					itemss.add(v);
				}
				// True only when every item in the feed was parsed.
				res = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(Boolean res) {	
			// A failed search says so; what was read before the failure is still shown.
			if (!res) {
				Toast.makeText(AlbumSearch.this, "The search failed.", Toast.LENGTH_LONG).show();
			}

			ImageViewList = new String[itemss.size()];
			nameList = new String[itemss.size()];
			albumViewList = new String[itemss.size()];
		
			
			for (int j = 0; j < itemss.size(); j++) {

				VideoSearch t = itemss.get(j);
				
				// Every "default" in the thumbnail URL is replaced, so ".../default.jpg" becomes
				// ".../mqdefault.jpg".
				String e =t.getThumbUrl().replaceAll("default", "mqdefault");			        
				ImageViewList[j] = e;
				nameList[j] = t.getName();		
				albumViewList[j] = t.getId();		
							
			}
			
			
			LazyAdapterHome adapterr = new LazyAdapterHome(AlbumSearch.this, ImageViewList, nameList,albumViewList);
			listView.setAdapter(adapterr);		
			
			// Clicks on grid cells go to this activity's onItemClick, which reads the arrays
			// filled above.
			listView.setOnItemClickListener(AlbumSearch.this);			
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textSearch.getWindowToken(), 0);

			
			// A listener with empty callbacks replaces any scroll listener set earlier.
			listView.setOnScrollListener(new OnScrollListener() {			
				
					@Override
					public void onScrollStateChanged(AbsListView absListView, int scrollState) {
					}
					@Override
					public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					}
				});			
			
			if(currentapiVersion<=10)
			{
				postDialog.dismiss();
				
			}
			
			else
			{
				showLoadingAnimation(0);
			}
		}			
		
	}
	
	
	/**
	 * Builds the download dialog for one result; the dialog is shown later by VideoStreamTask once
	 * the stream URL is known.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		
		dialog = new Dialog(this);	
		dialog.getWindow() ;			
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);			
		dialog.setContentView(R.layout.pop_dialog_download);	
		
		TextView textVideo = (TextView) dialog.findViewById(R.id.textVideo);
		final String nameVideo = nameList[position];		
		textVideo.setText(nameVideo);
		
		final ImageView imageAlbum = (ImageView) dialog.findViewById(R.id.imageCapaAlbum);	
		pictureName = nameList[position];
		String url = ImageViewList[position];	
		
		String[] arrayURL = url.split("/");
		pictureName = fileName(pictureName+arrayURL[5]);
		
		
  		final String linkVideo = albumViewList[position];
  		
  		
  		// A bitmap already in memory is shown directly; otherwise the loader fetches it.
  		Bitmap btr = memoryCache.get(url);
  		if(btr != null)
  			imageAlbum.setImageBitmap(btr);  		
  		else
  		{  			
  			// Fetched in the background, into the same cache file that getBitmap reads.
  			new ImageLoader(this).DisplayImage(url, imageAlbum, pictureName);
  		}
		
		final Button btnShare = (Button)dialog.findViewById(R.id.btn_share);
		// Opens a second dialog offering a plain-text share of the link or a composed picture sent
		// to one image-sharing app.
		btnShare.setOnClickListener(new OnClickListener() {			
		
			@Override
			public void onClick(View v) {
				
				Dialog dialogshare = new Dialog(AlbumSearch.this);	
				dialogshare.getWindow() ;			
				dialogshare.requestWindowFeature(Window.FEATURE_NO_TITLE);			
				dialogshare.setContentView(R.layout.pop_dialog_share);	
				
				final Button btnShareOther = (Button)dialogshare.findViewById(R.id.btn_share_other);
				btnShareOther.setOnClickListener(new OnClickListener() {			
					
					@Override
					public void onClick(View v) {						
						
				        // Shares the video link as text with the title in the subject, through the
				        // system chooser.
				        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				        intent.setType("text/plain");
				        intent.putExtra(android.content.Intent.EXTRA_TEXT, linkVideo);
				        intent.putExtra(Intent.EXTRA_SUBJECT,"Check out this video "+nameVideo+" @muz");

				        startActivity(Intent.createChooser(intent, "Share"));					
					}
				});					
				
				
				final Button btnInstagram = (Button)dialogshare.findViewById(R.id.btn_instagram);
				btnInstagram.setOnClickListener(new OnClickListener() {			
					
					@Override
					public void onClick(View v) {		
						
						
						 File dest = new File(Environment.getExternalStorageDirectory()+"/instagram_photos/");
						// The picture path needs that app's package installed; without it only a
						// toast is shown.
						if(!appInstalledOrNot()){
							
							
							Toast.makeText(AlbumSearch.this,"Instagram Application is not installed" , Toast.LENGTH_LONG).show();
						}						
						else
						{
				
				

			   			// mkdir creates only the last folder level.
			   			if(!dest.isDirectory())
			   					dest.mkdir();
			   			
			   			// Reads the cache file named by pictureName, or downloads the thumbnail
			   			// into it.
			   			Bitmap bmp1 = getBitmap(url);	
			   			
			   				   			
					       File dir = new File(Environment.getExternalStorageDirectory()+"/instagram_photos/"+pictureName);
					       
					           Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.insta_base);
					           // The canvas is as wide as both images together and as tall as the
					           // taller one; a 480x360 thumbnail on a 600x800 base gives 1080x800.
					           int bottomheight=bmp1.getHeight();
					           if(bottomheight<bmp2.getHeight())
					        	   bottomheight=bmp2.getHeight();
					           Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth()+bmp2.getWidth(),bottomheight, Bitmap.Config.ARGB_8888);
					           Canvas canvas = new Canvas(bmOverlay);
					           canvas.drawBitmap(bmp2, 0, 0, null);
					           // The base goes at the origin and the thumbnail at x = thumbnail
					           // width - 420, y = 100; a 480 px wide thumbnail lands at x = 60.
					           canvas.drawBitmap(bmp1, bmp1.getWidth()-420, 100, null);
					           Resources resources = getResources();
					           float scale = resources.getDisplayMetrics().density;
					           Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);					           
					           paint.setColor(Color.rgb(255, 255, 255));
					           // Text size is 10 dp in pixels; at density 2 it is 20 px.
					           paint.setTextSize((int)(10 * scale));
					           paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
					          
					           Rect bounds = new Rect();
					           
					          paint.setTextAlign(Align.CENTER);

					           // These are regular expressions in which '.' matches any one
					           // character; "Song.mp4" becomes "Song".
					           String ef = nameVideo.replaceAll(".mp4","");
					           ef = ef.replaceAll(".wmv","");
					           
					           paint.getTextBounds(ef, 0, ef.length(), bounds);
					           // The title is drawn centered on x = 300 at baseline y = 540 of the
					           // composed picture.
					           canvas.drawText(ef, 300, 540, paint);	
					           
			        	    	   			   
					           
					           FileOutputStream out = null;
					           try {

					               out = new FileOutputStream(dir);
					               // PNG is lossless, so the quality argument has no effect on the
					               // output.
					               bmOverlay.compress(Bitmap.CompressFormat.PNG, 100, out);
					               out.flush();
					               out.close();

					           } catch (Exception e) {
					               e.printStackTrace();
					               // With no picture written there is nothing to share.
					               Toast.makeText(AlbumSearch.this, "The picture could not be written.", Toast.LENGTH_LONG).show();
					               return;
					           } finally {
					               // Closed on every path; a second close does nothing.
					               try {
					                   out.close();
					               } catch (Throwable e) {
					               }
					           }
					           
							    Intent shareIntent = ShareCompat.IntentBuilder.from(AlbumSearch.this)
							            .setText("Hello from Google+!")
							            .setType("image/png")  
							            .setStream(Uri.parse("file:///sdcard/instagram_photos/"+pictureName))
							            .getIntent();
							    // Setting the package sends the intent straight to that app
							    // instead of offering a chooser.
							    shareIntent.setPackage("com.instagram.android");
							    
							    startActivity(shareIntent);
							    
						}
						
					}
				});					
				                                
				dialogshare.show();				
					
			}
		});				
		
		
		final Button btnDownlaoad = (Button)dialog.findViewById(R.id.btn_download);
		
		final String link = albumViewList[position];
		final String nome = nameList[position];
		final String imagee = ImageViewList[position];
		btnDownlaoad.setOnClickListener(new OnClickListener() {			
			
			@Override
			public void onClick(View v) {				
				
				
				
				// While a download runs, the button only shows a notice and nothing is fetched.
				if(currentDownload==1)
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AlbumSearch.this);

					// set title
					alertDialogBuilder.setTitle("Download");

					// set dialog message
					alertDialogBuilder
							.setMessage("Only one download at a time.")
							.setCancelable(false)
							.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.dismiss();
									
								}
							  });					

						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();

						// show it
						alertDialog.show();					
					
				}
				
				else
				{			
				
				    // The interstitial attempt runs half a second later on the main thread through
				    // handler.
				    handler.postDelayed(mRunnable, 500);			
				
					
					// The clicked video is set again here because another dialog may have replaced
					// it since this one opened.
					clicked = new VideoSearch(link, "", nome, imagee);
					
					
					try {
						QualitiesTask t = new QualitiesTask(clicked);
						t.execute();					
					} catch (Exception e) {
						e.printStackTrace();
					}					
	
				}
				
			}
			

			
		});                                                                                                                     

		
		// Started each time a result is opened; its onPostExecute shows this dialog or, for a
		// restricted video, only a toast.
		clicked = new VideoSearch(link, "", nome, imagee);		
		VideoStreamTask te = new VideoStreamTask(clicked);
		te.execute();	
		

		final Button btnStream = (Button)dialog.findViewById(R.id.btn_stream);
		btnStream.setOnClickListener(new OnClickListener() {			
			


			@Override
			public void onClick(View v) {
								
				
				// urlVideo is null or empty when resolution failed or has not finished.
				if(urlVideo != null && !urlVideo.isEmpty())
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlVideo)));
				}
				
				else
				{
					Toast.makeText(AlbumSearch.this, "Could not play the video.", 25).show();
				}
				
				
				
			}
		});					
		
	}    	
	
    /**
     * Fetches an interstitial and tries to display it; displayed records whether it was shown, and
     * any exception is printed and dropped.
     */
    Runnable mRunnable=new Runnable() {
     @Override
     public void run() {             
    	
    	try
    	{    		

    		
    		fetchAvailableDisplayInterstitial = new MMInterstitial(AlbumSearch.this);
        	fetchAvailableDisplayInterstitial.setApid("YOUR_INTERSTITIAL_APID");
        	   
            	   fetchAvailableDisplayInterstitial.fetch();
               
                   boolean isAvailable = fetchAvailableDisplayInterstitial.isAdAvailable();
              
                     displayed = fetchAvailableDisplayInterstitial.display();
    		
    	}
    	
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		
    	}
  
          
        }
   };	
	

		
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	final Handler handler=new Handler();		
	
	/**
	 * On any download-complete broadcast, queries all downloads in every status and acts on the
	 * status of the first row the cursor returns.
	 */
	BroadcastReceiver downloadCompletee = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

           DownloadManager.Query query = new DownloadManager.Query();

	            if (query != null) {
	            	// The flags are ORed so rows in all five states are listed.
	            	query.setFilterByStatus(DownloadManager.STATUS_FAILED|DownloadManager.STATUS_PAUSED|DownloadManager.STATUS_PENDING|DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_SUCCESSFUL);

	            	final Cursor c = dm.query(query);

	            	// status of the first download in the list
	            	int iString=0;
	        		// With no rows the status stays 0, which lands in the default branch.
	        		if (c.moveToFirst()) {
	        		
	        		    iString = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
	        		    
	        		  
	        		}  
	            	
	        		 // Every branch sets currentDownload back to 0, allowing the next download.
	        		 switch (iString) {
	        		    case DownloadManager.STATUS_FAILED:
	        		    	Toast.makeText(context, "Error in Download.", Toast.LENGTH_LONG).show();	 
	        		    	currentDownload=0;
					    break;
	        		    case DownloadManager.STATUS_SUCCESSFUL:
	        		    	Toast.makeText(context, "Sucess in Download.", Toast.LENGTH_LONG).show();	 
	        		    	
	        		    	currentDownload=0;		    	
					    
					    
					   		    	
					    
						 // Until the user has rated, successes are counted: with no stored value
						 // the count starts at -1, so the prompt comes on the sixth success, and
						 // after the reset to 0 on every fifth one after that.
						 mPrefs = getSharedPreferences(PREFS_NAME_RATE_APP, MODE_PRIVATE);
						 boolean rated = mPrefs.getBoolean("rate", false);
						 int count_rate = mPrefs.getInt("count_rate", -1);
						 // RateApp uses mPrefs and receives mContext, both set just before it is
						 // called.
						 mContext=AlbumSearch.this;
						
						 if(!rated){
							 if(count_rate == 4){
							  
  
								 RateApp(mContext); 
								 count_rate = 0;
								 editor = mPrefs.edit();
								 editor.putInt("count_rate", count_rate);
								 editor.commit();
	    
							 }
							 else{
								 count_rate++;
								 editor = mPrefs.edit();
								 editor.putInt("count_rate", count_rate);
								 editor.commit();
							 }
						} 
					    
					   
					    break;
	        		    default:
	        		    	Toast.makeText(context, "Status not recognized.", Toast.LENGTH_LONG).show();
	        		    	currentDownload=0;
					    break;
	        		    }        			
	                           
	           c.close();
	            	
	            }

           
        }
    };
	
	
	
	/**
	 * A NameNotFoundException from the package manager means the package is not installed.
	 */
	private boolean appInstalledOrNot() {

		boolean app_installed = false;

		try {

			this.getPackageManager().getApplicationInfo(

			"com.instagram.android", 0);

			app_installed = true;

		} catch (PackageManager.NameNotFoundException e) {

			app_installed = false;

		}

		return app_installed;

	}
	
	/**
	 * Returns the decoded cache file if it exists; otherwise downloads the URL into that file with
	 * 30 s timeouts and decodes it, and on any failure returns null, clearing the memory cache
	 * first on OutOfMemoryError.
	 */
	private Bitmap getBitmap(String url)
	{
		
		fileCache = new FileCache(this);
		File f = fileCache.getFile(pictureName);
		
		Bitmap b = decodeFile(f);
		if (b != null)
			return b;
		
		try {
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			try {
				Utils.CopyStream(is, os);
			} finally {
				os.close();
				is.close();
				conn.disconnect();
			}
			b = decodeFile(f);
			return b;
		} catch (Throwable ex) {
			ex.printStackTrace();
			if (ex instanceof OutOfMemoryError) memoryCache.clear();
			return null;
		}		
		
	}

	
	/**
	 * Decodes in two passes: the first reads only the size, the second decodes with the
	 * power-of-two sample size found; a missing file returns null silently, and other I/O errors
	 * are printed before returning null.
	 */
	private Bitmap decodeFile(File f) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream stream1 = new FileInputStream(f);
			BitmapFactory.decodeStream(stream1, null, o);
			stream1.close();

			// Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE = 300;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				// Halving stops as soon as either half would drop below 300; a 1280x720 image
				// halves once to 640x360, since 320x180 would be too small, so the scale is 2.
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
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
	 * Returns the text of the element's first child when that is text or CDATA, and "" otherwise,
	 * including for a null element, whose exception is swallowed.
	 */
	private String getCharacterDataFromElement(Element e) {
		try {
			Node child = e.getFirstChild();          
			if (child instanceof CharacterData) {
				CharacterData cd = (CharacterData)child;
				return cd.getData();
			}
		} catch (Exception e1) {
		}
		return "";
	}
	
	/**
	 * Null or "" give 0; any other text goes to parseFloat, which throws for non-numeric text.
	 */
	protected float getFloat(String value){
		if(value != null && !value.equals(""))
			return Float.parseFloat(value);
		else
			return 0;
	}
	
	
	/**
	 * Uses the first descendant with that tag name anywhere below parent.
	 */
	protected String getElementValue(Element parent, String label) {
		return getCharacterDataFromElement( (Element)parent.getElementsByTagName(label).item(0));
	}
	
	/**
	 * Replaces path separators so a title cannot name a subfolder: "a/b\c" becomes "a_b_c", and
	 * "." and ".." become "_" and "__".
	 */
	private static String fileName(String name) {
		String result = name.replace('/', '_').replace('\\', '_');
		if (result.equals(".") || result.equals("..")) {
			result = result.replace('.', '_');
		}
		return result;
	}
	
	
	/**
	 * Runs when the banner request fails: builds and fetches an RTB ad filled with the last known
	 * location and the geocoded address, and swallows every exception.
	 */
	protected void ShowBannerVideo() {

		try {
			

			
	    	locationManager =  (LocationManager)getSystemService(Context.LOCATION_SERVICE);

			 //Get the best location provider.
			Criteria criteria = new Criteria();
			// With empty criteria and false, disabled providers are also considered.
			providerr = locationManager.getBestProvider(criteria,false);

			 // fetch the last known location.
			location = locationManager.getLastKnownLocation(providerr);		
			
	
			
			// Cleared first, so the block below runs on every call.
			ad = null;
			//Install the RTB adapter.
			RTB.init (this);

			if (ad == null) {

				ad = new Ad();

				//Assign this activity as the ad delegate.
				ad.setDelegate(this);

				//Set the site placement id.
				ad.setSitePlacementId(0);

				//Get the RTB object from the ad.
				RTB rtb = ad.getRTB();

				//set the url that will be clicked.
				rtb.setAppUrl("https://play.google.com/store/apps/details?id=com.google.android.videos");

				//Set the name of the application.
				rtb.setAppName("Google Play Movies");

				//Supply the location of the device, if available.
				if(location != null)
				{
					rtb.setDeviceLatitude(String.valueOf(location.getLatitude()));
					rtb.setDeviceLongitude(String.valueOf(location.getLongitude()));
				}

				rtb.setHasPrivacyPolicy(true);

				//Is the application paid or free?
				rtb.setPaid(false);

				//Application, section and page categories.

				rtb.setAppCategories(new String [] { "Arts & Entertainment" , "Technology & Computing"});
				rtb.setSectionCategories(new String [] { "Sports"});
				rtb.setPageCategories(new String [] { "Rugby"});
				
				rtb.setContentTitle("2011 Rugby World Cup Finals");
				rtb.setContentDescription("2011 Rugby World Cup featuring France vs New Zealand"); 
				rtb.setContentLanguage("en"); 

				//Currently displayed page title.
				rtb.setPageTitle("2011 Rugby World Cup");
				
				//male or female.
				rtb.setUserGender("m");
				
				//The age of the user.
				rtb.setUserAge("22");
				
				// Whole seconds between startTime and now, each truncated first: startTime 10500
				// ms and now 15200 ms give 15 - 10 = 5.
				rtb.setAdDisplayTime(String.valueOf((System.currentTimeMillis() / 1000L)-(startTime / 1000L)));				

				// address is filled by onLocationChanged and stays null until a location has been
				// geocoded.
				if (address != null) {
					//Supply the geographic data from the geocoded address.
					rtb.setGeoCity(address.getLocality());
					rtb.setGeoCountry(address.getCountryCode());
					rtb.setGeoRegion(address.getAdminArea());
					rtb.setGeoZip(address.getPostalCode());
				}

				//Statically set user geographic values.
				rtb.setUserCity("San Francisco");
				rtb.setUserCountry("US");
				rtb.setUserMetro("807");
				rtb.setUserRegion("CA");
				rtb.setUserZip("94114");

				//Fetch an ad using the settings previously set.
				ad.fetch();

			}
			
			
		} catch (Exception ex) {
			
			
		}		
		
	}

	public void adDismissed(Ad dismissedAd) {
		
		
	}

	/**
	 * Clearing ad lets the next ShowBannerVideo build a fresh one.
	 */
	public void adFetchFailed(Ad failedAd) {
		ad = null;
		
	}

	/**
	 * Once the fallback ad is fetched it is shown, this screen closes and ManagerActivity opens.
	 */
	public void adFetched(Ad fetchedAd) {
		fetchedAd.show();
		
		finish();
	    startActivity(new Intent(this,ManagerActivity.class));
		
		ad = null;
		
	}

	public android.app.Activity getAdActivity() {
		return this;
	}

	/**
	 * Keeps the newest location and geocodes it to at most one address; address is cleared first,
	 * so an empty result or an IOException leaves it null rather than stale.
	 */
	@Override
	public void onLocationChanged(Location arg0) {	
		
		location = arg0;

		Geocoder geocoder = new Geocoder(this);
		address = null;
		
		try {
			List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses.size() > 0) {
				address = addresses.get(0);
			}
		} catch (IOException e1) {
			
		}	
		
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
	
	
	/**
	 * "Rate us" opens the store page and stores rate as true only if an activity took the intent;
	 * "Later" stores false, so the success counter keeps running.
	 */
	public void RateApp(final Context context) {
		
	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
     builder.setTitle("Show us some love!")
     .setIcon(R.drawable.handzinha)
        .setMessage(R.string.rate_app);
   
        builder.setPositiveButton("Rate us",
             new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW,uri);
                    editor = mPrefs.edit();
                    try {
                         context.startActivity(goToMarket);
                         editor.putBoolean("rate",true);
                    } catch (ActivityNotFoundException e) {
                    	editor.putBoolean("rate",false);
                    }
                    editor.commit();
                    dialog.cancel();
                 }
             });
        builder.setNegativeButton("Later",
             new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                    editor = mPrefs.edit();
                    editor.putBoolean("rate",false);
                    editor.commit();
                    dialog.cancel();
                 }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
		
		
	}	


	
	 
	/**
	 * Gives each string the index it had in the list at construction as a stable id; with
	 * duplicate strings the later index would win, which is why QualitiesTask deduplicates first.
	 */
	private class StableArrayAdapter extends ArrayAdapter<String> {

		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId,
		    List<String> objects) {
		  super(context, textViewResourceId, objects);
		  for (int i = 0; i < objects.size(); ++i) {
		    mIdMap.put(objects.get(i), i);
		  }
		}

		@Override
		public long getItemId(int position) {
		  String item = getItem(position);
		  // An item not in the map gives a null Integer, and unboxing it throws.
		  return mIdMap.get(item);
		}

		@Override
		public boolean hasStableIds() {
		  return true;
		}	
		
	}
	


	/**
	 * Resolves the stream URL of one video while a blocking dialog is shown; the constructor runs
	 * on the main thread from onItemClick, so the dialog appears before the background work
	 * starts.
	 */
	private class VideoStreamTask extends AsyncTask<Void, Void, String> {

		ProgressDialog waitDialog;
		VideoSearch videoSearch;


		public VideoStreamTask(VideoSearch videoSearch) {
			this.videoSearch = videoSearch;
			waitDialog = ProgressDialog.show(AlbumSearch.this,
					getResources().getText(R.string.dialog_progress_wait_title),
					getResources().getText(R.string.ringer_v_search_progess_message),
					true, false);
			

				
		}

		@Override
		protected String doInBackground(Void... params) {

			String urlVideoe = videoSearch.getId();
			String s = null;
			
			try {
				
				  // urlVideo is set through the shared instance for the stream button, and the
				  // separate result s decides in onPostExecute whether the dialog is shown.
				  urlVideo=YoutubeVideoUtil.GetInstance().GetVideoDownloadUrlStream(urlVideoe);
			    YoutubeVideoUtil youtubeUtil = new YoutubeVideoUtil();
			    s = youtubeUtil.GetVideoDownloadUrlStream(urlVideoe);


			} catch (Exception e) {
				e.printStackTrace();
			}	

			return s; 


		}

	    
	    @Override
	    public void onPostExecute(String result) {

	        super.onPostExecute(result);
	        
			try{
				waitDialog.dismiss();}catch(Exception e){}

			
			try {
				// "login_required" shows only a toast; any other result shows the download dialog,
				// and a null result throws here and reaches the catch, which shows it too.
				if (result.equals("login_required")) {


					Toast toast = Toast.makeText(getApplicationContext(),
							"Adult content videos can not be downloaded, choose another video.",
							Toast.LENGTH_SHORT);
					toast.show();

				} else {
					dialog.show();


				}
			} catch (Exception e) {
				dialog.show();
			}
		}


	}
	public void MMAdRequestIsCaching(MMAd arg0)
	{

	}
	
	/**
	 * A loaded banner closes this screen and opens ManagerActivity.
	 */
	public void requestCompleted(MMAd mmAd) {

        finish();
        startActivity(new Intent(this,ManagerActivity.class));

		
	}

	/**
	 * A failed banner request falls back to the RTB ad.
	 */
	public void requestFailed(MMAd mmAd, MMException mmException) {

	ShowBannerVideo();

		
	}	
	
	/**
	 * Flag 1 starts the frame animation set as the loading image's background; any other value
	 * stops it and, on API 16 and up, clears that background.
	 */
	public void showLoadingAnimation(int flag){
		
		 myanimationimage = (ImageView)this.findViewById(R.id.loading_search);
		    myanimationimage.setBackgroundResource(R.drawable.loading_animation);
		    AnimationDrawable mynimation = new AnimationDrawable();
		    mynimation=(AnimationDrawable)myanimationimage.getBackground();
		    
		    if(flag==1)
			{
		    	mynimation.start();
			}
			else
			{
				mynimation.stop();
				if(myanimationimage != null)
				{
					if(currentapiVersion >= 16){
		                myanimationimage.setBackgroundDrawable(null);
		            }
				}
			}
		
	}

	

	@Override
	public void MMAdOverlayLaunched(MMAd arg0) {
		
	}	
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);

	}
	
	
	/**
	 * Fetches the list of quality URLs for one video and shows them in the quality dialog; its
	 * integer result is not read by onPostExecute.
	 */
	private class QualitiesTask extends AsyncTask<Void, Void, Integer> {
	ProgressDialog waitDialog;
	long read = 0L;
	VideoSearch videoSearch;
	private final int OK = 1;
	private final int FAIL_IO = -1;
	private final int FAIL_CANCEL = -2;
	
	public QualitiesTask(VideoSearch videoSearch) {
	this.videoSearch = videoSearch;
	}

	@Override
	protected void onPreExecute() {
		waitDialog = ProgressDialog.show(AlbumSearch.this,
				getResources().getText(R.string.dialog_progress_wait_title),
				getResources().getText(R.string.ringer_v_search_progess_message),
				true, false);		
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Integer doInBackground(Void... params) {
		
		
		String urlVideoe = videoSearch.getId();
		String s = null;
		// No list is left from an earlier video when this fetch fails.
		qualityUrls = null;
		
		try {			
			  qualityUrls=YoutubeVideoUtil.GetInstance().GetVideoDownloadUrlqualy(urlVideoe);
			  // A list with fewer than two entries throws here, but qualityUrls is already
			  // assigned, so the list is still shown.
			  s = qualityUrls.get(1);
		
		}catch(Exception e){e.printStackTrace();}	
	
		int res = 1;
		boolean dismissDialog = false;
		
		InputStream in = null;

		if(!dismissDialog) {
			// dismissDialog is false at this point, so the wait dialog is closed as soon as the
			// fetch is over.
			waitDialog.dismiss();
		}
		if(in != null) {
			try {
				in.close();
			} catch (Throwable e) {
			}
		}
		return res;
	}
	
	@Override
	protected void onPostExecute(Integer res) {
		// No list means the fetch failed; the quality dialog is not shown.
		if (qualityUrls == null) {
			Toast.makeText(AlbumSearch.this, "Could not download the video.", Toast.LENGTH_LONG).show();
			return;
		}
		ArrayList<Object> a = new ArrayList<Object>();
		
		// Duplicates go; the qualities keep the service's order, which the picked position counts in.
		HashSet<String> hs = new LinkedHashSet<String>();
		hs.addAll(qualityUrls);
		qualityUrls.clear();
		qualityUrls.addAll(hs);   		
		

		// Built over the deduplicated list, so each row has its own id.
		StableArrayAdapter adapter = new StableArrayAdapter(AlbumSearch.this,
			    android.R.layout.simple_list_item_1, qualityUrls);			
		listViewe.setAdapter(adapter);
		dialogList.show();

	}

	
	/**
	 * A cancelled fetch goes through the same display path as a finished one.
	 */
	@Override
	protected void onCancelled() {
	onPostExecute(FAIL_CANCEL);
	}

}	
		
	/**
	 * Downloads the chosen quality of one video: API 11 and below copy the stream to the file here
	 * with a progress bar, higher levels hand the URL to DownloadManager and leave completion to
	 * the broadcast receiver.
	 */
	private class VideoDownloadTask extends AsyncTask<Void, Void, Integer> {
	ProgressDialog waitDialog;
	long read = 0L;
	VideoSearch videoSearch;
	private final int OK = 1;
	private final int FAIL_IO = -1;
	private final int FAIL_CANCEL = -2;
	private boolean cancel;
	private int quality;
	
	public VideoDownloadTask(VideoSearch videoSearch,int d) {
	this.videoSearch = videoSearch;
	cancel = false;
	quality = d;
	}

	@Override
	protected void onPreExecute() {
		waitDialog = ProgressDialog.show(AlbumSearch.this,
				getResources().getText(R.string.dialog_progress_wait_title),
				getResources().getText(R.string.ringer_v_search_progess_message),
				true, false);		
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Integer doInBackground(Void... params) {
		
		
		String urlVideoe = videoSearch.getId();
		String url = "";
		try {
			
		    // If the lookup fails, url stays "" and opening or queuing it fails below, which ends
		    // as FAIL_IO.
		    url=YoutubeVideoUtil.GetInstance().GetVideoDownloadUrlqualySelect(urlVideoe, quality);
		
		}catch(Exception e){e.printStackTrace();}	
	
		int res = OK;
		boolean dismissDialog = false;
		
		InputStream in = null;

		try {
			if(Build.VERSION.SDK_INT<=11)
			{
				// Running from here until saveVideo, or a failure, clears it.
				currentDownload=1;
				// A dialog is shown from the main thread.
				mHandler.post(new Runnable() {
					public void run() {
						progressBar.show();
					}
				});
			
				
				URL searchUrl = null;
				try {
					searchUrl = new URL(url);
					URLConnection connection = searchUrl.openConnection();					
					in = connection.getInputStream();
					
					
					
					waitDialog.dismiss();
					dismissDialog = true;
					// getContentLength gives -1 when the length is unknown; saveVideo treats -1 as
					// no length to check.
					videoSearch.setFileSize(connection.getContentLength());
					res = saveVideo(in);		

				} catch (Throwable e) {
					res = FAIL_IO;
					currentDownload=0;
				} finally {					
					if(!dismissDialog) {
						waitDialog.dismiss();
					}
					if(in != null) {
						try {
							in.close();
						} catch (Throwable e) {
						}
					}
				}
				
				
				
				
				
				
			}

			else
			{
				
				  // The destination is named from the trimmed, sanitized title in the download
				  // folder, the same path onPostExecute and saveVideo use.
				  File file = new File(ConfigParams.getDownloadFolder(), fileName(videoSearch.getName().trim()));
				  Uri videoUri = Uri.parse(file.toURI().toString());				
				
				  dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);	
			
				
				
		    	DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setDestinationUri(videoUri);
		      
		
				request.allowScanningByMediaScanner();
		        // The system notification stays visible until the download has finished.
		        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				try
				{
					
					enqueue = dm.enqueue(request);							
					
				}

			      
		        catch (SecurityException e)
		        	{
					// A refused request is a failed download, not one that runs.
					throw e;
		        	}				
		    	
		 		// A new observer is started for each queued download.
		 		fileObserver =new Observer.delFileObserver(ConfigParams.getDownloadFolder().toString());
			    fileObserver.startWatching(); 
			    
			    
			    
			    
				waitDialog.dismiss();
				dismissDialog = true;
				
				// Set only after the request was queued; the download-complete receiver sets it
				// back to 0.
				currentDownload=1;
				
				
				
			}
		} catch (Throwable e) {
			// Any failure on either path, including a refused request, returns FAIL_IO.
			res = FAIL_IO;
	e.printStackTrace();
		} finally {											
			
			if(!dismissDialog) {
				waitDialog.dismiss();
			}
			if(in != null) {
				try {
					in.close();
				} catch (Throwable e) {
				}
			}
		}
		return res;
	}

	@Override
	protected void onPostExecute(Integer res) {
	// Cancel and I/O failure delete a partial file and mark the video unread with -1; OK records
	// the file as a Tone and adds it through ToneUtils.
	if(res != null) {
		switch (res.intValue()) {
		case FAIL_CANCEL:
			
			File f = new File(ConfigParams.getDownloadFolder(), fileName(videoSearch.getName().trim()));
			// A file is partial when its length differs from the expected size; with an unknown
			// size of -1, any existing file counts as partial.
			if(f.exists() && f.length() != videoSearch.getFileSize()) {
				try {
					f.delete();
				} catch (Throwable e) {}
			}
			
			videoSearch.setRead(-1);
			
			Toast.makeText(AlbumSearch.this, "The download of '"+videoSearch.getName()+"' was canceled successfully.", Toast.LENGTH_LONG).show();			
			
			break;
		case FAIL_IO:
			File f1 = new File(ConfigParams.getDownloadFolder(), fileName(videoSearch.getName().trim()));
			if(f1.exists() && f1.length() != videoSearch.getFileSize()) {
				try {
					f1.delete();
				} catch (Throwable e) {}
				
			}
			
			videoSearch.setRead(-1);
			Toast.makeText(AlbumSearch.this, "The download of '"+videoSearch.getName()+"' was canceled by connection lost.", Toast.LENGTH_LONG).show();		
			break;

		case OK:
			
			
			File file = new File(ConfigParams.getDownloadFolder(), fileName(videoSearch.getName().trim()));
			// The record is keyed by the absolute path of the downloaded file.
			Tone tone = new Tone(file.getAbsolutePath(),-1);
			toneDAO.save(tone);
			ToneUtils.addOrReplaceTone(tone);
			

			break;
		
		default:
			break;
		}
	}
	}

	
	/**
	 * A cancelled task cleans up like a cancelled download.
	 */
	@Override
	protected void onCancelled() {
	onPostExecute(FAIL_CANCEL);
	}

	/**
	 * Copies the stream to the destination file in 1 KiB reads, checking the cancel flag before
	 * each read and updating the progress bar when the total length is known.
	 */
	private int saveVideo(InputStream in) {
		int res=FAIL_IO;
		long last = -1;
		int l = 0;
		byte[] buffer = new byte[1024];
		FileOutputStream out = null;
		File file = new File(ConfigParams.getDownloadFolder(), fileName(videoSearch.getName().trim()));
		try {
			if(!file.exists()) {
				file.createNewFile();
			}
			out = new FileOutputStream(file);
			for(;;) {
				if(cancel) {
					break;
				}
				l = in.read(buffer);
				
						
				if(l == -1) {
					break;
				}
				
				out.write(buffer, 0, l);
				read = read + l;
				
				videoSearch.setRead(read);
				
				if(videoSearch.getRead()!=videoSearch.getFileSize() && videoSearch.getFileSize()!=-1)
				{
					// The modulo keeps both values inside int range: a size of 5000000 stays
					// 5000000, while 3000000000 becomes 852516354.
					final int total = (int) (videoSearch.getFileSize()%(Integer.MAX_VALUE - 1));
					progressBar.setMax(total);
					progressBar.setProgress((int) (videoSearch.getRead()%(Integer.MAX_VALUE - 1)));					
					
				}
				if(l > 0 && (last == -1 || ((System.currentTimeMillis() - last) >= 2500))) {
					last = System.currentTimeMillis();
					mHandler.post(new Runnable() {
						
						public void run() {
							
							
						}
					});
				}
				if(cancel) {
					mHandler.post(new Runnable() {
						
						public void run() {
							
							cancel(false);
						}
					});
				}
			}
			// Cancel gives FAIL_CANCEL; otherwise a stream that ends short of the known length
			// fails, so 800 of 1000 bytes gives FAIL_IO.
			if(cancel) {
				res = FAIL_CANCEL;
			} else {
				// A length of -1 is unknown: the whole stream is the file.
				if(read == videoSearch.getFileSize() || videoSearch.getFileSize() == -1) {
					res = OK;
				} else {
					res = FAIL_IO;
				}
			}
		} catch (Throwable e) {
			res = FAIL_IO;
		} finally {
			try {
				// If the file could not be opened, out is null and the exception from close is
				// swallowed.
				out.close();
			} catch (Throwable e) {
			}
		}	
		
		// Reached on every return from saveVideo, so the bar is closed and the one-download gate
		// released after success, failure or cancel alike.
		progressBar.dismiss();	
		
		currentDownload=0;
		return res;
	}	   

	}	
	
	
	
}
