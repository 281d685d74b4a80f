/*
 * Covers two content-pane screens against the served folder. The first is the videos feed, whose
 * cells name each served video and show a picture. The second is the picture screen, which lists
 * PNG files from the external storage's picture folder. setUp serves two videos and one picture
 * before the activity is built, and each test opens its screen through TestHost and polls the grid
 * until it is filled.
 */
package me.dalvorix.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.io.File;

import me.dalvorix.app.R;
import me.dalvorix.app.TestHost;
import me.dalvorix.app.activity.ManagerActivity;

/** The videos feed and the Instagram pictures in the content pane. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public TestHost.Served served = new TestHost.Served();

	private ManagerActivity activity;

	@Before
	public void setUp() throws Exception {
		// The served names hold spaces, which the cell text keeps and the played URL must encode.
		TestHost.video(served.folder, "Beach day.mp4");
		TestHost.video(served.folder, "City night.mp4");
		TestHost.picture(served.folder, "Beach day.png", Color.RED);
		activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
	}

	/**
	 * Reads the width of the bitmap behind an image view, the one trait the tests use to tell
	 * which image a cell holds.
	 */
	private static int pictureWidth(ImageView view) {
		return TestHost.bitmap(view.getDrawable()).getWidth();
	}

	@Test
	public void videosScreenShowsTheFeedAndOpensAVideo() throws Exception {
		final GridView grid = (GridView) TestHost.open(activity, VideosFragment.VIDEOS_URI, VideosFragment.TAG).getView().findViewById(R.id.gridviewVideo);
		// The feed loads after the screen opens, so the test waits until two image views exist
		// before reading names.
		TestHost.waitFor("the feed", () -> TestHost.find(grid, ImageView.class).size() == 2);
		assertEquals("Beach day", ((TextView) grid.getChildAt(0).findViewById(R.id.nameVideo)).getText().toString());
		assertEquals("City night", ((TextView) grid.getChildAt(1).findViewById(R.id.nameVideo)).getText().toString());
		// Both cells show the served 40x30 picture in place of the 100x100 placeholder.
		TestHost.waitFor("pictures", () -> pictureWidth(TestHost.find(grid, ImageView.class).get(1)) == 40);

		// Clicking the second cell must start a VIEW intent whose data is the server origin plus
		// the videos path, with the space in the name written as %20.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(served.server.origin() + "/videos/City%20night.mp4", play.getDataString());
	}

	@Test
	public void instagramScreenShowsTheSharedPictures() throws Exception {
		File photos = new File(Environment.getExternalStorageDirectory(), "instagram_photos");
		// Two PNG files are placed in the picture folder before the screen opens. The wait then
		// requires two image views, with the second holding a bitmap 40 wide.
		TestHost.picture(photos, "one.png", Color.RED);
		TestHost.picture(photos, "two.png", Color.BLUE);
		final GridView grid = (GridView) TestHost.open(activity, InstagramFragment.INSTAGRAM_URI, InstagramFragment.TAG).getView().findViewById(R.id.gridviewInstagram);
		TestHost.waitFor("two pictures", () -> TestHost.find(grid, ImageView.class).size() == 2
				&& pictureWidth(TestHost.find(grid, ImageView.class).get(1)) == 40);
	}
}
