package com.ixnora.ttsnote.views.filemanager;

/**
 * The file manager's current job: the folder being listed, whether a folder (not a file) is being
 * picked, and the name filter files must pass (see FileManager.checkFilters).
 */
public class FileQueue {

    private String mJobdir;
    private final boolean mFolderMode;
    private final String mFilter;

    public FileQueue(String jobdir, boolean folderMode, String filter) {
        mJobdir = jobdir;
        mFolderMode = folderMode;
        mFilter = filter;
    }

    public String getJobdir() {
        return mJobdir;
    }

    public void setJobdir(String jobdir) {
        mJobdir = jobdir;
    }

    public boolean getFolderMode() {
        return mFolderMode;
    }

    public String getFilter() {
        return mFilter;
    }
}
