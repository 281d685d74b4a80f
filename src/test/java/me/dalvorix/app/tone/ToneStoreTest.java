/*
 * Checks the rules behind the tone screens without showing any screen. A tone's text must survive
 * a round trip through a ContactRow and the saved default. The DAO keeps one entry per tone and
 * still holds its entries after TestHost.reset. ToneUtils steps forward and back through the list,
 * and a tone's status follows from whether its files exist.
 */
package me.dalvorix.app.tone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import me.dalvorix.app.TestHost;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.contacts.ContactRow;
import me.dalvorix.app.exception.VideoTonezException;
import me.dalvorix.app.utils.ToneUtils;

/** The rules that the tone screens rest on: the tone's text, its store and its status. */
@RunWith(RobolectricTestRunner.class)
public class ToneStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	/**
	 * A null file leaves its path null, which gives a custom tone still being made.
	 */
	private static Tone custom(String name, File video, File sound) {
		Tone t = new Tone(Tone.ToneType.CUSTOM_TONE);
		t.setName(name);
		t.setVideoPath(video == null ? null : video.getPath());
		t.setSoundPath(sound == null ? null : sound.getPath());
		return t;
	}

	@Test
	public void toneTextCarriesEveryFieldThroughContactRowAndDefault() throws Exception {
		// The name mixes a comma, "|_|" and "%", and the video file name holds a space.
		Tone t = custom("Mine, |_| 100%", tmp.newFile("a b.mp4"), tmp.newFile("c.mp3"));
		t.setVideoInitTime(1500);
		t.setSoundInitTime(700);
		t.setVideoDuration(9000);
		t.setShuffle(true);
		// The raw "|_|" never appears in the text, so the name cannot be stored there as typed.
		assertFalse(t.toString().contains("|_|"));

		// Writes a ContactRow holding the tone to text and parses it back; every field of the tone
		// must come through unchanged.
		ContactRow row = ContactRow.parse(new ContactRow(42L, "Ann", null, t).toString());
		Tone back = row.getTone();
		assertEquals(t, back);
		assertEquals("Mine, |_| 100%", back.getFormatName());
		assertEquals(t.getVideoPath(), back.getVideoPath());
		assertEquals(t.getSoundPath(), back.getSoundPath());
		assertEquals(1500, back.getVideoInitTime());
		assertEquals(700, back.getSoundInitTime());
		assertEquals(9000, back.getVideoDuration());
		assertTrue(back.isShuffle());

		// The shared noTone keeps its NO_TONE type through the same round trip.
		assertEquals(Tone.ToneType.NO_TONE, ContactRow.parse(new ContactRow(7L, "Bo", null, Tone.noTone).toString())
				.getTone().getType());

		ConfigParams.getInstance(RuntimeEnvironment.getApplication()).setDefaultVideoTone(t);
		// The default tone is read back after the reset, and its 1500 ms start shows it was kept.
		TestHost.reset();
		assertEquals(1500, ConfigParams.getInstance(RuntimeEnvironment.getApplication()).getDefaultVideoTone()
				.getVideoInitTime());

		try {
			// Text with too few fields must throw VideoTonezException instead of producing a tone.
			Tone.parse("VIDEO_TONE,not enough");
			fail();
		} catch (VideoTonezException expected) {
		}
	}

	@Test
	public void storeKeepsOneEntryPerToneAcrossRestart() throws Exception {
		ToneDAO dao = ToneDAO.getInstance(RuntimeEnvironment.getApplication());
		File video = tmp.newFile("Beach.mp4");
		Tone first = new Tone(video.getPath(), 5000);
		first.setVideoInitTime(100);
		dao.save(first);
		Tone again = new Tone(video.getPath(), 5000);
		// A second save for the same path adds nothing, and the first entry wins: its start stays
		// 100.
		dao.save(again);
		assertEquals(1, dao.getAll().size());
		assertEquals(100, dao.getAll().get(0).getVideoInitTime());

		again.setVideoInitTime(200);
		dao.update(again);
		// The custom tone "zed" uses the same video file, yet it becomes a second entry.
		dao.update(custom("zed", video, null));
		TestHost.reset();
		dao = ToneDAO.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(2, dao.getAll().size());
		assertEquals(200, dao.getAll().get(0).getVideoInitTime());
		// Name lookup ignores case: "BEACH" finds the Beach tone and "Zed" finds zed.
		assertTrue(dao.containName("BEACH"));
		assertTrue(dao.containName("Zed"));
		assertFalse(dao.containName("other"));

		// Removing by path drops only the Beach entry; zed survives, and its id is its name.
		dao.remove(video.getPath());
		assertEquals(1, dao.getAll().size());
		assertEquals("zed", dao.getAll().get(0).getId());
	}

	@Test
	public void nextAndPreviousStepFromTheToneLastReturned() throws Exception {
		ToneDAO dao = ToneDAO.getInstance(RuntimeEnvironment.getApplication());
		Tone[] tones = new Tone[3];
		for (int i = 0; i < 3; i++) {
			tones[i] = new Tone(tmp.newFile("t" + i + ".mp4").getPath(), -1);
			dao.save(tones[i]);
		}
		ToneUtils.updateToneList(dao, RuntimeEnvironment.getApplication().getContentResolver());
		Tone elsewhere = new Tone(tmp.newFile("other.mp4").getPath(), -1);
		// Stepping moves from the given tone when it is in the list: tones[0] gives tones[1].
		assertEquals(tones[1], ToneUtils.nextTone(tones[0]));
		// Stepping from a tone outside the list moves from the last tone returned, tones[1], back
		// to tones[0]; the next two calls then give tones[1] and tones[2].
		assertEquals(tones[0], ToneUtils.previousTone(elsewhere));
		assertEquals(tones[1], ToneUtils.nextTone(elsewhere));
		assertEquals(tones[2], ToneUtils.nextTone(elsewhere));
	}

	@Test
	public void statusFollowsTheFiles() throws Exception {
		File video = tmp.newFile("v.mp4");
		File sound = tmp.newFile("s.mp3");
		Tone videoTone = new Tone(video.getPath(), -1);
		Tone both = custom("both", video, sound);
		assertEquals(Tone.ToneStatus.VIDEO, videoTone.getStatus());
		assertEquals(Tone.ToneStatus.VIDEO_AND_SOUNG, both.getStatus());
		// A custom tone still being made is not invalid, so the make-tone screen can say what is missing.
		assertEquals(Tone.ToneStatus.VIDEO, custom("new", null, null).getStatus());
		assertEquals(Tone.ToneStatus.NONE, Tone.noTone.getStatus());

		assertTrue(sound.delete());
		// Deleting either file of a tone makes its status INVALID.
		assertEquals(Tone.ToneStatus.INVALID, both.getStatus());
		assertTrue(video.delete());
		assertEquals(Tone.ToneStatus.INVALID, videoTone.getStatus());
		// No default has been saved since the reset, so none is returned.
		assertNull(ConfigParams.getInstance(RuntimeEnvironment.getApplication()).getDefaultVideoTone());
	}
}
