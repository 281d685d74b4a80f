/*
 * Drives the just-added screen under Robolectric. Two device videos with thumbnails fill its grid,
 * and the first cell's dialog is then used to play, share and delete that video. The played intent
 * fixes which file later checks refer to. The share dialog must send that same file, and its
 * image-share button either toasts, fails on a blocked folder, or writes a PNG and starts the
 * target package. Deleting the video that is also the default tone must clear the default and
 * leave only the other video's stored tone.
 */
package me.dalvorix.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import me.dalvorix.app.R;
import me.dalvorix.app.TestHost;
import me.dalvorix.app.activity.ManagerActivity;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.ToneDAO;

/** The downloaded videos, each to play, share or delete. */
@RunWith(RobolectricTestRunner.class)
public class JustAddedTest {

	@Rule
	public TestHost.Served served = new TestHost.Served();


	@Test
	public void playShareAndDeleteWithItsToneAndDefault() throws Exception {
		TestHost.thumbnail(TestHost.deviceVideo("Beach.mp4"));
		TestHost.thumbnail(TestHost.deviceVideo("City.mp4"));
		ManagerActivity main = Robolectric.buildActivity(ManagerActivity.class).setup().get();
		final GridView grid = (GridView) TestHost.open(main, JustAddedFragment.JUSTADD_URI, JustAddedFragment.TAG)
				.getView().findViewById(R.id.gridview);
		// The grid is polled rather than counted at once, since its cells may appear only after
		// open returns.
		TestHost.waitFor("two videos", () -> grid.getChildCount() == 2);
		// The search button is hidden here; the grid still starts below the screen's title.
		assertTrue(grid.getTop() >= ((View) grid.getParent()).findViewById(R.id.text_title).getBottom());

		// The item dialog opened here is kept in a variable so its delete button can still be
		// pressed after the share dialog has taken over as the latest dialog.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_play).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals("video/*", play.getType());
		// The first cell may hold either video, so the later checks take the path from the play
		// intent instead of assuming a file name.
		File first = new File(play.getData().getPath());

		dialog.findViewById(R.id.btn_share).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.btn_share_other).performClick();
		// The share button starts a chooser, so the real send intent is read from its EXTRA_INTENT
		// extra before the stream URI is compared.
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(first), send.getParcelableExtra(Intent.EXTRA_STREAM));
		share.findViewById(R.id.btn_instagram).performClick();
		// No target package is installed yet, so the click only shows a toast.
		assertEquals("Instagram Application is not installed", ShadowToast.getTextOfLatestToast());
		// Installed, Instagram gets the video's frame; a picture that cannot be written goes nowhere.
		PackageInfo instagram = new PackageInfo();
		instagram.packageName = "com.instagram.android";
		shadowOf(main.getPackageManager()).installPackage(instagram);
		// A frame of the size that the Instagram picture is laid out for.
		ShadowMediaMetadataRetriever.addFrame(first.getPath(), 500000, Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888));
		File pictures = new File(Environment.getExternalStorageDirectory(), "instagram_photos");
		// A plain file takes the picture folder's name, so the folder cannot be made and writing
		// fails; the check below requires that no activity is started.
		assertTrue(pictures.createNewFile());
		share.findViewById(R.id.btn_instagram).performClick();
		assertEquals("The picture could not be written.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Once the blocking file is gone, the same click writes the video's name plus .png into
		// the folder and starts the target package.
		assertTrue(pictures.delete());
		share.findViewById(R.id.btn_instagram).performClick();
		assertEquals("com.instagram.android", shadowOf(main).getNextStartedActivity().getPackage());
		assertTrue(new File(pictures, first.getName() + ".png").length() > 0);

		ConfigParams config = ConfigParams.getInstance(main);
		// Making the first video the default tone lets the delete below check that the default is
		// cleared along with the file.
		config.setDefaultVideoTone(new Tone(first.getPath(), -1));
		dialog.findViewById(R.id.btn_delete).performClick();
		TestHost.waitFor("one video", () -> grid.getChildCount() == 1);
		assertFalse(first.exists());
		assertNull(config.getDefaultVideoTone());
		// Exactly one tone must remain, and it must not be the deleted video's.
		assertEquals(1, ToneDAO.getInstance(main).getAll().size());
		assertFalse(first.getPath().equals(ToneDAO.getInstance(main).getAll().get(0).getVideoPath()));
	}
}
