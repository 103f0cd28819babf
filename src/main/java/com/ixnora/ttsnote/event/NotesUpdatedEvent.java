package com.ixnora.ttsnote.event;

/**
 * EventBus event: notes were changed in a batch (archived, categorized, deleted, ...).
 */
public class NotesUpdatedEvent {
    private final boolean mToggle;

    public NotesUpdatedEvent(boolean toggle) {
        mToggle = toggle;
    }

    public boolean getToggle() {
        return mToggle;
    }
}
