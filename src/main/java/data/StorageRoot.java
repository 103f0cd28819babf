package data;

import android.os.Environment;

import java.io.File;

/** The storage root, as the app's start-up work sets it for FileBrowse.SD_ROOT. */
public class StorageRoot {
    public static String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
}
