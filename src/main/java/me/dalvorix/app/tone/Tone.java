package me.dalvorix.app.tone;

import android.graphics.Bitmap;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import me.dalvorix.app.exception.VideoTonezException;

/**
 * A call tone: a video file (VIDEO_TONE), a video played with a sound file under a name of its own
 * (CUSTOM_TONE), or the explicit choice of no tone (NO_TONE). A video tone is known by its video
 * path, a custom tone by its name. Tones sort by the name that lists show, ignoring case.
 */
public class Tone implements Comparable<Tone> {

	public enum ToneType {
		NO_TONE, VIDEO_TONE, CUSTOM_TONE
	}

	/**
	 * INVALID: a file that the tone names is gone. VIDEO_AND_SOUNG: a custom tone with both of its
	 * files. VIDEO: a tone that plays its video alone. NONE: no tone.
	 */
	public enum ToneStatus {
		INVALID, NONE, VIDEO, VIDEO_AND_SOUNG
	}

	/** The explicit "no tone" choice. */
	public static final Tone noTone = new Tone(ToneType.NO_TONE);

	private static final String SEPARATOR = ",";
	private static final String ENCODING = "UTF-8";

	private final ToneType type;
	private String name;
	private String videoPath;
	private String soundPath;
	private int videoInitTime;
	private int soundInitTime;
	private int videoDuration = -1;
	private boolean shuffle;
	private boolean selected;
	private Bitmap thumb;

	public Tone(ToneType type) {
		this.type = type;
		if (type == ToneType.NO_TONE) {
			// No tone has no video; the empty path plays nothing.
			videoPath = "";
		}
	}

	public Tone(String videoPath, int duration) {
		this(ToneType.VIDEO_TONE);
		this.videoPath = videoPath;
		this.videoDuration = duration;
	}

	/** The video path of a video tone, the name of a custom tone. */
	public String getId() {
		switch (type) {
		case VIDEO_TONE:
			return videoPath;
		case CUSTOM_TONE:
			return name;
		default:
			return type.name();
		}
	}

	/** The name that lists show: a custom tone's name, or a video's file name without extension. */
	public String getFormatName() {
		switch (type) {
		case VIDEO_TONE:
			String file = new File(videoPath).getName();
			int dot = file.lastIndexOf('.');
			return dot > 0 ? file.substring(0, dot) : file;
		case CUSTOM_TONE:
			return name;
		default:
			return "No tone";
		}
	}

	public ToneStatus getStatus() {
		if (type == ToneType.NO_TONE) {
			return ToneStatus.NONE;
		}
		if (isMissing(videoPath) || isMissing(soundPath)) {
			return ToneStatus.INVALID;
		}
		if (type == ToneType.CUSTOM_TONE && videoPath != null && soundPath != null) {
			return ToneStatus.VIDEO_AND_SOUNG;
		}
		return ToneStatus.VIDEO;
	}

	private static boolean isMissing(String path) {
		return path != null && !new File(path).isFile();
	}

	public ToneType getType() {
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getSoundPath() {
		return soundPath;
	}

	public void setSoundPath(String soundPath) {
		this.soundPath = soundPath;
	}

	public int getVideoInitTime() {
		return videoInitTime;
	}

	public void setVideoInitTime(int videoInitTime) {
		this.videoInitTime = videoInitTime;
	}

	public int getSoundInitTime() {
		return soundInitTime;
	}

	public void setSoundInitTime(int soundInitTime) {
		this.soundInitTime = soundInitTime;
	}

	public int getVideoDuration() {
		return videoDuration;
	}

	public void setVideoDuration(int videoDuration) {
		this.videoDuration = videoDuration;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** The thumbnail is kept in memory only; toString leaves it out. */
	public Bitmap getThumb() {
		return thumb;
	}

	public void setThumb(Bitmap thumb) {
		this.thumb = thumb;
	}

	@Override
	public int compareTo(Tone another) {
		return getFormatName().compareToIgnoreCase(another.getFormatName());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Tone)) {
			return false;
		}
		Tone other = (Tone) obj;
		return type == other.type && String.valueOf(getId()).equals(String.valueOf(other.getId()));
	}

	@Override
	public int hashCode() {
		return String.valueOf(getId()).hashCode();
	}

	/**
	 * The fields, each URL-encoded, joined by commas; a null field is left empty. The text holds
	 * no "|_|", so ContactRow can keep it between its separators.
	 */
	@Override
	public String toString() {
		Object[] fields = { type, name, videoPath, soundPath, videoInitTime, soundInitTime,
				videoDuration, shuffle, selected };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(fields[i] == null ? "" : encode(fields[i].toString()));
		}
		return sb.toString();
	}

	/** Reads back what toString wrote. */
	public static Tone parse(String text) throws VideoTonezException {
		String[] f = text == null ? new String[0] : text.split(SEPARATOR, -1);
		if (f.length != 9) {
			throw new VideoTonezException("Invalid Tone Input String.");
		}
		try {
			Tone t = new Tone(ToneType.valueOf(f[0]));
			t.name = decode(f[1]);
			if (f[2].length() > 0) {
				t.videoPath = decode(f[2]);
			}
			t.soundPath = decode(f[3]);
			t.videoInitTime = Integer.parseInt(f[4]);
			t.soundInitTime = Integer.parseInt(f[5]);
			t.videoDuration = Integer.parseInt(f[6]);
			t.shuffle = Boolean.parseBoolean(f[7]);
			t.selected = Boolean.parseBoolean(f[8]);
			return t;
		} catch (IllegalArgumentException e) {
			throw new VideoTonezException("Invalid Tone Input String.");
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String value) {
		try {
			return value.length() == 0 ? null : URLDecoder.decode(value, ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
