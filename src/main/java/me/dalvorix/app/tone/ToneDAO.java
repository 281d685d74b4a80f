package me.dalvorix.app.tone;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.dalvorix.app.exception.VideoTonezException;

/**
 * Singleton store of the tones. Like ContactDAO, it keeps one row per tone in its own
 * preferences, "ToneDAO", keyed by the tone's id.
 */
public class ToneDAO {

	private static ToneDAO instance;
	private final SharedPreferences tonePreferences;

	private ToneDAO(Context context) {
		tonePreferences = context.getSharedPreferences("ToneDAO", Context.MODE_PRIVATE);
	}

	/**
	 * Only the first caller's Context is kept; the contexts passed on later calls are ignored.
	 */
	public static ToneDAO getInstance(Context context) {
		if (instance == null) {
			instance = new ToneDAO(context);
		}
		return instance;
	}

	/** Every stored tone, sorted; a row that cannot be read is left out. */
	public List<Tone> getAll() {
		List<Tone> tones = new ArrayList<Tone>();
		for (Object row : tonePreferences.getAll().values()) {
			try {
				tones.add(Tone.parse((String) row));
			} catch (VideoTonezException e) {
			}
		}
		Collections.sort(tones);
		return tones;
	}

	/** Stores a tone that is not stored yet; a stored one keeps what it holds. */
	public void save(Tone tone) {
		if (!tonePreferences.contains(tone.getId())) {
			update(tone);
		}
	}

	/** Stores the tone, replacing the stored one with the same id. */
	public void update(Tone tone) {
		tonePreferences.edit().putString(tone.getId(), tone.toString()).commit();
	}

	public void remove(String id) {
		tonePreferences.edit().remove(id).commit();
	}

	/** True when a stored tone is shown under this name, ignoring case. */
	public boolean containName(String name) {
		for (Tone tone : getAll()) {
			if (name.equalsIgnoreCase(tone.getFormatName())) {
				return true;
			}
		}
		return false;
	}
}
