/*
 * Shows the downloaded videos in a grid with a bottom banner ad, and offers play, delete and share
 * actions for each. onCreateView inflates the layout, starts ToneLoadTask and sizes the ad. The
 * task refreshes the ToneDAO list on a background thread and builds thumbnails into the parallel
 * arrays nameList, imagelist and albumViewList. Its onPostExecute calls fillGrid, which compacts
 * those arrays and binds a LazyAdapter. onItemClick reads the same arrays by grid position, so
 * they must be filled before a click, and a delete starts the task again to rebuild them.
 * progressDialog is shared: the task shows it and fillGrid dismisses it.
 */
package me.dalvorix.app.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.dalvorix.app.R;
import me.dalvorix.app.activity.AlbumSearch;
import me.dalvorix.app.adapterImageMeuDeus.FileCache;
import me.dalvorix.app.adapterImageMeuDeus.LazyAdapter;
import me.dalvorix.app.adapterImageMeuDeus.MemoryCache;
import me.dalvorix.app.adapterImageMeuDeus.Utils;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.objetos.Album;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.ToneDAO;
import me.dalvorix.app.utils.MediaUtils;
import me.dalvorix.app.utils.ToneUtils;

public class JustAddedFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	
    /**
     * Ad sizes in dp. onCreateView picks the widest pair whose width fits the screen and falls
     * back to 320x50.
     */
    private static final int BANNER_AD_WIDTH = 320;
    private static final int BANNER_AD_HEIGHT = 50;
    private static final int IAB_LEADERBOARD_WIDTH = 728;
    private static final int IAB_LEADERBOARD_HEIGHT = 90;
    private static final int MED_BANNER_WIDTH = 480;
    private static final int MED_BANNER_HEIGHT = 60;
	public static final String TAG = JustAddedFragment.class.getSimpleName();

	private static final String JUSTADD_AUTHORITY = "justadd";
	private static final String JUSTADD_SCHEME = "class";
	public static final Uri JUSTADD_URI = new Uri.Builder().scheme(JUSTADD_SCHEME).authority(JUSTADD_AUTHORITY).build();
	private ImageGridFragment.ImageAdapter mAdapter;
	private GridView gridview;
	List<Tone> list;
	List<Album> albums = new ArrayList<Album>();
	View v;
	String pictureName;
	/**
	 * Parallel arrays. Until fillGrid compacts them, index i holds one tone's path, thumbnail and
	 * format name; afterwards index i matches grid position i.
	 */
	private String nameList[];
	private String albumViewList[];
	private Bitmap imagelist[];
	private ArrayList<Album> items;
	FileCache fileCache;
	LazyAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.activity_home, container, false);

		Button btn_search = (Button) v.findViewById(R.id.btn_searchbutton );
		// The button is hidden, so the click listener attached below only takes effect if the
		// button is made visible.
		btn_search.setVisibility(View.GONE);
		
		TextView mytext = (TextView) v.findViewById(R.id.text_title);
		mytext.setText( "Downloaded Videos" );

		gridview = (GridView) v.findViewById(R.id.gridview);
		gridview.setOnItemClickListener(this);
		// The load runs asynchronously, and the grid stays empty until onPostExecute calls
		// fillGrid. doInBackground never reads the "wake" argument.
		new ToneLoadTask().execute("wake");

		
        btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AlbumSearch.class));
			}
		});	
        
        int targetWidth = BANNER_AD_WIDTH;
        int targetHeight = BANNER_AD_HEIGHT;

        // Example at density 2 on a 1080 px wide screen: 728 dp needs 1456 px and fails, while 480
        // dp needs 960 px and fits, so the ad becomes 480x60.
        if(canFit(IAB_LEADERBOARD_WIDTH))
        {
            targetWidth = IAB_LEADERBOARD_WIDTH;
            targetHeight = IAB_LEADERBOARD_HEIGHT;
        }
        else if(canFit(MED_BANNER_WIDTH))
        {
            targetWidth = MED_BANNER_WIDTH;
            targetHeight = MED_BANNER_HEIGHT;
        }
        
        MMAdView adView = (MMAdView)v.findViewById(R.id.adView);
        MMRequest request = new MMRequest();
        adView.setMMRequest(request);
        // ShowMillennialMediaAd sets the APID, replaces the request set just above with a new
        // MMRequest and initializes the SDK, all before getAd asks for an ad.
        ShowMillennialMediaAd();
        adView.getAd();
        adView.setWidth(targetWidth);
        adView.setHeight(targetHeight);

        // LayoutParams take pixels, so the dp size is scaled by screen density; 320x50 dp at
        // density 2 gives 640x100 px.
        int widthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, targetWidth, getResources().getDisplayMetrics());
        int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, targetHeight, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(widthPixels, heightPixels);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView.setLayoutParams(rlp);

        RelativeLayout relative_home = (RelativeLayout) v.findViewById(R.id.relative_home);
        // Removing and re-adding the ad view makes it the layout's last child, so it draws above
        // its siblings with the new bottom-centred params.
        relative_home.removeView(adView);
        relative_home.addView(adView);
      
		return v;
	}
    
    // Check if banner of given width will fit on screen
    protected boolean canFit(int width){
        // The dp width is turned into pixels with the display density and compared with the screen
        // width in pixels. An exactly equal width counts as fitting.
        int targetWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,width,getResources().getDisplayMetrics());

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        return metrics.widthPixels >= targetWidth;
    }
	
    protected void ShowMillennialMediaAd () {
		// Any exception here, such as one from a missing ad view, is printed and swallowed, so
		// onCreateView carries on.
		try {
			MMAdView adView = (MMAdView) v.findViewById(R.id.adView);
	        adView.setApid("YOUR_APID");
	        MMRequest request = new MMRequest();
	        adView.setMMRequest(request);
	        MMSDK.initialize(getActivity()); 
		}catch (Exception ex) {
			System.out.println(ex);
		}
    }

	/**
	 * The cache file is keyed by pictureName, not by url. Any url reuses the same file while
	 * pictureName is unchanged.
	 */
	private Bitmap getBitmap(final String url) {
		// A new FileCache is created on every call.
		fileCache = new FileCache(getActivity());
		File f = fileCache.getFile(pictureName);
		
		// from SD cache
		Bitmap b = decodeFile(f);
		// A null result means the cached file was absent or could not be decoded, so the method
		// falls through to the download.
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
			// The download goes straight into the cache file and is then decoded from it, so the
			// next call made while pictureName is unchanged reads the cache.
			OutputStream os = new FileOutputStream(f);
			try {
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
	
	MemoryCache memoryCache = new MemoryCache();

	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the image dimensions and allocates no pixels.
			o.inJustDecodeBounds = true;
			FileInputStream stream1 = new FileInputStream(f);
			BitmapFactory.decodeStream(stream1, null, o);
			stream1.close();

			// Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE = 300;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// The image is halved while both halves stay at least 300. For 1200x900, 600x450
			// passes and scale becomes 2; 300x225 then fails on height, so scale stays 2 and the
			// decode yields about 600x450.
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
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
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// A missing file returns null silently, while other I/O errors are printed first.
		return null;
	}
	
	protected Bitmap GetVideoThumbnail(String path)
	{
		// MICRO_KIND gives the small grid thumbnail. ThumbnailUtils returns null when it cannot
		// read the path, and doInBackground treats that as no thumbnail.
		return ThumbnailUtils.createVideoThumbnail(path,
				MediaStore.Video.Thumbnails.MICRO_KIND);
	}

	protected Bitmap GetVideoThumbnailFULL(String path)
	{
		return ThumbnailUtils.createVideoThumbnail(path,
				MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
	}
	
	public void fillGrid()
	{
		// Drops the null slots left for tones without thumbnails so positions are contiguous.
		// Strings must be non-null and non-empty, and bitmaps only non-null.
		List<String> names = new ArrayList<String>(); 
		  for (String s : nameList)
		  {
		     if(s != null && s.length() > 0) 
		     {
		        names.add(s);
		     }
		  }
		  nameList = names.toArray(new String[names.size()]);
		  
		  List<String> albumViews = new ArrayList<String>(); 
		  // Built from the compacted nameList, not from the format names, so afterwards
		  // albumViewList holds the same video paths as nameList. onItemClick relies on this when
		  // it uses its entries as paths.
		  for (String s : nameList)
		  {
		     if(s != null && s.length() > 0) 
		     {
		        albumViews.add(s);
		     }
		  }
		  albumViewList = albumViews.toArray(new String[albumViews.size()]);

		  List<Bitmap> thumbs = new ArrayList<Bitmap>();
		  for (Bitmap s : imagelist)
		  {
		     if(s != null) 
		     {
		        thumbs.add(s);
		     }
		  }
		  imagelist = thumbs.toArray(new Bitmap[thumbs.size()]);
		  
		  adapter=new LazyAdapter(getActivity(), imagelist, nameList, albumViewList);
		  gridview.setAdapter(adapter);
		  // Runs on the UI thread from onPostExecute and dismisses the dialog that onPreExecute
		  // showed.
		  progressDialog.dismiss();
	}

	private int page = 1;
	private int pageCount = -1;
	private String lastQuery = null;
	
	public void resetSearch() {
		page = 0;
		pageCount = -1;
	}
	
    Dialog progressDialog;
	private class ToneLoadTask extends AsyncTask<String, Void, Boolean> {
		ProgressDialog postDialog;
		
		@Override
		protected void onPreExecute() {
			// Stored in the fragment field so fillGrid() can dismiss it.
			progressDialog = ProgressDialog.show(getActivity(), "", "Loading downloads...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The DAO refresh and the thumbnails are made here, off the UI thread; the grid is
			// filled in onPostExecute.
			ToneDAO toneDAO = ToneDAO.getInstance(getActivity().getApplicationContext());
			ToneUtils.updateToneList(toneDAO, getActivity().getContentResolver());
			list = toneDAO.getAll();
			
			List<Tone> alarmList = new ArrayList<Tone>();
			
			// Drops duplicates as judged by Tone's equals and hashCode. The list order now follows
			// the set's iteration, not the DAO's.
			Set<Tone> hs = new HashSet<Tone>();
			hs.addAll(list);
			list.clear();
			list.addAll(hs);
			
			// The arrays are sized before thumbnails exist. Slots for tones that get no thumbnail
			// stay null, and fillGrid drops them.
			nameList = new String[list.size()];
			imagelist = new Bitmap[list.size()];
			albumViewList = new String[list.size()];
			
			for(int i = 0; i < list.size(); i++)
			{
				Tone item = list.get(i);
				// A thumbnail already on the Tone is reused. Otherwise one is made by passing
				// getId() as a file path, and any exception leaves it null so the tone is skipped.
				if (item.getThumb() == null) {
					try {
						item.setThumb(GetVideoThumbnail(item.getId()));

					} catch (Exception e) {

					}

				}
				if (item.getThumb() != null) {
					nameList[i] = item.getVideoPath();
					imagelist[i] = item.getThumb();
					albumViewList[i] = item.getFormatName();
				}

			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			if (res) {
				fillGrid();
			} else {
				lastQuery = null;
				
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int position,
			long id) {
		
		final Dialog dialog = new Dialog(getActivity());
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.pop_dialog_video);
   	 	
		TextView textVideo = (TextView) dialog.findViewById(R.id.textVideo1);
		// After fillGrid this is the video's file path. It drives the full-screen thumbnail, the
		// delete and the title below.
		String nameVideo = albumViewList[position];
		final String fe = nameVideo;
		ImageView imageAlbum = (ImageView) dialog.findViewById(R.id.imageCapaAlbum1);
		imageAlbum.setImageBitmap(GetVideoThumbnailFULL(nameVideo));
		
		Button btnDelete = (Button) dialog.findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The entry is removed through MediaUtils and ToneUtils and the file is deleted
				// before the reload starts, so the list is re-read after the removals.
				File myvid = new File(nameList[position]);
				MediaUtils.remove(fe);
				ToneUtils.remove(new Tone(myvid.getPath(), -1), ToneDAO.getInstance(getActivity()), ConfigParams.getInstance(getActivity()));
				myvid.delete();

				new ToneLoadTask().execute("wake");
				
				dialog.cancel();
			}
		});
		
		// "/storage/emulated/0/ringer_downloads/clip.mp4" splits into "", "storage", "emulated",
		// "0", "ringer_downloads", "clip.mp4". With f[4] equal to ringer_downloads, the title is
		// f[5], "clip.mp4"; paths with five or fewer parts get the fallback text.
		String f[] = nameVideo.split("/");
		
		if(f.length > 4){
			if(f[4].equals("ringer_downloads"))
			{
				nameVideo = f[5];
			}
			else
			{
				nameVideo = f[4];
			}
		}
		else{
			nameVideo = "Not location name.";
		}
		textVideo.setText(nameVideo);
		
		Button btnPlay = (Button) dialog.findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File myvid = new File(nameList[position]);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(myvid),"video/*");
				startActivity(intent);
			}
		});
		Button btnShare = (Button) dialog.findViewById(R.id.btn_share);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second dialog opens on top of the first and offers two share targets.
				final Dialog dialogshare = new Dialog(getActivity());
				dialogshare.getWindow();
				dialogshare.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogshare.setContentView(R.layout.pop_dialog_share);
				
				Button btnShareOther = (Button) dialogshare.findViewById(R.id.btn_share_other);
				btnShareOther.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The chooser lets the user pick any app that accepts ACTION_SEND with a
						// video stream.
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("video/*");
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(nameList[position])));
						startActivity(Intent.createChooser(intent, "Share"));
					}
				});
				Button btnInstagram = (Button) dialogshare.findViewById(R.id.btn_instagram);
				btnInstagram.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						File dest = new File(Environment.getExternalStorageDirectory() + "/instagram_photos/");
						// If the target app is absent, a toast is shown and nothing is written.
						// The directory is created only when the app exists.
						if (!appInstalledOrNot())
							Toast.makeText(getActivity(), "Instagram Application is not installed", Toast.LENGTH_LONG).show();
						else {
							if (!dest.isDirectory()) {
								dest.mkdir();
							}
							
							// The picture is the video's own frame, saved under the video's name.
							pictureName = new File(nameList[position]).getName() + ".png";
							Bitmap bmp1 = GetVideoThumbnailFULL(nameList[position]);
							File dir = new File(Environment.getExternalStorageDirectory()+  "/instagram_photos/" + pictureName);
							
							Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.insta_base);
							// The canvas is as wide as both bitmaps together and as tall as the
							// taller one. A 640x360 frame over a 500x800 base gives 1140x800.
							int height = bmp1.getHeight();
							if(height<bmp2.getHeight())
								height = bmp2.getHeight();
							Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth()+bmp2.getWidth(), height, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(bmOverlay);
							canvas.drawBitmap(bmp2, 0, 0, null);
							// The base is drawn at the origin and the frame is offset to x = width
							// - 420, y = 100; a 640-wide frame lands at x 220.
							canvas.drawBitmap(bmp1, bmp1.getWidth() - 420, 100, null);
							
							Resources resources = getActivity().getResources();
							float scale = resources.getDisplayMetrics().density;
							Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
							paint.setColor(Color.rgb(255, 255, 255)); 
							paint.setTextSize((int) (10 * scale));
							paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
							Rect bounds = new Rect();
							paint.setTextAlign(Paint.Align.CENTER);
							
							
								FileOutputStream out = null;
								try {
								       
					                out = new FileOutputStream(dir);
					                bmOverlay.compress(Bitmap.CompressFormat.PNG, 100, out);
					                out.flush();
					                out.close();
					             }catch (Exception e) {
					                 e.printStackTrace();
					                 // With no picture written there is nothing to share.
					                 Toast.makeText(getActivity(), "The picture could not be written.", Toast.LENGTH_LONG).show();
					                 return;
					             } finally {
					                 // Closed on every path; a second close does nothing.
					                 try {
					                     out.close();
					                 } catch (Throwable e) {
					                 }
					             }
							
							// Setting the package restricts delivery to the app whose package
							// appInstalledOrNot checks, so no chooser appears.
							Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
									.setText("Hello from Google+!")
									.setType("image/png")
									.setStream(Uri.parse("file:///sdcard/instagram_photos/" + pictureName)).getIntent();
							shareIntent.setPackage("com.instagram.android");
							startActivity(shareIntent);
						}
					}
				});

				dialogshare.show();
			}
		});
		
		dialog.show();
	}
	
	private boolean appInstalledOrNot()
	{
		String appPath = "com.instagram.android";
		boolean app_installed = false;
		try {
			// getApplicationInfo throws NameNotFoundException when the package is absent, and that
			// exception is the only signal for "not installed".
			getActivity().getPackageManager().getApplicationInfo(appPath, 0);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
}
