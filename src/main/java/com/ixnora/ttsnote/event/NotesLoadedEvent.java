package com.ixnora.ttsnote.event;

import com.ixnora.ttsnote.models.Note;

import java.util.List;

/**
 * EventBus event: an asynchronous notes load finished. notes is null when the load failed.
 */
public class NotesLoadedEvent {
    public List<Note> notes;
    /** The flag the poster passed along with the notes. */
    public boolean toggle;

    public NotesLoadedEvent(List<Note> notes, boolean toggle) {
        this.notes = notes;
        this.toggle = toggle;
    }
}
