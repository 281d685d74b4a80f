/*
 * Tests the screen that picks the default call video: it lists the videos found under the download
 * folder and device videos, plays and stores the one ticked, and the trim made in the editor is
 * stored both as the default and among the tones. It checks the empty cases first (playing with
 * none ticked, OK after ticking and unticking), then a real pick.
 */
package me.dalvorix.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import me.dalvorix.app.R;
import me.dalvorix.app.TestHost;
import me.dalvorix.app.activity.ManagerActivity;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.settings.EditToneActivity;
import me.dalvorix.app.tone.ToneDAO;

/** The default call video, picked from the tones and trimmed in the editor. */
@RunWith(RobolectricTestRunner.class)
public class IncomingVideoTest {

	@Rule
	public TestHost.Served served = new TestHost.Served();


	@Test
	public void pickPlayAndStoreTheTrimmedDefault() throws Exception {
		// A video in a folder of the download folder is found too.
		TestHost.video(new File(ConfigParams.getDownloadFolder(), "Trips"), "Beach.mp4");
		// deviceVideo returns the file, whose path later identifies the stored default.
		File city = TestHost.deviceVideo("City.mp4");
		ManagerActivity main = Robolectric.buildActivity(ManagerActivity.class).setup().get();
		View screen = TestHost.open(main, IncomingVideoFragment.INCOMING_URI, IncomingVideoFragment.TAGG).getView();
		ListView tones = (ListView) screen.findViewById(R.id.list_shuffle);
		// Two rows, Beach from the subfolder first and City second.
		assertEquals(2, tones.getChildCount());
		assertEquals("City", ((TextView) tones.getChildAt(1).findViewById(R.id.txt_name_music)).getText().toString());

		screen.findViewById(R.id.btn_play_incoming).performClick();
		// Playing with nothing ticked only shows a toast.
		assertEquals("No video selected", ShadowToast.getTextOfLatestToast());
		// A box ticked and unticked again picks nothing.
		CheckBox beach = (CheckBox) tones.getChildAt(0).findViewById(R.id.checkbox);
		beach.performClick();
		beach.performClick();
		screen.findViewById(R.id.btn_ok_incoming).performClick();
		// OK with nothing ticked stores no default.
		assertNull(ConfigParams.getInstance(main).getDefaultVideoTone());
		((CheckBox) tones.getChildAt(1).findViewById(R.id.checkbox)).performClick();
		screen.findViewById(R.id.btn_play_incoming).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Uri.fromFile(city), play.getData());
		assertEquals("video/*", play.getType());

		screen.findViewById(R.id.btn_ok_incoming).performClick();
		ConfigParams config = ConfigParams.getInstance(main);
		assertEquals(city.getPath(), config.getDefaultVideoTone().getVideoPath());
		// The editor opened for the default is titled "Default Videotone"; trimming at 2500 ms
		// updates both the default and the second stored tone, then the editor finishes.
		EditToneActivity editor = TestHost.editTone(main, 2500);
		assertEquals("Default Videotone", ((TextView) editor.findViewById(R.id.crop_name)).getText().toString());
		assertEquals(2500, config.getDefaultVideoTone().getVideoInitTime());
		assertEquals(2500, ToneDAO.getInstance(main).getAll().get(1).getVideoInitTime());
		assertTrue(editor.isFinishing());
	}
}
