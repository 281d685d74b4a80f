/*
 * Tests of the launcher activity: its side menu, the home screen, the stored user name and on/off
 * box, the screen behind each menu entry, the Search button and the source link. launch and button
 * are package-level helpers that AlbumSearchTest also uses to reach the search screen.
 */
package me.dalvorix.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;

import me.dalvorix.app.R;
import me.dalvorix.app.TestHost;
import me.dalvorix.app.fragment.ConfigDownloadsFragment;
import me.dalvorix.app.fragment.ConfigurationFragment;
import me.dalvorix.app.fragment.ContatosFragment;
import me.dalvorix.app.fragment.DownloadsFragment;
import me.dalvorix.app.fragment.ImageGridFragment;
import me.dalvorix.app.fragment.IncomingVideoFragment;
import me.dalvorix.app.fragment.InstagramFragment;
import me.dalvorix.app.fragment.JustAddedFragment;
import me.dalvorix.app.fragment.MakeVideoFragment;
import me.dalvorix.app.fragment.ShuffleVideoFragment;
import me.dalvorix.app.fragment.VideosFragment;
import me.dalvorix.app.fragment.WebViewFragment;
import shared.ui.actionscontentview.ActionsContentView;

/** The main window, its side menu and its links. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

	@Rule
	public TestHost.Served served = new TestHost.Served();


	/** The launcher activity, started through the launcher intent as Android starts it. */
	static ActivityController<ManagerActivity> launch() {
		// Resolves the launcher intent from the manifest and checks it names ManagerActivity, so a
		// changed launcher fails here first.
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(ManagerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ManagerActivity.class, intent).setup();
	}

	/**
	 * Returns the first button whose text matches ignoring case; when none matches, the
	 * AssertionError names the missing text.
	 */
	static Button button(View root, String text) {
		for (Button b : TestHost.find(root, Button.class)) {
			if (b.getText().toString().equalsIgnoreCase(text)) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void startShowsMenuHomeNameAndStoredOnOffBox() throws Exception {
		// The name file is written to private storage before launch; the window shows its first
		// line without the newline.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("nameUser.txt", Context.MODE_PRIVATE)) {
			out.write("Ana\n".getBytes());
		}
		ManagerActivity a = launch().get();
		ActionsContentView menu = (ActionsContentView) a.findViewById(R.id.actionsContentView);
		assertFalse(menu.isActionsShown());
		// Twelve entries, one for each tag in the list used by eachMenuEntryOpensItsScreen.
		assertEquals(12, ((ListView) a.findViewById(R.id.actions)).getAdapter().getCount());
		assertTrue(a.getSupportFragmentManager().findFragmentByTag(ImageGridFragment.TAGG).isVisible());
		assertEquals("Ana", ((TextView) a.findViewById(R.id.nameUserid)).getText().toString());

		CheckBox box = (CheckBox) a.findViewById(R.id.ringer_home_enable);
		TextView onOff = (TextView) a.findViewById(R.id.text_on_off);
		assertTrue(box.isChecked());
		assertEquals("ON", onOff.getText().toString());
		box.performClick();
		assertEquals("OFF", onOff.getText().toString());

		// The box is read again after a reset and a fresh launch, which shows its OFF state is
		// stored and not only held in the view.
		TestHost.reset();
		ManagerActivity again = launch().get();
		assertFalse(((CheckBox) again.findViewById(R.id.ringer_home_enable)).isChecked());
		assertEquals("OFF", ((TextView) again.findViewById(R.id.text_on_off)).getText().toString());
	}

	@Test
	public void menuButtonTogglesMenuAndBackAsksBeforeLeaving() {
		ManagerActivity a = launch().get();
		ActionsContentView menu = (ActionsContentView) a.findViewById(R.id.actionsContentView);
		Button menuButton = button(menu, "Menu");
		menuButton.performClick();
		assertTrue(menu.isActionsShown());
		menuButton.performClick();
		assertFalse(menu.isActionsShown());

		// Back asks "Really Exit ?" and leaves the activity running until answered.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Really Exit ?", shadowOf(dialog).getMessage().toString());
		assertFalse(a.isFinishing());
	}

	@Test
	public void eachMenuEntryOpensItsScreen() throws Exception {
		ManagerActivity a = launch().get();
		ListView actions = (ListView) a.findViewById(R.id.actions);
		String[] tags = { ImageGridFragment.TAGG, IncomingVideoFragment.TAGG, ContatosFragment.TAG,
				MakeVideoFragment.TAGG, ShuffleVideoFragment.TAGG, JustAddedFragment.TAG, VideosFragment.TAG,
				DownloadsFragment.TAG, ConfigDownloadsFragment.TAG, ConfigurationFragment.TAG, InstagramFragment.TAG,
				WebViewFragment.TAG };
		// Chosen twice, a screen is shown again or made anew, but never left behind hidden.
		Fragment[] first = new Fragment[tags.length];
		// Runs through the entries twice: i goes 0 to 23 and entry is i % 12, so each screen is
		// chosen again after all the others were shown.
		for (int i = 0; i < 2 * tags.length; i++) {
			int entry = i % tags.length;
			// The menu is opened before each tap because choosing an entry closes it, as checked
			// below.
			button(a.findViewById(R.id.actionsContentView), "Menu").performClick();
			actions.performItemClick(actions.getChildAt(entry), entry, entry);
			TestHost.settle(50);
			Fragment shown = a.getSupportFragmentManager().findFragmentByTag(tags[entry]);
			assertTrue(tags[entry], shown != null && shown.isVisible());
			assertFalse(((ActionsContentView) a.findViewById(R.id.actionsContentView)).isActionsShown());
			if (first[entry] == null) {
				first[entry] = shown;
			} else {
				// On the second visit the screen is either the same instance or a new one whose
				// first instance is no longer added.
				assertTrue(tags[entry], shown == first[entry] || !first[entry].isAdded());
			}
		}
		WebViewFragment web = (WebViewFragment) a.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
		// After its entry, the web screen has loaded the sources link.
		assertEquals(a.getString(R.string.sources_link),
				shadowOf(TestHost.find(web.getView(), WebView.class).get(0)).getLastLoadedUrl());

		// updateContent loads the given address into the same web screen's WebView.
		a.updateContent(Uri.parse("http://example.org/page"));
		TestHost.settle(50);
		assertEquals("http://example.org/page", shadowOf(TestHost.find(web.getView(), WebView.class).get(0)).getLastLoadedUrl());
	}

	@Test
	public void searchButtonAndSourceLink() {
		ManagerActivity a = launch().get();
		View window = a.findViewById(R.id.actionsContentView);
		button(window, "Search").performClick();
		assertEquals(AlbumSearch.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Clicks every text view reading "Source code".
		for (TextView t : TestHost.find(window, TextView.class)) {
			if ("Source code".contentEquals(t.getText())) {
				t.performClick();
			}
		}
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The source link opens as a plain view intent for sources_link.
		assertEquals(a.getString(R.string.sources_link), view.getDataString());
	}
}
