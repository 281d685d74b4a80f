/*
 * Shows a full-screen incoming-call screen that plays a video tone for the caller, sometimes with
 * a separate sound track kept in step with it, and shows a downloaded banner. onCreate sets up the
 * window, services and views, then posts a message so that startPlayTone runs on the main thread.
 * startPlayTone looks up the contact, picks a tone in setUpVideoPlayer, prepares a sound player
 * when the tone has one, and starts BannerDownloadTask. The video and sound prepared listeners
 * share the soundReady and videoReady flags, so whichever player is ready second starts both. A
 * PhoneStateListener closes the screen when the call is answered or ends, and afterwards may run
 * PostCallBannerDownloadTask, which stores a banner that a later BannerDownloadTask falls back to
 * when its live fetch finds nothing.
 */
package me.dalvorix.app.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.internal.telephony.ITelephony;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import me.dalvorix.app.R;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.configuration.StaticConfigs;
import me.dalvorix.app.contacts.ContactDAO;
import me.dalvorix.app.contacts.ContactRow;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.ToneDAO;
import me.dalvorix.app.utils.ToneUtils;

public class IncomingCallActivity extends Activity {
	
	private String incomingNumber;
	private ImageView photoView;
	private TextView number;
	private TextView callerName;
	private TelephonyManager tm;
	private ConfigParams config;
	private VideoView video;
	private ContactDAO contactDAO;
	private ToneDAO toneDAO;
	
	/**
	 * Position in the video where playback starts and where it loops back to. It is set in
	 * setUpVideoPlayer from the chosen tone or from the built-in video's setting.
	 */
	private int initVideoTime;
	private ITelephony telephonyService; 
	
	/**
	 * The tone chosen for this call. It stays null when the contact has no tone and neither
	 * shuffle nor a stored default gives one.
	 */
	private Tone videoTone;
	
	private Vibrator vibrator;
	/**
	 * Video prepared listener. It is built in loadView and attached in setUpVideoPlayer, so
	 * loadView must run before startPlayTone.
	 */
	OnPreparedListener listener;
	/**
	 * The MediaPlayer behind the VideoView, captured when the video is prepared. It is null until
	 * then, which the volume key handlers check.
	 */
	private MediaPlayer videoPlayer;
	private MediaPlayer soundPlayer;
	
	private AudioManager audioManager;
	/**
	 * Shared by the video and sound error paths, so at most one corrupt-media toast is shown per
	 * screen.
	 */
	private boolean inError = false;
	
	BannerDownloadTask bannerTask;
	
	/**
	 * Created with the activity on the main thread, so message 0 sent from the background thread
	 * in onCreate runs startPlayTone on the main thread after onCreate returns.
	 */
	Handler hRefresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				startPlayTone();
				break;
			}
		}
	};
	
	/**
	 * True only when the tone's status asks for video plus a separate sound and that sound
	 * prepared without an exception. In that case the video is muted and the sound player supplies
	 * the audio.
	 */
	private boolean videoAndSound = false;
	/**
	 * soundReady and videoReady are set by whichever prepared listener fires first; the second
	 * listener sees the flag and starts both players together.
	 */
	private boolean soundReady;
	private boolean videoReady;
	
	private ImageView answer;
	private ImageView decline;
	
	/**
	 * Set when BannerDownloadTask got no live banner and the server did not answer "0".
	 * postCallActions then fetches a banner for the next call.
	 */
	private boolean nobanner=false;
	
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
	
	/**
	 * Places answer at the bottom left and decline at the bottom right in both orientations. The
	 * banner goes above the answer button in portrait and at the bottom centre in landscape.
	 */
	private void render(int ort) {
		RelativeLayout.LayoutParams lp;
		switch(ort) {
		case Configuration.ORIENTATION_PORTRAIT:
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			decline.setImageResource(R.drawable.decline);
			decline.setLayoutParams(lp);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			answer.setImageResource(R.drawable.answer);
			answer.setLayoutParams(lp);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.ABOVE, R.id.answer);
			// banner_img is assigned in loadView, so render must be called after it.
			banner_img.setLayoutParams(lp);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			decline.setImageResource(R.drawable.decline);
			decline.setLayoutParams(lp);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			answer.setImageResource(R.drawable.answer);
			answer.setLayoutParams(lp);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			banner_img.setLayoutParams(lp);
			break;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		// Releases the solo on the music stream that onResume claimed, so other sounds are heard
		// again while the screen is not in front.
		audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Solos the music stream while the screen is visible, silencing the other streams under
		// the tone.
		audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
		super.onResume();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.ringer_incoming_call);
		
		overridePendingTransition(R.anim.anim_zoom_enter, R.anim.anim_zoom_exit);
		// An alert window, unlike an overlay, takes the taps on its buttons.
		getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
		int flags = LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_DISMISS_KEYGUARD
				| LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON
				| LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
		getWindow().addFlags(flags);
		
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// On failure this calls finish(), but onCreate still runs to its end.
		connectToTelephonyService();
		
		config = ConfigParams.getInstance(getApplicationContext());
		contactDAO = ContactDAO.getInstance(getApplicationContext());
		
		toneDAO = ToneDAO.getInstance(getApplicationContext());
		
		// loads the contact number
		number = (TextView) findViewById(R.id.preview_number);
		
		incomingNumber = getIntent().getStringExtra("phoneNumber");
		// Registered once here and unregistered only when the call goes idle.
		tm.listen(new StateListener(), PhoneStateListener.LISTEN_CALL_STATE);
		
		loadView();
		
		// The thread only posts the message; the real work runs later on the main thread, where
		// views may be touched.
		Runnable background = new Runnable() {
			@Override
			public void run() {
				hRefresh.sendEmptyMessage(0);
			}
		};
		
		new Thread(background).start();
		// The full-screen setting picks landscape, otherwise portrait.
		setRequestedOrientation(config.isFullScreen() ?ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Runs only when not full screen, so render always gets portrait here; in landscape the
		// layout's own rules are kept.
		if (!config.isFullScreen()) render(config.isFullScreen() ?Configuration.ORIENTATION_LANDSCAPE:Configuration.ORIENTATION_PORTRAIT);
		
		
	}
	
	private void startPlayTone() {
		number.setText(incomingNumber);
		// loads the contact picture & tone (may be null)
		ContactRow contact = null;
		// A lookup failure of any kind is swallowed and treated like an unknown caller.
		try {
			contact = contactDAO.loadContactByPhone(incomingNumber);
		} catch (Throwable e) {
			
		}
		// The placeholder has no tone, so setUpVideoPlayer falls through to shuffle, then the
		// default, then the built-in video.
		if (contact == null) {
			contact = new ContactRow();
			contact.setName("Unknown");
			contact.setPhoto(null);
			contact.setTone(null);
		}
		Bitmap photo = contact.getPhoto();
		if (photo != null) {
			photoView.setImageBitmap(photo);
		} else {
			photoView.setImageBitmap(null);
		}
		CharSequence name = contact.getName();
		callerName.setText(name);
		// sets the contact video & sound
		soundReady = false;
		videoReady = false;
		setUpVideoPlayer(contact);
		// Computed after setUpVideoPlayer, because videoTone is only chosen there.
		videoAndSound = videoTone != null
				&& videoTone.getStatus() == Tone.ToneStatus.VIDEO_AND_SOUNG;
		if (videoAndSound) {
			setUpSoundPlayer();
		}
		
		// The banner stays hidden until BannerDownloadTask delivers a bitmap.
		banner = null;
		banner_img.setVisibility(View.INVISIBLE);
		bannerTask = new BannerDownloadTask();
		bannerTask.execute();
	}
	
	/**
	 * Chooses the contact's tone, else a shuffle tone if shuffle is on, else the stored default.
	 * An invalid or absent tone plays the built-in video. Example: no contact tone, shuffle off,
	 * invalid default: the default is removed from config, and the built-in video plays from
	 * getDefaultRawVideoInit.
	 */
	private void setUpVideoPlayer(ContactRow contact) {

		videoTone = contact.getTone();
		
		boolean contactTone = true;
		boolean defaultTone = false;
		
		if (videoTone == null) {
			contactTone = false;
			if (config.isShuffle()) {
				videoTone = ToneUtils.getShuffleTone(toneDAO, getContentResolver());
			} else {
				defaultTone = true;
				videoTone = config.getDefaultVideoTone();
			}
		}
		
		if (videoTone != null) {
			if (videoTone.getStatus() == Tone.ToneStatus.INVALID) {
				if (contactTone) {
					Toast.makeText(this, R.string.ringer_invalid_contact_tones, Toast.LENGTH_LONG)
							.show();
					// The contact's record is removed so later calls stop picking the invalid
					// tone.
					contact.setTone(null);
					contactDAO.remove(contact.getContactId());
				}
				if (defaultTone) {
					config.removeDefaultVideoTone();
				}
				video.setVideoURI(ConfigParams.getDefaultRawVideoUri());
				initVideoTime = config.getDefaultRawVideoInit();
			} else {
				video.setVideoPath(videoTone.getVideoPath());
				initVideoTime = videoTone.getVideoInitTime();
			}
		} else {
			video.setVideoURI(ConfigParams.getDefaultRawVideoUri());
			initVideoTime = config.getDefaultRawVideoInit();
		}
		
		video.requestFocus();
		// Playback itself starts in this listener once the video is prepared.
		video.setOnPreparedListener(listener);
	}
	
	private void setUpSoundPlayer() {
		soundPlayer = new MediaPlayer();
		// When the sound ends first, the video is rewound to initVideoTime and the sound to its
		// own start, so the two loop together.
		soundPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				soundPlayer.seekTo(videoTone.getSoundInitTime());
				if (video.isPlaying()) {
					try {
						video.pause();
					} catch (Throwable t) {
						
					}
				}
				video.seekTo(initVideoTime);
				video.start();
				soundPlayer.start();
			}
		});
		soundPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				soundPlayer.seekTo(videoTone.getSoundInitTime());
				if (videoReady) {
					video.start();
					soundPlayer.start();
				} else {
					soundReady = true;
				}
			}
		});
		
		// Returning true marks the error as handled.
		soundPlayer.setOnErrorListener(new OnErrorListener() {			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (!inError){
					Toast.makeText(IncomingCallActivity.this, R.string.ringer_sound_corruct, Toast.LENGTH_LONG).show();
					inError=true;
				}
				return true;
			}
		});
		
		try {
			soundPlayer.setDataSource(videoTone.getSoundPath());
			soundPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			// A sound that cannot be played is said to be corrupt, as its errors are, and the
			// video plays on its own, with its own sound.
			if (!inError){
				Toast.makeText(IncomingCallActivity.this, R.string.ringer_sound_corruct, Toast.LENGTH_LONG).show();
				inError=true;
			}
			// With videoAndSound false, the video listener no longer mutes the video, and
			// stopPlayTone and the key handlers leave the released player alone.
			videoAndSound = false;
			soundPlayer.release();
			soundPlayer = null;
		}
	}
	
	private void loadView() {
		photoView = (ImageView) findViewById(R.id.preview_photo);
		callerName = (TextView) findViewById(R.id.preview_name);

		video = (VideoView) findViewById(R.id.previewVid);

		// Seeks to initVideoTime. In paired mode it mutes the video and starts both players if the
		// sound is ready, otherwise it marks the video ready. In single mode it starts the video.
		listener = new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoPlayer = mp;
				video.seekTo(initVideoTime);
				if (videoAndSound) {
					mp.setVolume(0, 0);
					if (soundReady) {
						mp.start();
						soundPlayer.start();
					} else {
						videoReady = true;
					}
				} else {
					mp.start();
				}
			}
		};
		// When the video ends first, the sound is paused, both are rewound, and both restart
		// together.
		video.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.seekTo(initVideoTime);
				if (videoAndSound) {
					if (soundPlayer.isPlaying()) {
						try {
							soundPlayer.pause();
						} catch (Throwable t) {
							
						}
					}
					soundPlayer.seekTo(videoTone.getSoundInitTime());
					mp.start();
					soundPlayer.start();
				} else {
					mp.start();
				}
			}
		});
		video.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (!inError){
					Toast.makeText(IncomingCallActivity.this, R.string.ringer_video_corruct, Toast.LENGTH_LONG).show();
					inError=true;
				}
				return true;
			}
		});
		
		banner_img = (ImageView) findViewById(R.id.banner_img);
		// The enter animation is attached while the banner is still invisible.
		banner_img.setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_zoom_enter));
		
		answer = (ImageView) findViewById(R.id.answer);
		decline = (ImageView) findViewById(R.id.decline);
		
		
	}
	
	/**
	 * Releases the sound player only in paired mode, the only mode in which it still exists.
	 */
	@SuppressWarnings("deprecation")
	private void stopPlayTone() {

		if (videoAndSound) {
			soundPlayer.stop();
			soundPlayer.release();
			soundPlayer = null;
		}
		video.stopPlayback();
	}
	
	@Override
	public void onDestroy() {
		// Cancelling sets ret to -1, so a running banner loop exits at its next check. Stop errors
		// are swallowed so super.onDestroy always runs.
		if (bannerTask!=null) bannerTask.cancel();
		try {
			stopPlayTone();
		} catch (Throwable t) {
			
		}
		super.onDestroy();
	}
	
	 @Override
     public boolean onKeyDown(int keyCode, KeyEvent e) {
             // Volume keys mute the tone instead of changing the volume: the sound player in
             // paired mode, otherwise the video's own player once it is prepared. Returning true
             // consumes the key; onKeyUp does the same.
             if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)){
        	 if (videoAndSound) {
        		 soundPlayer.setVolume(0, 0);
        		} else if (videoPlayer != null) {
        			videoPlayer.setVolume(0, 0);
        		}
        	 return true;
             }
             return super.onKeyDown(keyCode, e);
     }
     @Override
     public boolean onKeyUp(int keyCode, KeyEvent e) {
             if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)){
        	 if (videoAndSound) {
        		 soundPlayer.setVolume(0, 0);
        		} else if (videoPlayer != null) {
        			videoPlayer.setVolume(0, 0);
        		}
        	 return true;
             }
             return super.onKeyUp(keyCode, e);
     }
	
	/**
	 * Back is ignored, so only a change in call state closes the screen.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	/**
	 * Calls TelephonyManager's hidden getITelephony by reflection; any failure closes the screen.
	 */
	private void connectToTelephonyService() {
		try {
			Class<?> c = Class.forName(tm.getClass().getName());		
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			telephonyService = (ITelephony) m.invoke(tm);
		} catch(Exception e) {
			finish();
		}
	}
	

	
	private ImageView banner_img;
	private Banner banner;
	
	/**
	 * The click target URL and the decoded picture of one banner.
	 */
	private static class Banner {
		public String url;
		public Bitmap bitmap;
	}
	
	private class BannerDownloadTask extends AsyncTask<Void, Void, Banner> {

		/**
		 * Tries left. The loop test ret-->0 with 2 gives two tries: 2 becomes 1 for the first try,
		 * 1 becomes 0 for the second, and the test on 0 stops. Setting ret to -1 ends the loop at
		 * once.
		 */
		int ret = 2;


		public BannerDownloadTask() {
			// Resets the flag so it reflects only this run.
			nobanner = false;
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		/**
		 * Interrupts the task only while it is running, but always sets ret to -1.
		 */
		public void cancel() {
			if (!isCancelled()) {
				if (getStatus() == Status.RUNNING) {
					cancel(true);
				}
			}
			ret=-1;
		}
		
		
		@Override
		protected Banner doInBackground(Void... p) {
			Banner res = null;
			DataInputStream in = null;
			String line = null;
			// line is kept across tries: a line already read skips a new request. It is cleared
			// only after an empty answer.
			while (ret-->0) {
				try {
					System.err.println("BAN> ("+ret+")");
			
			     if (line==null) {
			    	 URL searchUrl = new URL(StaticConfigs.url("http://203.0.113.10:8080/GetAdContentExt.aspx"));
			    	 URLConnection connection = searchUrl.openConnection();
			    	 in = new DataInputStream(connection.getInputStream());
			    	 line = in.readLine();
			     }	
					
					// An answer starting with "0" means no banner and stops without the stored
					// fallback. A null or empty answer waits one second and asks again.
					if (line==null || line.length()<=0 || line.startsWith("0")) {
						if (line!=null && line.startsWith("0")) {
							ret=-1;
						} else {
							try {
								Thread.sleep(1000);
							} catch (Throwable t2) {
							}
							line=null;
						}
					} else {
						// the line holds the sponsor URL and the picture URL, split at the second colon
						int pp = line.indexOf(":");
						// Example: for a:b/x:c:d the first colon is at 1, and the next colon in
						// b/x:c:d is at 3, so pp is 1+3+1=5, giving a:b/x and c:d.
						pp+=line.substring(pp+1).indexOf(":")+1;
						String u = line.substring(0, pp);
						String pic = line.substring(pp+1);

						res = process(u, pic,false);
						// A decoded banner stops further tries.
						if (res!=null) ret=-1;
					}
					
				} catch (Throwable t) {
					// After a network or parse failure it waits one second, but only if a try
					// remains.
					if (ret>0) try {Thread.sleep(1000);} catch (Throwable t2) {}
				}
				
				finally {
					if (in!=null) try {in.close();} catch (Throwable t3) {}
				}
			}
			// falls back to the banner stored by the last post-call download
			if (res==null && (line==null || !line.startsWith("0"))) {
				// The stored URL and path are cleared after one use, and nobanner makes the
				// post-call task fetch a fresh banner.
				nobanner = true;
				String u = config.getSponsorURL();
				String pic = config.getBannerPath();
				if (u!=null && pic!=null) {
					res = process(u, pic, true);
					config.setSponsorURL(null);
					config.setBannerPath(null);
				}
			}
			return res;
		}
		
		/**
		 * lp true reads pic as a local file, false opens it as a URL. It returns null when
		 * decoding gives no bitmap or anything throws.
		 */
		private Banner process(String url, String pic,boolean lp) {
			
			InputStream in = null;

			Banner bn = null;
			try {
				if (lp) {
					in = new FileInputStream(pic);
				} else {
					in = new URL(pic).openStream();
				}
				Bitmap b = BitmapFactory.decodeStream(in);
				if (b!=null) {
					bn = new Banner();
					bn.url = url;
					bn.bitmap = b;
				}
			} catch (Throwable t) {
				
			}
			finally {
				try {
					// in is null when opening failed; the resulting exception is swallowed.
					in.close();
				} catch (Throwable t2) {
					
				}
			}
			return bn;
		}
		
		@Override
		protected void onPostExecute(Banner banner) {
			// With no banner the image stays invisible.
			if (banner != null) {
				IncomingCallActivity.this.banner = banner;
				banner_img.setImageBitmap(banner.bitmap);
				banner_img.setVisibility(View.VISIBLE);
				
			}
		}
	}
	
	private class StateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				break;
			// Answered: both players are paused and the screen closes. The isFinishing check keeps
			// this from repeating.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (!IncomingCallActivity.this.isFinishing()) {
					if (soundPlayer != null) {
						if (soundPlayer.isPlaying()) {
							try {
								soundPlayer.pause();
							} catch (Throwable t) {
								
							}
						}
					}
					if (video.isPlaying()) {
						try {
							video.pause();
						} catch (Throwable t) {
							
						}
					}
					IncomingCallActivity.this.finish();
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// Stops listening first, so the idle work runs once. postCallActions runs even
				// when the screen is already finishing.
				tm.listen(this, PhoneStateListener.LISTEN_NONE);
				if (!IncomingCallActivity.this.isFinishing()) {
					if (soundPlayer != null) {
						if (soundPlayer.isPlaying()) {
							try {
								soundPlayer.pause();
							} catch (Throwable t) {
								
							}
						}
					}
					if (video.isPlaying()) {
						try {
							video.pause();
						} catch (Throwable t) {
							
						}
					}
					IncomingCallActivity.this.finish();
				}
				postCallActions();
				break;
			}
		}
		
		
		/**
		 * Fetches a banner for the next call if this call used the fallback. The answer-logo URL
		 * is removed from config before it is opened, so it opens only once.
		 */
		public void postCallActions() {
			if (nobanner) {
			new PostCallBannerDownloadTask().execute();
			}
			String answerLogoURL = config.getAnswerLogoURL();
			config.removeAnswerLogoURL();
			if (answerLogoURL!=null) {
			Intent web = new Intent(Intent.ACTION_VIEW);
			web.setFlags(0x10080080);
			web.setData(Uri.parse(answerLogoURL));
			startActivity(web);
			}
		}
	}
	
	private class PostCallBannerDownloadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Same request, protocol and retry count as BannerDownloadTask, with three-second waits.
		 * It saves the picture for later instead of showing it.
		 */
		int ret = 2;
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Void doInBackground(Void... p) {
			DataInputStream in = null;
			String line = null;
			while (ret-->0) {
				try {
					System.err.println("BAN PostCall> ("+ret+")");
					if (line==null) {
			
						URL searchUrl = new URL(StaticConfigs.url("http://203.0.113.10:8080/GetAdContentExt.aspx"));
						URLConnection connection = searchUrl.openConnection();
						in = new DataInputStream(connection.getInputStream());
						line = in.readLine();
					}	
					if (line==null || line.length()<=0 || line.startsWith("0")) {
						if (line!=null && line.startsWith("0")) ret=-1;
						else {
							try {Thread.sleep(3000);} catch (Throwable t2) {
							}
							line=null;
						}
					} else {
						// the line holds the sponsor URL and the picture URL, split at the second colon
						int pp = line.indexOf(":");
						pp+=line.substring(pp+1).indexOf(":")+1;
						String u = line.substring(0, pp);
						String pic = line.substring(pp+1);
						// A saved banner stops further tries.
						if (process(u, pic)) ret = -1;
					}
				} catch (Throwable t) {
					if (ret>0) try {Thread.sleep(3000);} catch (Throwable t2) {}
				}
				finally {
					if (in!=null) try {in.close();} catch (Throwable t3) {}
				}
			}
			return null;
		}
		
		private boolean process(String url, String pic) {
			
			InputStream in = null;
			FileOutputStream out = null;
			boolean res = false;

			try {
				// Keeps the picture's extension, so c/p.png becomes incoming_banner.png, and each
				// download overwrites the same file. A name without a dot makes substring(-1)
				// throw, which returns false.
				String path = "incoming_banner"+pic.substring(pic.lastIndexOf("."));
				File bn = new File(ConfigParams.getDownloadFolder(),path);
				if (!bn.exists()) {
					bn.createNewFile();
				}
				
				in = new URL(pic).openConnection().getInputStream();
				out = new FileOutputStream(bn);
				
				int n;
				byte [] buffer = new byte[1024]; 
				while ((n=in.read(buffer))!=-1) {
					out.write(buffer, 0, n);
				}
				
				// Config is written only after the whole copy succeeds, so the fallback sees a
				// path only for a complete file.
				config.setSponsorURL(url);
				config.setBannerPath(bn.getAbsolutePath());
				res = true;
			} catch (Throwable t) {
				
			}
			finally {
				try {
					in.close();
				} catch (Throwable t2) {
					
				}
				
				try {
					out.close();
				} catch (Throwable t2) {
					
				}
				
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(Void p) {

		}
	}
}
