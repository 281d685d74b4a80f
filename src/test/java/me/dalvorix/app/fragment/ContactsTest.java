/*
 * Tests a tone per contact on the contacts screen, over a contacts provider from ContactsHost
 * holding three contacts, one without a phone. setUp opens the contacts screen and waits for two
 * cells, since the phoneless contact is left out. tap, press and pick are the steps: tap a row for
 * its dialog, press a button in a dialog, then pick a tone in the chooser alert and confirm or
 * cancel. Results are checked in the row's tone text and through ContactDAO.
 */
package me.dalvorix.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import me.dalvorix.app.ContactsHost;
import me.dalvorix.app.R;
import me.dalvorix.app.TestHost;
import me.dalvorix.app.activity.ManagerActivity;
import me.dalvorix.app.contacts.ContactDAO;
import me.dalvorix.app.tone.Tone;

/** A tone per contact, chosen, trimmed, silenced or reset to the default. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Rule
	public TestHost.Served served = new TestHost.Served();

	private ManagerActivity main;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		// The provider is installed before contacts are added to it.
		ContactsHost.install();
		ContactsHost.add(1, "Ann", "5550101");
		ContactsHost.add(2, "Bob", "5550202");
		ContactsHost.add(3, "Cy", null);
		main = Robolectric.buildActivity(ManagerActivity.class).setup().get();
		grid = (GridView) TestHost.open(main, ContatosFragment.CONTATOS_URI, ContatosFragment.TAG).getView()
				.findViewById(R.id.gridviewVideo);
		// Two cells, not three: Cy has no phone.
		TestHost.waitFor("the contacts", () -> grid.getChildCount() == 2);
	}

	/**
	 * Settles first so the row shows the tone just set.
	 */
	private String toneShown(int row) {
		TestHost.settle(20);
		return ((TextView) grid.getChildAt(row).findViewById(R.id.contactVideoTone)).getText().toString();
	}

	/**
	 * Returns the latest dialog, which is the row's only if the tap opened it at once.
	 */
	private Dialog tap(int row) {
		grid.performItemClick(grid.getChildAt(row), row, row);
		return ShadowDialog.getLatestDialog();
	}

	private static void press(Dialog dialog, int button) {
		((Button) dialog.findViewById(button)).performClick();
	}

	/** Taps a tone in the chooser just opened, then presses one of its buttons. */
	private static AlertDialog pick(int tone, int button) {
		// Acts on the latest alert, so it must follow directly on opening the chooser.
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		choice.getListView().performItemClick(choice.getListView().getChildAt(tone), tone, tone);
		choice.getButton(button).performClick();
		return choice;
	}

	@Test
	public void chooseTrimSilenceAndReset() throws Exception {
		TestHost.deviceVideo("Beach.mp4");
		// The chooser lists Beach first and City second, so picking index 1 gives City.
		File city = TestHost.deviceVideo("City.mp4");
		assertEquals("Ann", ((TextView) grid.getChildAt(0).findViewById(R.id.contactName)).getText().toString());
		assertEquals("Default", toneShown(0));

		// A tone tapped and then cancelled is not the contact's.
		press(tap(0), R.id.btn_chosse_tone1);
		pick(1, DialogInterface.BUTTON_NEGATIVE);
		// Nor is it the next contact's when OK is pressed there without a tap.
		press(tap(1), R.id.btn_chosse_tone1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Default", toneShown(1));
		// Neither the cancel nor the empty OK started any activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		Dialog two = tap(0);
		// A contact still on the default tone gets a dialog with two buttons.
		assertEquals(2, TestHost.find(two.getWindow().getDecorView(), Button.class).size());
		press(two, R.id.btn_chosse_tone1);
		pick(1, DialogInterface.BUTTON_POSITIVE);
		assertEquals("City", toneShown(0));
		// The trim sets the start at 3000 ms; the reset makes the next read come from storage.
		TestHost.editTone(main, 3000);
		TestHost.reset();
		Tone stored = ContactDAO.getInstance(main).loadContactByPhone("5550101").getTone();
		assertEquals(city.getPath(), stored.getVideoPath());
		assertEquals(3000, stored.getVideoInitTime());
		assertEquals(stored, ContactDAO.getInstance(main).hasVideoTone("5550101"));

		Dialog four = tap(0);
		// Once a tone is set, the dialog offers editing it.
		assertEquals("Edit tone", ((Button) four.findViewById(R.id.btn_edit_video)).getText().toString());
		press(four, R.id.btn_not_video);
		assertEquals("No tone", toneShown(0));
		assertEquals(Tone.ToneType.NO_TONE, ContactDAO.getInstance(main).loadContactByPhone("5550101").getTone().getType());

		Dialog back = tap(0);
		// After No tone, the dialog offers going back to the default.
		assertEquals("Default tone", ((Button) back.findViewById(R.id.btn_not_video1)).getText().toString());
		press(back, R.id.btn_not_video1);
		assertEquals("Default", toneShown(0));
		assertFalse(ContactDAO.getInstance(main).hasVideoTone(1));
		// Loading by id, then counting open cursors, shows the DAO closes every cursor it opened.
		ContactDAO.getInstance(main).loadContactById(2, null);
		assertEquals(0, ContactsHost.openCursors());
	}

	@Test
	public void noContactWithAPhoneSaysSo() throws Exception {
		// Installing again gives a fresh provider holding only the phoneless contact.
		ContactsHost.install();
		ContactsHost.add(3, "Cy", null);
		ManagerActivity again = Robolectric.buildActivity(ManagerActivity.class).setup().get();
		final GridView empty = (GridView) TestHost.open(again, ContatosFragment.CONTATOS_URI, ContatosFragment.TAG)
				.getView().findViewById(R.id.gridviewVideo);
		// Waits for the empty view and its text, since the list loads asynchronously.
		TestHost.waitFor("the empty list's text", () -> empty.getEmptyView() != null
				&& again.getString(R.string.contacts_no_items).contentEquals(((TextView) empty.getEmptyView()).getText()));
		assertEquals(View.VISIBLE, empty.getEmptyView().getVisibility());
	}

	@Test
	public void toneWhoseFileIsGoneShowsDefault() throws Exception {
		File beach = TestHost.deviceVideo("Beach.mp4");
		press(tap(1), R.id.btn_chosse_tone1);
		pick(0, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Beach", toneShown(1));
		assertTrue(beach.delete());
		// Invalidating rebuilds the rows, which check the file again and fall back to Default.
		grid.invalidateViews();
		assertEquals("Default", toneShown(1));
	}

	@Test
	public void editingAToneGoneMeanwhileSaysSoAtOnceAndOffersTheTonesASecondLater() throws Exception {
		File beach = TestHost.deviceVideo("Beach.mp4");
		press(tap(1), R.id.btn_chosse_tone1);
		AlertDialog choice = pick(0, DialogInterface.BUTTON_POSITIVE);
		TestHost.settle(20);
		// The chooser closes once the pick is confirmed.
		assertFalse(choice.isShowing());
		Dialog four = tap(1);
		assertTrue(beach.delete());
		press(four, R.id.btn_edit_video);
		assertEquals("Bob's Tone is Invalid.", ShadowToast.getTextOfLatestToast());
		// The invalid tone is reported at once and no new chooser is opened yet.
		assertSame(choice, ShadowAlertDialog.getLatestAlertDialog());
		// About a second later a new chooser is shown for picking another tone.
		TestHost.settle(1200);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != choice && again.isShowing());
	}
}
