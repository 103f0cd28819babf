package textmetrics;

import android.graphics.Paint;

/**
 * Cell sizes of a monospace character grid: a cell holds one narrow glyph, and a wide (CJK,
 * full-width) glyph takes two cells.
 */
public class GlyphMetrics {

    public static void applyTextSize(Paint paint, float size) {
        paint.setTextSize(size);
    }

    /** The advance of one narrow glyph. */
    public static float cellWidth(Paint paint) {
        return paint.measureText("M");
    }

    /** The font's line height plus 2dp between rows. */
    public static float cellHeight(Paint paint, float density) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (fm.bottom - fm.top) + 2f * density;
    }

    /** From the top of a cell down to the baseline. */
    public static float baseline(Paint paint) {
        return -paint.getFontMetrics().top;
    }

    /** 2 for East Asian wide and full-width characters, 1 for any other. */
    public static int charWidth(char c) {
        if ((c >= 0x1100 && c <= 0x115F)
                || (c >= 0x2E80 && c <= 0xA4CF && c != 0x303F)
                || (c >= 0xAC00 && c <= 0xD7A3)
                || (c >= 0xF900 && c <= 0xFAFF)
                || (c >= 0xFE30 && c <= 0xFE4F)
                || (c >= 0xFF00 && c <= 0xFF60)
                || (c >= 0xFFE0 && c <= 0xFFE6)) {
            return 2;
        }
        return 1;
    }
}
