/*
 * Shows a full-screen incoming-call prompt that plays a video tone, optionally with a separate
 * sound track, and shows the caller's number, name and a circular photo with answer and decline
 * buttons. onCreate saves and silences the system ringer, reaches the telephony service by
 * reflection, loads the views, starts the tone and a background banner download, then sizes and
 * requests an ad. The success flag is the shared state that decides closing. Answer, decline,
 * back, a telephony failure and call-state changes set it, and onStop starts the prompt again
 * while it is still false. Call state is watched both by a PHONE_STATE receiver registered in
 * onStart and by a PhoneStateListener registered in onCreate, and either one closes the prompt
 * once the call goes off-hook or idle.
 */
package me.dalvorix.app.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.internal.telephony.ITelephony;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import me.dalvorix.app.R;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.contacts.ContactDAO;
import me.dalvorix.app.contacts.ContactRow;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.ToneDAO;
import me.dalvorix.app.utils.MyUtils;
import me.dalvorix.app.utils.ToneUtils;

public class CallPrompt extends Activity {

	/**
	 * Set in connectToTelephonyService by reflection; if that fails it stays null and the activity
	 * finishes.
	 */
	private ITelephony telephonyService;
	private TelephonyManager tm;
	/**
	 * Becomes true once the prompt closes on purpose: answer, decline, back, a call-state change
	 * or a telephony failure. While it is false, onStop launches a new prompt for the same number.
	 */
	private boolean success = false;
	private TextView number;
	private Button answer, decline;
	private RelativeLayout mainLayout;
	private AudioManager audioManager;
	/**
	 * Ringer mode saved in onCreate before silencing; onStop, answer and reject put it back.
	 */
	private int ringerMode;
	private LinearLayout mmadContainer; // Container for the MMAdView's banner.
	/**
	 * soundPlayer is created only in video-and-sound mode. videoPlayer is the MediaPlayer handed
	 * to the VideoView's prepared listener.
	 */
	private MediaPlayer soundPlayer, videoPlayer;
	private VideoView video;
	private ImageView photoView;
	private TextView callerName;	
	private ContactDAO contactDAO;
	private Tone videoTone;
	/**
	 * Position, in the milliseconds that seekTo uses, where the video starts and restarts on every
	 * loop.
	 */
	private int initVideoTime;
	/**
	 * True only when the tone's status is VIDEO_AND_SOUNG and its sound prepared without error;
	 * then the video is muted and the separate sound is heard.
	 */
	private boolean videoAndSound = false;
	/**
	 * Handshake flags: whichever of sound and video prepares first sets its own flag, and the
	 * second one to prepare starts both players together.
	 */
	private boolean soundReady;
	private boolean videoReady;
	private String incomingNumber;
	private ToneDAO toneDAO;
	private Vibrator vibrator;
	/**
	 * Limits error toasts to one per prompt; the sound and video error paths share it.
	 */
	private boolean inError = false;
	private ConfigParams config;
	
	Bitmap photo ;
	Button clickme; 

	// Closes the prompt when the call is picked up or ends without user input
	BroadcastReceiver PhoneState = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action and "state" extra are those of the system phone-state broadcast. The
			// !success check skips a second finish when the StateListener or a button already
			// closed the prompt.
			if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
				String state = intent.getStringExtra("state");
				if ((state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)
						|| state.equals(TelephonyManager.EXTRA_STATE_IDLE))
						&& !success && !isFinishing()) {
					Log.v("INCALL", "call start or return to idle");
					Log.v("INCALL", "no user input success - closing the prompt");
					success = true;
					finish();
				}
			}
		}
	};

	/**
	 * Sends a headset-hook key down and then key up as two ordered MEDIA_BUTTON broadcasts,
	 * received only by holders of CALL_PRIVILEGED. answerCallAidl uses it when the ITelephony call
	 * throws anything other than RemoteException.
	 */
	private static void answerPhoneHeadsethook(Activity activity) {

		// Simulate a press of the headset button to pick up the call
		final String headsethookKeyPressed = Intent.ACTION_MEDIA_BUTTON;
		Intent buttonDown = new Intent(headsethookKeyPressed);
		buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		activity.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

		Intent buttonUp = new Intent(headsethookKeyPressed);

		buttonUp.putExtra(
				Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		activity.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

	}

	/**
	 * Same as answerPhoneHeadsethook, but both events carry FLAG_LONG_PRESS. ignoreCallAidl uses
	 * it as its fallback for ending the call.
	 */
	private static void ignoreCallPhoneHeadsethook(Activity activity) {

		// Simulate a long press of the headset button to end the call
		final String headsethookKeyPressed = Intent.ACTION_MEDIA_BUTTON;
		Intent buttonDown = new Intent(headsethookKeyPressed);
		KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_HEADSETHOOK);
		downEvent = KeyEvent
				.changeFlags(downEvent, KeyEvent.FLAG_LONG_PRESS);
		buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,
				downEvent);

		activity.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

		Intent buttonUp = new Intent(headsethookKeyPressed);

		KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_HEADSETHOOK);
		upEvent = KeyEvent.changeFlags(upEvent, KeyEvent.FLAG_LONG_PRESS);

		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
		activity.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

	}

	/**
	 * Starts the prompt for a number from any context; NEW_TASK is needed because mCon need not be
	 * an activity. Start failures are only logged, so the caller never sees an exception.
	 */
	public static void launch(Context mCon, String inNumber) {
		Intent prompt = new Intent(mCon, CallPrompt.class);
		prompt.putExtra("phoneNumber", inNumber);
		prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		try {
			mCon.startActivity(prompt);
		} catch (Exception ex) {
			String ms = ex.getMessage();
			// The message may be null, which the log refuses.
			Log.e("INCALL", String.valueOf(ms));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioManager = (AudioManager) getSystemService (AUDIO_SERVICE);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Silences the system ringer so only this tone plays. onStop, answer and reject set it
		// back to the mode that the user had.
		ringerMode = audioManager.getRingerMode();
		audioManager.setRingerMode (AudioManager.RINGER_MODE_SILENT);
		// The layout must contain every id looked up below and in loadView.
		setContentView(R.layout.ringer_incoming_call_admod);
		overridePendingTransition(R.anim.anim_zoom_enter, R.anim.anim_zoom_exit);
		// Lets the prompt appear over the lock screen, wake the display and keep it on while
		// ringing; an alert window, unlike an overlay, takes the taps on its buttons.
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		config = ConfigParams.getInstance(getApplicationContext());
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Must follow the tm assignment, since it reflects on tm's class. If it fails it calls
		// finish, but the rest of onCreate still runs.
		connectToTelephonyService();
		config = ConfigParams.getInstance (getApplicationContext ());
		contactDAO = ContactDAO.getInstance(getApplicationContext());
		toneDAO = ToneDAO.getInstance(getApplicationContext());
		number = ((TextView) this.findViewById(R.id.preview_number));
		final Intent intent = getIntent();
		// May be null when launched without the extra; the number view then shows nothing and the
		// contact lookup falls back to "Unknown".
		incomingNumber = intent.getStringExtra("phoneNumber");
		// A new listener is registered on each create; it unregisters itself when the call goes
		// idle.
		tm.listen(new StateListener(), PhoneStateListener.LISTEN_CALL_STATE);
		// Must run before startPlayTone, which uses callerName, video, banner_img and the prepared
		// listener that loadView assigns.
		loadView();
		startPlayTone();
		// Full screen forces landscape, otherwise portrait. render only runs in the portrait case,
		// so inside that branch it always gets ORIENTATION_PORTRAIT.
		final boolean fullScreen = config.isFullScreen();
		setRequestedOrientation(fullScreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (!fullScreen) {
			render(fullScreen ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
		}

		// Start of Millennial Media
		int placementWidth = BANNER_AD_WIDTH, placementHeight = BANNER_AD_HEIGHT;
		// Picks the largest ad size whose width in pixels fits the screen. For example, on a
		// 1080-pixel-wide screen at density 3, 728 dip is 2184 px and 480 dip is 1440 px, so
		// neither fits and the 320x50 banner (960 px) is kept.
		if (canFit(IAB_LEADERBOARD_WIDTH)) {
			placementWidth = IAB_LEADERBOARD_WIDTH;
			placementHeight = IAB_LEADERBOARD_HEIGHT;
		} else if (canFit(MED_BANNER_WIDTH)) {
			placementWidth = MED_BANNER_WIDTH;
			placementHeight = MED_BANNER_HEIGHT;
		}
		final MMAdView adView = (MMAdView) findViewById(R.id.adView);
		final MMRequest request = new MMRequest();
		adView.setMMRequest(request);
		adView.getAd();
		adView.setWidth(placementWidth);
		adView.setHeight(placementHeight);

		// Convert the placement size from dips to pixels
		int layoutWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
		// Both sides use the same dip-to-pixel conversion; for example, 320x50 at density 2
		// becomes 640x100 px, pinned bottom centre.
		int layoutHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutWidth,layoutHeight);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adView.setLayoutParams(layoutParams);
		RelativeLayout relative_banner = (RelativeLayout) findViewById(R.id.relative_banner);
		// Re-adds the ad view to relative_banner with the new layout params in place.
		relative_banner.removeView(adView);
		relative_banner.addView(adView);

		// Tapping the ad vibrates for 25 ms, pauses the tone and answers the call. This is like
		// the answer button, but no banner URL is saved.
		adView.setOnClickListener (new OnClickListener(){
		@Override
		public void onClick (View v){
			  vibrator.vibrate (25);
              // soundPlayer is touched only in video-and-sound mode, where setUpSoundPlayer left
              // it non-null.
              if (videoAndSound && soundPlayer.isPlaying ())
              {
                  try
                  {
                      soundPlayer.pause ();
                  } catch (Throwable ignored)
                  {
                  }
              }
              if (video.isPlaying ())
              {
                  try
                  {
                      video.pause ();
                  } catch (Throwable ignored)
                  {
                  }
              }
       answer();
			}
		});
		// End of Millennial Media
	}
	
	/**
	 * Only reached when no banner could be loaded: the banner view of the layout asks for an ad.
	 * Exceptions are just printed.
	 */
	protected void ShowMillennialMediaAd() {
		 
    	try{
    	MMAdView adView = (MMAdView) findViewById(R.id.adView);
        adView.setApid("MM_APID_PLACEHOLDER");
        MMRequest request = new MMRequest();
        adView.setMMRequest(request);
		// Initializes the SDK before the request is sent; any exception here is printed and the
		// banner area stays empty.
		MMSDK.initialize(this);
		adView.getAd();
	}
		catch(Exception ex)
    	{
    		System.out.println(ex);
    	}
	}

	/**
	 * @param adWidth
	 *            the width of the advertisement in dips
	 */
	protected boolean canFit(int adWidth) {
		// Converts dips to pixels at the current density and compares the result with the full
		// display width. Margins or padding of the ad container are not counted.
		int adWidthPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources()
						.getDisplayMetrics());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels >= adWidthPx;
	}
	
	private void startPlayTone() {
		number.setText(incomingNumber);
		ContactRow contact = null;

		// A lookup failure of any kind is treated the same as an unknown caller.
		try {
			contact = contactDAO.loadContactByPhone(incomingNumber);
		} catch (Throwable ignored) {
		}
		// An unknown caller gets a placeholder row with no photo and no tone. setUpVideoPlayer
		// then falls through to the shuffle or default tone.
		if (contact == null) {
			contact = new ContactRow();
			contact.setName("Unknown");
			contact.setPhoto(null);
			contact.setTone(null);
		}
		ImageView bt = (ImageView) this.findViewById(R.id.preview_photo);

		photo = contact.getPhoto();

		if (photo == null) {
			Bitmap contact_default =
				BitmapFactory.decodeResource(getResources(), R.drawable.contact_default);
			photo = contact_default;
		}
		// Scaling to 820x820 first makes any aspect ratio square. getRoundedShape then draws that
		// square into a 190x190 circle.
		photo = Bitmap.createScaledBitmap(photo, 820, 820, true);
		photo = getRoundedShape(photo);
		if(photo!=null){
		   bt.setImageBitmap((photo != null) ? photo : ConfigParams.contactPhoto);
		}else{
		   photoView.setImageBitmap(null);
		}

		CharSequence name = contact.getName();
		callerName.setText(name);
		soundReady = false;
		videoReady = false;
		// setUpVideoPlayer must come first, because it sets videoTone, which decides
		// video-and-sound mode. setUpSoundPlayer may turn that mode off again if the sound cannot
		// be prepared.
		setUpVideoPlayer(contact);
		videoAndSound = (videoTone != null)
				&& (videoTone.getStatus() == Tone.ToneStatus.VIDEO_AND_SOUNG);
		if (videoAndSound) {
			setUpSoundPlayer();
		}
		// Clears the previous banner before a fresh download; the image stays hidden until
		// onPostExecute has a bitmap.
		banner = null;
		banner_img.setVisibility(View.INVISIBLE);
		bannerTask = new BannerDownloadTask();
		bannerTask.execute();
	}

	/**
	 * Chooses the tone in this order: the contact's own tone, else a shuffled one if shuffle is
	 * on, else the configured default. An INVALID tone, or no tone at all, falls back to the
	 * bundled raw video and its start time.
	 */
	private void setUpVideoPlayer(ContactRow contact) {
		videoTone = contact.getTone();
		// f1: the tone comes from the contact, f2: the tone is the default one
		boolean f1 = true, f2 = false;
		if (videoTone == null) {
			f1 = false;
			if (config.isShuffle()) {
				videoTone = ToneUtils.getShuffleTone(toneDAO,
						getContentResolver());
			} else {
				f2 = true;
				videoTone = config.getDefaultVideoTone();
			}
		}

		if (videoTone != null) {
			// An invalid contact tone is removed from the contact store after a toast, and an
			// invalid default is cleared from config. An invalid shuffled tone sets neither flag
			// and only falls back.
			if (videoTone.getStatus() == Tone.ToneStatus.INVALID) {
				if (f1) {
					Toast.makeText(this, R.string.ringer_invalid_contact_tones,
							Toast.LENGTH_LONG).show();
					contact.setTone(null);
					contactDAO.remove(contact.getContactId());
				}
				if (f2) {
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
		// The listener built in loadView keeps the MediaPlayer and starts playback once the video
		// is prepared.
		video.setOnPreparedListener(listener);
	}

	private void setUpSoundPlayer() {
		soundPlayer = new MediaPlayer();
		// When the sound ends, video and sound both rewind to their start times and restart
		// together, so they stay in step on every loop.
		soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				soundPlayer.seekTo(videoTone.getSoundInitTime());
				if (video.isPlaying()) {
					try {
						video.pause();
					} catch (Throwable ignored) {
					}
				}
				video.seekTo(initVideoTime);
				video.start();
				soundPlayer.start();
			}
		});

		soundPlayer
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						// The sound is positioned at its start time first. If the video is already
						// prepared, both start now; otherwise the video's prepared listener starts
						// both.
						soundPlayer.seekTo(videoTone.getSoundInitTime());
						if (videoReady) {
							video.start();
							soundPlayer.start();
						} else {
							soundReady = true;
						}
					}
				});

		soundPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (!inError) {
					Toast.makeText(CallPrompt.this, R.string.ringer_sound_corruct,
							Toast.LENGTH_LONG).show();
					inError = true;
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener, which would restart playback.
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
			if (!inError) {
				Toast.makeText(CallPrompt.this, R.string.ringer_sound_corruct,
						Toast.LENGTH_LONG).show();
				inError = true;
			}
			// Drops back to video-only mode, so the video's prepared listener leaves the video's
			// own sound on.
			videoAndSound = false;
			soundPlayer.release();
			soundPlayer = null;
		}
	}

	/**
	 * Set when no remote banner arrived and the locally stored sponsor banner is tried; each new
	 * task resets it.
	 */
	private boolean nobanner = false;

	private class BannerDownloadTask
			extends
				AsyncTask<Void, Void, Banner> {

		/**
		 * Remaining download attempts: 2 allows at most two passes, and -1 makes the loop stop at
		 * its next test.
		 */
		int ret = 2;

		public BannerDownloadTask() {
			nobanner = false;
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Besides cancelling a running task, sets ret to -1 so a loop still in progress ends after
		 * its current pass.
		 */
		public void cancel() {
			if (!isCancelled() && getStatus() == AsyncTask.Status.RUNNING) {
				super.cancel(true);
			}
			ret = -1;
		}

		@Override
		protected Banner doInBackground(Void... params) {
			Banner res = null;
			String l = null;
			// Tests, then decrements. With ret 2 the body runs with ret 1 and then 0, and then the
			// loop ends; setting ret to -1 inside ends it at the next test.
			while (ret-- > 0) {
				try {
					System.err.println("BAN> (" + ret + ")");
					if (l == null) {
						// The banner line is fetched once and reused on the next pass. It is
						// cleared only at the bottom of the loop, after an empty or null result.
						l = MyUtils.getBannerData(config);
					}
					// A non-empty line not starting with "0" is the click URL; the image URL is
					// the same line with action=URL replaced by action=IMG. A failed decode
					// retries at once with the same line, without sleeping.
					if (l != null && l.length() > 0 && !l.startsWith("0")) {
						String u = l;
						final String pic = l.replace("action=URL",
								"action=IMG");
						res = process(u, pic, false);
						if (res != null) {
							ret = -1;
						}
						continue;
					}
					// A line starting with "0" means no banner. The loop ends, and the local
					// fallback below is skipped as well.
					if (l != null && l.startsWith("0")) {
						ret = -1;
						continue;
					}
				} catch (final Throwable ignored) {
					// After an exception, waits one second before a retry, but not after the last
					// attempt.
					if (ret > 0) {
						try {
							Thread.sleep(1000);
						} catch (final Throwable ig) {
						}
					}
					continue;
				}
				// delay of banner download repetition
				try {
					// Reached when the line is null or empty: waits one second, then fetches a
					// fresh line on the next pass.
					Thread.sleep(1000);
				} catch (final Throwable ig) {
				}
				l = null;
			}

			// Falls back to the locally stored sponsor banner unless the server answered "0". Its
			// URL and path are cleared whether or not the image decoded, so it is tried at most
			// once.
			if (res == null && (l == null || !l.startsWith("0"))) {
				nobanner = true;
				String u = config.getSponsorURL();
				String pic = config.getBannerPath();

				if (u != null && pic != null) {
					res = process(u, pic, true);
					config.setSponsorURL(null);
					config.setBannerPath(null);
				}
			}

			return res;
		}

		/**
		 * Decodes an image from a local file or a remote URL into a Banner paired with the click
		 * URL u. Any failure, including an image that cannot be decoded, gives null.
		 */
		private Banner process(final String u, String pic,
				final boolean local) {
			InputStream in = null;
			Banner bn = null;
			try {
				if (local)
					in = new FileInputStream(pic);
				else {
					URL myFileUrl = new URL(pic);
					in = myFileUrl.openStream();
				}
				final Bitmap b = BitmapFactory.decodeStream(in);
				if (b != null) {
					bn = new Banner();
					bn.url = u;
					bn.bitmap = b;
				}
			} catch (final Throwable ignored) {
			} finally {
				try {
					// in is null when opening failed; the exception from close is swallowed here.
					in.close();
				} catch (final Throwable ig) {
				}
			}
			return bn;
		}

		@Override
		protected void onPostExecute(final Banner banner) {
			if (banner != null) {
				// Kept so that a tap on the banner image can save its URL for postCallActions.
				CallPrompt.this.banner = banner;
				banner_img.setImageBitmap(banner.bitmap);
				banner_img.setVisibility(View.VISIBLE);
			} 
			else {
				try {
					// No banner available, fall back to a Millennial Media ad
					ShowMillennialMediaAd();  
				}
				catch (Exception ex) {
					Log.e("INCALL", String.valueOf(ex.getLocalizedMessage()));
				}
			}
		}
	}

	private void render(int orientation) {
		final boolean showNavAtBottom = config.getCallButtonsBottom();
		RelativeLayout.LayoutParams params;
		// The cast requires mainLayout's parent to be a FrameLayout. Zero margins make the main
		// layout fill its parent before the ad container is placed.
		FrameLayout.LayoutParams rLayout = (FrameLayout.LayoutParams)mainLayout.getLayoutParams();
		rLayout.setMargins(0, 0, 0, 0);
		mainLayout.setLayoutParams(rLayout);

		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT :
				// banner
				params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						getResources().getDimensionPixelSize(R.dimen.incoming_banner_height));
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if (showNavAtBottom) {
					params.addRule(RelativeLayout.ABOVE, R.id.answer);
				} else {
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				mmadContainer.setLayoutParams(params);
				// the following button params are built but never applied
				params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						getResources().getDimensionPixelSize(R.dimen.ringer_incoming_button_height));
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				if (showNavAtBottom) {
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				} else {
					params.addRule(RelativeLayout.ABOVE,
							R.id.mmad_cont_call);
				}
				params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						getResources().getDimensionPixelSize(R.dimen.ringer_incoming_button_height));
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				if (showNavAtBottom) {
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				} else {
					params.addRule(RelativeLayout.ABOVE,
							R.id.mmad_cont_call);
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE :
				// the following button params are built but never applied
				params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// banner
				params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						getResources().getDimensionPixelSize(R.dimen.incoming_banner_height));
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mmadContainer.setLayoutParams(params);
				break;
		}
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		// Consumes trackball moves, so they never reach the views; other trackball actions are
		// dispatched as usual.
		return (ev.getAction() == MotionEvent.ACTION_MOVE)
				? true
				: super.dispatchTrackballEvent(ev);
	}

	/**
	 * Reaches ITelephony through TelephonyManager's non-public getITelephony by reflection. If
	 * that fails, the prompt finishes and stays closed. Ringer silencing failures are ignored.
	 */
	private void connectToTelephonyService() {

		try {
			// Uses tm's runtime class, and getDeclaredMethod finds only methods declared on that
			// exact class, not inherited ones.
			Class<?> c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			telephonyService = (ITelephony) m.invoke(tm);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("INCALL",
					"FATAL ERROR: could not connect to telephony subsystem");
			Log.e("INCALL", "Exception object: " + e);
			// Closed for good: onStop does not launch it again.
			success = true;
			finish();
			return;
		}

		try {
			// A failed silenceRinger is ignored; the service reference is still kept for answering
			// or ending the call.
			telephonyService.silenceRinger();
		} catch (Throwable e) {
		}

	}

	/**
	 * A RemoteException is only logged. Any other throwable, such as one from a null
	 * telephonyService, switches to the headset-hook broadcast.
	 */
	private void answerCallAidl() {
		try {
			telephonyService.silenceRinger();
			telephonyService.answerRingingCall();
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e("INCALL",
					"FATAL ERROR: call to service method answerRiningCall failed.");
			Log.e("INCALL", "Exception object: " + e);
			return;
		} catch (Throwable ignored) {
			try {
				answerPhoneHeadsethook(this);
			} catch (Throwable ig) {
			}
		}
	}

	/**
	 * silenceRinger has its own try block, so endCall is still attempted if silencing fails. The
	 * fallbacks then work as in answerCallAidl.
	 */
	private void ignoreCallAidl() {
		try {
			telephonyService.silenceRinger();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		try {
			telephonyService.endCall();
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e("INCALL",
					"FATAL ERROR: call to service method endCall failed.");
			Log.e("INCALL", "Exception object: " + e);
			return;
		} catch (Throwable irg) {
			try {
				ignoreCallPhoneHeadsethook(this);
			} catch (Throwable ig) {
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onStart.
		unregisterReceiver(PhoneState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.v("INCALL", "starting");
		IntentFilter filter = new IntentFilter(
				"android.intent.action.PHONE_STATE");
		registerReceiver(PhoneState, filter);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The ringer is restored each time the prompt leaves the screen, even if it is relaunched
		// right after.
		audioManager.setRingerMode (ringerMode);
		Log.v("INCALL", "verifying success");
		// A prompt hidden without success, for example by leaving it while the phone still rings,
		// is started again for the same number.
		if (!success) {
			launch(getApplicationContext(), incomingNumber);
		}

	}

	private BannerDownloadTask bannerTask;

	/**
	 * success is set first, so the onStop caused by moveTaskToBack and finish does not relaunch
	 * the prompt. The ringer mode silenced in onCreate is then restored.
	 */
	void answer() {
		success = true;
		answerCallAidl();
		moveTaskToBack(true);
		audioManager.setRingerMode (ringerMode);
		finish();
	}

	/**
	 * Same order as answer, so closing never triggers a relaunch.
	 */
	void reject() {
		success = true;
		ignoreCallAidl();
		moveTaskToBack(true);
		audioManager.setRingerMode (ringerMode);
		finish();
	}

	/**
	 * Shared by the answer button and the banner image. A banner tap with a URL saves it in
	 * config, and postCallActions opens it when the call goes idle.
	 */
	OnClickListener answerList = new OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v == banner_img && banner != null && banner.url != null) {
				config.setAnswerLogoURL(banner.url);
			}
			// finish only requests closing; this handler still runs to the end, so playback pauses
			// and answer() follow.
			finish();

			if (videoAndSound && soundPlayer.isPlaying()) {
				try {
					soundPlayer.pause();
				} catch (Throwable ignored) {
				}
			}
			if (video.isPlaying()) {
				try {
					video.pause();
				} catch (Throwable ignored) {
				}
			}

			answer();

		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super finishes the activity; success is set before the later onStop, so no relaunch
		// happens.
		success = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume up and down are consumed on both press and release, and on release they mute the
		// tone without changing the system volume. The focus key is swallowed, and every other key
		// is dispatched normally.
		boolean ret = true;
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP :
				if (action == KeyEvent.ACTION_UP) {
					silenceRinging();
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN :
				if (action == KeyEvent.ACTION_UP) {
					silenceRinging();
				}
				break;
			case KeyEvent.KEYCODE_FOCUS :
				break;
			default :
				ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	private void silenceRinging() {
		// Volume is set to zero instead of stopping, so playback and looping go on silently.
		if (soundPlayer != null && soundPlayer.isPlaying()) {
			try {
				soundPlayer.setVolume(0, 0);
			} catch (Throwable ignored) {
			}
		}
		if (video.isPlaying()) {
			try {
				videoPlayer.setVolume(0, 0);
			} catch (Throwable ignored) {
			}
		}
	}

	private void loadView() {
		photoView = (ImageView) this.findViewById(R.id.preview_photo);
		callerName = (TextView) this.findViewById(R.id.preview_name);
		video = (VideoView) this.findViewById(R.id.previewVid);
		// On video prepare: in video-and-sound mode the video is muted and uses the same ready
		// handshake as the sound player; otherwise it plays with its own sound.
		listener = new MediaPlayer.OnPreparedListener() {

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
		// Loops the video from initVideoTime. In video-and-sound mode the sound is also paused,
		// rewound and restarted with it, to keep the two in step.
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.seekTo(initVideoTime);
				if (videoAndSound) {
					if (soundPlayer.isPlaying()) {
						try {
							soundPlayer.pause();
						} catch (Throwable ignored) {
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
		// Returning true keeps a broken video from reaching the completion listener and looping.
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (!inError) {
					Toast.makeText(CallPrompt.this, R.string.ringer_video_corruct,
							Toast.LENGTH_LONG).show();
					inError = true;
				}
				return true;
			}
		});

		mmadContainer = (LinearLayout) this.findViewById(R.id.mmad_cont_call);
		mainLayout = (RelativeLayout) this.findViewById(R.id.c_prompt_main);
		banner_img = (ImageView) this.findViewById(R.id.banner_img_call);
		banner_img.setAnimation(AnimationUtils.loadAnimation(CallPrompt.this, R.anim.anim_zoom_enter));
		// The banner image answers the call just like the answer button, after saving its URL.
		banner_img.setOnClickListener(answerList);
		answer = (Button) findViewById(R.id.answer);
		answer.setOnClickListener(answerList);

		decline = (Button) findViewById(R.id.decline);
		// Decline pauses any playing tone before reject, mirroring the answer path.
		decline.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoAndSound && soundPlayer.isPlaying()) {
					try {
						soundPlayer.pause();
					} catch (Throwable ignored) {
					}
				}
				if (video.isPlaying()) {
					try {
						video.pause();
					} catch (Throwable ignored) {
					}
				}
				reject();
			}
		});
	}

	OnPreparedListener listener;

	/**
	 * Draws the whole source bitmap, stretched to 190x190, into a new ARGB_8888 bitmap clipped to
	 * a circle. The centre is at ((190-1)/2 = 94.5, 94.5) with radius 95, so the corners stay
	 * transparent.
	 */
	public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
		int targetWidth = 190;
		int targetHeight = 190;
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
				targetHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(targetBitmap);
		int dpi=canvas.getDensity();

		Path path = new Path();
		path.addCircle(((float) targetWidth - 1) / 2,
				((float) targetHeight - 1) / 2,
				(Math.min(((float) targetWidth),
						((float) targetHeight)) / 2),
				Path.Direction.CCW);

		canvas.clipPath(path);
		Bitmap sourceBitmap = scaleBitmapImage;
		canvas.drawBitmap(sourceBitmap,
				new Rect(0, 0, sourceBitmap.getWidth(),
						sourceBitmap.getHeight()),
				new Rect(0, 0, targetWidth, targetHeight), null);
		return targetBitmap;
	}

	/**
	 * A second path that closes the prompt on call-state changes. Unlike the broadcast receiver,
	 * it pauses playback first and, on idle, runs postCallActions.
	 */
	private class StateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE :
					// Stops listening once the call is idle, so each listener ends with the call
					// it was registered for.
					tm.listen(this, PhoneStateListener.LISTEN_NONE);
					if (true) {
						if (!isFinishing()) {
							if (soundPlayer != null && soundPlayer.isPlaying()) {
								try {
									soundPlayer.pause();
								} catch (Throwable ignored) {
								}
							}
							if (video.isPlaying()) {
								try {
									video.pause();
								} catch (Throwable ignored) {
								}
							}
							success = true;
							finish();
						}
					}
					// Runs even if the prompt was already finishing, so a saved banner URL still
					// opens after the call ends.
					postCallActions();
					break;
				// Off-hook means the call was picked up, here or elsewhere. The listener stays
				// registered so that the later idle state still runs postCallActions.
				case TelephonyManager.CALL_STATE_OFFHOOK :
					if (true) {
						if (!isFinishing()) {
							if (soundPlayer != null && soundPlayer.isPlaying()) {
								try {
									soundPlayer.pause();
								} catch (Throwable ignored) {
								}
							}
							if (video.isPlaying()) {
								try {
									video.pause();
								} catch (Throwable ignored) {
								}
							}
							success = true;
							finish();
						}
					}
					break;
				default :
			}
		}

		/**
		 * Reads and then removes the saved URL, so it opens at most once, as a VIEW intent started
		 * from this activity.
		 */
		public void postCallActions() {
			String answerLogoURL = config.getAnswerLogoURL();
			config.removeAnswerLogoURL();
			if (answerLogoURL != null) {
				Intent web = new Intent(Intent.ACTION_VIEW);
				web.setFlags(268959872);
				web.setData(Uri.parse(answerLogoURL));
				startActivity(web);
			}
		}
	}

	// Start of Millennial Media
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	/**
	 * Sizes are in dips. Each height is used only together with the width above it, and only when
	 * canFit accepts that width.
	 */
	private static final int IAB_LEADERBOARD_HEIGHT = 90;

	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;

	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT = 60;

	// end of Millennial Media

	private static class Banner {

		/**
		 * The click URL: the remote banner's own line, or the stored sponsor URL for a local
		 * banner.
		 */
		public String url;
		public Bitmap bitmap;
	}

	private ImageView banner_img;
	private Banner banner;
}
