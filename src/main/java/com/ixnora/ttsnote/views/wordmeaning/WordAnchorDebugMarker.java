/*
 * Immutable snapshot of one word's box and its anchor points, tagged with a label and a kind, used
 * for debug drawing. The constructor normalizes its input, and the two factories build a marker
 * either from an overlay entry or from a word box given relative to an offset.
 */
package com.ixnora.ttsnote.views.wordmeaning;

public final class WordAnchorDebugMarker {
    /**
     * WordAnchorDebugView draws the frame of SELECTED markers in a different colour from RAW ones.
     */
    public enum Kind {
        RAW,
        SELECTED
    }

    public final String label;
    public final Kind kind;
    public final int wordLeft;
    public final int wordTop;
    public final int wordRight;
    public final int wordBottom;
    public final int anchorX;
    public final int anchorY;
    public final int anchorTopY;

    public WordAnchorDebugMarker(
            String label,
            Kind kind,
            int wordLeft,
            int wordTop,
            int wordRight,
            int wordBottom,
            int anchorX,
            int anchorY,
            int anchorTopY
    ) {
        // A null label becomes "" and a null kind becomes RAW. Right and bottom are forced at
        // least one pixel past left and top, so a left of 40 with a right of 30 gives a right of
        // 41. anchorTopY is clamped so it never lies below anchorY.
        this.label = label == null ? "" : label;
        this.kind = kind == null ? Kind.RAW : kind;
        this.wordLeft = wordLeft;
        this.wordTop = wordTop;
        this.wordRight = Math.max(wordRight, wordLeft + 1);
        this.wordBottom = Math.max(wordBottom, wordTop + 1);
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorTopY = Math.min(anchorTopY, anchorY);
    }

    /**
     * Copies fields the entry has already normalized; entry must not be null.
     */
    public static WordAnchorDebugMarker fromEntry(String label, Kind kind, WordMeaningOverlayEntry entry) {
        return new WordAnchorDebugMarker(
                label,
                kind,
                entry.wordLeft,
                entry.wordTop,
                entry.wordRight,
                entry.wordBottom,
                entry.anchorX,
                entry.anchorY,
                entry.anchorTopY
        );
    }

    /**
     * The word box arrives as left, right, top, bottom, unlike the constructor's order. Everything
     * is shifted by the offset; the anchor is the horizontal midpoint of the word's bottom edge,
     * and the top anchor is its top. Offset (100,200) with word x 10..50 and y 5..25 gives box
     * 110,205,150,225, anchor (130,225) and top 205; the midpoint uses integer division and
     * truncates.
     */
    public static WordAnchorDebugMarker fromVisibleWord(
            String label,
            Kind kind,
            int offsetX,
            int offsetY,
            int wordLeft,
            int wordRight,
            int wordTop,
            int wordBottom
    ) {
        return new WordAnchorDebugMarker(
                label,
                kind,
                offsetX + wordLeft,
                offsetY + wordTop,
                offsetX + wordRight,
                offsetY + wordBottom,
                offsetX + ((wordLeft + wordRight) / 2),
                offsetY + wordBottom,
                offsetY + wordTop
        );
    }
}
