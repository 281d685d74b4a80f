/*
 * Exercises the phone-state path. ring sets the shadow telephony state, broadcasts a ringing
 * intent and returns whatever activity was started, which each test then builds. The tests cover a
 * contact's own tone with mute and answer, an unknown caller falling back to the default tone and
 * then the raw video from ConfigParams, a missing contact tone being dropped, and shuffle serving
 * a marked tone. They also cover the home switch that blocks any launch, hanging up, the stored
 * sponsor banner when the server is stopped, and a custom tone whose sound cannot be read.
 * ContactsHost supplies a single contact, Ann, with id 1.
 */
package me.dalvorix.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.Color;
import java.io.File;
import java.util.List;

import me.dalvorix.app.ContactsHost;
import me.dalvorix.app.R;
import me.dalvorix.app.TestHost;
import me.dalvorix.app.activity.ManagerActivity;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.contacts.ContactDAO;
import me.dalvorix.app.contacts.ContactRow;
import me.dalvorix.app.tone.Tone;

/** The call receiver, CallPrompt and IncomingCallActivity. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	/**
	 * Ann's number, used both to seed the contact and as the ringing number, so the receiver can
	 * match the call to her.
	 */
	private static final String ANN = "5550101";

	@Rule
	public TestHost.Served served = new TestHost.Served();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private ConfigParams config;

	@Before
	public void setUp() throws Exception {
		ContactsHost.install();
		ContactsHost.add(1, "Ann", ANN);
		config = ConfigParams.getInstance(app);
	}

	/**
	 * Stores contact 1 with the given tone, so a ring from Ann's number finds it.
	 */
	private void giveAnn(Tone tone) {
		ContactDAO.getInstance(app).persist(new ContactRow(1L, "Ann", null, tone));
	}

	/** The phone rings: its state, then the broadcast that Android sends. */
	private Intent ring(String number) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Both the shadow call state and the broadcast extras carry the ringing state and number,
		// so code reading either one sees the same call.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		Intent state = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		state.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		state.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		app.sendBroadcast(state);
		// A short settle lets the broadcast be handled before the started activity is read, and a
		// null return means nothing was started.
		TestHost.settle(20);
		return shadowOf(app).getNextStartedActivity();
	}

	private static VideoView video(android.app.Activity a) {
		return (VideoView) a.findViewById(R.id.previewVid);
	}

	@Test
	public void ringingContactPlaysTheirToneAndAnswerCloses() throws Exception {
		File clip = TestHost.deviceVideo("Ann.mp4");
		giveAnn(new Tone(clip.getPath(), -1));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Vibrate is set first so that after answering the test can check the ringer mode was put
		// back.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		Intent launched = ring(ANN);
		assertEquals(CallPrompt.class.getName(), launched.getComponent().getClassName());
		CallPrompt prompt = Robolectric.buildActivity(CallPrompt.class, launched).setup().get();
		assertEquals("Ann", ((TextView) prompt.findViewById(R.id.preview_name)).getText().toString());
		assertEquals(ANN, ((TextView) prompt.findViewById(R.id.preview_number)).getText().toString());
		assertEquals(190, TestHost.bitmap(((ImageView) prompt.findViewById(R.id.preview_photo)).getDrawable()).getWidth());
		assertEquals(clip.getPath(), shadowOf(video(prompt)).getVideoPath());

		// The host's player prepares the video; a volume key mutes it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(clip.getPath());
		player.prepare();
		shadowOf(video(prompt)).getOnPreparedListener().onPrepared(player);
		video(prompt).start();
		prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		// After a volume-up key, the player's left volume must be zero.
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

		prompt.findViewById(R.id.answer).performClick();
		assertTrue(prompt.isFinishing());
		// The phone rings as it did before the call.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// Answering must also broadcast a media-button intent, which the loop looks for among all
		// intents the app sent.
		boolean headsetAnswer = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			headsetAnswer |= Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction());
		}
		assertTrue(headsetAnswer);
	}

	@Test
	public void unknownNumberPlaysDefaultThenBundledVideoDeclineAndAdTapClose() throws Exception {
		File clip = TestHost.deviceVideo("Default.mp4");
		// An unknown number gets the configured default tone while one is set.
		config.setDefaultVideoTone(new Tone(clip.getPath(), -1));
		CallPrompt prompt = Robolectric.buildActivity(CallPrompt.class, ring("5559999")).setup().get();
		assertEquals("Unknown", ((TextView) prompt.findViewById(R.id.preview_name)).getText().toString());
		assertEquals(clip.getPath(), shadowOf(video(prompt)).getVideoPath());
		prompt.findViewById(R.id.decline).performClick();
		assertTrue(prompt.isFinishing());

		// With the default removed, the video must fall back to the raw video URI from
		// ConfigParams.
		config.removeDefaultVideoTone();
		prompt = Robolectric.buildActivity(CallPrompt.class, ring("5559999")).setup().get();
		assertEquals(ConfigParams.getDefaultRawVideoUri().toString(), shadowOf(video(prompt)).getVideoURIString());

		// A tap on the ad area answers.
		prompt.findViewById(R.id.adView).performClick();
		assertTrue(prompt.isFinishing());
	}

	@Test
	public void goneContactToneIsDroppedAndShuffleServesTheOthers() throws Exception {
		File gone = TestHost.deviceVideo("Gone.mp4");
		giveAnn(new Tone(gone.getPath(), -1));
		// The file is deleted after the tone is stored, so at ring time the contact's tone points
		// at nothing. A toast must show, the tone must be taken off the contact, and the raw video
		// must play.
		gone.delete();
		CallPrompt prompt = Robolectric.buildActivity(CallPrompt.class, ring(ANN)).setup().get();
		assertEquals(app.getString(R.string.ringer_invalid_contact_tones), ShadowToast.getTextOfLatestToast());
		assertFalse(ContactDAO.getInstance(app).hasVideoTone(1));
		assertEquals(ConfigParams.getDefaultRawVideoUri().toString(), shadowOf(video(prompt)).getVideoURIString());

		Tone shuffled = new Tone(TestHost.deviceVideo("Shuffled.mp4").getPath(), -1);
		shuffled.setShuffle(true);
		me.dalvorix.app.tone.ToneDAO.getInstance(app).save(shuffled);
		// With a shuffle-marked tone saved and shuffle on, the same contact now gets that tone's
		// video instead of the raw video.
		config.setShuffle(true);
		prompt = Robolectric.buildActivity(CallPrompt.class, ring(ANN)).setup().get();
		assertEquals(shuffled.getVideoPath(), shadowOf(video(prompt)).getVideoPath());
	}

	@Test
	public void offSwitchOpensNothingAndHangingUpCloses() throws Exception {
		ManagerActivity main = Robolectric.buildActivity(ManagerActivity.class).setup().get();
		// The home switch toggles. The first click keeps the receiver from starting anything, and
		// the second click restores it.
		main.findViewById(R.id.ringer_home_enable).performClick();
		assertNull(ring(ANN));

		main.findViewById(R.id.ringer_home_enable).performClick();
		CallPrompt prompt = Robolectric.buildActivity(CallPrompt.class, ring(ANN)).setup().get();
		// An off-hook broadcast after the ringing must finish the open prompt.
		Intent offHook = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		offHook.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK);
		app.sendBroadcast(offHook);
		TestHost.settle(20);
		assertTrue(prompt.isFinishing());
	}

	@Test
	public void storedSponsorIsTheBannerWhenTheAdServerIsOut() throws Exception {
		File banner = TestHost.picture(tmp.getRoot(), "sponsor.png", Color.GREEN);
		// A sponsor URL and a banner file are stored, then the server is stopped. The prompt must
		// show the stored banner and leave the sponsor URL cleared.
		config.setSponsorURL("http://sponsor.example/");
		config.setBannerPath(banner.getPath());
		served.server.stop();
		final CallPrompt prompt = Robolectric.buildActivity(CallPrompt.class, ring(ANN)).setup().get();
		final ImageView shown = (ImageView) prompt.findViewById(R.id.banner_img_call);
		TestHost.waitFor("the sponsor's banner", () -> shown.getVisibility() == View.VISIBLE);
		// The banner shown must be the 40-wide picture written above.
		assertEquals(40, TestHost.bitmap(shown.getDrawable()).getWidth());
		assertNull(config.getSponsorURL());
	}

	@Test
	public void customToneWhoseSoundCannotBeReadPlaysItsVideoOnBothScreens() throws Exception {
		File clip = TestHost.deviceVideo("Ann.mp4");
		Tone mine = new Tone(Tone.ToneType.CUSTOM_TONE);
		mine.setName("Mine");
		mine.setVideoPath(clip.getPath());
		// The sound path is a new empty file, which the screens must fail to play, while the video
		// is real.
		mine.setSoundPath(tmp.newFile("broken.mp3").getPath());
		giveAnn(mine);
		// Media info is registered only for the video, so preparing a player on it succeeds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		Intent call = ring(ANN);
		// Both call screens are built from the same ringing intent. Each must toast the sound
		// failure and still play the video once its player is prepared.
		for (Class<? extends android.app.Activity> screen : List.of(CallPrompt.class, IncomingCallActivity.class)) {
			// Toasts are cleared for each screen so the second screen cannot pass on the first
			// one's toast.
			ShadowToast.reset();
			final android.app.Activity shown = Robolectric.buildActivity(screen, call).setup().get();
			TestHost.waitFor("the sound's failure",
					() -> app.getString(R.string.ringer_sound_corruct).equals(ShadowToast.getTextOfLatestToast()));
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(clip.getPath());
			player.prepare();
			shadowOf(video(shown)).getOnPreparedListener().onPrepared(player);
			assertTrue(player.isPlaying());
		}
	}

	@Test
	public void incomingCallActivityShowsTheCallerAndTone() throws Exception {
		File clip = TestHost.deviceVideo("Ann.mp4");
		giveAnn(new Tone(clip.getPath(), -1));
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, ANN);
		// The activity is started directly, with the number in a phoneNumber extra, without going
		// through the receiver.
		Intent intent = new Intent(app, IncomingCallActivity.class).putExtra("phoneNumber", ANN);
		final IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
		// The caller's name is waited for, since it may be filled in after setup returns.
		TestHost.waitFor("the caller", () -> "Ann".contentEquals(((TextView) screen.findViewById(R.id.preview_name)).getText()));
		assertEquals(ANN, ((TextView) screen.findViewById(R.id.preview_number)).getText().toString());
		assertEquals(clip.getPath(), shadowOf(video(screen)).getVideoPath());

		// Setting the shadow call state to idle, with no broadcast sent, must finish the screen.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(screen.isFinishing());
	}
}
