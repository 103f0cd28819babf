package data;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixnora.ttsnote.TtsNoteApplication;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.models.Note;

import java.util.ArrayList;
import java.util.HashMap;

/** The word list and the functions list in the notes database, for the screens outside the lists. */
public class NoteRepository {

    static final String KEY_DIFFICULTY = "difficulty";
    private static final String[] SYNC_ACTIONS = {
            "tts_action_notes_sync", "tts_action_words_sync", "tts_action_funcs_sync"
    };

    /** The favourite words, each with its difficulty. */
    public static ArrayList<Note> getAllNotes() {
        HashMap<Long, Integer> difficulties = new HashMap<>();
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        try (Cursor cursor = db.rawQuery("SELECT " + DbHelper.KEY_FAVORWORDS_ID + "," + KEY_DIFFICULTY
                + " FROM " + DbHelper.TABLE_FAVORWORDS, null)) {
            while (cursor.moveToNext()) {
                difficulties.put(cursor.getLong(0), cursor.getInt(1));
            }
        }
        ArrayList<Note> words = DbHelper.getFavorWords();
        for (Note word : words) {
            Integer difficulty = difficulties.get(word.getCreation());
            word.setDifficulty(difficulty == null ? 0 : difficulty);
        }
        return words;
    }

    public static Iterable<Note> loadFavorNotes() {
        return getAllNotes();
    }

    public static void updateDifficulty(Note word, int difficulty) {
        DbHelper.getInstance().getDatabase(true).execSQL("UPDATE " + DbHelper.TABLE_FAVORWORDS + " SET "
                        + KEY_DIFFICULTY + " = ? WHERE " + DbHelper.KEY_FAVORWORDS_ID + " = ?",
                new Object[] {difficulty, word.getCreation()});
    }

    public static void deleteNote(Note word) {
        DbHelper.deleteFavorWord(word);
    }

    /** Saves a function of the grapher; its title is the function. */
    public static void saveNote(Note function) {
        DbHelper.updateFunction(function);
    }

    /** Tells the list of this mode (0 notes, 1 words, 2 functions) to load its items again. */
    public static void notifyChanged(int listMode, boolean reload) {
        if (reload && listMode >= 0 && listMode < SYNC_ACTIONS.length) {
            TtsNoteApplication.APP_CONTEXT.sendBroadcast(new Intent(SYNC_ACTIONS[listMode]));
        }
    }
}
