/*
 * Keeps counts of trashed, archived, playlist and uncategorized notes for the drawer as a single
 * EventBus subscriber. It recounts when first created and on each NotesUpdatedEvent, which
 * greenrobot EventBus delivers on a background thread through onEventAsync. After each recount it
 * posts NavigationUpdateReadyEvent carrying the toggle flag. Getters read the counts under
 * countsLock.
 */
package com.ixnora.ttsnote.models;

import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.event.NavigationUpdateReadyEvent;
import com.ixnora.ttsnote.event.NotesUpdatedEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

public class NavigationUpdate {
    int playlist;
    int uncategorized;
    int trashed;
    int archived;

    private final Object countsLock = new Object();

    private static NavigationUpdate instance = null;

    private NavigationUpdate(boolean toggle) {
        // Registration makes later NotesUpdatedEvent posts reach onEventAsync.
        EventBus.getDefault().register(this);

        update(toggle);
    }
    /**
     * The toggle only reaches the first recount; later calls return the existing instance and
     * ignore it.
     */
    public static NavigationUpdate getInstance(boolean toggle){
        if(instance == null){
            instance = new NavigationUpdate(toggle);
        }
        return instance;
    }

    /**
     * Trashed, archived and playlist are exclusive in that order of precedence, while
     * uncategorized is counted separately. For example, a trashed note with no category adds one
     * to trashed and one to uncategorized. A category id of 0 also counts as uncategorized.
     */
    public synchronized void update(boolean toggle){
        int playlist = 0;
        int uncategorized = 0;
        int trashed = 0;
        int archived = 0;

        List<Note> notes = DbHelper.getInstance().getAllNotes(false);
        for(int i = 0; i < notes.size(); i++) {
            if (notes.get(i).isTrashed()) {
                trashed++;
            } else if(notes.get(i).isArchived()){
                archived++;
            } else if (notes.get(i).inPlaylist()) {
                playlist++;
            }

            if (notes.get(i).getCategory() == null || notes.get(i).getCategory().getId().equals(0L)) {
                uncategorized++;
            }
        }
        // Counts are built in locals and only then copied under the lock, so a getter never reads
        // a half-finished count.
        synchronized (countsLock) {
            this.playlist = playlist;
            this.uncategorized = uncategorized;
            this.trashed = trashed;
            this.archived = archived;
        }
        // Posted after the counts are stored, so subscribers that call the getters see the new
        // values.
        EventBus.getDefault().post(new NavigationUpdateReadyEvent(toggle));
    }

    public void onEventAsync(NotesUpdatedEvent event){
        update(event.getToggle());
    }

    public int getArchived(){
        synchronized (countsLock) {
            return archived;
        }
    }
    public int getTrashed(){
        synchronized (countsLock) {
            return trashed;
        }
    }
    public int getPlaylist(){
        synchronized (countsLock) {
            return playlist;
        }
    }
    public int getUncategorized(){
        synchronized (countsLock) {
            return uncategorized;
        }
    }
}
