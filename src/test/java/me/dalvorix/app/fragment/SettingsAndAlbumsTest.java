/*
 * Checks the settings screen and the two album screens. For settings, silent-yes and media volume
 * are the defaults, saved choices survive both a screen switch and a TestHost.reset followed by a
 * new activity, and the reset warning restores the defaults on screen, on the volume stream and in
 * ConfigParams. For albums, the downloads screen starts without an adapter. After twelve albums
 * are inserted through DBManager and a new activity is built, both album screens list all twelve
 * with thumbnails and row heights derived from the thumbnail dimens, and show the right text after
 * scrolling.
 */
package me.dalvorix.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;

import me.dalvorix.app.R;
import me.dalvorix.app.TestHost;
import me.dalvorix.app.activity.ManagerActivity;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.util.Album;
import me.dalvorix.app.util.DBManager;

/** The settings, and the albums of the local database. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndAlbumsTest {

	@Rule
	public TestHost.Served served = new TestHost.Served();

	private ManagerActivity main;

	@Before
	public void setUp() throws Exception {
		TestHost.picture(served.folder, "cover.png", Color.RED);
		main = Robolectric.buildActivity(ManagerActivity.class).setup().get();
	}

	/**
	 * Each call opens the screen again through TestHost, so the callers re-read the radio buttons
	 * from the view it returns.
	 */
	private View settings() {
		return TestHost.open(main, ConfigurationFragment.CONFIGURATION_URI, ConfigurationFragment.TAG).getView();
	}

	private static boolean checked(View screen, int id) {
		return ((RadioButton) screen.findViewById(id)).isChecked();
	}

	@Test
	public void settingsStoreAtOnceSurviveAndReset() throws Exception {
		View screen = settings();
		assertTrue(checked(screen, R.id.silent_yes));
		assertTrue(checked(screen, R.id.vol_media));
		screen.findViewById(R.id.silent_no).performClick();
		screen.findViewById(R.id.vol_ring).performClick();
		screen.findViewById(R.id.save_button).performClick();
		assertEquals("Settings was save.", ShadowToast.getTextOfLatestToast());

		// Leaving for the home screen and reopening settings shows that the saved choices are read
		// back, not just left on the old views.
		TestHost.open(main, ImageGridFragment.HOME_URI, ImageGridFragment.TAGG);
		screen = settings();
		assertTrue(checked(screen, R.id.silent_no) && checked(screen, R.id.vol_ring));
		// A new activity built after the reset must still show the saved choices.
		TestHost.reset();
		main = Robolectric.buildActivity(ManagerActivity.class).setup().get();
		screen = settings();
		assertTrue(checked(screen, R.id.silent_no) && checked(screen, R.id.vol_ring));

		screen.findViewById(R.id.warning_click).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This will reset all the values to default. Are you sure?", shadowOf(warning).getMessage().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A short settle lets the reset take effect before the toast and the radio buttons are
		// read.
		TestHost.settle(20);
		assertEquals("Settings was restored to default values.", ShadowToast.getTextOfLatestToast());
		assertTrue(checked(screen, R.id.silent_yes) && checked(screen, R.id.vol_media));
		// Restoring the defaults also puts the activity's volume keys back on STREAM_MUSIC and the
		// stored volume setting back to 2.
		assertEquals(AudioManager.STREAM_MUSIC, main.getVolumeControlStream());
		ConfigParams config = ConfigParams.getInstance(main);
		assertTrue(config.isSilentRinger());
		assertEquals(2, config.getVolSetting());
	}

	/**
	 * Settles after opening so the list can lay out its rows before the callers read its children.
	 */
	private ListView albums(android.net.Uri uri, String tag) {
		ListView list = (ListView) TestHost.open(main, uri, tag).getView().findViewById(R.id.list_grid_download);
		TestHost.settle(200);
		return list;
	}

	/**
	 * Replaces the platform line separator with a newline so the expected strings read the same on
	 * any host.
	 */
	private static String albumText(ListView list, int row) {
		String text = ((TextView) list.getChildAt(row).findViewById(R.id.text_album)).getText().toString();
		return text.replace(System.getProperty("line.separator"), "\n");
	}

	@Test
	public void bothAlbumScreensListTheStoredAlbumsWithThumbnails() throws Exception {
		int thumbSize = main.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		int spacing = main.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		// With nothing stored yet, the downloads list has no adapter at all.
		assertNull(albums(DownloadsFragment.DOWNLOAD_URI, DownloadsFragment.TAG).getAdapter());

		// Twelve albums, with ids 1 to 12, are written straight into the local database, more than
		// one screen can show at once.
		DBManager db = new DBManager(main).open();
		for (int id = 1; id <= 12; id++) {
			Album album = new Album();
			album.set_id(id);
			album.set_name("Album " + id);
			album.set_singer("Singer " + id);
			db.insertAlbum(album);
		}
		db.close();
		// A screen chosen again is shown as it was; a new window reads the albums.
		main = Robolectric.buildActivity(ManagerActivity.class).setup().get();
		// Each pair is a screen URI and its fragment tag, and both screens go through the same
		// checks.
		for (String[] screen : new String[][] { { "class://download", DownloadsFragment.TAG },
				{ "class://configTag", ConfigDownloadsFragment.TAG } }) {
			final ListView list = albums(android.net.Uri.parse(screen[0]), screen[1]);
			assertEquals(12, list.getAdapter().getCount());
			assertEquals("Album 2\nSinger 2\n", albumText(list, 1));
			final ImageView thumb = (ImageView) list.getChildAt(1).findViewById(R.id.imagemview_album);
			TestHost.waitFor("the thumbnail", () -> TestHost.bitmap(thumb.getDrawable()).getWidth() == 40);
			// Rows are as high as a column of thumbnails is wide, and scrolled into view they show
			// their own albums.
			int columns = list.getWidth() / (thumbSize + spacing);
			// The expected height is the list width split into whole columns of thumbSize plus
			// spacing, minus one spacing. For example, a 480-pixel list with a thumbnail size of
			// 100 and spacing of 4 gives 480 / 104 = 4 columns, so rows are 480 / 4 - 4 = 116
			// high.
			assertEquals(list.getWidth() / columns - spacing, list.getChildAt(0).getHeight());
			// Selecting the last of the twelve rows scrolls it into view, and the last visible
			// child must then show album 12 and not another row's text.
			list.setSelection(11);
			TestHost.settle(50);
			assertEquals("Album 12\nSinger 12\n", albumText(list, list.getChildCount() - 1));
		}
		// Opening both album screens must not finish the activity.
		assertFalse(main.isFinishing());
	}
}
