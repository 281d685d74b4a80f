/*
 * Plays a tone's video in a VideoView and, for custom tones, plays the tone's separate sound in a
 * MediaPlayer while the video is muted, so the user can choose start times for each with two seek
 * bars. onCreate parses the tone from the intent, chooses edit mode or play mode, wires every
 * listener and calls reproduce. reproduce loads the current tone and starts a BarController chain
 * that moves the bars once a second during playback. For custom tones, the two prepared listeners
 * share the videoReady and soundReady flags, so whichever player is ready second starts both. In
 * play mode, touches, the next and back buttons, and playback completion switch tones and reload
 * them, and a nested task can fetch a banner image with retries and a stored fallback.
 */
package me.dalvorix.app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import me.dalvorix.app.BuildConfig;
import me.dalvorix.app.R;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.exception.VideoTonezException;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.Tone.ToneStatus;
import me.dalvorix.app.tone.Tone.ToneType;
import me.dalvorix.app.utils.MyUtils;
import me.dalvorix.app.utils.ToneUtils;

/**
 * Plays a tone's video (and, for custom tones, its sound) and lets the user
 * choose the start times.
 */
public class EditToneActivity extends Activity {
	/**
	 * The current bar-refresh task. reproduce cancels it before starting a new one, and each run
	 * schedules its own successor.
	 */
	BarController barController;
	/**
	 * Non-null while the landscape controls are showing and their hide timer is running.
	 * showButtons checks it so that repeated touches do not stack timers.
	 */
	ButtonsController buttonsController;
	private boolean nobanner;
	private ConfigParams config;
	private RelativeLayout controlsPane;
	private LinearLayout mmadContainer;
	private ImageView banner_img;
	private Banner banner;
	private BannerDownloadTask bannerTask;
	/**
	 * Shared by both error listeners, so only the first media error shows a toast. Moving either
	 * seek bar by hand clears it.
	 */
	private boolean inError = false;
	private Tone tone;
	private VideoView video;
	private SeekBar videoBar;
	private TextView videoInit;
	private TextView videoDuration;
	int deucerto;

	private SeekBar soundBar;
	private TextView soundInit;
	private TextView soundDuration;
	private TextView name;
	private RelativeLayout videoButtons;
	private RelativeLayout soundButtons;
	private RelativeLayout soundPanel;

	private MediaPlayer soundPlayer;
	/**
	 * The readiness handshake for custom tones. The prepared listener that runs first sets its own
	 * flag, unless the tone status is INVALID, and the one that runs second starts both players.
	 * reproduce resets both flags for each tone.
	 */
	private boolean videoReady;
	private boolean soundReady;
	private Button ok;
	private Button share;
	private Button next;
	private Button back;
	private Button play;
	private Display display;
	private Animation animation;
	private boolean playVideo = false;
	/**
	 * When true, the user is picking start times and the OK button returns them. When false (play
	 * mode), touch gestures and auto-advance on completion are active. Play mode always forces
	 * this to false.
	 */
	private boolean editTime;
	public Dialog progressDialog;

	/**
	 * The touch listener that feeds these callbacks is attached only when editTime is false. A
	 * down or fling reveals the controls, and a long press toggles playback.
	 */
	GestureDetector.OnGestureListener gd = new GestureDetector.OnGestureListener() {
		// Acts only in landscape, outside edit mode, and when no hide timer is pending. It shows
		// the controls pane, plus the video pane for non-custom tones, with the slide animation. A
		// ButtonsController then hides them again after its delay.
		private void showButtons() {
			boolean landscape = (display.getOrientation() == Surface.ROTATION_90)
					|| (display.getOrientation() == Surface.ROTATION_270);
			if (!editTime && landscape && buttonsController == null) {
				if (tone.getType() != ToneType.CUSTOM_TONE) {
					videoButtons.setVisibility(View.VISIBLE);
				}
				controlsPane.setVisibility(View.VISIBLE);
				if (tone.getType() != ToneType.CUSTOM_TONE) {
					videoButtons.startAnimation(animation);
				}
				controlsPane.startAnimation(animation);

				buttonsController = new ButtonsController();
				buttonsController.execute();
			}
		}

		public boolean onDown(MotionEvent e) {
			showButtons();
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			showButtons();
			return true;
		}

		public void onLongPress(MotionEvent e) {
			// The screen size is shown to developers only.
			if (BuildConfig.DEBUG) {
				MyUtils.showAlert(EditToneActivity.this, "SIZE",
						display.getWidth() + " " + display.getHeight(), null);
			}
			playPause();
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
			;
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	};

	/**
	 * Sets visibility and layout rules for a Configuration orientation constant; any other value
	 * leaves the views as they are. The sound panel and sound buttons appear only in portrait, and
	 * only for a custom tone in edit mode. OK and share appear only in portrait, with share hidden
	 * for custom tones.
	 */
	private void render(int orientation) {
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			name.setVisibility(View.VISIBLE);
			soundButtons
					.setVisibility(editTime
							&& tone.getType() == ToneType.CUSTOM_TONE ? View.VISIBLE
							: View.GONE);
			soundPanel.setVisibility(editTime
					&& tone.getType() == ToneType.CUSTOM_TONE ? View.VISIBLE
					: View.GONE);
			// The video pane is stacked above the sound pane unless this is a custom tone in play
			// mode, which has no video controls.
			if (editTime || tone.getType() != ToneType.CUSTOM_TONE) {
				videoButtons.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ABOVE, R.id.sound_pane);
				videoButtons.setLayoutParams(layoutParams);
			} else {
				videoButtons.setVisibility(View.GONE);
			}
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.crop_name);
			mmadContainer.setLayoutParams(layoutParams);
			controlsPane.setVisibility(View.GONE);
			ok.setVisibility(View.VISIBLE);
			share
					.setVisibility(tone.getType() != ToneType.CUSTOM_TONE ? View.VISIBLE
							: View.GONE);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			name.setVisibility(View.GONE);
			soundPanel.setVisibility(View.GONE);
			soundButtons.setVisibility(View.GONE);
			videoButtons.setVisibility(View.GONE);
			// In landscape play mode, the video pane is pinned to the top and the controls pane
			// sits below it. Both stay hidden until showButtons reveals them.
			if (!editTime) {
				RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				videoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				videoButtons.setLayoutParams(videoParams);

				RelativeLayout.LayoutParams controlsParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				controlsParams.addRule(RelativeLayout.BELOW, R.id.video_pane);
				controlsPane.setLayoutParams(controlsParams);
			} else {
				videoButtons.setVisibility(View.GONE);
				controlsPane.setVisibility(View.GONE);
			}
			RelativeLayout.LayoutParams contParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			contParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mmadContainer.setLayoutParams(contParams);
			ok.setVisibility(View.GONE);
			share.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		// Only the layout is redone here; the tone and both players keep their state.
		render(config.orientation);
		super.onConfigurationChanged(config);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringer_edit_tone);
		config = ConfigParams.getInstance(getApplicationContext());
		animation = AnimationUtils.loadAnimation(this,
				R.anim.anim_slide_top_to_bottom);
		Intent i = getIntent();
		overridePendingTransition(R.anim.anim_zoom_enter,
				R.anim.anim_zoom_exit);
		banner_img = (ImageView) findViewById(R.id.banner_img_edit);
		banner_img.setVisibility(View.GONE);
		mmadContainer = (LinearLayout) findViewById(R.id.mmad_cont_edit);
		name = (TextView) findViewById(R.id.crop_name);
		name.setText(i.getStringExtra("title"));
		video = (VideoView) findViewById(R.id.crop_video);

		// The tone arrives serialized in the "videoTone" extra. If it cannot be parsed, the
		// activity ends as cancelled before anything reads the tone, which is why onDestroy checks
		// tone for null.
		final String videoTone = i.getStringExtra("videoTone");
		try {
			tone = Tone.parse(videoTone);
		} catch (VideoTonezException e2) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		// In play mode, a non-custom tone restarts its video and sound from zero, while a custom
		// tone keeps its stored start times. Outside play mode, editTime defaults to true when the
		// extra is absent.
		playVideo = i.getBooleanExtra("playVideo", false);

		if (playVideo) {
			if (tone.getType() != ToneType.CUSTOM_TONE) {
				tone.setVideoInitTime(0);
				tone.setSoundInitTime(0);
			}

			editTime = false;
		} else {
			editTime = i.getBooleanExtra("editTime", true);
		}

		videoBar = (SeekBar) findViewById(R.id.crop_bar);

		videoButtons = (RelativeLayout) findViewById(R.id.video_pane);
		videoInit = (TextView) findViewById(R.id.crop_init);
		videoDuration = (TextView) findViewById(R.id.crop_duration);
		soundBar = (SeekBar) findViewById(R.id.crop_sound_bar);
		soundButtons = (RelativeLayout) findViewById(R.id.sound_pane);
		soundInit = (TextView) findViewById(R.id.crop_sound_init);
		soundDuration = (TextView) findViewById(R.id.crop_sound_duration);
		controlsPane = (RelativeLayout) findViewById(R.id.controls_pane);
		soundPanel = (RelativeLayout) findViewById(R.id.sound_pane);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		// Landscape is decided from the display rotation (90 or 270 degrees). The same test is
		// repeated in the gestures, in tone switching and in the hide timer.
		boolean landscape = (display.getOrientation() == Surface.ROTATION_90)
				|| (display.getOrientation() == Surface.ROTATION_270);
		if (editTime && !landscape && tone.getType() == ToneType.CUSTOM_TONE) {
			soundButtons.setVisibility(View.VISIBLE);
		}

		if (!editTime && tone.getType() == ToneType.CUSTOM_TONE) {
			videoButtons.setVisibility(View.GONE);
		}

		if (editTime && tone.getType() == ToneType.CUSTOM_TONE) {
			if (!landscape) {
				soundPanel.setVisibility(View.VISIBLE);
			} else {
				soundPanel.setVisibility(View.GONE);
			}
		} else {
			soundPanel.setVisibility(View.GONE);
		}

		// The touch listener consumes every event on the video, so the gesture detector is the
		// only thing that reacts to touches there.
		final GestureDetector mGestureDetector = new GestureDetector(this, gd);
		if (!editTime) {
			video.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mGestureDetector.onTouchEvent(event);
					return true;
				}
			});
		}
		// In play mode, finishing a video moves on to the next tone, so playback chains until
		// ToneUtils.nextTone returns null. In edit mode, playback simply stops at the end.
		video.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (!editTime) {
					playNextVideo();
				}
			}
		});

		video.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Seeks to the start time of the tone now loaded (next and previous change it). The
				// bar and labels below use that same value.
				int videoInitTime = tone.getVideoInitTime();
				video.seekTo(videoInitTime);
				// The bar's maximum comes from the prepared player. The duration label shows what
				// remains after the start time; for example, a 30000 ms video with a start of 5000
				// ms shows 25000 ms.
				tone.setVideoDuration(mp.getDuration());
				videoBar.setMax(tone.getVideoDuration());
				videoBar.setProgress(videoInitTime);
				videoInit.setText(MyUtils.formatTime(videoInitTime));
				videoDuration
						.setText(MyUtils.formatTime(videoBar.getMax()
								- videoInitTime));
				// For a custom tone, the video is muted because its audio comes from soundPlayer.
				// Playback waits for the sound player unless it is already ready.
				if (tone.getType() == ToneType.CUSTOM_TONE) {
					mp.setVolume(0, 0);
					if (soundReady) {
						mp.start();
						soundPlayer.start();
					} else {
						videoReady = tone.getStatus() != ToneStatus.INVALID;
					}
				} else {
					mp.start();
				}
			}
		});

		// On the first error, a toast is shown and both bars go back to the tone's stored start
		// times. Returning true marks the error as handled.
		video.setOnErrorListener(new OnErrorListener() {

			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (!inError) {
					Toast.makeText(EditToneActivity.this,
							R.string.ringer_video_corruct, Toast.LENGTH_LONG)
							.show();
					inError = true;
					videoBar.setProgress(tone.getVideoInitTime());
					soundBar.setProgress(tone.getSoundInitTime());
				}
				return true;
			}
		});

		// These three listeners must be assigned before reproduce runs below, because reproduce
		// attaches them to every new sound player it creates.
		soundPlayerCompletionListener = new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (!editTime) {
					playNextVideo();
				}
			}
		};

		// Mirrors the video's prepared listener for the sound track. It seeks to the sound start
		// time, shows the sound controls in edit mode, sizes the sound bar to the sound's
		// duration, and either starts both players or records that the sound is ready.
		soundPlayerPreparedListener = new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.seekTo(tone.getSoundInitTime());

				if (editTime) {
					soundButtons.setVisibility(View.VISIBLE);
					soundBar.setVisibility(View.VISIBLE);
				}

				soundBar.setMax(mp.getDuration());
				soundBar.setProgress(tone.getSoundInitTime());
				soundInit.setText(MyUtils.formatTime(tone.getSoundInitTime()));
				soundDuration
						.setText(MyUtils.formatTime(soundBar.getMax()
								- tone.getSoundInitTime()));

				if (videoReady) {
					video.start();
					mp.start();
				} else {
					soundReady = tone.getStatus() != ToneStatus.INVALID;
				}
			}
		};

		soundPlayerErrorListener = new OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (!inError) {
					Toast.makeText(EditToneActivity.this,
							R.string.ringer_sound_corruct, Toast.LENGTH_LONG)
							.show();
					inError = true;
					videoBar.setProgress(tone.getVideoInitTime());
					soundBar.setProgress(tone.getSoundInitTime());
				}
				return true;
			}
		};

		// Only user drags act here; progress set by code, such as BarController ticks, is ignored.
		// For custom tones, the sound player is also re-seeked to the sound bar's position so the
		// two tracks move together.
		videoBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					inError = false;

					videoInit.setText(MyUtils.formatTime(seekBar
							.getProgress()));
					videoDuration.setText(MyUtils.formatTime(seekBar.getMax()
							- seekBar.getProgress()));

					video.seekTo(seekBar.getProgress());
					if (tone.getType() == ToneType.CUSTOM_TONE) {
						soundPlayer.seekTo(soundBar.getProgress());
					}
				}
			}
		});

		// Moving the sound bar re-seeks both players, each to its own bar's position, keeping the
		// pair aligned.
		soundBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					inError = false;
					soundInit.setText(MyUtils.formatTime(seekBar
							.getProgress()));
					soundDuration.setText(MyUtils.formatTime(soundBar.getMax()
							- seekBar.getProgress()));

					video.seekTo(videoBar.getProgress());
					soundPlayer.seekTo(seekBar.getProgress());
				}
			}
		});

		reproduce();

		ok = (Button) findViewById(R.id.crop_button);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In edit mode, the chosen video start is returned as "videoTime". "soundTime" is
				// added only when the tone status is VIDEO_AND_SOUNG. The caller's "position" is
				// echoed back when it was supplied, with -1 meaning it was absent.
				if (editTime) {
					Intent i = new Intent();
					i.putExtra("videoTime", videoBar.getProgress());
					videoBar.getProgress();
					if (tone.getStatus() == ToneStatus.VIDEO_AND_SOUNG) {
						i.putExtra("soundTime", soundBar.getProgress());
					}
					int position = getIntent().getIntExtra("position", -1);
					if (position != -1) {
						i.putExtra("position", position);
					}
					setResult(Activity.RESULT_OK, i);
				} else {
					setResult(Activity.RESULT_CANCELED);
				}
				finish();
				return;
			}

		});

		share = (Button) findViewById(R.id.share_button);
		if (tone.getType() == ToneType.CUSTOM_TONE) {
			share.setVisibility(View.GONE);
		}
		// Share hands the video file to a chooser, then closes this screen as cancelled.
		share.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				shareVideo(tone.getVideoPath());
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}

		});

		next = (Button) findViewById(R.id.controls_next);
		next.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				playNextVideo();
			}

		});

		back = (Button) findViewById(R.id.controls_back);
		back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				playPreviousTone();
			}

		});

		play = (Button) findViewById(R.id.controls_play);
		play.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				playPause();

			}
		});

		render(landscape ? Configuration.ORIENTATION_LANDSCAPE
				: Configuration.ORIENTATION_PORTRAIT);

	}

	/**
	 * Toggles according to whether the video is playing. The play button's drawable shows the
	 * action now available, so it shows play after pausing and pause after starting.
	 */
	private void playPause() {
		if (video.isPlaying()) {
			play.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.play));
			if (tone.getType() == ToneType.CUSTOM_TONE) {
				if (soundPlayer.isPlaying()) {
					try {
						soundPlayer.pause();
					} catch (Throwable e) {
					}
				}
			}
			try {
				video.pause();
			} catch (Throwable e) {
			}
		} else {
			play.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.pause));
			video.start();
			if (tone.getType() == ToneType.CUSTOM_TONE) {
				// A sound that could not be prepared does not start.
				try {
					soundPlayer.start();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Loads the current tone. The video is handed to the VideoView by path, while a custom tone's
	 * sound gets a new MediaPlayer that is prepared synchronously here. Callers that replace the
	 * tone must stop and release the previous soundPlayer first, as the tone-switching methods do.
	 */
	private void reproduce() {
		videoReady = false;
		soundReady = false;
		video.setVideoPath(tone.getVideoPath());
		if (tone.getType() == ToneType.CUSTOM_TONE) {
			soundPlayer = new MediaPlayer();
			soundPlayer.setOnCompletionListener(soundPlayerCompletionListener);
			soundPlayer.setOnPreparedListener(soundPlayerPreparedListener);
			soundPlayer.setOnErrorListener(soundPlayerErrorListener);
			try {
				soundPlayer.setDataSource(tone.getSoundPath());
				soundPlayer.prepare();
			} catch (Exception e) {
				// A sound that cannot be read is a sound error.
				soundPlayerErrorListener.onError(soundPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}

		// Cancelling first keeps only one refresh chain running per tone.
		if (barController != null) {
			barController.cancel();
		}
		barController = new BarController(tone.getFormatName());
		barController.execute();
	}

	/**
	 * Assigned in onCreate and reused for every sound player that reproduce creates.
	 */
	OnCompletionListener soundPlayerCompletionListener;

	OnPreparedListener soundPlayerPreparedListener;

	OnErrorListener soundPlayerErrorListener;

	/**
	 * Does nothing when ToneUtils.previousTone returns null. Otherwise it stops the current
	 * players, releases the sound player, swaps in the previous tone and reloads it. In landscape,
	 * the controls are hidden again so the new tone starts full-screen.
	 */
	private void playPreviousTone() {
		boolean landscape;
		Tone nextTone = ToneUtils.previousTone(tone);
		if (nextTone != null) {
			video.stopPlayback();
			if (tone.getType() == ToneType.CUSTOM_TONE) {
				// A sound that could not be prepared cannot be stopped.
				try {
					soundPlayer.stop();
				} catch (Throwable e) {
				}
				soundPlayer.release();
			}

			tone = nextTone;
			name.setText(tone.getFormatName());
			reproduce();

			landscape = (display.getOrientation() == Surface.ROTATION_90)
					|| (display.getOrientation() == Surface.ROTATION_270);
			if (landscape) {
				videoButtons.setVisibility(View.GONE);
				controlsPane.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same steps as playPreviousTone, using ToneUtils.nextTone. Both completion listeners also
	 * call it in play mode, so a null next tone is what ends auto-advance.
	 */
	private void playNextVideo() {
		boolean landscape;
		Tone nextTone = ToneUtils.nextTone(tone);
		if (nextTone != null) {
			video.stopPlayback();
			if (tone.getType() == ToneType.CUSTOM_TONE) {
				// A sound that could not be prepared cannot be stopped.
				try {
					soundPlayer.stop();
				} catch (Throwable e) {
				}
				soundPlayer.release();
			}

			tone = nextTone;
			name.setText(tone.getFormatName());
			reproduce();

			landscape = (display.getOrientation() == Surface.ROTATION_90)
					|| (display.getOrientation() == Surface.ROTATION_270);
			if (landscape) {
				videoButtons.setVisibility(View.GONE);
				controlsPane.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// video is assigned before the tone is parsed, so stopping it is possible even when
		// onCreate ended early. The null check on tone covers that early exit, where no sound
		// player was ever created.
		video.stopPlayback();
		if (tone != null && tone.getType() == ToneType.CUSTOM_TONE) {
			// A sound that could not be prepared cannot be stopped.
			try {
				soundPlayer.stop();
			} catch (Throwable e) {
			}
			soundPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * Inserts a MediaStore row pointing at the file path to obtain a content URI for EXTRA_STREAM.
	 * DATE_ADDED is stored in seconds, which is why the milliseconds are divided by 1000. Each
	 * call inserts a new row.
	 */
	private void shareVideo(String videoPath) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("video/mp4");

		// Register the video with the content resolver to get a shareable uri
		ContentValues content = new ContentValues(4);
		content.put(Video.VideoColumns.TITLE, "ringer Share");
		content.put(Video.VideoColumns.DATE_ADDED,
				System.currentTimeMillis() / 1000);
		content.put(Video.Media.MIME_TYPE, "video/mp4");
		content.put(MediaStore.Video.Media.DATA, videoPath);
		ContentResolver resolver = getContentResolver();
		Uri uri = resolver.insert(
				Video.Media.EXTERNAL_CONTENT_URI, content);

		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

		try {
			startActivity(Intent.createChooser(shareIntent, "Select..."));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fetches banner data and its image off the main thread. ret counts the remaining attempts,
	 * and setting it to -1 ends the loop.
	 */
	private class BannerDownloadTask extends AsyncTask<Void, Void, Banner> {

		int ret = 2;

		public BannerDownloadTask() {
			nobanner = false;
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Cancels the task and stops further download attempts.
		 */
		public void cancel() {
			if (!isCancelled() && getStatus() == Status.RUNNING) {
				super.cancel(true);
			}

			// With ret at -1, the loop condition fails at its next check even if the task is
			// already past its cancelled checks.
			ret = -1;
		}

		@Override
		protected Banner doInBackground(Void... pars) {
			String url = null;
			Banner banner1 = null;
			String aux = null;

			// ret is post-decremented. Starting from 2, the checks go 2 > 0 (ret becomes 1), then
			// 1 > 0 (ret becomes 0), then 0 > 0 fails, so there are at most two attempts. Setting
			// ret to -1 inside an attempt stops the loop at the next check.
			while (ret-- > 0) {
				try {
					System.err.println("BAN> (" + ret + ")");

					// Data that was fetched is kept across attempts, so if the image download
					// throws, the next attempt retries the image without fetching the data again.
					if (aux == null) {
						aux = MyUtils.getBannerData(config);
					}

					// Null or empty data means wait one second and fetch again. Data starting with
					// "0" stops the loop at once and also skips the stored fallback below.
					if ((aux == null)
							|| (aux.length() <= 0) || aux.startsWith("0")) {
						if ((aux == null) || !aux.startsWith("0")) {
							try {
								Thread.sleep(1000);
							} catch (Throwable e) {
							}
							aux = null;
							continue;
						} else {
							ret = -1;
							continue;
						}
					}

					// The image address is the data string with "action=URL" replaced by
					// "action=IMG". The unchanged string becomes the banner's click target.
					url = aux.replace("action=URL", "action=IMG");
					banner1 = process(aux, url, false);

					if (banner1 != null) {
						ret = -1;
					}

				} catch (Throwable e) {
					// The pause happens only when another attempt remains.
					if (ret > 0) {
						try {
							Thread.sleep(1000);
						} catch (Throwable e1) {
						}
					}
				}
			}

			// When nothing was downloaded and the data did not start with "0", the sponsor URL and
			// banner file stored in config are used instead. Both are then cleared from config, so
			// that stored banner is used at most once.
			if ((banner1 == null) && ((aux == null) || !aux.startsWith("0"))) {
				nobanner = true;
				String partUrl = config.getSponsorURL();
				String imgPath = config.getBannerPath();

				if ((partUrl != null) && (imgPath != null)) {
					banner1 = process(partUrl, imgPath, true);
					config.setSponsorURL(null);
					config.setBannerPath(null);
				}
			}

			return banner1;
		}

		/**
		 * Reads the image from a local file when cached, and otherwise from the network. The
		 * result is null on any failure or when the bytes do not decode to a bitmap, so callers
		 * only need to test for null.
		 */
		private Banner process(String aux, String url, boolean cached) {
			InputStream is = null;
			Banner banner = null;
			try {

				if (cached) {
					is = new FileInputStream(url);
				} else {
					is = (new URL(url)).openStream();
				}
				Bitmap bit = BitmapFactory.decodeStream(is);
				if (bit != null) {
					banner = new Banner();
					banner.url = aux;
					banner.bitmap = bit;
				}
			} catch (Throwable e) {
			} finally {
				try {
					is.close();
				} catch (Throwable e) {

				}
			}

			return banner;
		}

		@Override
		protected void onPostExecute(final Banner banner) {
			// A null result leaves the banner view hidden. Otherwise the image is shown with the
			// zoom animation, and tapping it opens the banner's URL in a viewer activity.
			if (banner != null) {
				EditToneActivity.this.banner = banner;
				banner_img.setImageBitmap(banner.bitmap);
				banner_img.setAnimation(AnimationUtils.loadAnimation(
						EditToneActivity.this, R.anim.anim_zoom_enter));
				banner_img.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if ((banner != null) && (banner.url != null)) {
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW, Uri.parse(banner.url));
							startActivity(browserIntent);
						}
					}
				});
				banner_img.setVisibility(View.VISIBLE);
				banner_img.startAnimation(banner_img.getAnimation());
			}
		}

	}

	private static class Banner {
		public String url;
		public Bitmap bitmap;

	}

	/**
	 * A one-shot hide timer. It sleeps off the main thread, then clears buttonsController so the
	 * next touch can show the controls again. The views are hidden only if the activity is not
	 * finishing and the display is still in landscape.
	 */
	private class ButtonsController extends AsyncTask<Void, Void, Void> {
		long time = 4000;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			buttonsController = null;
			boolean landscape = (display.getOrientation() == Surface.ROTATION_90)
					|| (display.getOrientation() == Surface.ROTATION_270);
			if (!EditToneActivity.this.isFinishing() && landscape) {

				videoButtons.setVisibility(View.GONE);
				controlsPane.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * A one-second refresh tick. Each onPostExecute updates the bars and then schedules a fresh
	 * task, forming a chain. The canceled flag ends that chain even if onPostExecute still runs
	 * after cancel.
	 */
	private class BarController extends AsyncTask<Void, Void, Void> {
		String name;
		boolean canceled;
		long time = 1000;

		public BarController(String name) {
			this.name = name;
		}

		public void cancel() {
			canceled = true;
			super.cancel(true);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The field is cleared before the checks, so when the activity is finishing or the
			// task was cancelled, the chain ends here with no successor.
			barController = null;
			if (!EditToneActivity.this.isFinishing() && !canceled) {
				System.out.println("BAR " + name);
				try {
					// Only the position and start label follow playback. The duration labels keep
					// the values set when the player was prepared or the bar was dragged.
					if ((video != null) && (videoBar != null)
							&& video.isPlaying()) {
						int position = video.getCurrentPosition();
						videoBar.setProgress(position);
						videoInit.setText(MyUtils.formatTime(position));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (tone.getType() == ToneType.CUSTOM_TONE) {
						if ((soundBar != null) && (soundPlayer.isPlaying())) {
							int position = soundPlayer.getCurrentPosition();
							soundBar.setProgress(position);
							soundInit.setText(MyUtils.formatTime(position));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A new task is created for each tick because an AsyncTask instance can be
				// executed only once.
				barController = new BarController(name);
				barController.execute();

			}
		}

	}

}
