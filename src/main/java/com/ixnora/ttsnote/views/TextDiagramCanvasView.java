/*
 * Keeps a rows-by-columns char grid that the user edits by touch and that is drawn cell by cell in
 * a monospace font. onTouchEvent maps each touch to a clamped cell: DELETE erases on touch-down,
 * TEXT opens a dialog whose text placeText writes, and RECT, LINE and ANGLE record a drag that
 * onDraw previews on a copy of the grid and ACTION_UP commits through applyTool. Touch edits and
 * confirmed text push a full-grid string snapshot onto the undo stack first and then clear the
 * redo stack. The columns and rows fields must always match the cells array, because every loop
 * and bounds check reads them rather than the array lengths. Sizing comes from view size, the two
 * configure methods or an import, and the grid can be exported as JSON, trimmed plain text or a
 * bitmap.
 */
package com.ixnora.ttsnote.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixnora.ttsnote.R;

import textmetrics.GlyphMetrics;

/**
 * TextDiagramCanvasView
 * A monospace character grid for drawing ASCII diagrams.
 * Tools: RECT, LINE, ANGLE, TEXT, DELETE
 */
public class TextDiagramCanvasView extends View {

    /**
     * Only RECT, LINE and ANGLE are drag tools drawn by applyTool; TEXT and DELETE act at once on
     * touch-down.
     */
    public enum Tool { RECT, LINE, ANGLE, TEXT, DELETE }

    /**
     * Inclusive cell coordinates of a box found by findRectBounds: left and right are the
     * side-border columns, top and bottom the rows of its '+---+' edges.
     */
    private static class RectBounds {
        final int left, top, right, bottom;
        RectBounds(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    // ── State ──────────────────────────────────────────────────────────────

    private Tool tool = Tool.RECT;

    /**
     * Every resize and import keeps these at least 12 and 8; the starting 48 by 28 matches the
     * initial cells allocation below.
     */
    private int columns = 48;
    private int rows    = 28;

    /** Grid storage. A space means empty; WIDE_CONT marks a cell covered by a wide glyph. */
    private char[][] cells = new char[28][48];

    // Undo / redo stacks
    private final ArrayList<String> undoStack = new ArrayList<>();
    /**
     * Both stacks hold gridSnapshot strings with the newest at the end; saveSnapshot caps the undo
     * stack at 80, and each new edit clears the redo stack.
     */
    private final ArrayList<String> redoStack = new ArrayList<>();

    // Drag state (for RECT / LINE / ANGLE)
    private boolean dragging = false;
    /**
     * Cells where the finger went down and where it is now; they are read only while dragging is
     * true, for the preview and the final shape.
     */
    private int dragStartCol, dragStartRow;
    private int dragEndCol,   dragEndRow;

    // Paint objects
    private final Paint textPaint;
    private final Paint previewPaint;
    private final Paint gridPaint;

    // Sizing
    private float cellWidth  = 24f;
    /**
     * cellWidth, cellHeight and baselineOffset are derived from fontSize by updateMetrics and map
     * pixels to cells in both touch handling and drawing.
     */
    private float cellHeight = 40f;
    private float baselineOffset = 0f;
    private float fontSize = 34f;
    /**
     * -1 means the column count follows the view width; a positive value pins the column count,
     * and updateFontScale scales the font to fit it.
     */
    private int fixedColumns = -1;

    // ── Constructor ────────────────────────────────────────────────────────

    public TextDiagramCanvasView(Context context) {
        super(context);
        textPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
        previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
        // initPaints must run after the three final paints are assigned, because it configures
        // them and updateMetrics measures textPaint.
        initPaints();
    }

    public TextDiagramCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
        previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaints();
    }

    public TextDiagramCanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
        previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaints();
    }

    private void initPaints() {
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.MONOSPACE);

        previewPaint.setColor(0xFF2A6FDB);  // blue for drag preview
        previewPaint.setTypeface(Typeface.MONOSPACE);

        // An alpha of 0x11 out of 0xFF draws the grid at about seven percent opacity.
        gridPaint.setColor(0x112A2A2A);  // very faint grey grid
        gridPaint.setStrokeWidth(1f);

        // A new char array starts as zeros; clearGrid replaces them with spaces, the grid's empty
        // marker.
        clearGrid();
        updateMetrics();
    }

    // ── Sizing ─────────────────────────────────────────────────────────────

    /**
     * Render the grid into a Bitmap.
     * targetWidthPx: desired width of the grid area (at least 400 is used); padding is added on each side.
     * Uses a plain white background + black text for readability.
     */
    public android.graphics.Bitmap exportBitmap(int targetWidthPx) {
        // Cell size is derived from the output width, not from the on-screen metrics. Example: 960
        // px and 48 columns give cellW 20 and cellH 31, so paddingX is 16, paddingY is round(27.9)
        // = 28, and the bitmap is 992 by 924 px, with text size 25.42.
        int outW = Math.max(400, targetWidthPx);
        float cellW = (float) outW / (float) columns;
        float cellH = cellW * 1.55f;
        int paddingX = Math.round(cellW * 0.8f);
        int paddingY = Math.round(cellH * 0.9f);
        int outH = Math.round(rows * cellH) + paddingY * 2;
        android.graphics.Bitmap bmp =
                android.graphics.Bitmap.createBitmap(Math.round(columns * cellW) + paddingX * 2, outH,
                        android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bmp);

        // White background
        c.drawColor(android.graphics.Color.WHITE);

        android.graphics.Paint tp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        tp.setColor(android.graphics.Color.BLACK);
        tp.setTypeface(android.graphics.Typeface.MONOSPACE);
        tp.setTextSize(cellH * 0.82f);

        // Compensate for font ascent so glyphs land within their cell
        float baselineOffset = paddingY - tp.getFontMetrics().top;

        for (int r = 0; r < rows; r++) {
            float fY = r * cellH + baselineOffset;
            for (int col = 0; col < columns; col++) {
                char ch = cells[r][col];
                // Blanks are skipped, and so are WIDE_CONT cells, which hold nothing of their own;
                // a wide glyph is drawn once, from its own cell.
                if (ch == ' ' || ch == 0 || ch == WIDE_CONT) continue;
                c.drawText(String.valueOf(ch), paddingX + col * cellW, fY, tp);
            }
        }
        return bmp;
    }

    /**
     * Must run after every fontSize change, because touch mapping and drawing both read the fields
     * set here. Cell width is at least 12 px and cell height at least fontSize, and the density
     * falls back to 1 when resources are null.
     */
    private void updateMetrics() {
        GlyphMetrics.applyTextSize(textPaint, fontSize);
        GlyphMetrics.applyTextSize(previewPaint, fontSize);
        cellWidth = Math.max(12f, GlyphMetrics.cellWidth(textPaint));
        float density = getResources() == null ? 1f : getResources().getDisplayMetrics().density;
        cellHeight = Math.max(fontSize, GlyphMetrics.cellHeight(textPaint, density));
        baselineOffset = GlyphMetrics.baseline(textPaint);
    }

    /**
     * In free mode the grid only grows: columns = max(current, ceil(width / cellWidth) + 1).
     * Example: width 1080 and cellWidth 20 give 55, so 48 columns become 55. Fixed mode sets
     * columns to fixedColumns exactly, which can shrink the grid; rows only grow.
     */
    private void adjustGridToSize(int width, int height) {
        if (width <= 0 || height <= 0 || cellWidth <= 0f || cellHeight <= 0f) {
            return;
        }
        int targetCols = fixedColumns > 0
                ? fixedColumns
                : Math.max(columns, (int) Math.ceil(width / cellWidth) + 1);
        int targetRows = Math.max(rows, (int) Math.ceil(height / cellHeight) + 1);
        if (targetCols != columns || targetRows != rows) {
            resizeGrid(targetCols, targetRows);
        }
    }

    /**
     * The first updateMetrics makes cellWidth match the current fontSize before the ratio is
     * taken. Example: width 960 and 40 fixed columns give a target of 24; a measured 20 at
     * fontSize 34 gives 34 * 24 / 20 = 40.8. The last call remeasures, so cellWidth is whatever is
     * reported for the new size.
     */
    private void updateFontScale(int width) {
        if (fixedColumns <= 0 || width <= 0) {
            updateMetrics();
            return;
        }
        updateMetrics();
        float targetCellWidth = (float) width / (float) fixedColumns;
        if (cellWidth > 0f && targetCellWidth > 0f) {
            fontSize = Math.max(8f, fontSize * targetCellWidth / cellWidth);
        }
        updateMetrics();
    }

    /**
     * columns and rows are updated before clearGrid so that it fills the new array. The
     * overlapping top-left block is then copied and anything outside it is dropped. Example: going
     * from 48x28 to 40x30 keeps columns 0 to 39 of rows 0 to 27 and leaves rows 28 and 29 blank.
     */
    private void resizeGrid(int newCols, int newRows) {
        char[][] old = cells;
        int oldRows  = rows;
        int oldCols  = columns;
        columns = Math.max(12, newCols);
        rows    = Math.max(8,  newRows);
        cells   = new char[rows][columns];
        clearGrid();
        if (old != null) {
            for (int r = 0; r < Math.min(oldRows, rows); r++)
                System.arraycopy(old[r], 0, cells[r], 0, Math.min(oldCols, columns));
        }
    }

    private void clearGrid() {
        for (int r = 0; r < rows; r++)
            Arrays.fill(cells[r], ' ');
    }

    /**
     * writeString puts this in the cells after a glyph whose charWidth is above 1. Drawing, the
     * blank tests and the text exports treat it as empty, but undo snapshots keep it.
     */
    private static final char WIDE_CONT = '\uE000';

    private boolean isBlankChar(char c) {
        return c == 0 || c == ' ' || c == WIDE_CONT;
    }

    /**
     * Any char except blanks and the five line chars counts as text, so a typed '-' or '+' is
     * treated as a line: in "a-b", eraseText stops at the '-'.
     */
    private boolean isTextChar(char c) {
        return c != 0 && c != ' ' && c != WIDE_CONT
                && c != '+' && c != '-' && c != '|' && c != '/' && c != '\\';
    }

    /**
     * '+' satisfies both run tests, so horizontal and vertical runs pass through corners and
     * crossings.
     */
    private boolean isHorizontalChar(char c) {
        return c == '-' || c == '+';
    }

    private boolean isVerticalChar(char c) {
        return c == '|' || c == '+';
    }

    private boolean isInBounds(int col, int row) {
        return row >= 0 && row < rows && col >= 0 && col < columns;
    }

    /**
     * The order decides what a tap removes. Text comes first. Next comes a whole box when the tap
     * is on its border or on a blank cell inside it. Then slashes, crosses and straight runs. A
     * blank tap outside any box changes nothing, and a line char inside a box but off its border
     * erases only that line.
     */
    private void eraseAt(int col, int row) {
        if (!isInBounds(col, row)) return;
        char c = cells[row][col];
        if (isTextChar(c)) {
            eraseText(col, row);
            return;
        }
        RectBounds rect = findRectBounds(col, row);
        if (rect != null && (isOnBoundsEdge(rect, col, row) || isBlankChar(c))) {
            eraseBounds(rect);
            return;
        }
        if (c == '/' || c == '\\') {
            eraseDiagonal(col, row, c);
            return;
        }
        if (c == '+') {
            eraseCross(col, row);
            return;
        }
        if (c == '-') {
            eraseHorizontal(col, row);
            return;
        }
        if (c == '|') {
            eraseVertical(col, row);
        }
    }

    /**
     * Counts all four border lines, corners included.
     */
    private boolean isOnBoundsEdge(RectBounds rect, int col, int row) {
        if (rect == null) return false;
        boolean sideHit = (col == rect.left || col == rect.right)
                && row >= rect.top && row <= rect.bottom;
        boolean horizontalHit = (row == rect.top || row == rect.bottom)
                && col >= rect.left && col <= rect.right;
        return sideHit || horizontalHit;
    }

    /**
     * Clears the border and everything inside it, typed text included; the bounds come from
     * findRectBounds, so they lie inside the grid.
     */
    private void eraseBounds(RectBounds rect) {
        for (int r = rect.top; r <= rect.bottom; r++) {
            for (int c = rect.left; c <= rect.right; c++) {
                cells[r][c] = ' ';
            }
        }
    }

    /**
     * Grows left and right over text chars and WIDE_CONT and stops at a space, a line char or the
     * grid edge. In "two words", tapping "two" clears only "two".
     */
    private void eraseText(int col, int row) {
        int start = col;
        while (start > 0 && (isTextChar(cells[row][start - 1]) || cells[row][start - 1] == WIDE_CONT)) {
            start--;
        }
        int end = col;
        while (end + 1 < columns && (isTextChar(cells[row][end + 1]) || cells[row][end + 1] == WIDE_CONT)) {
            end++;
        }
        for (int c = start; c <= end; c++) {
            cells[row][c] = ' ';
        }
    }

    /**
     * Grows over '-' and '+'. A '+' with a '|' directly above or below becomes '|' so the crossing
     * vertical line survives; every other cell in the run is blanked. Only this row changes, so
     * the vertical check still sees the original neighbours.
     */
    private void eraseHorizontal(int col, int row) {
        int start = col;
        while (start > 0 && isHorizontalChar(cells[row][start - 1])) {
            start--;
        }
        int end = col;
        while (end + 1 < columns && isHorizontalChar(cells[row][end + 1])) {
            end++;
        }
        for (int c = start; c <= end; c++) {
            char current = cells[row][c];
            if (current == '+') {
                cells[row][c] = isVerticallyConnected(c, row) ? '|' : ' ';
            } else {
                cells[row][c] = ' ';
            }
        }
    }

    /**
     * Mirror of eraseHorizontal down a column; a '+' with a '-' on its left or right becomes '-'.
     * Those neighbours lie in other columns, which this loop does not touch.
     */
    private void eraseVertical(int col, int row) {
        int top = row;
        while (top > 0 && isVerticalChar(cells[top - 1][col])) {
            top--;
        }
        int bottom = row;
        while (bottom + 1 < rows && isVerticalChar(cells[bottom + 1][col])) {
            bottom++;
        }
        for (int r = top; r <= bottom; r++) {
            char current = cells[r][col];
            if (current == '+') {
                cells[r][col] = isHorizontallyConnected(col, r) ? '-' : ' ';
            } else {
                cells[r][col] = ' ';
            }
        }
    }

    /**
     * When '-' and '|' both touch the '+', the horizontal erase first turns it into '|', and the
     * vertical erase then clears that run and this cell. With neither touching it, only this cell
     * is blanked.
     */
    private void eraseCross(int col, int row) {
        boolean horizontal = isHorizontallyConnected(col, row);
        boolean vertical = isVerticallyConnected(col, row);
        if (horizontal && vertical) {
            eraseHorizontal(col, row);
            eraseVertical(col, row);
            cells[row][col] = ' ';
        } else if (horizontal) {
            eraseHorizontal(col, row);
        } else if (vertical) {
            eraseVertical(col, row);
        } else {
            cells[row][col] = ' ';
        }
    }

    /**
     * Walks back to the start of the run and forward to its end, following only diagonal
     * neighbours that hold the same slash; slashes side by side in one row, or a '+', end the
     * walk. Example: '\' at (5,5), (6,6) and (7,7) with a tap at (6,6) gives a start of (5,5), an
     * end of (7,7), and all three cleared.
     */
    private void eraseDiagonal(int col, int row, char slash) {
        char line = slash;
        int c = col;
        int r = row;
        int dr = slash == '\\' ? -1 : 1;
        while (isInBounds(c - 1, r + dr) && cells[r + dr][c - 1] == line) {
            c--;
            r += dr;
        }
        int endCol = col;
        int endRow = row;
        int endDr = slash == '\\' ? 1 : -1;
        while (isInBounds(endCol + 1, endRow + endDr) && cells[endRow + endDr][endCol + 1] == line) {
            endCol++;
            endRow += endDr;
        }
        int stepCol = c <= endCol ? 1 : -1;
        int stepRow = slash == '\\' ? stepCol : -stepCol;
        int cc = c;
        int rr = r;
        while (true) {
            cells[rr][cc] = ' ';
            if (cc == endCol && rr == endRow) {
                break;
            }
            cc += stepCol;
            rr += stepRow;
            if (!isInBounds(cc, rr)) {
                break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) return false;
        float x = event.getX(), y = event.getY();
        // Math.floor picks the cell under the finger. The max(1f, …) guard
        // avoids dividing by zero, and clamping keeps every later index inside the grid.
        int col = clampColumn((int) Math.floor(x / Math.max(1f, cellWidth)));
        int row = clampRow((int) Math.floor(y / Math.max(1f, cellHeight)));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The snapshot is saved before erasing so that undo restores the erased cells;
                // clearing the redo stack drops redo states based on the old grid.
                if (tool == Tool.DELETE) {
                    saveSnapshot();
                    eraseAt(col, row);
                    redoStack.clear();
                    invalidate();
                    return true;
                }

                if (tool == Tool.TEXT) {
                    // No snapshot here: the dialog saves one only when non-blank text is
                    // confirmed.
                    showTextDialog(col, row);
                    return true;
                }
                // Start a drag for RECT / LINE / ANGLE
                dragStartCol = col;
                dragStartRow = row;
                dragEndCol   = col;
                dragEndRow   = row;
                dragging     = true;
                // Returning true on ACTION_DOWN keeps the later MOVE and UP events of this gesture
                // coming to this view.
                return true;

            case MotionEvent.ACTION_MOVE:
                // A move only updates the end cell and redraws; the grid itself changes only on
                // ACTION_UP.
                if (dragging) {
                    dragEndCol = col;
                    dragEndRow = row;
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // The snapshot comes before applyTool so that undo returns to the grid without
                    // the shape. Clamped coordinates mean that a drag released outside the view
                    // ends on the nearest edge cell.
                    saveSnapshot();
                    dragEndCol = col;
                    dragEndRow = row;
                    applyTool(cells, dragStartCol, dragStartRow, col, row, tool, true);
                    dragging = false;
                    invalidate();
                }
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    // ── Tool application ───────────────────────────────────────────────────

    private void applyTool(char[][] g,
                           int c0, int r0,
                           int c1, int r1,
                           Tool t, boolean commit) {
        // g is either the live grid or onDraw's preview copy. commit is false for the preview so
        // that redrawing never clears the redo stack.
        switch (t) {
            case RECT:   drawRect(g, c0, r0, c1, r1);   break;
            case LINE:   drawLine(g, c0, r0, c1, r1);   break;
            case ANGLE:  drawAngle(g, c0, r0, c1, r1);  break;
            case TEXT:                                  break;
        }
        if (commit) redoStack.clear();
    }

    /** Draw a rectangle with corners at (c0,r0) and (c1,r1). */
    private void drawRect(char[][] g,
                          int c0, int r0,
                          int c1, int r1) {
        // The corners are normalised, so any drag direction draws the same box. Example: (2,3) to
        // (6,5) puts '+' at the four corners, '-' in columns 3 to 5 of rows 3 and 5, and '|' at
        // (2,4) and (6,4). setCell overwrites, unlike the merged lines.
        int minC = Math.min(c0, c1), maxC = Math.max(c0, c1);
        int minR = Math.min(r0, r1), maxR = Math.max(r0, r1);
        if (minC == maxC || minR == maxR) return; // degenerate

        // Corners
        setCell(g, minC, minR, '+');
        setCell(g, maxC, minR, '+');
        setCell(g, minC, maxR, '+');
        setCell(g, maxC, maxR, '+');
        // Top and bottom edges
        for (int c = minC + 1; c < maxC; c++) {
            setCell(g, c, minR, '-');
            setCell(g, c, maxR, '-');
        }
        // Left and right edges
        for (int r = minR + 1; r < maxR; r++) {
            setCell(g, minC, r, '|');
            setCell(g, maxC, r, '|');
        }
    }

    /** Draw a horizontal, vertical, or diagonal line. */
    private void drawLine(char[][] g,
                          int c0, int r0,
                          int c1, int r1) {
        // A tap with no movement has dr == 0 and so draws a single '-'. Straight lines merge, so
        // crossings become '+', while diagonals overwrite.
        int dc = c1 - c0;
        int dr = r1 - r0;

        if (dr == 0) {
            // Horizontal
            int minC = Math.min(c0, c1), maxC = Math.max(c0, c1);
            for (int c = minC; c <= maxC; c++) mergeChar(g, c, r0, '-');
        } else if (dc == 0) {
            // Vertical
            int minR = Math.min(r0, r1), maxR = Math.max(r0, r1);
            for (int r = minR; r <= maxR; r++) mergeChar(g, c0, r, '|');
        } else {
            // Diagonal made of slashes
            drawDiagonalLine(g, c0, r0, c1, r1);
        }
    }

    /**
     * Draw an angle with a vertex at (c0,r0), horizontal arm to (c1,r0),
     * vertical arm to (c1,r1).
     */
    private void drawAngle(char[][] g,
                           int c0, int r0,
                           int c1, int r1) {
        // The horizontal arm runs along r0 and the vertical arm along c1, so the bend sits at
        // (c1,r0). Example: (2,2) to (6,5) gives '-' in columns 2 to 6 of row 2 and '|' in rows 2
        // to 5 of column 6. The merges already make the bend '+'; the last call also covers a bend
        // cell that held a slash.
        int minC = Math.min(c0, c1), maxC = Math.max(c0, c1);
        for (int c = minC; c <= maxC; c++) mergeChar(g, c, r0, '-');

        int minR = Math.min(r0, r1), maxR = Math.max(r0, r1);
        for (int r = minR; r <= maxR; r++) mergeChar(g, c1, r, '|');

        // Place a corner marker at the bend
        mergeChar(g, c1, r0, '+');
    }

    /**
     * Takes one step per cell along the longer axis and a fraction of a cell along the other, then
     * rounds. Example: (0,0) to (4,2) gives steps 4, with stepC 1 and stepR 0.5, so the slashes
     * land at (0,0), (1,1), (2,1), (3,2) and (4,2), since Math.round rounds 0.5 up. Rows grow
     * downward, so equal signs mean down-right, '\'.
     */
    private void drawDiagonalLine(char[][] g, int c0, int r0, int c1, int r1) {
        int dc = c1 - c0;
        int dr = r1 - r0;
        int steps = Math.max(Math.abs(dc), Math.abs(dr));
        if (steps == 0) return;
        float fc = c0;
        float fr = r0;
        float stepC = (float) dc / (float) steps;
        float stepR = (float) dr / (float) steps;
        char slash = ((dc > 0 && dr > 0) || (dc < 0 && dr < 0)) ? '\\' : '/';
        for (int i = 0; i <= steps; i++) {
            int c = clampColumn(Math.round(fc));
            int r = clampRow(Math.round(fr));
            setCell(g, c, r, slash);
            fc += stepC;
            fr += stepR;
        }
    }

    // ── Character merging ──────────────────────────────────────────────────

    /**
     * Merge a new line character with whatever is already in the cell.
     * - Adding '-' onto '|'  -> '+'
     * - Adding '|' onto '-'  -> '+'
     * - Anything onto '+' or adding '+'  -> '+'
     * - Adding '-' or '|' onto a slash   -> '+'
     * - Empty / space        -> paint directly
     */
    private void mergeChar(char[][] g, int col, int row, char incoming) {

        // Here it is called only with '-', '|' or '+', so the slash branches apply only when a
        // slash is already in the cell. Indexes are not checked; touch input arrives clamped. A
        // line crossing typed text takes the else branch and replaces the letter.
        char existing = g[row][col];
        if (existing == ' ' || existing == 0) {
            g[row][col] = incoming;
        } else if (existing == incoming) {
            return;
        } else if ((existing == '-' && incoming == '|')
                || (existing == '|' && incoming == '-')
                || existing == '+'
                || incoming == '+') {
            g[row][col] = '+';
        } else if ((existing == '/' || existing == '\\') && (incoming == '-' || incoming == '|')) {
            g[row][col] = '+';
        } else {
            // Any other collision: the new char wins
            g[row][col] = incoming;
        }
    }

    /** Direct set: unconditionally write a char (e.g. '+' for corners). */
    private void setCell(char[][] g, int col, int row, char c) {
        // Out-of-range writes are ignored silently. The check uses columns and rows, so g must be
        // at least that large, as both cells and copyGrid are.
        if (col < 0 || col >= columns)
            return;
        if (row < 0 || row >= rows)
            return;
        g[row][col] = c;
    }

    private int clampColumn(int col) {
        // Pins any index into 0 to columns - 1: with 48 columns, -3 becomes 0 and 60 becomes 47.
        return Math.max(0, Math.min(columns - 1, col));
    }

    private int clampRow(int row) {
        return Math.max(0, Math.min(rows - 1, row));
    }

    // ── Drawing ────────────────────────────────────────────────────────────

    private void drawGridLines(Canvas canvas) {
        // columns + 1 and rows + 1 lines, so both outer borders are drawn; the grid can extend
        // past the view or stop short of it.
        for (int c = 0; c <= columns; c++) {
            float x = c * cellWidth;
            canvas.drawLine(x, 0, x, rows * cellHeight, gridPaint);
        }
        for (int r = 0; r <= rows; r++) {
            float y = r * cellHeight;
            canvas.drawLine(0, y, columns * cellWidth, y, gridPaint);
        }
    }

    private void drawCells(Canvas canvas, char[][] g, Paint paint) {
        for (int r = 0; r < rows; r++) {
            // baselineOffset turns each row's top edge into its text baseline.
            float y = r * cellHeight + baselineOffset;
            for (int c = 0; c < columns; c++) {
                char ch = g[r][c];
                if (ch == ' ' || ch == 0 || ch == WIDE_CONT) continue;
                canvas.drawText(String.valueOf(ch), c * cellWidth, y, paint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGridLines(canvas);
        drawCells(canvas, cells, textPaint);

        // Drag preview overlay
        if (dragging) {
            // The whole grid is copied and redrawn in the preview colour with the shape applied,
            // so every frame of a drag allocates a rows-by-columns copy.
            char[][] preview = copyGrid();
            applyTool(preview,
                    dragStartCol, dragStartRow,
                    dragEndCol,   dragEndRow,
                    tool, false);
            drawCells(canvas, preview, previewPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The font is rescaled before the grid is fitted, so that adjustGridToSize divides by the
        // new cell sizes.
        updateFontScale(w);
        adjustGridToSize(w, h);
    }

    private char[][] copyGrid() {
        char[][] copy = new char[rows][columns];
        for (int r = 0; r < rows; r++)
            System.arraycopy(cells[r], 0, copy[r], 0, columns);
        return copy;
    }

    // ── Text helpers ───────────────────────────────────────────────────────

    private void showTextDialog(int col, int row) {
        // col and row are captured when the dialog opens. Input that is empty or only whitespace
        // returns before any snapshot, so it leaves no undo entry.
        EditText input = new EditText(getContext());
        input.setHint(R.string.draw_diagram_text_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.draw_diagram_tool_text)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Editable text = input.getText();
                    String lineText = text == null ? "" : text.toString();
                    if (lineText.trim().isEmpty()) {
                        return;
                    }
                    saveSnapshot();
                    placeText(col, row, lineText);
                    redoStack.clear();
                    invalidate();
                })
                .show();
    }

    private void placeText(int col, int row, String text) {
        // CRLF and lone CR become LF, and split with -1 keeps trailing empty strings, so a final
        // newline adds one empty line.
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        RectBounds rect = findRectBounds(col, row);
        if (rect != null) {
            // Inside a box the start is clamped into the interior. Example: a box with left 2 and
            // right 10, tapped at column 4, starts writing at column 4 and wraps at 6 columns.
            int startCol = Math.max(rect.left + 1, Math.min(col, rect.right - 1));
            int startRow = Math.max(rect.top + 1, Math.min(row, rect.bottom - 1));
            int maxColumns = Math.max(1, rect.right - startCol);
            java.util.ArrayList<String> wrapped = wrapLines(lines, maxColumns);
            int availableRows = Math.max(1, rect.bottom - startRow);
            int needRows = wrapped.size();
            // When the wrapped text needs more rows than the interior has below the start row, the
            // box is extended by the difference and its bounds are found again from the start
            // cell.
            if (needRows > availableRows) {
                int extra = needRows - availableRows;
                growBounds(rect, extra);
                rect = findRectBounds(startCol, startRow);
            }
            for (int i = 0; i < wrapped.size(); i++) {
                int targetRow = clampRow(startRow + i);
                writeString(startCol, targetRow, wrapped.get(i), rect);
            }
        } else {
            for (int i = 0; i < lines.length; i++) {
                // clampRow sends every line past the last row onto the last row; writeString fills
                // only blank cells, so those lines can only fill gaps.
                int targetRow = clampRow(row + i);
                writeString(col, targetRow, lines[i], null);
            }
        }
    }

    private int charWidth(char c) {
        return GlyphMetrics.charWidth(c);
    }

    /**
     * Greedy wrapping by cell width that breaks before any char that would overflow, mid-word
     * included. Example: "abcdefgh" with width-1 chars and a maximum of 3 gives "abc", "def" and
     * "gh". A char wider than the maximum still goes on its own line, and empty input lines stay
     * empty entries so that blank lines keep their rows.
     */
    private java.util.ArrayList<String> wrapLines(String[] lines, int maxColumns) {
        java.util.ArrayList<String> result = new java.util.ArrayList<>();
        if (lines == null || lines.length == 0) {
            result.add("");
            return result;
        }
        int safeMax = Math.max(1, maxColumns);
        for (String line : lines) {
            String source = line == null ? "" : line;
            if (source.isEmpty()) {
                result.add("");
                continue;
            }
            StringBuilder segment = new StringBuilder();
            int used = 0;
            for (int i = 0; i < source.length(); i++) {
                char c = source.charAt(i);
                int width = charWidth(c);
                if (used > 0 && used + width > safeMax) {
                    result.add(segment.toString());
                    segment.setLength(0);
                    used = 0;
                }
                segment.append(c);
                used += width;
            }
            if (segment.length() > 0) {
                result.add(segment.toString());
            }
        }
        return result;
    }

    private RectBounds findRectBounds(int col, int row) {
        if (row < 0 || row >= rows || col < 0 || col >= columns) return null;

        // Each scan starts at the touched cell itself, so touching a '|' or '+' makes left and
        // right the same column.
        int left = -1;
        for (int c = col; c >= 0; c--) {
            char ch = cells[row][c];
            if (ch == '|' || ch == '+') {
                left = c;
                break;
            }
        }

        int right = -1;
        for (int c = col; c < columns; c++) {
            char ch = cells[row][c];
            if (ch == '|' || ch == '+') {
                right = c;
                break;
            }
        }

        // On a border cell, this first tries it as the left border of a box to the right and then
        // as the right border of a box to the left. Example: in row "|ab|" at columns 2 to 5, a
        // tap at column 2 recurses from column 3, finds left 2, and returns that box.
        if (left >= 0 && left == right) {
            if (col + 1 < columns && !isVerticalChar(cells[row][col + 1])) {
                RectBounds toRight = findRectBounds(col + 1, row);
                if (toRight != null && toRight.left == col) return toRight;
            }
            if (col > 0 && !isVerticalChar(cells[row][col - 1])) {
                RectBounds toLeft = findRectBounds(col - 1, row);
                if (toLeft != null && toLeft.right == col) return toLeft;
            }
            return null;
        }

        // A box needs at least one interior column, and the same holds below for rows.
        if (left < 0 || right < 0 || right - left < 2) return null;

        int top = -1;
        for (int r = row; r >= 0; r--) {
            if (isTopEdge(r, left, right)) {
                top = r;
                break;
            }
        }

        // This loop stops at the first matching row below the top edge, at or below the touch.
        // isTopEdge serves as the bottom-edge test too, because both edges have the same shape.
        int bottom = -1;
        for (int r = Math.max(row, top + 1); r < rows; r++) {
            if (isTopEdge(r, left, right)) {
                bottom = r;
                break;
            }
        }

        if (top < 0 || bottom < 0 || bottom - top < 2) return null;
        return new RectBounds(left, top, right, bottom);
    }

    /**
     * Both ends must be '+', and the cells between may be only '-', '+' or space, so a row with
     * '+' at both columns and only blanks between also qualifies.
     */
    private boolean isTopEdge(int row, int left, int right) {
        if (row < 0 || row >= rows || left < 0 || right >= columns || right <= left) return false;
        char l = cells[row][left];
        char r = cells[row][right];
        if (l != '+' || r != '+') return false;
        for (int c = left + 1; c < right; c++) {
            char ch = cells[row][c];
            if (ch != '-' && ch != '+' && ch != ' ') return false;
        }
        return true;
    }

    /**
     * Extends a box downward in place, without shifting rows: the sides and new bottom edge are
     * written over whatever is below. Example: bottom 10 with 3 extra rows puts '|' sides on rows
     * 10 to 12 and '+---+' on row 13. The grid grows first, with 8 spare rows, when row 13 would
     * not fit. The caller must find the bounds again, because rect keeps the old bottom.
     */
    private void growBounds(RectBounds rect, int extraRows) {
        if (rect == null || extraRows <= 0) return;
        if (rect.bottom + extraRows >= rows) {
            resizeGrid(columns, rect.bottom + extraRows + 8);
        }
        int newBottom = rect.bottom + extraRows;
        setCell(cells, rect.left, rect.top, '+');
        setCell(cells, rect.right, rect.top, '+');
        setCell(cells, rect.left, newBottom, '+');
        setCell(cells, rect.right, newBottom, '+');
        for (int c = rect.left + 1; c < rect.right; c++) {
            setCell(cells, c, newBottom, '-');
        }
        // The sides are redrawn from the old bottom row downward, so that row becomes part of the
        // interior and its border run is blanked.
        for (int r = rect.bottom; r < newBottom; r++) {
            setCell(cells, rect.left, r, '|');
            setCell(cells, rect.right, r, '|');
            for (int c = rect.left + 1; c < rect.right; c++) {
                if (r == rect.bottom || cells[r][c] == 0) {
                    setCell(cells, c, r, ' ');
                }
            }
        }
    }

    /**
     * Writes only into blank cells and never overwrites, yet the column advances past an occupied
     * cell anyway, so text skips over lines. Inside a box it stops short of rect.right. Example: a
     * char of width 2 at column 5 fills 5, marks 6 with WIDE_CONT, and sends the next char to 7;
     * text past the grid edge is dropped.
     */
    private void writeString(int startCol, int row, String text, RectBounds rect) {
        if (row < 0 || row >= rows || text == null) return;
        int col = Math.max(0, startCol);
        for (int i = 0; i < text.length() && col < columns; i++) {
            char c = text.charAt(i);
            if (rect == null || col < rect.right) {
                if (cells[row][col] == ' ' || cells[row][col] == 0) {
                    setCell(cells, col, row, c);
                }
            }
            int width = charWidth(c);
            for (int w = 1; w < width; w++) {
                int extra = col + w;
                if (extra >= columns) break;
                if (rect == null || extra < rect.right) {
                    if (cells[row][extra] == ' ' || cells[row][extra] == 0) {
                        setCell(cells, extra, row, WIDE_CONT);
                    }
                }
            }
            col += width;
        }
    }

    // ── Serialisation ──────────────────────────────────────────────────────

    /** Export grid as compact JSON: {cols, rows, lines[]}. */
    public String exportJson() throws JSONException {
        // cols and rows let importJson rebuild the same size, subject to its 12 by 8 minimum.
        JSONObject root = new JSONObject();
        root.put("cols", columns);
        root.put("rows", rows);
        JSONArray lines = new JSONArray();
        for (int r = 0; r < rows; r++) {
            lines.put(rowToPaddedString(cells[r]));
        }
        root.put("lines", lines);
        return root.toString();
    }

    /**
     * Example in free mode: 3 lines whose widest is 50 cells, with 48 columns, give 52 columns and
     * max(28, 7) = 28 rows. In fixed mode columns stay at fixedColumns and longer lines are cut.
     * The undo history is discarded, so undo cannot return to the grid from before the import.
     */
    public void importPlainText(String text) {
        clearGrid();
        if (text == null) {
            invalidate();
            return;
        }
        String[] logicalLines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        int neededRows = Math.max(28, logicalLines.length + 4);
        int fallbackCols = fixedColumns > 0 ? fixedColumns : Math.max(16, columns);
        for (String line : logicalLines) {
            int width = textWidth(line) + 2;
            if (fixedColumns <= 0) {
                fallbackCols = Math.max(fallbackCols, width);
            }
        }
        columns = Math.max(12, fallbackCols);
        rows = Math.max(8, neededRows);
        cells = new char[rows][columns];
        clearGrid();
        for (int row = 0; row < Math.min(logicalLines.length, rows); row++) {
            writeString(0, row, logicalLines[row], null);
        }
        undoStack.clear();
        redoStack.clear();
        updateMetrics();
        requestLayout();
        invalidate();
    }

    /**
     * Rows after the last non-blank row are left out, while leading blank rows stay. Each row is
     * trimmed of trailing spaces, there is no final newline, and an empty grid gives "".
     */
    public String exportPlainText() {
        int lastNonBlankRow = -1;
        for (int r = rows - 1; r >= 0; r--) {
            if (!isBlankRow(cells[r])) {
                lastNonBlankRow = r;
                break;
            }
        }
        if (lastNonBlankRow < 0) {
            return "";
        }
        StringBuilder output = new StringBuilder();
        for (int r = 0; r <= lastNonBlankRow; r++) {
            output.append(trimTrailingSpaces(rowToString(cells[r])));
            if (r < lastNonBlankRow) {
                output.append('\n');
            }
        }
        return output.toString();
    }

    /** Restore from JSON produced by exportJson(). */
    public void importJson(String json) throws JSONException {
        // Null or blank input clears the grid at its current size and keeps the history. Malformed
        // JSON throws from the JSONObject constructor before any field changes. Missing sizes
        // default to 48 by 28, extra lines are ignored, and writeString recreates the WIDE_CONT
        // cells.
        if (json == null || json.trim().isEmpty()) {
            clearGrid();
            invalidate();
            return;
        }
        JSONObject root = new JSONObject(json);
        columns = Math.max(12, root.optInt("cols", 48));
        rows    = Math.max(8,  root.optInt("rows", 28));
        cells   = new char[rows][columns];
        clearGrid();
        JSONArray arr = root.optJSONArray("lines");
        if (arr != null) {
            for (int r = 0; r < Math.min(rows, arr.length()); r++) {
                String line = arr.optString(r, "");
                writeString(0, r, line, null);
            }
        }
        undoStack.clear();
        redoStack.clear();
        updateMetrics();
        requestLayout();
        invalidate();
    }

    /**
     * Drops zero and WIDE_CONT cells, so a wide glyph appears once in the plain-text output.
     */
    private String rowToString(char[] row) {
        if (row == null) return "";
        StringBuilder sb = new StringBuilder(row.length);
        for (char c : row) {
            if (c == 0 || c == WIDE_CONT) continue;
            sb.append(c);
        }
        return sb.toString();
    }

    private String rowToPaddedString(char[] row) {
        if (row == null) return "";
        StringBuilder sb = new StringBuilder(row.length);
        for (char c : row) {
            // A wide glyph's second cell is left out: importJson writes the glyph over both again.
            if (c == WIDE_CONT) continue;
            if (c == 0) sb.append(' ');
            else sb.append(c);
        }
        return sb.toString();
    }

    private boolean isBlankRow(char[] row) {
        if (row == null) return true;
        for (char c : row) {
            if (c != ' ' && c != 0 && c != WIDE_CONT) return false;
        }
        return true;
    }

    /**
     * Trims only ' ', so other trailing whitespace in a row stays.
     */
    private String trimTrailingSpaces(String text) {
        if (text == null) return "";
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == ' ') {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * Only a '-' neighbour counts, not a '+', so a '+' next to another '+' counts as unconnected,
     * and the erase methods then blank it.
     */
    private boolean isHorizontallyConnected(int col, int row) {
        return (col > 0 && cells[row][col - 1] == '-')
                || (col + 1 < columns && cells[row][col + 1] == '-');
    }

    private boolean isVerticallyConnected(int col, int row) {
        return (row > 0 && cells[row - 1][col] == '|')
                || (row + 1 < rows && cells[row + 1][col] == '|');
    }

    /**
     * Sums charWidth per char, so the result is in grid cells rather than chars; importPlainText
     * sizes columns from it.
     */
    private int textWidth(String text) {
        if (text == null || text.isEmpty()) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += GlyphMetrics.charWidth(text.charAt(i));
        }
        return width;
    }

    // ── Undo / Redo ────────────────────────────────────────────────────────

    /** Grid rows joined by '\n', as stored on the undo / redo stacks. */
    private String gridSnapshot() {
        // Each row is exactly columns chars, WIDE_CONT included. The grid size is not recorded, so
        // restoreSnapshot relies on the current size.
        StringBuilder sb = new StringBuilder(rows * (columns + 1));
        for (int r = 0; r < rows; r++) {
            sb.append(cells[r]);
            if (r < rows - 1) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /** Write a snapshot back into the current grid, clipped to its size. */
    private void restoreSnapshot(String snapshot) {
        // Clipped to the current size: if the grid changed size after the snapshot, overflow is
        // dropped and new area stays blank.
        clearGrid();
        if (snapshot == null) return;
        String[] lines = snapshot.split("\n", -1);
        for (int r = 0; r < Math.min(rows, lines.length); r++) {
            String line = lines[r];
            for (int c = 0; c < Math.min(columns, line.length()); c++) {
                cells[r][c] = line.charAt(c);
            }
        }
    }

    private void saveSnapshot() {
        undoStack.add(gridSnapshot());
        // The oldest entry, at index 0, is dropped, keeping 80 undo steps.
        if (undoStack.size() > 80) undoStack.remove(0);
    }

    /**
     * The current grid goes onto the redo stack before the restore; redo does the reverse, so the
     * two calls can alternate without losing either state.
     */
    public void undo() {
        if (undoStack.isEmpty()) return;
        String current = gridSnapshot();
        redoStack.add(current);
        String prev = undoStack.remove(undoStack.size() - 1);
        restoreSnapshot(prev);
        invalidate();
    }

    public void redo() {
        if (redoStack.isEmpty()) return;
        String current = gridSnapshot();
        undoStack.add(current);
        String next = redoStack.remove(redoStack.size() - 1);
        restoreSnapshot(next);
        invalidate();
    }

    // ── Public API ─────────────────────────────────────────────────────────

    public void setTool(Tool t) {
        // Null falls back to RECT. A tool change during a drag affects both the preview and the
        // committed shape.
        tool = (t != null) ? t : Tool.RECT;
    }

    /**
     * Fix the grid to the given number of columns.
     * The font size is rescaled to fit the width in onSizeChanged.
     */
    public void configureFixedColumns(float fontSizePx, int targetColumns) {
        // resizeGrid raises anything below 12 to 12, so a target of 10 still yields 12 columns. A
        // non-positive font size keeps the current one, and rows stay at least 28.
        fixedColumns = Math.max(1, targetColumns);
        float next = fontSizePx > 0f ? fontSizePx : fontSize;
        fontSize = next;
        updateMetrics();
        if (columns != fixedColumns) {
            resizeGrid(fixedColumns, Math.max(rows, 28));
        }
        requestLayout();
        invalidate();
    }

    /**
     * Leaves two cells of margin, with content width at least 120 px. Example: viewport 1080 and
     * cellWidth 20 give 1040 / 20 = 52 columns, at least 16. Unlike adjustGridToSize, this can
     * shrink the grid, dropping content past the new edge.
     */
    public void configureGrid(float fontSizePx, int viewportWidth) {
        fixedColumns = -1;
        float nextFontSize = fontSizePx > 0f ? fontSizePx : fontSize;
        fontSize = nextFontSize;
        updateMetrics();
        if (viewportWidth > 0) {
            int safeContentWidth = Math.max(120, viewportWidth - Math.round(cellWidth * 2f));
            int nextColumns = Math.max(16, Math.round(safeContentWidth / Math.max(1f, cellWidth)));
            if (nextColumns != columns) {
                resizeGrid(nextColumns, Math.max(rows, 28));
            }
        }
        invalidate();
    }
}
