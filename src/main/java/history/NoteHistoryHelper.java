package history;

import com.ixnora.ttsnote.TtsNoteApplication;

import diff.TextDiffUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.Logger;

/**
 * The saved versions of each note, kept as a JSON array in files/note_history/<note id>.json,
 * oldest first.
 */
public class NoteHistoryHelper {

    public static class HistoryRecord {
        public long id;
        public String title;
        public String content;
        public long timestamp;
    }

    public static String normalize(String text) {
        return TextDiffUtils.normalize(text);
    }

    /**
     * Whether the current version stands apart from the previous one: true when the titles or the
     * contents differ after normalize. NoteHistoryActivity keeps a version only when this holds for
     * it and the version before it, and tags the version for which it fails against the note's
     * current text.
     */
    public static boolean isDuplicate(String prevTitle, String curTitle, String prevContent, String curContent) {
        return !normalize(prevTitle).equals(normalize(curTitle))
                || !normalize(prevContent).equals(normalize(curContent));
    }

    /** The note's versions, newest first. */
    public static ArrayList<HistoryRecord> loadHistory(long noteId) {
        ArrayList<HistoryRecord> records = read(noteId);
        ArrayList<HistoryRecord> newestFirst = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            newestFirst.add(records.get(i));
        }
        return newestFirst;
    }

    /** Saves a version of the note unless it repeats the last one saved. */
    public static void saveVersion(long noteId, String title, String content) {
        ArrayList<HistoryRecord> records = read(noteId);
        HistoryRecord last = records.isEmpty() ? null : records.get(records.size() - 1);
        if (last != null && !isDuplicate(last.title, title, last.content, content)) {
            return;
        }
        HistoryRecord record = new HistoryRecord();
        record.id = last == null ? 1 : last.id + 1;
        record.title = title == null ? "" : title;
        record.content = content == null ? "" : content;
        record.timestamp = System.currentTimeMillis();
        records.add(record);
        write(noteId, records);
    }

    /** Deletes the versions whose ids are listed and returns how many went. */
    public static int deleteRecords(long noteId, ArrayList ids) {
        ArrayList<HistoryRecord> records = read(noteId);
        ArrayList<HistoryRecord> kept = new ArrayList<>();
        for (HistoryRecord record : records) {
            if (!ids.contains(record.id)) {
                kept.add(record);
            }
        }
        int count = records.size() - kept.size();
        if (count > 0) {
            write(noteId, kept);
        }
        return count;
    }

    private static File fileOf(long noteId) {
        File dir = new File(TtsNoteApplication.APP_CONTEXT.getFilesDir(), "note_history");
        return new File(dir, noteId + ".json");
    }

    private static ArrayList<HistoryRecord> read(long noteId) {
        ArrayList<HistoryRecord> records = new ArrayList<>();
        File file = fileOf(noteId);
        if (!file.exists()) {
            return records;
        }
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                HistoryRecord record = new HistoryRecord();
                record.id = item.getLong("id");
                record.title = item.optString("title", "");
                record.content = item.optString("content", "");
                record.timestamp = item.optLong("ts", 0L);
                records.add(record);
            }
        } catch (IOException | JSONException e) {
            Logger.logError(e);
        }
        return records;
    }

    private static void write(long noteId, List<HistoryRecord> records) {
        File file = fileOf(noteId);
        try {
            JSONArray array = new JSONArray();
            for (HistoryRecord record : records) {
                JSONObject item = new JSONObject();
                item.put("id", record.id);
                item.put("title", record.title);
                item.put("content", record.content);
                item.put("ts", record.timestamp);
                array.put(item);
            }
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Logger.logError(e);
        }
    }
}
