package com.ixnora.ttsnote.db;

import android.content.Context;
import android.content.ContextWrapper;

import com.sp.ispeecher.Tools.FileBrowse;

import java.io.File;

/** Keeps the databases in the app's folder on storage, beside its other files, once it is known. */
public class DatabaseContext extends ContextWrapper {

    public DatabaseContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        if (FileBrowse.SD_APP_ROOT.isEmpty()) {
            return super.getDatabasePath(name);
        }
        File dir = new File(FileBrowse.SD_APP_ROOT);
        dir.mkdirs();
        return new File(dir, name);
    }
}
