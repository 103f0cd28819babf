package util;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.ixnora.ttsnote.NoteDetailActivity;
import com.ixnora.ttsnote.models.Note;

import common.ToastUtil;

/** Opens notes, shows short status messages, and holds the flags that keep overlays hidden. */
public class NoteLauncher {

    private static volatile boolean readingActive;
    private static volatile boolean videoVisible;
    private static volatile boolean running;

    public static void setReadingActive(boolean active) {
        readingActive = active;
    }

    public static void setVideoVisible(boolean visible) {
        videoVisible = visible;
    }

    /** Word bubbles stay hidden while reading is in progress or a video overlay shows. */
    public static boolean isOverlaySuppressed() {
        return readingActive || videoVisible;
    }

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean run) {
        running = run;
    }

    public static void show(String message) {
        ToastUtil.showToast(message);
    }

    /** Opens a word's note on the note screen, as the words list does. */
    public static void openNote(Activity activity, Note note) {
        Intent intent = new Intent(activity, NoteDetailActivity.class);
        intent.putExtra("note", (Parcelable) note);
        intent.putExtra("position", 0);
        intent.putExtra("intent_editmode", true);
        intent.putExtra("listmode", 1);
        activity.startActivityForResult(intent, 6);
    }

    /**
     * The dictionary form of an English word by its regular endings ("studies" gives "study",
     * "stopped" gives "stop", "making" gives "make"), or "" when it has none of them.
     */
    public static String baseForm(String word) {
        if (word == null) {
            return "";
        }
        String w = word.trim().toLowerCase(java.util.Locale.US);
        int n = w.length();
        if (n > 4 && w.endsWith("ies")) {
            return w.substring(0, n - 3) + "y";
        }
        if (n > 4 && (w.endsWith("ches") || w.endsWith("shes") || w.endsWith("sses") || w.endsWith("xes"))) {
            return w.substring(0, n - 2);
        }
        if (n > 3 && w.endsWith("s") && !w.endsWith("ss")) {
            return w.substring(0, n - 1);
        }
        if (n > 4 && w.endsWith("ied")) {
            return w.substring(0, n - 3) + "y";
        }
        if (n > 4 && w.endsWith("ed")) {
            return undouble(w.substring(0, n - 2));
        }
        if (n > 5 && w.endsWith("ing")) {
            return undouble(w.substring(0, n - 3));
        }
        return "";
    }

    /** "stopp" gives "stop"; "mak" gives "make". */
    private static String undouble(String stem) {
        int n = stem.length();
        if (n > 2 && stem.charAt(n - 1) == stem.charAt(n - 2) && "lsz".indexOf(stem.charAt(n - 1)) < 0) {
            return stem.substring(0, n - 1);
        }
        if (n > 2 && "aeiou".indexOf(stem.charAt(n - 2)) >= 0 && "aeiouwxy".indexOf(stem.charAt(n - 1)) < 0
                && "aeiou".indexOf(stem.charAt(n - 3)) < 0) {
            return stem + "e";
        }
        return stem;
    }
}
