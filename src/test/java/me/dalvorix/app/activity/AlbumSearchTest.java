/*
 * Robolectric tests of the search screen, run against a local server whose folder holds three
 * videos and their thumbnails, written in setUp. setUp launches the main window, clicks its Search
 * button and builds AlbumSearch from the intent that click started, so each test begins on a live
 * search screen. searchFor and open are the shared steps: the first types words and waits for an
 * adapter, the second taps a result and waits for its dialog. Tests then stop the server or play
 * DownloadManager completions by hand to reach the failure and success paths.
 */
package me.dalvorix.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.dalvorix.app.R;
import me.dalvorix.app.TestHost;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.tone.ToneDAO;

/** Video search, and a result's stream, download and shares. */
@RunWith(RobolectricTestRunner.class)
public class AlbumSearchTest {

	/**
	 * Supplies the served folder and the server; stopping that server is how the tests produce
	 * network failures.
	 */
	@Rule
	public TestHost.Served served = new TestHost.Served();

	private AlbumSearch search;
	private GridView results;

	@Before
	public void setUp() throws Exception {
		// Each title gets a video and a picture with the same base name, so every result has a
		// thumbnail.
		for (String title : new String[] { "Beach sunset", "City lights", "Forest rain" }) {
			TestHost.video(served.folder, title + ".mp4");
			// The size of a search service's thumbnail, which the Instagram picture is laid out for.
			TestHost.picture(served.folder, title + ".png", Color.RED, 480, 360);
		}
		ManagerActivity main = MainWindowTest.launch().get();
		MainWindowTest.button(main.findViewById(R.id.actionsContentView), "Search").performClick();
		// Built from the intent the Search click started rather than a bare one, so the screen
		// receives whatever the main window puts in it.
		search = Robolectric.buildActivity(AlbumSearch.class, shadowOf(main).getNextStartedActivity()).setup().get();
		results = (GridView) search.findViewById(R.id.gridviewSearch);
	}

	/**
	 * Reads only the cells currently laid out as child views, not every adapter item, in grid
	 * order.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < results.getChildCount(); i++) {
			titles.add(((TextView) results.getChildAt(i).findViewById(R.id.nameVideo)).getText().toString());
		}
		return titles;
	}

	/**
	 * Waits only until an adapter exists, so it fits a first search; a later search on the same
	 * screen has to wait on something else.
	 */
	private void searchFor(String words) throws Exception {
		((EditText) search.findViewById(R.id.search_txt)).setText(words);
		search.findViewById(R.id.search_btn).performClick();
		TestHost.waitFor("results", () -> results.getAdapter() != null);
	}

	/** Taps a result and waits for its dialog, shown once the video's stream is resolved. */
	private Dialog open(int position) throws Exception {
		results.performItemClick(results.getChildAt(position), position, position);
		// Both checks are needed: the latest dialog must be the result's dialog, with its stream
		// button, and it must actually be showing.
		TestHost.waitFor("the result's dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_stream) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void searchByButtonAndByKeyboard() throws Exception {
		// Any one word matches a title, so "beach city" yields two of the three; the shown titles
		// keep the .mp4 extension.
		searchFor("beach city");
		assertEquals(List.of("Beach sunset.mp4", "City lights.mp4"), titles());

		EditText words = (EditText) search.findViewById(R.id.search_txt);
		words.setText("desert");
		words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The adapter already exists from the first search, so the wait is on its count dropping
		// to 0.
		TestHost.waitFor("no results", () -> results.getAdapter().getCount() == 0);
		// An empty result raises no toast; only a failure does.
		assertNull(ShadowToast.getTextOfLatestToast());

		// With the server down, the same search fails and a toast says so.
		served.server.stop();
		words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestHost.waitFor("the failure", () -> "The search failed.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void qualitiesThatCannotBeFetchedAreSaidSoAndTheReceiverGoesWithTheWindow() throws Exception {
		searchFor("forest");
		Dialog dialog = open(0);
		// The server is stopped after the dialog is open, so it is the fetch of the qualities that
		// fails.
		served.server.stop();
		dialog.findViewById(R.id.btn_download).performClick();
		TestHost.waitFor("the failure", () -> "Could not download the video.".equals(ShadowToast.getTextOfLatestToast()));

		// A second search screen is built and destroyed; exactly one download-complete receiver
		// then remains, the first screen's, so a destroyed screen takes only its own receiver with
		// it.
		Robolectric.buildActivity(AlbumSearch.class).setup().destroy();
		assertEquals(1, shadowOf(search.getApplication()).getReceiversForIntent(
				new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
	}

	@Test
	public void streamAndDownloadOneAtATimeWithRatingOnSixthAndEleventhSuccess() throws Exception {
		searchFor("forest");
		Dialog dialog = open(0);
		dialog.findViewById(R.id.btn_stream).performClick();
		String video = served.server.origin() + "/videos/Forest%20rain.mp4";
		// Streaming opens the video at the hd720 quality.
		assertEquals(video + "?quality=hd720", shadowOf(search).getNextStartedActivity().getDataString());

		dialog.findViewById(R.id.btn_download).performClick();
		TestHost.waitFor("the qualities", () -> ShadowDialog.getLatestDialog().findViewById(R.id.listquality) != null);
		ListView qualities = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listquality);
		assertEquals(4, qualities.getAdapter().getCount());
		// Of the four qualities, the second (index 1) requests quality=medium.
		qualities.performItemClick(qualities.getChildAt(1), 1, 1);
		DownloadManager dm = (DownloadManager) search.getSystemService(Context.DOWNLOAD_SERVICE);
		TestHost.waitFor("the download", () -> shadowOf(dm).getRequestCount() == 1);
		File file = new File(ConfigParams.getDownloadFolder(), "Forest rain.mp4");
		// AlbumSearch.enqueue holds the id of the request it queued.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(AlbumSearch.enqueue));
		assertEquals(video + "?quality=medium", request.getUri().toString());
		assertEquals(file.toURI().toString(), request.getDestination().toString());
		// A tone for the downloaded file is stored once the download is queued.
		TestHost.waitFor("the tone", () -> !ToneDAO.getInstance(search).getAll().isEmpty());
		assertEquals(file.getAbsolutePath(), ToneDAO.getInstance(search).getAll().get(0).getVideoPath());

		// While a download is pending, a second one is refused with an alert.
		dialog.findViewById(R.id.btn_download).performClick();
		assertEquals("Only one download at a time.",
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

		// DownloadManager is the host's: its completion is played here.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Dialogs are reset each round, so any rating dialog seen comes from that completion; of
		// rounds 1 to 11, only 6 and 11 ask for a rating.
		for (int success = 1; success <= 11; success++) {
			ShadowAlertDialog.reset();
			search.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			TestHost.settle(20);
			assertEquals("Sucess in Download.", ShadowToast.getTextOfLatestToast());
			if (success == 6 || success == 11) {
				assertEquals(search.getString(R.string.rate_app),
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			} else {
				assertNull(ShadowAlertDialog.getLatestAlertDialog());
			}
		}
	}

	@Test
	public void refusedVideoIsNotOpened() throws Exception {
		searchFor("city");
		// With the file gone the server cannot serve it, and the screen reports the video as
		// refused instead of opening it.
		new File(served.folder, "City lights.mp4").delete();
		results.performItemClick(results.getChildAt(0), 0, 0);
		TestHost.waitFor("the refusal", () -> "Adult content videos can not be downloaded, choose another video."
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareToOtherAppsAndToInstagram() throws Exception {
		searchFor("beach");
		open(0).findViewById(R.id.btn_share).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.btn_share_other).performClick();
		Intent chooser = shadowOf(search).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the result's watch link, its title encoded with '+' for the space.
		assertEquals(served.server.origin() + "/watch?v=Beach+sunset", send.getStringExtra(Intent.EXTRA_TEXT));

		share.findViewById(R.id.btn_instagram).performClick();
		// Without the package installed, the Instagram button only shows a toast.
		assertEquals("Instagram Application is not installed", ShadowToast.getTextOfLatestToast());

		// The picture comes from the result's thumbnail, fetched again when not in the cache.
		for (File cached : new File(search.getCacheDir(), "lazylist").listFiles()) {
			assertTrue(cached.delete());
		}
		PackageInfo instagram = new PackageInfo();
		instagram.packageName = "com.instagram.android";
		// Registering a package with this name is enough for the app to treat Instagram as
		// installed.
		shadowOf(search.getPackageManager()).installPackage(instagram);
		share.findViewById(R.id.btn_instagram).performClick();
		Intent post = shadowOf(search).getNextStartedActivity();
		assertEquals("com.instagram.android", post.getPackage());
		assertEquals("image/png", post.getType());
		// Exactly one non-empty picture is written to instagram_photos for the post.
		File[] pictures = new File(Environment.getExternalStorageDirectory(), "instagram_photos").listFiles();
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].length() > 0);
	}
}
