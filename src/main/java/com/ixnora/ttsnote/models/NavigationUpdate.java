package com.ixnora.ttsnote.models;

import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.event.NavigationUpdateReadyEvent;
import com.ixnora.ttsnote.event.NotesUpdatedEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Singleton holding the drawer badge counts, recomputed whenever a NotesUpdatedEvent arrives.
 */
public class NavigationUpdate {
    int playlist;
    int uncategorized;
    int trashed;
    int archived;

    private static NavigationUpdate instance = null;

    private NavigationUpdate(boolean toggle) {
        // Stays registered for the lifetime of the singleton.
        EventBus.getDefault().register(this);

        update(toggle);
    }
    /**
     * toggle is used only for the first creation; later calls return the existing instance and
     * ignore it.
     */
    public static NavigationUpdate getInstance(boolean toggle){
        if(instance == null){
            instance = new NavigationUpdate(toggle);
        }
        return instance;
    }

    public void update(boolean toggle){
        playlist = 0;
        uncategorized = 0;
        trashed = 0;
        archived = 0;

        List<Note> notes = DbHelper.getInstance().getAllNotes(false);
        for(int i = 0; i < notes.size(); i++) {
            // Trashed, archived and playlist are mutually exclusive, checked in that order.
            // Uncategorized is counted independently, so it also includes trashed and archived
            // notes.
            if (notes.get(i).isTrashed()) {
                trashed++;
            } else if(notes.get(i).isArchived()){
                archived++;
            } else if (notes.get(i).inPlaylist()) {
                playlist++;
            }

            // A category id of 0 is treated the same as having no category.
            if (notes.get(i).getCategory() == null || notes.get(i).getCategory().getId().equals(0L)) {
                uncategorized++;
            }
        }
        EventBus.getDefault().post(new NavigationUpdateReadyEvent(toggle));
    }

    /**
     * EventBus runs onEventAsync on a background thread, keeping the database query off the
     * caller's thread.
     */
    public void onEventAsync(NotesUpdatedEvent event){
        update(event.getToggle());
    }

    public int getArchived(){
        return archived;
    }
    public int getTrashed(){
        return trashed;
    }
    public int getPlaylist(){
        return playlist;
    }
    public int getUncategorized(){
        return uncategorized;
    }
}
