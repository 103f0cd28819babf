/*
 * Tests the pictures list under Robolectric with native graphics, so real bitmaps are encoded to
 * files and decoded by the app. Predictor from the OCR package is instrumented, and OneLineEngine
 * replaces its model calls, so each recognized picture yields one line naming its width and
 * height. Before each test the recognition table is cleared, credits are raised to at least 2000,
 * and a scan folder under the app's external files dir becomes the folder to recognize. The list
 * settings string is set before start() to pick which lists the main screen shows.
 */
package com.ixnora.ttsnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.paddle.lite.demo.ocr.OcrResultModel;
import com.baidu.paddle.lite.demo.ocr.Predictor;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.thread.ScanPicture;
import com.ixnora.ttsnote.views.PictureShowActivity;
import com.ixnora.ttsnote.views.camera.TakePhoteActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The pictures list (list type 4 of the main screen): a scan of the picture folder, a row opening
 * its picture, and a photo taken from the notes list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.baidu.paddle.lite.demo.ocr", shadows = PicturesTest.OneLineEngine.class)
public class PicturesTest {

    /**
     * The OCR engine as on a device, which the stand-in is not: it reads one line off each
     * picture, here the picture's size.
     */
    @Implements(Predictor.class)
    public static class OneLineEngine {
        /**
         * Kept from setInputImage, so runModel and GetResults see the last picture fed in.
         */
        private Bitmap image;

        @Implementation
        protected void setInputImage(Bitmap image) {
            this.image = image;
        }

        @Implementation
        protected boolean runModel() {
            // Succeeds only once an image has been set.
            return image != null;
        }

        @Implementation
        protected ArrayList<OcrResultModel> GetResults() {
            ArrayList<OcrResultModel> lines = new ArrayList<>();
            // One line whose text is width "x" height, such as "60x20" for a 60 by 20 picture,
            // boxed from the top left corner to the bottom right.
            lines.add(new OcrResultModel(image.getWidth() + "x" + image.getHeight(),
                    List.of(new Point(0, 0), new Point(image.getWidth(), image.getHeight()))));
            return lines;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;
    private MainScreen main;

    /** The app's state (settings, database) stays for the process, from test to test. */
    @Before
    public void pictureFolder() {
        DbHelper.clearRecognize();
        int credits = PrefsHelper.getInstance().GetTotalString();
        // Tops the total up to 2000 at least: with 1500 left, 500 are added; with more, nothing
        // changes.
        if (credits < 2000) {
            PrefsHelper.getInstance().IncreaseTotal(2000 - credits);
        }
        folder = new File(app.getExternalFilesDir(null), "scan");
        // Created before it is set as the folder to recognize.
        folder.mkdirs();
        PrefsHelper.getInstance().SetRecognizeFolders(folder.getPath());
    }

    private static void picture(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An all-transparent bitmap of the given size, always saved as JPEG whatever the
            // extension, so tall.png holds JPEG bytes.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Opens the main screen with only the pictures list (and settings). */
    private void picturesList() throws Exception {
        // The 1 at index 4 of the settings string turns on list type 4 alone.
        PrefsHelper.getInstance().SetListSettings("0000100");
        main = MainScreen.start();
    }

    private String scanButton() {
        // The scan button's label tells a running scan from an idle one; the tests wait for it to
        // read 扫描 again.
        return ((TextView) main.activity.findViewById(R.id.title_button_0)).getText().toString();
    }

    @Test
    public void aFolderOfTwoPicturesScansIntoTwoRowsAndChargesTheCredits() throws Exception {
        File wide = new File(folder, "wide.jpg");
        File tall = new File(folder, "tall.png");
        picture(wide, 60, 20);
        picture(tall, 20, 40);
        picturesList();
        int credits = PrefsHelper.getInstance().GetTotalString();

        main.pressTitle("扫描");
        // Waits for two rows and the idle label, so that the scan has ended.
        main.waitFor(() -> main.rows().split("\\|").length == 2 && scanButton().equals("扫描"));

        assertTrue(main.rows(), main.rows().contains(wide.getPath() + "|"));
        assertTrue(main.rows(), main.rows().contains(tall.getPath() + "|"));
        // The stored content is parsed with ScanPicture.getString; element 1 is the recognized
        // text, here the engine's "60x20" followed by two spaces.
        assertEquals("60x20  ", ScanPicture.getString(DbHelper.getItem(DbHelper.TABLE_RECOGNIZE, wide.getPath()).get(0).getContent(), false, -1)[1]);
        // Scanning the two pictures must take exactly 20 credits.
        assertEquals(credits - 20, PrefsHelper.getInstance().GetTotalString());
    }

    @Test
    public void withNoCreditsLeftTheScanStopsBeforeThePictures() throws Exception {
        picture(new File(folder, "page.jpg"), 40, 30);
        picturesList();
        // Consumes the whole total, leaving zero before the scan starts.
        PrefsHelper.getInstance().Consume(PrefsHelper.getInstance().GetTotalString());

        main.pressTitle("扫描");
        main.waitFor(() -> ShadowToast.showedToast("剩余水滴不足,请点击广告获取水滴") && scanButton().equals("扫描"));

        assertTrue(ShadowToast.showedToast("剩余水滴不足,请点击广告获取水滴"));
        // The next scan starts again from the first picture.
        assertEquals("扫描", scanButton());
        // The scan position is back at 0 and nothing was stored, so no picture was read.
        assertEquals(0, PrefsHelper.getInstance().GetRecognizePos());
        assertTrue(DbHelper.getRecognizes().isEmpty());
        assertEquals(0, PrefsHelper.getInstance().GetTotalString());
    }

    @Test
    public void aPictureRowOpensItsPictureWithItsText() throws Exception {
        File page = new File(folder, "page.jpg");
        picture(page, 40, 30);
        Note row = new Note();
        row.setTitle(page.getPath());
        // The content holds the modified time, the text and the four corners of the 40 by 30
        // picture, each part ended by ღ; the title is the picture's path.
        row.setContent(page.lastModified() + "ღ床前明月光ღ0,0;40,0;40,30;0,30ღ");
        DbHelper.updateRecognize(row);
        picturesList();
        ListView list = main.list();

        Intent opened = null;
        // Up to two taps, stopping once an activity starts, since on the notes list a first tap
        // can only highlight the row.
        for (int tap = 0; tap < 2 && opened == null; tap++) {
            list.performItemClick(list.getChildAt(0), 0, 0);
            main.settle();
            opened = shadowOf(main.activity).getNextStartedActivity();
        }
        ActivityController<PictureShowActivity> show = Robolectric.buildActivity(PictureShowActivity.class, opened).setup();
        ImageView image = show.get().findViewById(R.id.picture_image);
        // Waits for the picture to load; its width of 40 shows that the file written above is the
        // one displayed.
        main.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals("床前明月光", ((TextView) show.get().findViewById(R.id.picture_text)).getText().toString());
    }

    @Test
    public void aPictureTakenIsSavedForTheScanAndReturnsToTheList() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The settings string shows the first two lists; the notes rows are recorded so the test
        // can check the photo adds none.
        PrefsHelper.getInstance().SetListSettings("1100000");
        main = MainScreen.start();
        String notes = main.rows();

        main.pressTitle("拍照");
        ShadowActivity.IntentForResult take = shadowOf(main.activity).getNextStartedActivityForResult();
        ActivityController<TakePhoteActivity> camera = Robolectric.buildActivity(TakePhoteActivity.class, take.intent).setup();
        // TakePhoteActivity in turn starts the camera for a result, passing the output file's Uri
        // in EXTRA_OUTPUT.
        ShadowActivity.IntentForResult shot = shadowOf(camera.get()).getNextStartedActivityForResult();
        // The host's camera writes a photo of a sheet of paper on a desk into the file it was given.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 200 by 160 dark gray photo with a white rectangle from (40,30) to (160,130).
        Bitmap photo = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        Canvas desk = new Canvas(photo);
        desk.drawColor(Color.DKGRAY);
        desk.clipRect(40, 30, 160, 130);
        desk.drawColor(Color.WHITE);
        // The file is placed in the external Pictures dir and matched to the Uri only by its last
        // path segment.
        try (FileOutputStream out = new FileOutputStream(
                new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera.get()).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // Waits until the camera screen has finished before passing its result to the main screen.
        main.waitFor(() -> camera.get().isFinishing());
        shadowOf(main.activity).receiveResult(take.intent, shadowOf(camera.get()).getResultCode(),
                shadowOf(camera.get()).getResultIntent());
        main.settle();

        assertEquals(5, take.requestCode);
        String saved = shadowOf(camera.get()).getResultIntent().getStringExtra(TakePhoteActivity.EXTRA_PICTURE_PATH);
        // The saved photo is in the scan folder, where the next scan will find it.
        assertEquals(folder, new File(saved).getParentFile());
        assertNotNull(BitmapFactory.decodeFile(saved));
        // The notes rows are unchanged by the photo.
        assertEquals(notes, main.rows());
    }
}
