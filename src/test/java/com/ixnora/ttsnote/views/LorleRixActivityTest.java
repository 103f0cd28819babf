/*
 * Drives the function-graph activity and its line-colour picker under Robolectric, with no real GL
 * driver. The class-level shadow replaces GLES20.glDrawElements so that short-index draws are
 * recorded into static fields. recordingGl supplies a proxy GL10 that stores the last vertex
 * array, so together they capture the mesh the renderer submits. The mesh test takes the renderer
 * out of the activity's GLSurfaceView, calls its callbacks on the test thread, and checks the
 * index count, the index range and the corner vertices. Other tests check that the wallpaper
 * renderer picks up the graphed function, and that the colour dialog reports a preview and then a
 * selection.
 */
package com.ixnora.ttsnote.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;

import com.ixnora.ttsnote.function.GLRender;
import com.ixnora.ttsnote.function.LorleRixWallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/** The graph screen: the surface mesh it hands to GL, and the line-colour picker it offers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LorleRixActivityTest.ShadowMeshDraw.class)
// Real text measuring, for the axis labels drawn with each frame.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LorleRixActivityTest {

    /** No GL renders here: the mesh draw call (short indices) is recorded instead. */
    @Implements(GLES20.class)
    public static class ShadowMeshDraw {
        /**
         * Static state shared between the proxy GL, the shadowed draw call and the test. It is not
         * reset between tests, so the mesh test zeroes count itself before drawing.
         */
        static FloatBuffer lastVertexPointer;
        static FloatBuffer vertices;
        static ShortBuffer indices;
        static int count;

        /**
         * Only draws with unsigned short indices are captured; any other index type leaves the
         * recorded values as they were. The vertices stored with them are whichever array the
         * proxy last saw in glVertexPointer, so they pair with this draw only if the pointer was
         * set before drawing.
         */
        @Implementation
        protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
            if (type == GL10.GL_UNSIGNED_SHORT) {
                ShadowMeshDraw.count = count;
                ShadowMeshDraw.indices = (ShortBuffer) indices;
                ShadowMeshDraw.vertices = lastVertexPointer;
            }
        }
    }

    /** A GL context that does nothing but remember the vertex array it was given. */
    private static GL10 recordingGl() {
        // The proxy implements GL11 as well as GL10, so a cast to GL11 on it succeeds. Every call
        // is swallowed. int and boolean results come back as 0 and false, because returning null
        // for a primitive return type would throw on unboxing; every other return type gets null.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] {GL10.class, GL11.class}, (proxy, method, args) -> {
                    if (method.getName().equals("glVertexPointer")) {
                        // Argument 3 of glVertexPointer(size, type, stride, pointer) is the buffer
                        // itself.
                        ShadowMeshDraw.lastVertexPointer = (FloatBuffer) args[3];
                    }
                    Class<?> type = method.getReturnType();
                    return type == int.class ? 0 : type == boolean.class ? false : null;
                });
    }

    /**
     * Searches the view tree depth-first and returns the first GLSurfaceView it meets, or null if
     * there is none.
     */
    private static GLSurfaceView surfaceIn(View v) {
        if (v instanceof GLSurfaceView) {
            return (GLSurfaceView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GLSurfaceView found = surfaceIn(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void meshOfXTimesYCoversTheVisibleRange() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LorleRixActivity.class)
                .putExtra("func", "x*y").putExtra("picture", "");
        LorleRixActivity graph = Robolectric.buildActivity(LorleRixActivity.class, intent).setup().get();
        // mRenderer is the GLSurfaceView's own field holding the renderer it was given. Reading it
        // lets the test call the callbacks directly instead of waiting on a GL thread.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(
                surfaceIn(graph.getWindow().getDecorView()), "mRenderer");

        GL10 gl = recordingGl();
        renderer.onSurfaceCreated(gl, null);
        // A 300 x 1000 surface gives an aspect ratio of 0.3, which is the width factor in the
        // expected half-range below.
        renderer.onSurfaceChanged(gl, 300, 1000);
        // The mesh is made at most every 40 ms, after a frame has been drawn.
        ShadowMeshDraw.count = 0;
        // The loop runs at most 50 frames, 10 ms apart, so about half a second in all. It ends as
        // soon as a short-index draw has been recorded.
        for (int i = 0; i < 50 && ShadowMeshDraw.count == 0; i++) {
            Thread.sleep(10);
            renderer.onDrawFrame(gl);
        }

        // The default foreground picture makes it a surface of triangles: 45 x 45 samples, two
        // triangles for each of the 44 x 44 cells.
        assertEquals(44 * 44 * 6, ShadowMeshDraw.count);
        // The largest index used must be the last of the 2025 vertices, so the draw spans the
        // whole grid and nothing beyond it.
        int max = 0;
        for (int i = 0; i < ShadowMeshDraw.count; i++) {
            max = Math.max(max, ShadowMeshDraw.indices.get(i));
        }
        assertEquals(45 * 45 - 1, max);

        // x and y run over the width seen at depth 15.5 through 45 degrees: 2 * 15.5 * tan(22.5)
        // high, times 300/1000 wide.
        float half = (float) (15.5 * Math.tan(Math.PI / 8) * 0.3);
        // tan(22.5 degrees) is about 0.4142, so half is about 15.5 x 0.4142 x 0.3 = 1.926, and x
        // and y each run from -1.926 to 1.926.
        FloatBuffer v = ShadowMeshDraw.vertices;
        // Vertices are laid out row by row, 45 to a row. Vertex 0 is the first corner, vertex 44
        // ends the first row with x at +half, and vertex 2024 is the opposite corner. At (-half,
        // -half), z = x*y is about 3.71.
        assertCorner(v, 0, -half, -half);
        assertCorner(v, 44, half, -half);
        assertCorner(v, 45 * 45 - 1, half, half);
    }

    @Test
    public void theWallpaperDrawsTheFunctionLastGraphed() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LorleRixActivity.class)
                .putExtra("func", "x*y/2").putExtra("picture", "");
        Robolectric.buildActivity(LorleRixActivity.class, intent).setup();

        // The wallpaper engine is created only after the activity has graphed x*y/2, and its
        // renderer's mFuncStr must hold that same text.
        WallpaperService.Engine engine = Robolectric.setupService(LorleRixWallpaper.class).onCreateEngine();
        GLRender renderer = ReflectionHelpers.getField(engine, "renderer");
        assertEquals("x*y/2", ReflectionHelpers.getField(renderer, "mFuncStr"));
    }

    /**
     * Vertices are packed as three floats each, x then y then z, so vertex n starts at index 3n. z
     * must equal x*y for the graphed function, within 1e-4.
     */
    private static void assertCorner(FloatBuffer v, int vertex, float x, float y) {
        assertEquals(x, v.get(vertex * 3), 1e-4f);
        assertEquals(y, v.get(vertex * 3 + 1), 1e-4f);
        assertEquals(x * y, v.get(vertex * 3 + 2), 1e-4f);
    }

    @Test
    public void colourPickerHandsBackTheChosenColour() {
        // Any plain activity can host the dialog, because the picker is a static method that is
        // handed its context.
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> heard = new ArrayList<>();
        // The listener records each callback as text, so the order and the exact colours can be
        // compared in one string.
        LorleRixActivity.showLineColorPickerDialog(settings, 0xFF000000, 0xFF2196F3,
                new LorleRixActivity.OnLineColorSelectedListener() {
                    @Override
                    public void onColorPreview(int color) {
                        heard.add("preview " + Integer.toHexString(color));
                    }

                    @Override
                    public void onColorSelected(int color) {
                        heard.add("selected " + Integer.toHexString(color));
                    }

                    @Override
                    public void onDefaultSelected() {
                        heard.add("default");
                    }

                    @Override
                    public void onCancel() {
                        heard.add("cancel");
                    }
                });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Swatches are found by their tag, which must be the colour as an Integer.
        View red = findTagged(shadowOf(dialog).getView(), 0xFFF44336);
        assertNotNull(red);
        // Clicking a swatch gives a preview and the positive button then confirms it. Idling the
        // main looper afterwards runs any work the dialog posted.
        red.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly two callbacks must arrive, in this order, and neither default nor cancel may
        // fire. Integer.toHexString prints lowercase with no 0x prefix, so 0xFFF44336 reads
        // fff44336.
        assertEquals("[preview fff44336, selected fff44336]", heard.toString());
    }

    private static View findTagged(View v, int color) {
        // Integer.equals is false for a null tag or a tag of another type, so untagged views never
        // match. The search is depth-first and returns the first match.
        if (Integer.valueOf(color).equals(v.getTag())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) v).getChildAt(i), color);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
