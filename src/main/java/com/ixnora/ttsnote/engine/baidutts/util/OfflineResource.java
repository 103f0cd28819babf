package com.ixnora.ttsnote.engine.baidutts.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The offline engine's model files for one voice type ("F", "M", ...): a text model shared by all
 * voices and a speech model per voice. They ship in the app's assets under baidutts/ and are
 * copied to the app's files directory, where the SDK reads them. The constructor throws
 * IOException when an asset is absent or cannot be copied.
 */
public class OfflineResource {
    private static final String ASSET_DIR = "baidutts";
    private static final String TEXT_MODEL = "bd_etts_text.dat";

    private final String textFilename;
    private final String modelFilename;

    public OfflineResource(Context context, String voiceType) throws IOException {
        File dir = new File(context.getFilesDir(), ASSET_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        textFilename = copyAsset(context, TEXT_MODEL, dir);
        modelFilename = copyAsset(context, "bd_etts_speech_" + voiceType.toLowerCase(Locale.ROOT) + ".dat", dir);
    }

    /** Path of the text model file. */
    public String getTextFilename() {
        return textFilename;
    }

    /** Path of the voice's speech model file. */
    public String getModelFilename() {
        return modelFilename;
    }

    /** Copies assets/baidutts/name into dir unless a copy of the same size is there already. */
    private static String copyAsset(Context context, String name, File dir) throws IOException {
        File dest = new File(dir, name);
        try (InputStream in = context.getAssets().open(ASSET_DIR + "/" + name)) {
            int size = in.available();
            if (dest.length() == size && size > 0) {
                return dest.getAbsolutePath();
            }
            try (OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        }
        return dest.getAbsolutePath();
    }
}
