/*
 * Runs the make-tone and shuffle screens against the served folder, which setUp fills with one
 * video and its picture. featured opens a screen and waits until its grid adapter counts the
 * expected videos. download clicks a cell and then the download button of the dialog that opens.
 * One test checks that the config reply set the thumbnail URL to the served origin and that a
 * downloaded file matches the served bytes and becomes a stored tone. The other removes the video
 * first and expects a toast, no file and no tone.
 */
package me.dalvorix.app.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import me.dalvorix.app.R;
import me.dalvorix.app.TestHost;
import me.dalvorix.app.activity.ManagerActivity;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.configuration.StaticConfigs;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.ToneDAO;
import me.dalvorix.app.utils.ToneUtils;

/**
 * The make-tone and shuffle screens against the replacement server: the featured grids, their
 * downloads, the config reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ServedVideosTest {

	@Rule
	public TestHost.Served served = new TestHost.Served();

	private ManagerActivity activity;

	@Before
	public void setUp() throws Exception {
		TestHost.video(served.folder, "Beach.mp4");
		TestHost.picture(served.folder, "Beach.png", Color.RED);
		activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
	}

	/**
	 * Waits on the adapter's count, not on child views, and checks for null first because the
	 * adapter may not be set yet when the screen opens.
	 */
	private GridView featured(android.net.Uri uri, String tag, int videos) throws Exception {
		final GridView grid = (GridView) TestHost.open(activity, uri, tag).getView().findViewById(R.id.gridview);
		TestHost.waitFor("the featured videos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == videos);
		return grid;
	}

	/**
	 * The position is passed as both the position and the id of the item click.
	 */
	private static void download(GridView grid, int position) {
		grid.performItemClick(grid.getChildAt(position), position, position);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_download).performClick();
	}

	@Test
	public void makeScreenListsDownloadsAndTakesTheConfigReply() throws Exception {
		// A second served video is added before the screen opens, so the featured grid must count
		// two.
		TestHost.video(served.folder, "City.mp4");
		GridView grid = featured(MakeVideoFragment.MAKE_URI, MakeVideoFragment.TAGG, 2);
		// After loading, the static thumbnail URL must point at the served origin, which shows
		// that the config reply was taken.
		assertEquals(served.server.origin() + "/services/thumb.php", StaticConfigs.THUMB_DOWNLOAD_URL);
		assertTrue(ConfigParams.getInstance(RuntimeEnvironment.getApplication()).getConfigDownloaded());

		download(grid, 1);
		final File file = new File(ConfigParams.getDownloadFolder(), "City.mp4");
		// The download counts as finished once ToneUtils.getTones() holds a tone built from the
		// downloaded path with -1 as its second argument.
		TestHost.waitFor("the downloaded tone", () -> ToneUtils.getTones().contains(new Tone(file.getPath(), -1)));
		assertArrayEquals(Files.readAllBytes(new File(served.folder, "City.mp4").toPath()), Files.readAllBytes(file.toPath()));
		assertEquals(file.getPath(), ToneDAO.getInstance(activity).getAll().get(0).getVideoPath());
	}

	@Test
	public void shuffleScreenDownloadOfAGoneVideoLeavesNoFile() throws Exception {
		GridView grid = featured(ShuffleVideoFragment.SHUFFLE_URI, ShuffleVideoFragment.TAGG, 1);
		// The video is deleted after the grid lists it, so the listing succeeds while the download
		// cannot fetch the file.
		new File(served.folder, "Beach.mp4").delete();
		download(grid, 0);
		TestHost.waitFor("the failure", () -> "The download of 'Beach.mp4' was canceled by connection lost."
				.equals(ShadowToast.getTextOfLatestToast()));
		// A failed download must leave neither a file in the download folder nor a tone record.
		assertFalse(new File(ConfigParams.getDownloadFolder(), "Beach.mp4").exists());
		assertTrue(ToneDAO.getInstance(activity).getAll().isEmpty());
	}
}
