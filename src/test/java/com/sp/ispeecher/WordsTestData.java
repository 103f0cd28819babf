package com.sp.ispeecher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.ixnora.ttsnote.ProcessThread;
import com.sp.ispeecher.Tools.FileBrowse;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The words tests' data: the started app's storage and small StarDict dictionaries. */
public final class WordsTestData {

    private WordsTestData() {
    }

    /**
     * Waits for the start-up work the app began (ProcessThread) and sets the storage paths as it
     * does, as with the external storage mounted, so the word files land in the test's storage
     * (not in the working folder).
     */
    public static void appStarted() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ProcessThread) {
                t.join(20000);
            }
        }
        // A device with one external storage volume (Environment.isExternalStorageManager reads it).
        ShadowEnvironment.addExternalDir("emulated");
        String state = Environment.getExternalStorageState();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileBrowse.RootPath(RuntimeEnvironment.getApplication(),
                Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator);
        ShadowEnvironment.setExternalStorageState(state);
    }

    /**
     * Writes name.ifo, name.idx and name.dict into dir: a StarDict dictionary of the given
     * word/translation pairs (in StarDict order), one plain-text field an entry.
     */
    public static void writeDictionary(File dir, String name, String... wordsAndTrans) throws IOException {
        dir.mkdirs();
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        ByteArrayOutputStream dict = new ByteArrayOutputStream();
        for (int i = 0; i < wordsAndTrans.length; i += 2) {
            byte[] trans = wordsAndTrans[i + 1].getBytes(StandardCharsets.UTF_8);
            idx.write(wordsAndTrans[i].getBytes(StandardCharsets.UTF_8));
            idx.write(0);
            idx.write(bigEndian(dict.size()));
            idx.write(bigEndian(trans.length));
            dict.write(trans);
        }
        String ifo = "StarDict's dict ifo file\nversion=2.4.2\nwordcount=" + wordsAndTrans.length / 2
                + "\nidxfilesize=" + idx.size() + "\nbookname=" + name + "\nsametypesequence=m\n";
        Files.write(new File(dir, name + ".ifo").toPath(), ifo.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, name + ".idx").toPath(), idx.toByteArray());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".dict"))) {
            dict.writeTo(out);
        }
    }

    private static byte[] bigEndian(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    /**
     * Runs the main looper, its clock going along with the real one, until the condition holds;
     * for at most ten seconds.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
