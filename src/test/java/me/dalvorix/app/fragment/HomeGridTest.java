/*
 * Tests that the home grid's thumbnails load in three stages: the placeholder while a fling is in
 * progress, the served pictures once scrolling stops, and on a second launch the cached pictures
 * even after the server's copies change. Each stage is told apart only by picture width. setUp
 * writes two videos and pictures, one named with '&' to exercise the feed's escaping; the test
 * also taps a cell to check the play intent.
 */
package me.dalvorix.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import me.dalvorix.app.R;
import me.dalvorix.app.TestHost;
import me.dalvorix.app.activity.ManagerActivity;

/** The home grid shows the placeholder, then the served pictures, then the cached ones. */
@RunWith(RobolectricTestRunner.class)
public class HomeGridTest {

	/** The widths tell the pictures apart: the 100 px placeholder, the 40 px served ones. */
	private static final int PLACEHOLDER = 100;
	private static final int SERVED = 40;

	@Rule
	public TestHost.Served served = new TestHost.Served();


	@Before
	public void setUp() throws Exception {
		// The feed escapes the '&', which its reader gets in pieces.
		TestHost.video(served.folder, "Beach & sea.mp4");
		TestHost.video(served.folder, "City.mp4");
		TestHost.picture(served.folder, "Beach & sea.png", Color.RED);
		TestHost.picture(served.folder, "City.png", Color.BLUE);
	}

	/**
	 * A cell with no bitmap yet adds null, so the list still has one entry per cell.
	 */
	private static List<Integer> pictureWidths(GridView grid) {
		List<Integer> widths = new ArrayList<Integer>();
		for (ImageView cell : TestHost.find(grid, ImageView.class)) {
			Bitmap b = TestHost.bitmap(cell.getDrawable());
			widths.add(b == null ? null : b.getWidth());
		}
		return widths;
	}

	@Test
	public void placeholderThenServedPicturesThenCachedOnesAndATapPlays() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Every step but visible is run, so the fling can be set before the cells are laid out.
		ActivityController<ManagerActivity> c = Robolectric.buildActivity(ManagerActivity.class, intent).create().start()
				.postCreate(null).resume();
		final GridView grid = (GridView) c.get().findViewById(R.id.gridview);
		// A fling holds the loading while the cells appear.
		AbsListView.OnScrollListener scroll = shadowOf(grid).getOnScrollListener();
		scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		c.visible();
		TestHost.waitFor("two cells", () -> TestHost.find(grid, ImageView.class).size() == 2);
		// While flinging, both cells keep the 100 px placeholder.
		assertEquals(List.of(PLACEHOLDER, PLACEHOLDER), pictureWidths(grid));

		scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestHost.waitFor("served pictures",
				() -> pictureWidths(grid).equals(List.of(SERVED, SERVED)));

		// The two served videos are the last two adapter entries; this is the first of them.
		int first = grid.getAdapter().getCount() - 2;
		grid.performItemClick(grid.getChildAt(first), first, first);
		Intent play = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The play address encodes the space as %20 but keeps the '&' as it is.
		assertEquals(served.server.origin() + "/videos/Beach%20&%20sea.mp4", play.getDataString());

		// The server now has other pictures: the second showing can only come from the cache.
		TestHost.picture(served.folder, "Beach & sea.png", Color.GREEN, 60, 60);
		TestHost.picture(served.folder, "City.png", Color.GREEN, 60, 60);
		final GridView again = (GridView) Robolectric.buildActivity(ManagerActivity.class, intent).setup().get()
				.findViewById(R.id.gridview);
		TestHost.waitFor("cached pictures",
				() -> pictureWidths(again).equals(List.of(SERVED, SERVED)));
	}
}
