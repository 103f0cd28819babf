package com.ixnora.ttsnote.function;

import android.graphics.Bitmap;

import com.ixnora.ttsnote.common.CommonTools;

import java.io.File;

/**
 * Files of the function grapher under /mnt/sdcard/Func3D/ (made by LorleRixMain).
 */
public class FileUse {
    public static final String TEMP_PATH = "/mnt/sdcard/Func3D/Temp/";

    /** Empties the temporary picture folder; the folder itself stays. */
    public static void ClearTempPicture() {
        File[] files = new File(TEMP_PATH).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    public static void ImageSave(Bitmap bitmap, String path) {
        CommonTools.SaveBitmap(bitmap, path);
    }
}
