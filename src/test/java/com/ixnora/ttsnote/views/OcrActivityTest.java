/*
 * Runs the OCR screen against a fake camera. A capture handler is registered so the button's
 * intent resolves. The test then writes a JPEG into the output file the intent names and delivers
 * a result as the camera would. Work finishes off the test thread, so waitFor polls while
 * advancing the main looper until the shown bitmap changes. A second test checks that opening the
 * screen leaves a stored preference untouched.
 */
package com.ixnora.ttsnote.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.TtsNoteApplication;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.db.DbHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The OCR screen: a photo from the camera is run through the engine (the stand-in finds no text). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrActivityTest {

    /**
     * Runs at most 300 rounds, each sleeping 10 ms of real time and advancing the main looper by
     * 20 ms, so about three seconds in all. It returns quietly when time runs out, leaving the
     * assertion that follows to report the failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Returns null while the image view has no drawable, and assumes any drawable that is set is a
     * BitmapDrawable.
     */
    private static Bitmap shown(OcrActivity ocr) {
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) ocr.findViewById(R.id.image_img)).getDrawable();
        return picture == null ? null : picture.getBitmap();
    }

    private static String text(OcrActivity ocr, int id) {
        return ((TextView) ocr.findViewById(id)).getText().toString();
    }

    @Test
    public void aPhotoIsShownWithTheEnginesResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, CommonTools.getStoragePermissionString());
        // Registers an activity for ACTION_IMAGE_CAPTURE so the package manager can resolve the
        // capture intent the screen sends.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The notes list would open this screen on a result of request 12, which nothing sends.
        OcrActivity ocr = Robolectric.buildActivity(OcrActivity.class).setup().get();
        // Once the model is loaded the bundled sample picture (120x80) is run.
        waitFor(() -> shown(ocr) != null);
        assertEquals(120, shown(ocr).getWidth());

        ocr.findViewById(R.id.album_run_btn).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(ocr).getNextStartedActivityForResult();
        // The file the screen expects is named by the last path segment of the URI it put in
        // EXTRA_OUTPUT.
        Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes the photo into the file it was given: one in the app's Pictures folder.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank 60 x 40 image, a different size from the 120 x 80 sample, so the change of
            // picture can be seen.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result data is null, so the screen has to read the photo from the file rather than
        // from the intent.
        shadowOf(ocr).receiveResult(shot.intent, Activity.RESULT_OK, null);
        waitFor(() -> shown(ocr).getWidth() == 60);

        assertEquals(40, shown(ocr).getHeight());
        assertEquals("", text(ocr, R.id.output_textView));
        assertEquals("Inference time: 0.0 ms", text(ocr, R.id.time_textView));
        // A null latest toast means no error was shown along the way.
        assertNull(ShadowToast.getTextOfLatestToast());

        // A camera that leaves no photo behind: the picture shown stays.
        ocr.findViewById(R.id.album_run_btn).performClick();
        shot = shadowOf(ocr).getNextStartedActivityForResult();
        // The file is deleted before the result arrives, so there is nothing to read. The width
        // must stay 60, and it is checked right away, with no wait.
        new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()).delete();
        shadowOf(ocr).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(60, shown(ocr).getWidth());
    }

    @Test
    public void openingTheOcrScreenKeepsTheAppsOtherSettings() {
        // The notes are sorted by when they were written.
        TtsNoteApplication.APP_PREFS.edit().putString("sorting_column", DbHelper.KEY_ID).commit();
        // commit writes at once, so the value is stored before the screen starts. If setup cleared
        // or overwrote it, the read below would give KEY_TITLE or some other value.
        Robolectric.buildActivity(OcrActivity.class).setup();

        assertEquals(DbHelper.KEY_ID, TtsNoteApplication.APP_PREFS.getString("sorting_column", DbHelper.KEY_TITLE));
    }
}
