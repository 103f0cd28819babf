package com.ixnora.ttsnote.engine;

import com.ixnora.ttsnote.models.Note;

/**
 * EventBus event: the note at this list position changed. A list replaces its row with the note.
 */
public class NoteUpdatedEvent {
    private final Note mNote;
    private final int mPosition;

    public NoteUpdatedEvent(Note note, int position) {
        mNote = note;
        mPosition = position;
    }

    public Note GetNote() {
        return mNote;
    }

    public int GetPosition() {
        return mPosition;
    }
}
