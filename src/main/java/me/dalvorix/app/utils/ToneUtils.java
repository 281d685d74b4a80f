/*
 * Keeps one shared, sorted in-memory list of Tone objects, with one cursor for stepping forward
 * and back and another for cycling through tones flagged for shuffle. updateToneList rebuilds the
 * list by saving a Tone through ToneDAO for each video MediaUtils finds, then reloading everything
 * the DAO holds. getShuffleTone loads from the DAO on its own only when the list is empty. remove
 * deletes tones from the DAO, from storage and from the list. All state is static, so every caller
 * shares the list and both cursors.
 */
package me.dalvorix.app.utils;

import android.content.ContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.ToneDAO;

public class ToneUtils {

    /**
     * Kept sorted by Tone's natural order after each reload or add, and the stepping and shuffle
     * methods walk it in that order; getTones hands out this same live list.
     */
    private static List<Tone> tones = new LinkedList<Tone>();
    /**
     * Used only when the tone passed to nextTone or previousTone is not in the list.
     */
    private static int index = 0;
    /**
     * Where the next search for a shuffle-flagged tone starts.
     */
    private static int shufflePos = 0;

    /**
     * Returns the position of a tone equal to the given one, or -1 when none is listed.
     */
    private static int indexOf(Tone tone) {
        int found = tones.indexOf(tone);
        if (found == -1) {
            for (int i = 0; i < tones.size(); i++) {
                Tone t = tones.get(i);
                if (t.equals(tone)) {
                    return i;
                }
            }
        }
        return found;
    }

    /**
     * Steps one place forward from the given tone, or from the stored cursor if that tone is not
     * listed, and wraps at the end: with 3 tones and current at 2, index goes to 3 and then to 0.
     * Returns null only for an empty list.
     */
    public static synchronized Tone nextTone(Tone current) {
        int id = indexOf(current);
        if (id != -1) {
            index = id;
        }

        index++;

        if (index >= tones.size()) {
            index = 0;
        }

        // The stored index stays on the tone returned, as previousTone leaves it.
        return index < tones.size() ? tones.get(index) : null;
    }

    /**
     * Wraps backwards: with 3 tones and current at 0, index goes to -1 and then to 2; on an empty
     * list the cursor is set to 0 and null is returned.
     */
    public static synchronized Tone previousTone(Tone current) {
        int id = indexOf(current);
        if (id != -1) {
            index = id;
        }

        index--;

        if (index < 0) {
            index = tones.size() > 0 ? tones.size() - 1 : 0;
        }

        return index < tones.size() ? tones.get(index) : null;
    }

    /**
     * The reload takes every record in the DAO, not only the videos just scanned, so tones saved
     * some other way stay in the list.
     */
    public static synchronized void updateToneList(ToneDAO toneDAO, ContentResolver contentResolver) {
        MediaUtils.updateVideoList(contentResolver);

        List<MediaUtils.Video> videos = MediaUtils.getVideos();
        Tone t = null;
        for (MediaUtils.Video v : videos) {
            t = new Tone(v.path, v.duration);
            toneDAO.save(t);
        }

        synchronized (tones) {
            tones.clear();
            tones.addAll(toneDAO.getAll());
        }
        
        Collections.sort(tones); 
        
    }

    /**
     * Returns 0 for an empty list.
     */
    public static int countShuffle() {
        int count = 0;
        for (Tone t : tones) {
            if (t.isShuffle()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the next shuffle-flagged tone at or after the cursor and moves the cursor past it,
     * restarting once from 0 if none lies ahead. With 4 tones flagged at 1 and 3 and the cursor at
     * 0, it returns 1 (cursor 2), then 3 (cursor 0), then 1 again. Returns null when no tone is
     * flagged.
     */
    public static Tone getShuffleTone(ToneDAO toneDAO, ContentResolver contentResolver) {
        Tone res = null;

        if (tones.size() == 0) {
            tones.addAll(toneDAO.getAll());
            Collections.sort(tones);
        }

        if (tones.size() > 0) {

            while (shufflePos < tones.size() && !tones.get(shufflePos).isShuffle()) {
                shufflePos++;
            }
            if (shufflePos < tones.size()) {
                res = tones.get(shufflePos);
                shufflePos = (shufflePos + 1) % tones.size();
            } else {
                shufflePos = 0;

                while (shufflePos < tones.size() && !tones.get(shufflePos).isShuffle()) {
                    shufflePos++;
                }
                if (shufflePos < tones.size()) {
                    res = tones.get(shufflePos);
                } else {
                    res = null;
                }

                shufflePos = (shufflePos + 1) % tones.size();
            }

        }

        return res;
    }

    public static List<Tone> getTones() {
        return tones;
    }

    public static int getTonesCount() {
        return tones.size();
    }

    /**
     * Removing first means an equal tone is replaced rather than listed twice; the sort then
     * restores the list order.
     */
    public static void addOrReplaceTone(Tone tone) {
        tones.remove(tone);
        tones.add(tone);
        Collections.sort(tones);
    }

    /**
     * A custom tone loses only its DAO record. For any other tone, every listed tone with the same
     * video path loses its file and its record, and the default is cleared if it was one of them.
     * Returns the removed tones.
     */
    public static List<Tone> remove(Tone t, ToneDAO toneDAO, ConfigParams config) {
        List<Tone> remove = new ArrayList<Tone>();
        if (t.getType() == Tone.ToneType.CUSTOM_TONE) {
            if (t.equals(config.getDefaultVideoTone())) {
                // Igual al default actual
                config.removeDefaultVideoTone();
            }

            toneDAO.remove(t.getId());
            remove.add(t);
        } else {
            MediaUtils.remove(t.getVideoPath());

            for (Tone tt : tones) {
                if (tt.getVideoPath().equals(t.getVideoPath())) {
                    // Son iguales por lo tanto esta duplicado.
                    if (tt.equals(config.getDefaultVideoTone())) {
                        // Igual al default actual
                        config.removeDefaultVideoTone();
                    }

                    // An exception from deleting one file is swallowed so the other matches are
                    // still handled.
                    File f = new File(tt.getVideoPath());
                    try {
                        f.delete();
                    } catch (Exception e) {
                    }

                    toneDAO.remove(tt.getId());
                    remove.add(tt);
                }
            }

        }

        // Removal happens after the loop because removing from tones inside the for-each above
        // would throw ConcurrentModificationException.
        for (Tone tt : remove) {
            tones.remove(tt);
        }

        return remove;
    }
}
