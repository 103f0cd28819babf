/*
 * Exercises the annotation view inside a bare activity. Touch events draw an arrow, toJson and
 * loadFromJson must round-trip it to the identical string, and undo must leave the view empty. A
 * second test checks the labels returned for palette colours.
 */
package com.ixnora.ttsnote.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Annotations drawn over a note: saved as JSON, loaded back, undone; the pen's colours. */
@RunWith(RobolectricTestRunner.class)
public class NoteAnnotationViewTest {

    /**
     * Dispatches one synthetic event at (x, y) with no meta state. The event is recycled straight
     * after, because MotionEvent objects come from a pool.
     */
    private static void touch(NoteAnnotationView view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void anArrowSavedAndLoadedIsTheSameArrowAndUndoRemovesIt() throws Exception {
        Activity screen = Robolectric.setupActivity(Activity.class);
        NoteAnnotationView view = new NoteAnnotationView(screen);
        // The view gets a fixed 300 x 400 layout and the looper is idled, so the view has its size
        // before any touch arrives.
        screen.setContentView(view, new ViewGroup.LayoutParams(300, 400));
        shadowOf(Looper.getMainLooper()).idle();

        view.setTool(NoteAnnotationView.TOOL_ARROW);
        view.setDrawingEnabled(true);
        // The arrow runs from the down point to the up point; the move in between does not set an
        // end. So x1 is 40 and y2 is 250.
        touch(view, MotionEvent.ACTION_DOWN, 40, 50);
        touch(view, MotionEvent.ACTION_MOVE, 120, 150);
        touch(view, MotionEvent.ACTION_UP, 200, 250);

        String json = view.toJson();
        JSONObject arrow = new JSONObject(json).getJSONArray("items").getJSONObject(0);
        assertEquals("arrow", arrow.getString("type"));
        assertEquals(40, arrow.getDouble("x1"), 0);
        assertEquals(250, arrow.getDouble("y2"), 0);

        // The JSON is loaded into a second view that is never laid out, so its output must come
        // from the data alone.
        NoteAnnotationView loaded = new NoteAnnotationView(screen);
        loaded.loadFromJson(json);
        assertEquals(json, loaded.toJson());

        assertTrue(view.canUndo());
        view.undoLast();
        assertFalse(view.hasAnnotations());
        // With nothing left, toJson gives an empty string rather than an empty items list.
        assertEquals("", view.toJson());
    }

    @Test
    public void eachPaletteColourIsNamedForItself() {
        Activity screen = Robolectric.setupActivity(Activity.class);
        // The default pen is blue.
        assertEquals("蓝色", NoteAnnotationView.resolveStrokeColorLabel(screen, NoteAnnotationView.DEFAULT_STROKE_COLOR));
        assertEquals("黑色", NoteAnnotationView.resolveStrokeColorLabel(screen, 0xFF000000));
        assertEquals("红色", NoteAnnotationView.resolveStrokeColorLabel(screen, 0xFFFF0000));
    }
}
