package me.dalvorix.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import me.dalvorix.app.R;
import me.dalvorix.app.TestHost;
import me.dalvorix.app.activity.ManagerActivity;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.ToneDAO;

/** A custom tone from a video, a sound and a name, and each error that OK reports. */
@RunWith(RobolectricTestRunner.class)
public class MakeToneTest {

	@Rule
	public TestHost.Served served = new TestHost.Served();

	private ManagerActivity main;
	private Dialog make;

	@Before
	public void setUp() throws Exception {
		main = Robolectric.buildActivity(ManagerActivity.class).setup().get();
	}

	/**
	 * Opens a list from the make-tone dialog, puts a finger on a row's name and chooses the row as
	 * an item, which both leave the list showing, then puts a finger on the row's box, and presses
	 * OK.
	 */
	private void pick(int button, int row) {
		make.findViewById(button).performClick();
		TestHost.settle(20);
		Dialog list = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) list.findViewById(R.id.list_shuffle);
		touch(rows, rows.getChildAt(row).findViewById(R.id.txt_name_music));
		rows.performItemClick(rows.getChildAt(row), row, row);
		assertSame(list, ShadowDialog.getLatestDialog());
		assertTrue(list.isShowing());
		touch(rows, rows.getChildAt(row).findViewById(R.id.checkbox));
		list.findViewById(R.id.btn_ok_incoming).performClick();
	}

	/** A finger down and up on the middle of a view of the list, through the list's touch code. */
	private static void touch(ListView rows, View view) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		for (View v = view; v != rows; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		long now = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestHost.settle(300);
	}

	private String ok(String name) {
		((EditText) make.findViewById(R.id.ringer_make_hide)).setText(name);
		make.findViewById(R.id.btn_ok).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void eachErrorThenTheSavedToneTwice() throws Exception {
		File video = TestHost.deviceVideo("Beach.mp4");
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		File sound = TestHost.video(music, "song.mp3");
		File other = TestHost.video(music, "tune.mp3");
		TestHost.open(main, MakeVideoFragment.MAKE_URI, MakeVideoFragment.TAGG);
		make = ShadowDialog.getLatestDialog();

		assertEquals("Please: Choose Video file. Choose Soundtrack file. Type Tone's name.", ok(""));
		pick(R.id.btn_select_video, 0);
		assertEquals("Please: Choose Soundtrack file. ", ok("Mine"));
		pick(R.id.btn_selecte_music, 0);
		assertEquals("Please: Type another Tone's name, already exist a Tone with name 'beach'.", ok("beach"));

		assertTrue(sound.delete());
		assertEquals("Video or Sound File are missed, please choose again.", ok("Mine"));
		pick(R.id.btn_selecte_music, 0);
		ok("Mine");
		assertEquals("Custom Tone 'Mine'",
				shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("title"));

		// Chosen again in the same window, the screen opens its dialog again.
		TestHost.open(main, MakeVideoFragment.MAKE_URI, MakeVideoFragment.TAGG);
		make = ShadowDialog.getLatestDialog();
		pick(R.id.btn_select_video, 0);
		pick(R.id.btn_selecte_music, 0);
		ok("Second");
		Tone mine = null;
		int custom = 0;
		for (Tone t : ToneDAO.getInstance(main).getAll()) {
			mine = "Mine".equals(t.getId()) ? t : mine;
			custom += t.getType() == Tone.ToneType.CUSTOM_TONE ? 1 : 0;
		}
		assertEquals(2, custom);
		assertEquals(Tone.ToneStatus.VIDEO_AND_SOUNG, mine.getStatus());
		assertEquals(video.getPath(), mine.getVideoPath());
		assertEquals(other.getPath(), mine.getSoundPath());
		assertEquals("Custom Tone 'Second'",
				shadowOf(main).peekNextStartedActivityForResult().intent.getStringExtra("title"));
	}
}
