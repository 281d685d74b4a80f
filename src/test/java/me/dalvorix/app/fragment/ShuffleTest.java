/*
 * Checks the shuffle screen on three device videos. Marks set through its dialog are stored on the
 * tones and switch the shuffle setting on, and clearing every mark switches it off. tapAndOk opens
 * the screen, records which boxes are checked before any tap, taps the given rows and presses OK.
 * stored returns each tone's shuffle flag from ToneDAO in getAll order, which the test expects to
 * match the list's row order.
 */
package me.dalvorix.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import me.dalvorix.app.R;
import me.dalvorix.app.TestHost;
import me.dalvorix.app.activity.ManagerActivity;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.ToneDAO;

/** The tones marked for shuffle, and shuffle switched on and off with them. */
@RunWith(RobolectricTestRunner.class)
public class ShuffleTest {

	@Rule
	public TestHost.Served served = new TestHost.Served();


	private ManagerActivity main;

	@Before
	public void setUp() throws Exception {
		main = Robolectric.buildActivity(ManagerActivity.class).setup().get();
		TestHost.deviceVideo("Beach.mp4");
		TestHost.deviceVideo("City.mp4");
		TestHost.deviceVideo("Forest.mp4");
	}

	/**
	 * Opens the shuffle screen in the main window, chooses a row as an item, which leaves the list
	 * showing, taps the rows' boxes, presses OK.
	 */
	private List<Boolean> tapAndOk(int... rows) {
		// The screen is opened anew on each call, so the recorded boxes show what the previous OK
		// stored.
		TestHost.open(main, ShuffleVideoFragment.SHUFFLE_URI, ShuffleVideoFragment.TAGG);
		TestHost.settle(20);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = (ListView) dialog.findViewById(R.id.list_shuffle);
		// An item click on the first row must leave the same dialog showing rather than opening
		// another.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertSame(dialog, ShadowDialog.getLatestDialog());
		List<Boolean> shown = new ArrayList<Boolean>();
		// The boxes are read before any tap, so the returned list is the state the screen loaded.
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(((CheckBox) list.getChildAt(i).findViewById(R.id.checkbox)).isChecked());
		}
		for (int row : rows) {
			list.getChildAt(row).findViewById(R.id.checkbox).performClick();
		}
		dialog.findViewById(R.id.btn_ok_shuffle).performClick();
		return shown;
	}

	private static List<Boolean> stored() {
		List<Boolean> shuffle = new ArrayList<Boolean>();
		for (Tone t : ToneDAO.getInstance(RuntimeEnvironment.getApplication()).getAll()) {
			shuffle.add(t.isShuffle());
		}
		return shuffle;
	}

	@Test
	public void markedTonesShuffleAndNoneTurnsShuffleOff() {
		// In the first round nothing is marked, and tapping rows 0 and 2 stores true, false, true
		// and turns shuffle on.
		assertEquals(List.of(false, false, false), tapAndOk(0, 2));
		assertEquals(List.of(true, false, true), stored());
		assertTrue(ConfigParams.getInstance(RuntimeEnvironment.getApplication()).isShuffle());

		// In the second round the stored marks show on reopening, and tapping the same rows clears
		// them all, so shuffle turns off.
		assertEquals(List.of(true, false, true), tapAndOk(0, 2));
		assertEquals(List.of(false, false, false), stored());
		assertFalse(ConfigParams.getInstance(RuntimeEnvironment.getApplication()).isShuffle());
	}

}
