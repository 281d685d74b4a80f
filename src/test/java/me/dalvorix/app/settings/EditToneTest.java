/*
 * Drives the tone editor activity under Robolectric by building it from an intent that carries the
 * tone's text, a play flag and a list position. Each test then clicks the editor's views and
 * checks the shadows of its video view, toasts, started activities and result intent. Media
 * lengths come from ShadowMediaPlayer media info, so a path must be registered before the editor
 * or a test prepares a player for it. TestHost.reset runs before each test, and the temporary
 * folder gives every tone real files on disk.
 */
package me.dalvorix.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import me.dalvorix.app.R;
import me.dalvorix.app.TestHost;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.ToneDAO;
import me.dalvorix.app.utils.ToneUtils;

/** The tone editor plays the tone, sets its start times, shares it and steps through the tones. */
@RunWith(RobolectricTestRunner.class)
public class EditToneTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards; the empty files made
	 * in it serve as tone media.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	/**
	 * setup() takes the editor through create, start and resume. The tone travels as its toString
	 * text under videoTone, and position 3 is the value the first test expects echoed back in the
	 * result intent.
	 */
	private static ActivityController<EditToneActivity> editor(Tone tone, boolean playVideo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditToneActivity.class);
		intent.putExtra("title", tone.getFormatName());
		intent.putExtra("videoTone", tone.toString());
		intent.putExtra("playVideo", playVideo);
		intent.putExtra("position", 3);
		return Robolectric.buildActivity(EditToneActivity.class, intent).setup();
	}

	/** The host's player prepares a media file of the given length. */
	private static MediaPlayer prepared(String path, int millis) throws Exception {
		// MediaInfo(millis, 0) makes any player given this path report that duration with no
		// preparation delay. The unreadable-sound test registers nothing for its sound file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(path);
		// Preparing here is synchronous, so the returned player already reports the registered
		// duration.
		player.prepare();
		return player;
	}

	@Test
	public void customTonePlaysVideoAndSoundAndReturnsBothStartTimes() throws Exception {
		File video = tmp.newFile("clip.mp4");
		File sound = tmp.newFile("song.mp3");
		// This must come before editor(...), because the sound bar's max of 5000 is checked later
		// with no prepare step for the sound.
		prepared(sound.getPath(), 5000);
		Tone tone = new Tone(Tone.ToneType.CUSTOM_TONE);
		tone.setName("Mine");
		tone.setVideoPath(video.getPath());
		tone.setSoundPath(sound.getPath());
		EditToneActivity editor = editor(tone, false).get();

		VideoView view = (VideoView) editor.findViewById(R.id.crop_video);
		assertEquals(video.getPath(), shadowOf(view).getVideoPath());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.sound_pane).getVisibility());
		// The shadow VideoView does not prepare by itself, so the test hands the editor's listener
		// a player of 8000 ms; that length becomes the video bar's max.
		shadowOf(view).getOnPreparedListener().onPrepared(prepared(video.getPath(), 8000));
		SeekBar videoBar = (SeekBar) editor.findViewById(R.id.crop_bar);
		SeekBar soundBar = (SeekBar) editor.findViewById(R.id.crop_sound_bar);
		assertEquals(8000, videoBar.getMax());
		assertEquals(5000, soundBar.getMax());
		// Both values lie inside the bars' maxima of 8000 and 5000, so they are kept as set.
		videoBar.setProgress(2000);
		soundBar.setProgress(1200);

		// Cropping returns RESULT_OK with each bar's progress as a start time and the position
		// taken from the opening intent.
		editor.findViewById(R.id.crop_button).performClick();
		Intent result = shadowOf(editor).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals(2000, result.getIntExtra("videoTime", -1));
		assertEquals(1200, result.getIntExtra("soundTime", -1));
		assertEquals(3, result.getIntExtra("position", -1));
	}

	@Test
	public void customToneWhoseSoundCannotBeReadSaysSo() throws Exception {
		Tone tone = new Tone(Tone.ToneType.CUSTOM_TONE);
		tone.setName("Mine");
		tone.setVideoPath(tmp.newFile("clip.mp4").getPath());
		// This empty file has no media info, so reading it fails and the editor shows the
		// ringer_sound_corruct toast while it is being set up.
		tone.setSoundPath(tmp.newFile("broken.mp3").getPath());
		ActivityController<EditToneActivity> c = editor(tone, false);
		assertEquals(c.get().getString(R.string.ringer_sound_corruct), ShadowToast.getTextOfLatestToast());
		// Takes the editor through the rest of its lifecycle, so nothing it started outlives the
		// test.
		c.pause().stop().destroy();
	}

	/**
	 * The device's media store as an app that targets API 22 finds it: it takes a file's path
	 * (the store of this host refuses paths, as for newer apps).
	 */
	public static class LegacyMediaStore extends TestHost.Provider {

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Answers with the URI plus id 1 only when a file path arrives in the DATA column;
			// without one it returns null, as a store that refuses paths would.
			return values.containsKey(MediaStore.MediaColumns.DATA) ? ContentUris.withAppendedId(uri, 1) : null;
		}
	}

	@Test
	public void shareSendsTheVideo() throws Exception {
		// Registering under MediaStore.AUTHORITY replaces the host's media store for this test
		// only.
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		File video = tmp.newFile("clip.mp4");
		EditToneActivity editor = editor(new Tone(video.getPath(), -1), false).get();
		editor.findViewById(R.id.share_button).performClick();
		// The started activity is a chooser, and the send intent rides inside it as EXTRA_INTENT.
		Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/mp4", send.getType());
		// The id 1 comes from LegacyMediaStore, so the editor must have inserted the video's path
		// under the external video media URI.
		assertEquals("content://media/external/video/media/1", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void landscapePlaybackShowsControlsThatStepAndPause() throws Exception {
		String[] paths = new String[3];
		for (int i = 0; i < 3; i++) {
			paths[i] = tmp.newFile("tone" + i + ".mp4").getPath();
			Tone tone = new Tone(paths[i], -1);
			// The three start times are 0, 1000 and 2000 ms, so each tone can be told apart by its
			// start.
			tone.setVideoInitTime(1000 * i);
			ToneDAO.getInstance(RuntimeEnvironment.getApplication()).save(tone);
		}
		// Builds the list that the editor's next and back controls step through.
		ToneUtils.updateToneList(ToneDAO.getInstance(RuntimeEnvironment.getApplication()),
				RuntimeEnvironment.getApplication().getContentResolver());
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// The rotation is set before the editor is built, so it opens in landscape.
		shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		ActivityController<EditToneActivity> c = editor(new Tone(paths[1], -1), true);
		EditToneActivity editor = c.get();
		VideoView view = (VideoView) editor.findViewById(R.id.crop_video);
		View controls = editor.findViewById(R.id.controls_pane);
		// The controls stay hidden until the video is touched.
		assertEquals(View.GONE, controls.getVisibility());

		long now = SystemClock.uptimeMillis();
		// A press at (10, 10) with its down time equal to its event time.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, controls.getVisibility());
		// Held on, the finger plays the video and shows nothing else.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The next tone plays from its own start.
		editor.findViewById(R.id.controls_next).performClick();
		// paths[2] follows paths[1] in the list.
		assertEquals(paths[2], shadowOf(view).getVideoPath());
		shadowOf(view).getOnPreparedListener().onPrepared(prepared(paths[2], 8000));
		// Once prepared, the bar shows tone 2's own start of 1000 * 2 = 2000.
		assertEquals(2000, ((SeekBar) editor.findViewById(R.id.crop_bar)).getProgress());
		editor.findViewById(R.id.controls_back).performClick();
		assertEquals(paths[1], shadowOf(view).getVideoPath());

		// Starting the view by hand makes the first play click pause it and the second resume it.
		view.start();
		editor.findViewById(R.id.controls_play).performClick();
		assertTrue(!view.isPlaying());
		editor.findViewById(R.id.controls_play).performClick();
		assertTrue(view.isPlaying());
		c.pause().stop().destroy();
	}
}
