/*
 * Writes a tiny two-frame GIF and shows it in a view, reading the centre pixel before and after
 * one frame's delay. A second test gives the view a file that is not a GIF, and a path that does
 * not exist.
 */
package com.ixnora.ttsnote.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Native graphics mode, so that drawing the view onto a Bitmap produces real pixels to read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifPreviewViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 2x1 GIF of two frames, 100 ms each: the first all red, the second all blue. */
    private static final byte[] RED_THEN_BLUE = {
            'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF,
            0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x04, 0x0A, 0,
            0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x4C, 0x0A, 0,
            0x3B
    };

    private static int centre(View v) {
        // The view must be laid out first, because a zero width or height makes createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // getPixel returns an ARGB colour int, compared whole with alpha in the top byte.
        return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }

    @Test
    public void playsTheFramesOfAGifInTurn() throws Exception {
        File gif = tmp.newFile("a.gif");
        Files.write(gif.toPath(), RED_THEN_BLUE);
        Activity screen = Robolectric.setupActivity(Activity.class);
        GifPreviewView view = new GifPreviewView(screen);

        assertTrue(view.setGifPath(gif.getPath()));
        screen.setContentView(view, new ViewGroup.LayoutParams(200, 100));
        // Runs what is queued on the main looper, so the view is laid out at 200 by 100 before it
        // is drawn.
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF0000FF, centre(view));
        // Moves the clock on by the 100 ms frame delay, which must bring the next frame up.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(0xFFFF0000, centre(view));
    }

    @Test
    public void refusesWhatIsNoGif() throws Exception {
        File notGif = tmp.newFile("b.gif");
        Files.write(notGif.toPath(), new byte[] {1, 2, 3});
        GifPreviewView view = new GifPreviewView(RuntimeEnvironment.getApplication());

        assertFalse(view.setGifPath(notGif.getPath()));
        // A path to a file that was never created is refused too.
        assertFalse(view.setGifPath(new File(tmp.getRoot(), "missing.gif").getPath()));
    }
}
