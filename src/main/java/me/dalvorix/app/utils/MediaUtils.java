/*
 * Keeps two static in-memory catalogues: videos, gathered from the MediaStore video table and then
 * from a recursive scan of the download folder, and mp3 tracks, gathered by a recursive scan of
 * external storage. Each update method clears its list, refills it and sorts it by file name
 * ignoring case, and both update methods are synchronized on the class. The getters hand out the
 * held list object itself, so callers see later updates and removals through it.
 */
package me.dalvorix.app.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import me.dalvorix.app.config.ConfigParams;

public class MediaUtils {

	/**
	 * Equality and hash use only the path, while ordering uses the file name, so two videos named
	 * alike in different folders sort as equal yet both stay in the list.
	 */
	public static class Video implements Comparable<Video> {

		public String path;
		public String name;
		/**
		 * Duration taken from the MediaStore row for queried videos; -1 for videos found only by
		 * the folder scan.
		 */
		public int duration;

		public Video(String path, int duration) {
			this.path = path;
			this.duration = duration;
			this.name = new File(path).getName();
		}

		public Video(String path) {
			this.path = path;
			this.duration = -1;
			this.name = new File(path).getName();
		}

		@Override
		public int compareTo(Video another) {
			// Any exception here, such as a null other video, is swallowed and the pair is treated
			// as equal, so sorting still completes.
			int result = 0;
			try {
				result = name.compareToIgnoreCase(another.name);
			} catch(Exception ex) {
			}
			return result;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((path == null) ? 0 : path.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Video other = (Video) obj;
			if (this.path == null) {
				if (other.path != null)
					return false;
			} else if (!this.path.equals(other.path))
				return false;
			return true;
		}
	}

	public static class SoundTrack implements Comparable<SoundTrack> {

		public String path;
		public String name;
		/**
		 * Starts false; each update builds new SoundTrack objects, so selections are lost whenever
		 * the list is rebuilt.
		 */
		public boolean selected;

		public SoundTrack(String path) {
			this.path = path;
			this.name = new File(path).getName();
		}

		@Override
		public int compareTo(SoundTrack another) {
			int result = 0;
			try {
				result = name.compareToIgnoreCase(another.name);
			} catch(Exception ex) {
			}
			return result;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	private static List<Video> videos = new LinkedList<MediaUtils.Video>();

    // Accepts mp4 and 3gp files and, as musicFilter does, non-hidden directories so the search
    // can recurse
    private static FileFilter videoFilter = new FileFilter() {
        public boolean accept(File file) {
            boolean fileOk = false;
            if (file.isFile() && (file.getName().toLowerCase().endsWith(".mp4") || file.getName().toLowerCase().endsWith(".3gp")))
                fileOk = true;
            // Directories whose name starts with a dot are rejected, so hidden folders are never
            // searched.
            return fileOk || (file.isDirectory() && !file.getName().startsWith("."));
        }
    };

	/**
	 * Removes only the first video with that path; the loop breaks right after removing so
	 * iteration does not go on over the changed list.
	 */
	public static void remove(String path) {
		for (Video v : videos) {
			if (v.path.equals(path)) {
				videos.remove(v);
				break;
			}
		}
	}

	public synchronized static void updateVideoList(ContentResolver contentResolver) {
		videos.clear();
		String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION };
		Cursor c = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		// A null cursor skips the loop; otherwise rows are read until moveToNext reports none
		// left.
		while (c != null) {
			if (c.moveToNext()) {
				// isFile in the filter fails for paths no longer on disk, so stale rows are
				// dropped along with files that are not mp4 or 3gp.
				if (videoFilter.accept(new File(c.getString(0)))) {
					Video v = new Video(c.getString(0), c.getInt(1));
					videos.add(v);
				}
			} else {
				break;
			}
		}
		if (c != null) {
			c.close();
		}
		// The scan runs after the query so a file already listed with its real duration is not
		// added again with -1, since contains matches on path.
		searchVideoFiles(ConfigParams.getDownloadFolder(), videos);
		Collections.sort(videos);
	}

	private static void searchVideoFiles(File f, List<Video> list) {
		if (f != null && f.isDirectory() && f.canRead()) {
			// The filter returns matching files and visible subfolders together; folders are
			// descended depth-first.
			File[] files = f.listFiles(videoFilter);
			for (File s : files) {
				if (s.isDirectory()) {
					searchVideoFiles(s, list);
				} else {
					Video v = new Video(s.getAbsolutePath());
					if (list.contains(v) == false) {
						list.add(v);
					}
				}
			}
		}
	}

	public static List<Video> getVideos() {
		return videos;
	}

	public static int getVideosCount() {
		return videos.size();
	}

	private static List<SoundTrack> sounds = new LinkedList<MediaUtils.SoundTrack>();

    // Accepts mp3 files and non-hidden directories so the search can recurse
    private static FileFilter musicFilter = new FileFilter() {
        public boolean accept(File file) {
            return (file.isFile() && (file.getName().toLowerCase().endsWith(".mp3"))) || (file.isDirectory() && !file.getName().startsWith("."));
        }
    };

	public synchronized static void updateSoundList(ContentResolver contentResolver) {
		sounds.clear();
		// Unlike videos, tracks come only from a recursive scan of external storage; the
		// MediaStore is not queried and no duplicate check is made.
		searchMusicFiles(Environment.getExternalStorageDirectory(), sounds);
		Collections.sort(sounds);
	}
		
	private static void searchMusicFiles(File f, List<SoundTrack> sounds) {
		if (f != null && f.isDirectory() && f.canRead()) {
			File[] files = f.listFiles(musicFilter);
			for (File s : files) {
				if (s.isDirectory()) {
					searchMusicFiles(s, sounds);
				} else {
					sounds.add(new SoundTrack(s.getAbsolutePath()));
				}
			}
		}
	}

	public static List<SoundTrack> getSounds() {
		return sounds;
	}

	public static int getSoundsCount() {
		return sounds.size();
	}

}
