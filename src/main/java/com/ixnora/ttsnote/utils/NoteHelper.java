/*
 * Applies one change to each note in a list through DbHelper, then posts a single
 * NotesUpdatedEvent on the default EventBus so listeners refresh. The batch methods always pass
 * true to the event; update passes on the caller's newDatetime. delete and trash also update a
 * dialog message through CommonTools with each note's title and list position before its database
 * call. All work runs on the calling thread.
 */
package com.ixnora.ttsnote.utils;

import android.app.Activity;

import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.db.Category;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.event.NotesUpdatedEvent;
import com.ixnora.ttsnote.models.Note;

import de.greenrobot.event.EventBus;

import java.util.List;

public class NoteHelper {
    // 不执行任何操作
    public static void loadAsync(Object... args) {
    }

    /**
     * Only preNote is written to the database; newNote then receives its content and title, so the
     * caller's second copy stays in step.
     */
    public static void update(Note preNote, Note newNote, boolean updateTime, boolean newDatetime) {
        DbHelper.updateNote(preNote, updateTime);
        newNote.setContent(preNote.getContent());
        newNote.setTitle(preNote.getTitle());
        // Posted after the write, so subscribers that re-read the database see the new values.
        EventBus.getDefault()
                .post(new NotesUpdatedEvent(newDatetime));
    }

    public static void archive(List<Note> notes, final boolean value) {
        for (Note note : notes) {
            DbHelper.getInstance().archiveNote(note, value);
        }

        // One event per batch, not one per note.
        EventBus.getDefault().post(new NotesUpdatedEvent(true));
    }

    public static void playlist(List<Note> notes, final boolean value) {
        for (Note note : notes) {
            DbHelper.getInstance().PlaylistNote(note, value);
        }

        EventBus.getDefault().post(new NotesUpdatedEvent(true));
    }

    public static void categorize(List<Note> notes, Category category) {
        for (Note note : notes) {
            // The category is set on the object before it is saved, and false is passed as the
            // update-time flag.
            note.setCategory(category);
            DbHelper.updateNote(note, false);
        }

        EventBus.getDefault().post(new NotesUpdatedEvent(true));
    }

    public static void delete(Activity activity, List<Note> notes) {
        int i = 0;
        for (Note n : notes) {
            // i is the note's zero-based position; for example, the third note is reported as 2.
            CommonTools.SetDialogMessage(activity, n.getTitle(), i);
            DbHelper.getInstance().deleteNote(n.get_id());
            i++;
        }

        EventBus.getDefault().post(new NotesUpdatedEvent(true));
    }

    public static void trash(Activity activity, List<Note> notes, final boolean value) {
        int i = 0;
        for (Note note : notes) {
            CommonTools.SetDialogMessage(activity, note.getTitle(), i);
            // The flag is set on the in-memory note as well as in the database, so the caller's
            // list reflects the change.
            note.setTrashed(value);
            DbHelper.getInstance().trashNote(note, value);
            i++;
        }

        EventBus.getDefault().post(new NotesUpdatedEvent(true));
    }

}
