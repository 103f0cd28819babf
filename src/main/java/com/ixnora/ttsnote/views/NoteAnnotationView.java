/*
 * A transparent Android view that draws circles, arrows, lines, waves and text labels over other
 * content, and lets the user create, select, resize, edit and delete them by touch. All shapes
 * live in one list whose order is the drawing order; the touch handler adds to it, and onDraw
 * renders it. Each shape keeps the view size at creation, so it stretches when the view resizes.
 * Every edit first saves the whole drawing as a JSON string on an undo stack, and the same format
 * is used by toJson and loadFromJson. Text placement and editing are handed to a listener, which
 * calls back into addTextAnnotation or updateTextAnnotation.
 */
package com.ixnora.ttsnote.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.ixnora.ttsnote.R;

import prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteAnnotationView extends View {

    /**
     * Tool names double as the "type" value written by serialize and read by loadShapes, so
     * renaming one stops saved shapes of that kind from matching it on load.
     */
    public static final String TOOL_CIRCLE = "circle";
    public static final String TOOL_ARROW = "arrow";
    public static final String TOOL_LINE = "line";
    public static final String TOOL_WAVE = "wave";
    public static final String TOOL_TEXT = "text";
    public static final int DEFAULT_STROKE_COLOR = 0xFF42A5F5;

    /**
     * onRequestTextPlacement fires on a short tap in an empty spot while the text tool is active,
     * and onRequestTextEdit fires on a short tap on a text shape that was already selected; the
     * listener is expected to collect text and call addTextAnnotation or updateTextAnnotation.
     */
    public interface OnTextInteractionListener {
        void onRequestTextPlacement(float x, float y);
        void onRequestTextEdit(int shapeIndex, String currentText);
    }

    /**
     * Coordinates are in the space of width by height, the view size when the shape was made;
     * drawing multiplies them by current size over stored size, and a stored size of zero means
     * scale 1. A color of 0 means "use the current stroke color" when drawing or serializing.
     */
    private static class Shape {
        String type;
        float x1;
        float y1;
        float x2;
        float y2;
        float width;
        float height;
        int color;
        String text;
        float textScale = 1f;
    }

    // Label resources, matching paletteColors by index.
    private static final int[] paletteLabelRes = {
            R.string.annotation_color_red,
            R.string.annotation_color_orange,
            R.string.annotation_color_yellow,
            R.string.annotation_color_blue,
            R.string.annotation_color_black
    };
    /**
     * Must stay the same length and order as paletteLabelRes, because getPaletteColor and
     * getPaletteLabelRes share one index and resolveStrokeColorLabel pairs them by position.
     */
    private static final int[] paletteColors = {
            0xFFE53935,
            0xFFFF9800,
            0xFFFFC107,
            DEFAULT_STROKE_COLOR,
            0xFF212121
    };

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * List order is z-order: later shapes are drawn on top, and findShapeAt scans from the end so
     * the topmost shape wins a tap.
     */
    private final List<Shape> shapes = new ArrayList<>();
    /**
     * Both stacks hold full serialized drawings, newest last; an empty string stands for a drawing
     * with no shapes, since serialize returns "" then and loadShapes clears the list on it.
     */
    private final List<String> undoStack = new ArrayList<>();
    private final List<String> redoStack = new ArrayList<>();
    private String tool = TOOL_CIRCLE;
    private int strokeColor = DEFAULT_STROKE_COLOR;
    private boolean drawingEnabled;
    private boolean deleteMode;
    /**
     * Index into shapes of the shape showing handles, or -1 for none; any change to the list must
     * keep it in range or reset it.
     */
    private int selectedIndex = -1;
    /**
     * 0 means no handle is being dragged, 1 the start point (x1, y1), 2 the end point (x2, y2), as
     * returned by hitHandle.
     */
    private int dragHandle = 0;

    /**
     * The shape being drawn during a drag; it is not in shapes until ACTION_UP finds it large
     * enough.
     */
    private Shape pendingShape;
    private Runnable annotationsChangedListener;
    private OnTextInteractionListener textInteractionListener;
    /**
     * Where the current gesture started, used to tell a tap (under dp(12) of movement) from a
     * drag.
     */
    private float touchDownX;
    private float touchDownY;
    private boolean pendingTextEdit = false;
    private int pressedIndex = -1;
    /**
     * Drawing as it was before a handle drag, pushed to undo only if the drag actually changed
     * something.
     */
    private String snapshotBeforeDrag = null;
    private boolean dragChanged = false;

    public NoteAnnotationView(Context context) {
        super(context);
        init();
    }

    public NoteAnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Static palette accessors for toolbar UIs; indexes run from 0 to getPaletteSize() - 1 and go
     * out of bounds otherwise.
     */
    public static int getPaletteSize() {
        return paletteColors.length;
    }

    public static int getPaletteColor(int index) {
        return paletteColors[index];
    }

    public static int getPaletteLabelRes(int index) {
        return paletteLabelRes[index];
    }

    /** Returns the opaque color, or the fallback when that color is too light. **/
    public static int resolveToolbarLabelTextColor(int textColor, int fallbackColor) {
        int opaque = textColor | 0xFF000000;
        double luminance = (0.299 * Color.red(opaque)
                + 0.587 * Color.green(opaque)
                + 0.114 * Color.blue(opaque)) / 255.0;
        if (luminance >= 0.82) {
            return fallbackColor;
        }
        return opaque;
    }

    /**
     * Any input ends up as one of the palette entries. Alpha is set to full first, so 0x0042A5F5
     * matches DEFAULT_STROKE_COLOR exactly. Otherwise the entry with the smallest squared RGB
     * distance wins; the strict less-than keeps the earlier entry on a tie.
     */
    public static int normalizeStrokeColor(int color) {
        int opaque = color | 0xFF000000;
        for (int candidate : paletteColors) {
            if (candidate == opaque) {
                return candidate;
            }
        }
        int best = paletteColors[0];
        long bestDistance = Long.MAX_VALUE;
        for (int candidate : paletteColors) {
            long distance = colorDistanceSquared(opaque, candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Normalizes the color the same way setStrokeColor does, then returns the string resource that
     * sits at the same palette index.
     */
    public static String resolveStrokeColorLabel(Context context, int color) {
        int normalizedColor = normalizeStrokeColor(color);
        for (int i = 0; i < paletteColors.length; i++) {
            if (paletteColors[i] == normalizedColor) {
                return context.getString(paletteLabelRes[i]);
            }
        }
        return context.getString(R.string.annotation_color_black);
    }

    /**
     * Squared Euclidean distance over red, green and blue, with alpha ignored; channel differences
     * of 3, 4 and 0 give 25.
     */
    private static long colorDistanceSquared(int firstColor, int secondColor) {
        int redDelta = Color.red(firstColor) - Color.red(secondColor);
        int greenDelta = Color.green(firstColor) - Color.green(secondColor);
        int blueDelta = Color.blue(firstColor) - Color.blue(secondColor);
        return (long) redDelta * redDelta
                + (long) greenDelta * greenDelta
                + (long) blueDelta * blueDelta;
    }

    /**
     * Reads the saved stroke color through normalizeStrokeColor, so a stored value outside the
     * palette snaps to its nearest entry. Called by both constructors before any drawing.
     */
    private void init() {
        strokeColor = normalizeStrokeColor(PreferenceStore.getInt(PreferenceStore.STROKE_COLOR_KEY, DEFAULT_STROKE_COLOR));
        applyStrokeColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(3));
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        handleFillPaint.setColor(Color.WHITE);
        handleFillPaint.setStyle(Paint.Style.FILL);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(dp(2));

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(dp(18));

        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(dp(2));

        // Needed because a plain View skips onDraw unless told otherwise; clickable stays off
        // until a mode is enabled, so touches fall through to content below.
        setWillNotDraw(false);
        setClickable(false);
    }
    /**
     * The handle outline uses the stroke color, so the two are set together.
     */
    private void applyStrokeColor(int color) {
        strokePaint.setColor(color);
        handlePaint.setColor(color);
    }

    public void setOnAnnotationsChangedListener(Runnable listener) {
        annotationsChangedListener = listener;
    }

    public void setOnTextInteractionListener(OnTextInteractionListener listener) {
        textInteractionListener = listener;
    }

    /**
     * Names other than the five tool constants are ignored. A valid switch drops any drag in
     * progress and the selection, so handles from the old tool don't linger.
     */
    public void setTool(String toolName) {
        if (!TOOL_CIRCLE.equals(toolName) && !TOOL_ARROW.equals(toolName)
                && !TOOL_LINE.equals(toolName) && !TOOL_WAVE.equals(toolName)
                && !TOOL_TEXT.equals(toolName)) {
            return;
        }
        tool = toolName;
        resetDragState();
        clearSelection();
        invalidate();
    }

    public String getTool() {
        return tool;
    }

    /**
     * Drawing and delete mode exclude each other: turning drawing on clears delete mode here, and
     * setDeleteMode clears drawing. Turning drawing off discards any half-made shape and the
     * selection.
     */
    public void setDrawingEnabled(boolean enabled) {
        if (drawingEnabled == enabled) {
            return;
        }
        drawingEnabled = enabled;
        if (enabled) {
            deleteMode = false;
        }
        if (!enabled) {
            resetDragState();
            clearSelection();
        }
        updateClickable();
        invalidate();
    }

    /**
     * Enabling delete mode sets drawingEnabled directly, bypassing setDrawingEnabled, so its
     * early-return check and side effects are not involved.
     */
    public void setDeleteMode(boolean enabled) {
        if (deleteMode == enabled) {
            return;
        }
        deleteMode = enabled;
        if (enabled) {
            drawingEnabled = false;
            resetDragState();
            clearSelection();
        }
        updateClickable();
        invalidate();
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public boolean isDrawingEnabled() {
        return drawingEnabled;
    }

    /**
     * The normalized color is saved to preferences, so the next view built by init starts with it.
     * Existing shapes keep their own stored colors; only shapes with color 0 and new ones pick up
     * the change.
     */
    public void setStrokeColor(int color) {
        strokeColor = normalizeStrokeColor(color);
        applyStrokeColor(strokeColor);
        PreferenceStore.putInt(PreferenceStore.STROKE_COLOR_KEY, strokeColor);
        invalidate();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public boolean hasAnnotations() {
        return !shapes.isEmpty();
    }

    /**
     * A single undo step brings the whole cleared drawing back; on an empty drawing nothing is
     * pushed and no listener fires.
     */
    public void clearAnnotations() {
        if (!hasAnnotations()) {
            return;
        }
        pushUndo(serialize());
        shapes.clear();
        clearSelection();
        notifyChanged();
        invalidate();
    }

    public void clearSelection() {
        if (selectedIndex == -1 && dragHandle == 0) {
            return;
        }
        selectedIndex = -1;
        dragHandle = 0;
        invalidate();
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /**
     * Removes only the topmost shape under the point; the drawing is saved to undo first, and
     * false means nothing was hit.
     */
    public boolean deleteShapeAt(float x, float y) {
        int shape = findShapeAt(x, y);
        if (shape < 0) {
            return false;
        }
        pushUndo(serialize());
        shapes.remove(shape);
        clearSelection();
        notifyChanged();
        invalidate();
        return true;
    }

    /**
     * Replaces the drawing and wipes both history stacks, so undo cannot return to what was shown
     * before the load. It does not call notifyChanged.
     */
    public void loadFromJson(String json) {
        loadShapes(json);
        undoStack.clear();
        redoStack.clear();
        resetDragState();
        invalidate();
    }

    public String toJson() {
        return serialize();
    }

    /**
     * Blank text is ignored, and so is a call before the view has a size, because the shape
     * records the current width and height as its reference size. The text is placed with its
     * top-left at (x, y), given scale 1, and selected.
     */
    public void addTextAnnotation(String text, float x, float y) {
        if (TextUtils.isEmpty(text) || text.trim().isEmpty() || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        pushUndo(serialize());
        Shape shape = new Shape();
        shape.type = TOOL_TEXT;
        shape.text = text.trim();
        shape.color = strokeColor;
        shape.x1 = x;
        shape.y1 = y;
        shape.textScale = 1f;
        shape.width = getWidth();
        shape.height = getHeight();
        updateTextBounds(shape);
        shapes.add(shape);
        selectedIndex = shapes.size() - 1;
        notifyChanged();
        invalidate();
    }

    /**
     * Returns without touching history for a bad index, a non-text shape, blank text, or text
     * equal to the current text after trimming. Bounds are recomputed from the shape's current
     * textScale, so a resized label keeps its scale.
     */
    public void updateTextAnnotation(int shapeIndex, String text) {
        if (shapeIndex < 0 || shapeIndex >= shapes.size() || TextUtils.isEmpty(text)) {
            return;
        }
        Shape shape = shapes.get(shapeIndex);
        if (!TOOL_TEXT.equals(shape.type)) {
            return;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty() || TextUtils.equals(trimmed, shape.text)) {
            return;
        }
        pushUndo(serialize());
        shape.text = trimmed;
        updateTextBounds(shape);
        selectedIndex = shapeIndex;
        notifyChanged();
        invalidate();
    }

    /**
     * Undo and redo mirror each other: the current drawing goes onto the opposite stack before the
     * saved one is loaded. loadShapes resets the selection and may also change strokeColor to the
     * one stored in the snapshot.
     */
    public void undoLast() {
        if (!canUndo()) {
            return;
        }
        String current = serialize();
        String previous = undoStack.remove(undoStack.size() - 1);
        redoStack.add(current);
        loadShapes(previous);
        notifyChanged();
        invalidate();
    }

    public void redoLast() {
        if (!canRedo()) {
            return;
        }
        String current = serialize();
        String next = redoStack.remove(redoStack.size() - 1);
        undoStack.add(current);
        loadShapes(next);
        notifyChanged();
        invalidate();
    }

    /**
     * Handles are drawn only in drawing mode. The pending shape goes last with index -1, so it is
     * on top and never counts as the selected text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < shapes.size(); i++) {
            drawShape(canvas, shapes.get(i), i);
            if (drawingEnabled && i == selectedIndex) {
                drawHandles(canvas, shapes.get(i));
            }
        }
        if (pendingShape != null) {
            drawShape(canvas, pendingShape, -1);
        }
    }

    /**
     * Returning false when neither mode is on lets the touch reach views underneath; otherwise
     * every event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawingEnabled && !deleteMode) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();

        if (deleteMode) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a scrolling parent from taking over the gesture after it has started
                    // on this view.
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    touchDownX = x;
                    touchDownY = y;
                    return true;
                case MotionEvent.ACTION_UP:
                    // A delete needs a tap: the finger must lift within dp(12) of where it went
                    // down, so a scroll-like drag deletes nothing.
                    if (distance(touchDownX, touchDownY, x, y) <= dp(12)) {
                        deleteShapeAt(x, y);
                    }
                    return true;
                default:
                    return true;
            }
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                touchDownX = x;
                touchDownY = y;
                dragChanged = false;
                snapshotBeforeDrag = null;
                pendingTextEdit = false;
                pressedIndex = -1;

                // Down in drawing mode tries, in order: a press on text that was already selected,
                // which either grabs a handle or marks a possible edit tap; a handle of the
                // current selection; selecting any shape under the finger; and finally clearing
                // the selection to start a new shape.
                int previousSelectedIndex = selectedIndex;
                int hitIndex = findShapeAt(x, y);
                pressedIndex = hitIndex;
                if (hitIndex >= 0 && hitIndex == previousSelectedIndex
                        && TOOL_TEXT.equals(shapes.get(hitIndex).type)) {
                    dragHandle = hitHandle(x, y);
                    if (dragHandle != 0) {
                        snapshotBeforeDrag = serialize();
                    } else {
                        pendingTextEdit = true;
                        selectedIndex = pressedIndex;
                        invalidate();
                    }
                    return true;
                }

                dragHandle = hitHandle(x, y);
                if (dragHandle != 0) {
                    snapshotBeforeDrag = serialize();
                    return true;
                }
                if (pressedIndex >= 0) {
                    selectedIndex = pressedIndex;
                    invalidate();
                    return true;
                }

                selectedIndex = -1;
                // The text tool never builds a pending shape; its tap is handled at ACTION_UP as a
                // placement request.
                if (!TOOL_TEXT.equals(tool)) {
                    pendingShape = new Shape();
                    pendingShape.type = tool;
                    pendingShape.color = strokeColor;
                    pendingShape.x1 = x;
                    pendingShape.y1 = y;
                    pendingShape.x2 = x;
                    pendingShape.y2 = y;
                    // Stores the current view size as the new shape's reference size, so its raw
                    // touch coordinates need no conversion.
                    pendingShape.width = getWidth();
                    pendingShape.height = getHeight();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragHandle != 0) {
                    dragHandleTo(x, y);
                    dragChanged = true;
                    invalidate();
                    return true;
                }
                if (pendingShape != null) {
                    pendingShape.x2 = x;
                    pendingShape.y2 = y;
                    invalidate();
                }
                return true;
            // Up tries, in order: finishing a handle drag; a short tap on selected text, which
            // asks the listener for an edit; a short tap on empty space with the text tool, which
            // asks for placement; and otherwise committing the pending shape.
            case MotionEvent.ACTION_UP:
                if (dragHandle != 0) {
                    dragHandleTo(x, y);
                    // dragHandleTo runs once more so the final finger position counts even if no
                    // ACTION_MOVE arrived at that spot.
                    commitDrag();
                    dragHandle = 0;
                    invalidate();
                    return true;
                }
                if (pendingTextEdit && pressedIndex >= 0
                        && distance(touchDownX, touchDownY, x, y) <= dp(12)
                        && TOOL_TEXT.equals(shapes.get(pressedIndex).type)
                        && textInteractionListener != null) {
                    Shape textShape = shapes.get(pressedIndex);
                    textInteractionListener.onRequestTextEdit(
                            pressedIndex,
                            textShape.text == null ? "" : textShape.text
                    );
                } else if (TOOL_TEXT.equals(tool) && pressedIndex < 0
                        && distance(touchDownX, touchDownY, x, y) <= dp(12)
                        && textInteractionListener != null) {
                    textInteractionListener.onRequestTextPlacement(x, y);
                } else if (pendingShape != null) {
                    pendingShape.x2 = x;
                    pendingShape.y2 = y;
                    Shape newShape = pendingShape;
                    pendingShape = null;
                    // Drags shorter than dp(10) are thrown away without an undo entry, so a stray
                    // tap doesn't leave a dot.
                    if (isBigEnough(newShape)) {
                        pushUndo(serialize());
                        shapes.add(newShape);
                        selectedIndex = shapes.size() - 1;
                        notifyChanged();
                    }
                    invalidate();
                    return true;
                }
                pressedIndex = -1;
                pendingTextEdit = false;
                return true;
            // A cancelled gesture drops the pending shape and stops any handle drag. Edits already
            // made during a handle drag stay in place, and no undo entry is pushed for them.
            case MotionEvent.ACTION_CANCEL:
                pressedIndex = -1;
                pendingTextEdit = false;
                resetDragState();
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void updateClickable() {
        setClickable(drawingEnabled || deleteMode);
    }

    /**
     * Any new edit clears the redo stack, so redo only runs straight after undo.
     */
    private void pushUndo(String snapshot) {
        undoStack.add(snapshot == null ? "" : snapshot);
        redoStack.clear();
    }

    private void resetDragState() {
        pendingShape = null;
        dragHandle = 0;
        pendingTextEdit = false;
        pressedIndex = -1;
        snapshotBeforeDrag = null;
        dragChanged = false;
    }

    /**
     * Adds a single undo entry for a whole handle drag, and only when the drawing before and after
     * differ. Compare per-move saving, which would fill the stack with one entry per ACTION_MOVE.
     */
    private void commitDrag() {
        if (!dragChanged || snapshotBeforeDrag == null) {
            snapshotBeforeDrag = null;
            dragChanged = false;
            return;
        }
        String after = serialize();
        if (!TextUtils.equals(snapshotBeforeDrag, after)) {
            pushUndo(snapshotBeforeDrag);
            notifyChanged();
        }
        snapshotBeforeDrag = null;
        dragChanged = false;
    }

    private void notifyChanged() {
        if (annotationsChangedListener != null) {
            annotationsChangedListener.run();
        }
    }

    /**
     * Converts density-independent units to whole pixels by rounding; at density 2.75, dp(3) gives
     * round(8.25) = 8.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private float getHandleTouchRadius() {
        return dp(20);
    }

    private float getWaveSpacing() {
        return dp(40);
    }

    private void drawHandles(Canvas canvas, Shape shape) {
        float sx = widthScale(shape);
        float sy = heightScale(shape);
        drawHandle(canvas, shape.x1 * sx, shape.y1 * sy);
        drawHandle(canvas, shape.x2 * sx, shape.y2 * sy);
    }

    /**
     * Scans from the end of the list so that where shapes overlap, the one drawn on top is the one
     * hit.
     */
    private int findShapeAt(float x, float y) {
        for (int i = shapes.size() - 1; i >= 0; i--) {
            if (hitTest(shapes.get(i), x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The start handle is tested first, so when both ends are within dp(20) of the finger, as on a
     * very short shape, handle 1 wins.
     */
    private int hitHandle(float x, float y) {
        if (selectedIndex < 0 || selectedIndex >= shapes.size()) {
            return 0;
        }
        Shape shape = shapes.get(selectedIndex);
        float sx = widthScale(shape);
        float sy = heightScale(shape);
        if (distance(x, y, shape.x1 * sx, shape.y1 * sy) <= getHandleTouchRadius()) {
            return 1;
        }
        if (distance(x, y, shape.x2 * sx, shape.y2 * sy) <= getHandleTouchRadius()) {
            return 2;
        }
        return 0;
    }

    /**
     * The tolerance is dp(18) in screen pixels, applied after scaling. Circles and text hit
     * anywhere inside their bounding box grown by that amount. Waves are measured against the
     * drawn curve. Every other type, including arrows, is measured against the straight segment.
     */
    private boolean hitTest(Shape shape, float x, float y) {
        float sx = widthScale(shape);
        float sy = heightScale(shape);
        float x1 = shape.x1 * sx;
        float y1 = shape.y1 * sy;
        float x2 = shape.x2 * sx;
        float y2 = shape.y2 * sy;
        float threshold = dp(18);
        if (TOOL_CIRCLE.equals(shape.type)) {
            RectF bounds = new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
            bounds.inset(-threshold, -threshold);
            return bounds.contains(x, y);
        }
        if (TOOL_WAVE.equals(shape.type)) {
            return distanceToWave(x, y, x1, y1, x2, y2) <= threshold;
        }
        if (TOOL_TEXT.equals(shape.type)) {
            RectF bounds = new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
            bounds.inset(-threshold, -threshold);
            return bounds.contains(x, y);
        }
        return distanceToSegment(x, y, x1, y1, x2, y2) <= threshold;
    }

    /**
     * The touch point is first converted back into the shape's reference space. For text, corner 1
     * is kept at least the minimum size up-left of corner 2, and corner 2 at least that far
     * down-right of corner 1, so the box cannot flip or collapse; its scale is then refit.
     */
    private void dragHandleTo(float x, float y) {
        if (selectedIndex < 0 || selectedIndex >= shapes.size()) {
            return;
        }
        Shape shape = shapes.get(selectedIndex);
        float logicalX = unscaleX(shape, x);
        float logicalY = unscaleY(shape, y);
        if (TOOL_TEXT.equals(shape.type)) {
            float minLogicalSize = getTextMinSize(shape);
            if (dragHandle == 1) {
                shape.x1 = Math.min(logicalX, shape.x2 - minLogicalSize);
                shape.y1 = Math.min(logicalY, shape.y2 - minLogicalSize);
                updateTextScale(shape);
            } else if (dragHandle == 2) {
                shape.x2 = Math.max(logicalX, shape.x1 + minLogicalSize);
                shape.y2 = Math.max(logicalY, shape.y1 + minLogicalSize);
                updateTextScale(shape);
            }
            return;
        }
        if (dragHandle == 1) {
            shape.x1 = logicalX;
            shape.y1 = logicalY;
        } else if (dragHandle == 2) {
            shape.x2 = logicalX;
            shape.y2 = logicalY;
        }
    }

    /**
     * Fits the text to its box: the scale is the smaller of box width over natural width and box
     * height over natural height, clamped to 0.35..4. For example, natural size 100 by 25 in a 200
     * by 40 box gives min(2, 1.6) = 1.6.
     */
    private void updateTextScale(Shape shape) {
        float minLogicalSize = getTextMinSize(shape);
        if (shape.x2 < shape.x1 + minLogicalSize) {
            shape.x2 = shape.x1 + minLogicalSize;
        }
        if (shape.y2 < shape.y1 + minLogicalSize) {
            shape.y2 = shape.y1 + minLogicalSize;
        }
        float boxWidth = shape.x2 - shape.x1;
        float boxHeight = shape.y2 - shape.y1;
        float[] naturalSize = new float[2];
        measureTextBox(shape, naturalSize);
        if (naturalSize[0] <= 0f || naturalSize[1] <= 0f) {
            return;
        }
        float scale = Math.min(boxWidth / naturalSize[0], boxHeight / naturalSize[1]);
        shape.textScale = Math.max(0.35f, Math.min(4f, scale));
    }

    /**
     * Empty text collapses the box to its top-left point. Otherwise the box is sized from the
     * measured width and the font's top-to-bottom height at the current scale.
     */
    private void updateTextBounds(Shape shape) {
        if (TextUtils.isEmpty(shape.text)) {
            shape.x2 = shape.x1;
            shape.y2 = shape.y1;
            return;
        }
        if (shape.textScale <= 0f) {
            shape.textScale = 1f;
        }
        textPaint.setTextSize(dp(18) * shape.textScale);
        float width = textPaint.measureText(shape.text);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float height = metrics.bottom - metrics.top;
        shape.x2 = shape.x1 + width;
        shape.y2 = shape.y1 + height;
    }

    /**
     * Measures at the base size dp(18) with scale 1, as updateTextScale needs, and leaves
     * textPaint at that size.
     */
    private void measureTextBox(Shape shape, float[] outSize) {
        textPaint.setTextSize(dp(18));
        float width = textPaint.measureText(shape.text);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float height = metrics.bottom - metrics.top;
        outSize[0] = width;
        outSize[1] = height;
    }

    /**
     * dp(32) pixels turned into reference units when the view is wider than the shape's reference
     * size. At density 2 with sx = 2 this is 64 / 2 = 32; for sx at or below 1 the full pixel
     * value is used.
     */
    private float getTextMinSize(Shape shape) {
        float sx = widthScale(shape);
        return dp(32) / Math.max(sx, 1f);
    }

    /**
     * Sets both paints to the shape's color, and afterwards restores only strokePaint. Unknown
     * types fall through to the oval branch, like loadShapes, which defaults a missing type to
     * circle.
     */
    private void drawShape(Canvas canvas, Shape shape, int index) {
        int previousColor = strokePaint.getColor();
        int color = shape.color != 0 ? shape.color : strokeColor;
        strokePaint.setColor(color);
        handlePaint.setColor(color);
        float sx = widthScale(shape);
        float sy = heightScale(shape);
        float x1 = shape.x1 * sx;
        float y1 = shape.y1 * sy;
        float x2 = shape.x2 * sx;
        float y2 = shape.y2 * sy;
        if (TOOL_ARROW.equals(shape.type)) {
            drawArrow(canvas, x1, y1, x2, y2);
        } else if (TOOL_LINE.equals(shape.type)) {
            canvas.drawLine(x1, y1, x2, y2, strokePaint);
        } else if (TOOL_WAVE.equals(shape.type)) {
            drawWave(canvas, x1, y1, x2, y2);
        } else if (TOOL_TEXT.equals(shape.type)) {
            drawText(canvas, shape, x1, y1, index == selectedIndex);
        } else {
            canvas.drawOval(new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2)), strokePaint);
        }

        strokePaint.setColor(previousColor);
    }

    /**
     * The two head strokes are dp(16) long and sit 28 degrees either side of the shaft, pointing
     * back from the tip (x2, y2).
     */
    private void drawArrow(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, strokePaint);
        double angle = Math.atan2(y2 - y1, x2 - x1);
        float headLength = dp(16);
        float wing = (float) Math.toRadians(28);
        float x3 = x2 - headLength * (float) Math.cos(angle - wing);
        float y3 = y2 - headLength * (float) Math.sin(angle - wing);
        float x4 = x2 - headLength * (float) Math.cos(angle + wing);
        float y4 = y2 - headLength * (float) Math.sin(angle + wing);
        canvas.drawLine(x2, y2, x3, y3, strokePaint);
        canvas.drawLine(x2, y2, x4, y4, strokePaint);
    }

    /**
     * A sine curve runs along the segment, pushed sideways along the unit normal (nx, ny). With
     * density 1 and length 200 there are round(200 / 40) = 5 cycles, max(50, 200 / 4) = 50 steps,
     * and amplitude min(4, 36) = 4. distanceToWave repeats these formulas, so changing one without
     * the other makes taps miss the visible wave.
     */
    private void drawWave(Canvas canvas, float x1, float y1, float x2, float y2) {
        Path path = new Path();
        path.moveTo(x1, y1);
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) Math.hypot(dx, dy);
        // Segments under one pixel are skipped, which also avoids dividing by a zero length below.
        if (length < 1f) {
            return;
        }
        float nx = -dy / length;
        float ny = dx / length;
        int cycles = Math.max(1, Math.round(length / getWaveSpacing()));
        int steps = Math.max(cycles * 10, (int) (length / dp(4)));
        float amplitude = Math.min(dp(4), length * 0.18f);
        for (int step = 1; step <= steps; step++) {
            float progress = step / (float) steps;
            float wave = (float) Math.sin(progress * cycles * 2f * (float) Math.PI) * amplitude;
            float x = x1 + dx * progress + nx * wave;
            float y = y1 + dy * progress + ny * wave;
            path.lineTo(x, y);
        }
        canvas.drawPath(path, strokePaint);
    }

    private void drawHandle(Canvas canvas, float x, float y) {
        float radius = dp(7);
        canvas.drawCircle(x, y, radius, handleFillPaint);
        canvas.drawCircle(x, y, radius, handlePaint);
    }

    private void drawText(Canvas canvas, Shape shape, float x, float y, boolean focused) {
        if (TextUtils.isEmpty(shape.text)) {
            return;
        }
        int color = shape.color != 0 ? shape.color : strokeColor;
        // Text is drawn at alpha 140 in the shape's color, lighter than the full-alpha strokes.
        textPaint.setColor(Color.argb(140, Color.red(color), Color.green(color), Color.blue(color)));
        float scale = shape.textScale > 0f ? shape.textScale : 1f;
        textPaint.setTextSize(dp(18) * scale);
        // FontMetrics.top is negative, so subtracting it moves the baseline down until the top of
        // the glyphs sits at y, matching the box set in updateTextBounds.
        float baseline = y - textPaint.getFontMetrics().top;
        canvas.drawText(shape.text, x, baseline, textPaint);
        drawTextBackground(canvas, shape, color, focused);
    }

    /**
     * The dashed frame is drawn after the text and is stronger when selected (alpha 220 versus
     * 170). The path effect is cleared afterwards because dashPaint is reused.
     */
    private void drawTextBackground(Canvas canvas, Shape shape, int color, boolean focused) {
        float sx = widthScale(shape);
        float sy = heightScale(shape);
        RectF bounds = shapeBounds(shape, sx, sy);
        int alpha = focused ? 220 : 170;
        dashPaint.setColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
        dashPaint.setPathEffect(new DashPathEffect(
                new float[]{dp(5), dp(3)}, 0f
        ));
        canvas.drawRect(bounds, dashPaint);
        dashPaint.setPathEffect(null);
    }

    /**
     * Frames the shape's scaled box with dp(4) of padding on every side.
     */
    private RectF shapeBounds(Shape shape, float sx, float sy) {
        float padding = dp(4);
        float x1 = shape.x1 * sx;
        float y1 = shape.y1 * sy;
        float x2 = shape.x2 * sx;
        float y2 = shape.y2 * sy;
        return new RectF(x1 - padding, y1 - padding, x2 + padding, y2 + padding);
    }

    /**
     * Current size over the reference size. A shape made at width 1000 and shown at width 500 gets
     * 0.5, so x1 = 200 draws at 100.
     */
    private float widthScale(Shape shape) {
        return shape.width > 0 ? getWidth() / shape.width : 1f;
    }

    private float heightScale(Shape shape) {
        return shape.height > 0 ? getHeight() / shape.height : 1f;
    }

    /**
     * Inverse of the drawing scale, used to turn a touch point back into reference coordinates; a
     * scale of zero leaves the value unchanged instead of dividing by it.
     */
    private float unscaleX(Shape shape, float x) {
        float sx = widthScale(shape);
        return sx == 0f ? x : x / sx;
    }

    private float unscaleY(Shape shape, float y) {
        float sy = heightScale(shape);
        return sy == 0f ? y : y / sy;
    }

    /**
     * Writes version 1, the current stroke color and one object per shape, with a color of 0
     * replaced by the stroke color. Only text shapes get text and textScale. No shapes, or a
     * JSONException, yields "", which undo and loadShapes treat as an empty drawing.
     */
    private String serialize() {
        try {
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("strokeColor", strokeColor);
            JSONArray items = new JSONArray();
            for (Shape shape : shapes) {
                JSONObject item = new JSONObject();
                item.put("type", shape.type);
                item.put("x1", shape.x1);
                item.put("y1", shape.y1);
                item.put("x2", shape.x2);
                item.put("y2", shape.y2);
                item.put("w", shape.width);
                item.put("h", shape.height);
                item.put("color", shape.color != 0 ? shape.color : strokeColor);
                if (TOOL_TEXT.equals(shape.type)) {
                    item.put("text", shape.text == null ? "" : shape.text);
                    item.put("textScale", shape.textScale > 0 ? shape.textScale : 1.0);
                }
                items.put(item);
            }
            root.put("items", items);
            if (items.length() == 0) {
                return "";
            }
            return root.toString();
        } catch (JSONException ignored) {
            return "";
        }
    }

    /**
     * Always clears the list and selection first, so empty or invalid input yields an empty
     * drawing. Missing fields default to 0, scale 1 and the stroke color, entries that aren't
     * objects are skipped, and text shapes with no text are dropped.
     */
    private void loadShapes(String json) {
        shapes.clear();
        selectedIndex = -1;
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            // The stored stroke color replaces the current one, so undo and redo also restore the
            // active color.
            strokeColor = root.optInt("strokeColor", strokeColor);
            applyStrokeColor(strokeColor);
            JSONArray items = root.optJSONArray("items");
            if (items == null) {
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject object = items.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                Shape shape = new Shape();
                shape.type = object.optString("type", TOOL_CIRCLE);
                shape.x1 = (float) object.optDouble("x1", 0);
                shape.y1 = (float) object.optDouble("y1", 0);
                shape.x2 = (float) object.optDouble("x2", 0);
                shape.y2 = (float) object.optDouble("y2", 0);
                shape.width = (float) object.optDouble("w", 0);
                shape.height = (float) object.optDouble("h", 0);
                shape.color = object.optInt("color", strokeColor);
                shape.text = object.optString("text", "");
                shape.textScale = (float) object.optDouble("textScale", 1);
                if (!TOOL_TEXT.equals(shape.type) || !TextUtils.isEmpty(shape.text)) {
                    shapes.add(shape);
                }
            }
        } catch (JSONException ignored) {
            // Ignore invalid saved annotation data.
        }
    }

    private boolean isBigEnough(Shape shape) {
        return distance(shape.x1, shape.y1, shape.x2, shape.y2) >= dp(10);
    }

    private float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x1 - x2, y1 - y2);
    }

    /**
     * Projects the point onto the segment, clamps the projection to its ends and measures to that
     * spot. For (0,0)-(10,0) and the point (15,3), t = 1.5 clamps to 1, giving hypot(5, 3), about
     * 5.83. A zero-length segment falls back to distance from its start.
     */
    private float distanceToSegment(
            float x,
            float y,
            float x1,
            float y1,
            float x2,
            float y2
    ) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        if (dx == 0f && dy == 0f) {
            return distance(x, y, x1, y1);
        }
        float t = ((x - x1) * dx + (y - y1) * dy) / (dx * dx + dy * dy);
        t = Math.max(0f, Math.min(1f, t));
        return distance(x, y, x1 + t * dx, y1 + t * dy);
    }

    /**
     * Rebuilds the same polyline that drawWave draws and returns the smallest distance to any of
     * its segments.
     */
    private float distanceToWave(
            float x,
            float y,
            float x1,
            float y1,
            float x2,
            float y2
    ) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) Math.hypot(dx, dy);
        // Matches drawWave's short-segment cutoff; such a wave draws nothing, so only its start
        // point counts.
        if (length < 1f) {
            return distance(x, y, x1, y1);
        }
        float nx = -dy / length;
        float ny = dx / length;
        int cycles = Math.max(1, Math.round(length / getWaveSpacing()));
        int steps = Math.max(cycles * 10, (int) (length / dp(4)));
        float amplitude = Math.min(dp(4), length * 0.18f);
        float best = Float.MAX_VALUE;
        float previousX = x1;
        float previousY = y1;
        for (int step = 1; step <= steps; step++) {
            float progress = step / (float) steps;
            float wave = (float) Math.sin(cycles * progress * 2f * (float) Math.PI) * amplitude;
            float currentX = x1 + dx * progress + nx * wave;
            float currentY = y1 + dy * progress + ny * wave;
            best = Math.min(
                    best,
                    distanceToSegment(x, y, previousX, previousY, currentX, currentY)
            );
            previousX = currentX;
            previousY = currentY;
        }
        return best;
    }
}
