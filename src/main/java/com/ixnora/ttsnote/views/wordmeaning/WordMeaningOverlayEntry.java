/*
 * Immutable record of one word meaning to overlay: its note, display text, anchor points, matched
 * word key, word box, and a visual top inside that box. The shorter constructors fill missing
 * values from the anchors and delegate down the chain to the full constructor, which normalizes
 * everything.
 */
package com.ixnora.ttsnote.views.wordmeaning;

import com.ixnora.ttsnote.models.Note;

public final class WordMeaningOverlayEntry {
    public final Note note;
    public final String display;
    public final int anchorX;
    public final int anchorY;
    public final int anchorTopY;
    public final String matchedWordKey;
    public final int wordLeft;
    public final int wordTop;
    public final int wordRight;
    public final int wordBottom;
    public final int visualWordTop;

    public WordMeaningOverlayEntry(Note note, String display, int anchorX, int anchorY) {
        // With no box given, the box collapses to the anchor point and is then widened to one
        // pixel: an anchor at (50,80) gives box 50,80,51,81 and anchorTopY 80.
        this(note, display, anchorX, anchorY, anchorY, "", anchorX, anchorY, anchorX, anchorY);
    }

    public WordMeaningOverlayEntry(Note note, String display, int anchorX, int anchorY, int anchorTopY) {
        // The box spans from anchorTopY down to anchorY, with zero width at anchorX before
        // normalization.
        this(note, display, anchorX, anchorY, anchorTopY, "", anchorX, anchorTopY, anchorX, anchorY);
    }

    public WordMeaningOverlayEntry(Note note, String display, int anchorX, int anchorY, int anchorTopY, String matchedWordKey) {
        this(note, display, anchorX, anchorY, anchorTopY, matchedWordKey, anchorX, anchorTopY, anchorX, anchorY);
    }

    public WordMeaningOverlayEntry(
            Note note,
            String display,
            int anchorX,
            int anchorY,
            int anchorTopY,
            String matchedWordKey,
            int wordLeft,
            int wordTop,
            int wordRight,
            int wordBottom
    ) {
        // The visual top defaults to the word top.
        this(note, display, anchorX, anchorY, anchorTopY, matchedWordKey, wordLeft, wordTop, wordRight, wordBottom, wordTop);
    }

    public WordMeaningOverlayEntry(
            Note note,
            String display,
            int anchorX,
            int anchorY,
            int anchorTopY,
            String matchedWordKey,
            int wordLeft,
            int wordTop,
            int wordRight,
            int wordBottom,
            int visualWordTop
    ) {
        this.note = note;
        this.display = display;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        // anchorTopY is clamped to at most anchorY, and a null key becomes "".
        this.anchorTopY = Math.min(anchorTopY, anchorY);
        this.matchedWordKey = matchedWordKey == null ? "" : matchedWordKey;
        this.wordLeft = wordLeft;
        this.wordTop = wordTop;
        this.wordRight = Math.max(wordRight, wordLeft + 1);
        this.wordBottom = Math.max(wordBottom, wordTop + 1);
        // The box is at least one pixel wide and tall, and visualWordTop is clamped to
        // wordTop..wordBottom-1: with top 100 and bottom 120, a value of 130 becomes 119 and 90
        // becomes 100.
        this.visualWordTop = Math.min(Math.max(wordTop, visualWordTop), this.wordBottom - 1);
    }
}
