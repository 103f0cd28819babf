package com.ixnora.ttsnote.event;

/**
 * EventBus event: the drawer's note counts were recomputed.
 */
public class NavigationUpdateReadyEvent {
    /** The flag of the NotesUpdatedEvent that caused the recount. */
    public final boolean toggle;

    public NavigationUpdateReadyEvent(boolean toggle) {
        this.toggle = toggle;
    }
}
