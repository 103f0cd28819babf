/*
 * Offers the same batch operations as NoteHelper, plus a loadAsync that runs a DbHelper query on a
 * new thread and posts the result as a NotesLoadedEvent. The query is chosen by name: args[0] is a
 * DbHelper method name and an optional args[1] is its single argument, both resolved by
 * reflection. update also logs the note row read back from the database after the write. Every
 * other method writes through DbHelper and then posts one NotesUpdatedEvent.
 */
package com.ixnora.ttsnote.utils;

import android.app.Activity;

import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.db.Category;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.event.NotesLoadedEvent;
import com.ixnora.ttsnote.event.NotesUpdatedEvent;
import com.ixnora.ttsnote.models.Note;

import de.greenrobot.event.EventBus;

import java.util.List;

public class NoteHelperWechat {
    public static void loadAsync(Object... args) {
        new Thread(() -> {
            // args needs at least one element, and its toString is used as the method name.
            String method = args[0].toString();
            List<Note> notes = null;
            DbHelper dbHelper = DbHelper.getInstance();

            // A null or absent second argument takes the no-argument branch.
            if (args.length >= 2 && args[1] != null) {
                Object param = args[1];
                // The parameter type is the argument's runtime class and must match exactly;
                // passing a Long finds query(Long) but not query(long) or query(Object).
                Class[] argTypes = new Class[]{param.getClass()};
                try {
                    // getDeclaredMethod sees only methods declared on DbHelper's own class, not
                    // inherited ones.
                    notes = (List<Note>) dbHelper.getClass().getDeclaredMethod(method, argTypes).invoke(dbHelper, argTypes[0].cast(param));
                } catch (Exception e) {
                    // On any lookup or invoke failure, notes stays null and the event below is
                    // still posted.
                    CommonTools.Log(e.toString());
                }
            } else {
                try {
                    notes = (List<Note>) dbHelper.getClass().getDeclaredMethod(method).invoke(dbHelper);
                } catch (Exception e) {
                    CommonTools.Log(e.toString());
                }
            }

            // Posted from the worker thread, possibly with null notes.
            EventBus.getDefault().post(new NotesLoadedEvent(notes, true));
        }).start();
    }

    public static void update(Note preNote, Note newNote, boolean updateTime, boolean newDatetime) {
        // 修改数据库
        // 注意如果参数isUpdateTime，指是否修改日期时间，设为true
        DbHelper.updateNote(preNote, updateTime);
        // The event is posted before the read-back query below runs.
        EventBus.getDefault().post(new NotesUpdatedEvent(newDatetime));


        // 查看更新结果
        CommonTools.Log("更新后的note: " + DbHelper.getNotes(DbHelper.getInstance().getDatabase(true), " WHERE creation = " + preNote.get_id(), true));
    }

    public static void archive(List<Note> notes, final boolean value) {
        for (Note note : notes) {
            DbHelper.getInstance().archiveNote(note, value);
        }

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
            note.setCategory(category);
            // false is passed as the update-time flag, as in NoteHelper.
            DbHelper.updateNote(note, false);
        }

        EventBus.getDefault().post(new NotesUpdatedEvent(true));
    }

    public static void delete(Activity activity, List<Note> notes) {
        int i = 0;
        for (Note n : notes) {
            // The dialog shows each title with its zero-based position before that note is deleted
            // by id.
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
            // The flag is set on the object as well as in the database.
            note.setTrashed(value);
            DbHelper.getInstance().trashNote(note, value);
            i++;
        }

        EventBus.getDefault().post(new NotesUpdatedEvent(true));
    }
}
