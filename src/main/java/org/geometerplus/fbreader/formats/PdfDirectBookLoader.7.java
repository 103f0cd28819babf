package org.geometerplus.fbreader.formats;

import android.util.Log;
import com.artifex.mupdf.fitz.ColorSpace;
import com.artifex.mupdf.fitz.Image;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Pixmap;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Text-layout heuristics for PDF pages: dropping page furniture, splitting paragraphs at rules,
 * lists and TOC leaders, and stitching text across page breaks.
 */
public final class PdfDirectBookLoader {

    /**
     * Per-line geometry and the first and last non-space code points, with 0 meaning none;
     * fontName is null when built without one.
     */
    private static final class LineInfo {
        final String text;
        final float x0;
        final float x1;
        final float firstX;
        final float firstSize;
        final float baseline;
        final int firstChar;
        final int lastChar;
        final String fontName;

        LineInfo(String t, float ax0, float ax1, float ff, float fs, float bl, int fc, int lc) {
            this(t, ax0, ax1, ff, fs, bl, fc, lc, null);
        }

        LineInfo(String t, float ax0, float ax1, float ff, float fs, float bl, int fc, int lc,
                String fontName) {
            text = t;
            x0 = ax0;
            x1 = ax1;
            firstX = ff;
            firstSize = fs;
            baseline = bl;
            firstChar = fc;
            lastChar = lc;
            this.fontName = fontName;
        }
    }

    /**
     * Returns jpg or png when one was written, or null; every failure is logged, none is thrown.
     */
    private static File saveImageToFile(
            Image image, Matrix imageCtm, File jpg, File png, String tag) {
        final String label = tag;
        Pixmap pixmap = null;
        Pixmap saveMap = null;
        try {
            pixmap = image.toPixmap();
            if (pixmap == null) {
                Log.w("PdfDirectBookLoader", "null pixmap " + label);
                return null;
            }
            try {
                final ColorSpace cs = pixmap.getColorSpace();
                final boolean rgb = cs != null && cs.isRGB();
                final boolean alpha = pixmap.getAlpha();
                // Only opaque RGB is saved as is; other color spaces and alpha are converted to
                // DeviceRGB, and the original pixmap is kept if conversion fails or yields null.
                if (rgb && !alpha) {
                    saveMap = pixmap;
                } else {
                    final Pixmap converted = pixmap.convertToColorSpace(
                            ColorSpace.DeviceRGB, null, null, 0, false);
                    saveMap = converted != null ? converted : pixmap;
                }
            } catch (Throwable convEx) {
                Log.w("PdfDirectBookLoader", "convertToColorSpace fail " + label, convEx);
                saveMap = pixmap;
            }
            int displayRot = 0;
            if (imageCtm != null) {
                displayRot = imageDisplayRotationDegrees(
                        imageCtm.a, imageCtm.b, imageCtm.c, imageCtm.d);
            }
            // The EXIF orientation is consulted only when the placement matrix implies no
            // rotation, so the matrix wins when both are present.
            if (displayRot == 0) {
                try {
                    final int exifDeg = imageExifOrientationDegrees(image.getOrientation());
                    if (exifDeg != 0) {
                        displayRot = exifDeg;
                    }
                } catch (Throwable ignored) {
                }
            }
            final boolean inverted = looksInvertedDocumentPlate(saveMap);
            // Rotation or inversion needs the Android bitmap path; if that fails the unrotated
            // pixels are still saved rather than losing the image.
            if (inverted || displayRot != 0) {
                final File oriented = writePixmapViaAndroidBitmap(
                        saveMap, jpg, png, inverted, displayRot, label);
                if (oriented != null) {
                    return oriented;
                }
                Log.w("PdfDirectBookLoader", "bitmap orient/invert save failed, fallback raw "
                        + label + " rot=" + displayRot);
            }
            // JPEG is tried first and PNG only when JPEG writing fails.
            if (writePixmapAsJpeg(saveMap, jpg)) {
                return jpg;
            }
            if (writePixmapAsPng(saveMap, png)) {
                return png;
            }
            Log.w("PdfDirectBookLoader", "save image failed both formats " + label
                    + " w=" + pixmap.getWidth() + " h=" + pixmap.getHeight());
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "save image failed " + label, e);
        } finally {
            // pixmap and saveMap may be the same object when no conversion happened, so the
            // converted copy is destroyed only when it is distinct; otherwise the native pixmap
            // would be destroyed twice.
            if (saveMap != null && saveMap != pixmap) {
                try {
                    saveMap.destroy();
                } catch (Throwable ignored) {
                }
            }
            if (pixmap != null) {
                try {
                    pixmap.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    public static boolean shouldCompositeImageRegion(int imageBlocks, int textChars) {
        // Uses the same 96-character threshold as shouldRasterizeWholePage, so an image page with
        // more text is composited and one with less is rasterized whole.
        return imageBlocks >= 1 && textChars > 96;
    }

    /**
     * Whether the last sub-page paragraph is deferred for cross-page stitching.
     */
    static boolean shouldDeferCrossPageHold(String lastParagraph) {
        return lastParagraph == null || lastParagraph.isEmpty();
    }

    private static boolean shouldDropGap(int prev, int next) {
        // Drops the gap between two CJK characters, or between CJK and a Latin letter or ASCII
        // digit in either order.
        if (isCjk(prev) && isCjk(next)) {
            return true;
        }
        if (isCjk(prev) && (isLatinLetter(next) || isAsciiDigit(next))) {
            return true;
        }
        return isCjk(next) && (isLatinLetter(prev) || isAsciiDigit(prev));
    }

    public static boolean shouldDropPdfPageNumberLine(String text, float lineY, float lineX0, float lineX1,
            float firstX, float pageLeft, float pageRight, float pageTop, float pageBottom) {
        if (!isPdfPageNumberText(text)) {
            return false;
        }
        final float pageH = pageBottom - pageTop;
        final float pageW = pageRight - pageLeft;
        // Pages shorter than 10 units are treated as degenerate and never lose a line.
        if (pageH < 10f) {
            return false;
        }
        // Bottom 14% or top 10% of the page; for a page 800 tall with top 0, lineY of 688 or more,
        // or 80 or less.
        if (lineY >= pageBottom - 0.14f * pageH) {
            return true;
        }
        if (lineY <= 0.1f * pageH + pageTop) {
            return true;
        }
        // Narrow, right-aligned number in the lower part of the page.
        if (pageW > 10f && lineY > pageTop + pageH * 0.45f) {
            final float right = Math.max(lineX1, firstX);
            final float left = Math.min(lineX0, firstX);
            final float rightGap = pageRight - right;
            final float width = Math.max(1f, right - left);
            // For a page 600 wide, the right edge may sit up to 132 units in from pageRight (or 2
            // past it) and the line may be at most 108 wide; width is floored at 1.
            if (rightGap >= -2f && rightGap <= 0.22f * pageW && width <= pageW * 0.18f) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldDropPdfRunningHeaderLine(String text, float lineY, float pageTop,
            float pageBottom) {
        return shouldDropPdfRunningHeaderLine(text, lineY, 0f, null, pageTop, pageBottom);
    }

    public static boolean shouldDropPdfSectionHeaderLine(String text, float lineY, float pageTop,
            float pageBottom) {
        if (text == null) {
            return false;
        }
        final String s = normalizePdfText(text).trim();
        // Only short lines of 2 to 20 characters qualify, and only within 18% of the top or bottom
        // edge.
        if (s.length() < 2 || s.length() > 20) {
            return false;
        }
        if (!s.startsWith("本章") && !"思考题".equals(s) && !"小结".equals(s)) {
            return false;
        }
        final float pageH = pageBottom - pageTop;
        if (pageH < 10f) {
            return false;
        }
        final float margin = pageH * 0.18f;
        return lineY <= pageTop + margin || lineY >= pageBottom - margin;
    }

    public static boolean shouldJoinByInteriorPunctuation(String current, String next) {
        if (current == null || next == null) {
            return false;
        }
        final String a = current.trim();
        final String b = next.trim();
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        if (!lineContainsBodyPunctuation(a) || !lineContainsBodyPunctuation(b)) {
            return false;
        }
        // Both lines must read as body text; a current line that already ends in body punctuation
        // closes its sentence and is not joined.
        return !lineEndsWithBodyPunctuation(a);
    }

    static boolean shouldParagraphBreak(LineInfo prev, LineInfo next, float blockHeight, float pageW) {
        return shouldParagraphBreak(prev, next, blockHeight, pageW, null);
    }

    private static boolean shouldRasterizeWholePage(PageFeed f) {
        if (f == null) {
            return false;
        }
        final int textChars = countFeedTextChars(f);
        final boolean hasImage = f.imageBlocksSeen > 0
                || f.imagesSaved > 0;
        if (!hasImage) {
            return false;
        }
        // With at least one image, 96 text characters or fewer makes the page a picture rather
        // than text.
        return textChars <= 96;
    }

    /**
     * Whether a held paragraph ending in an incomplete sentence continues with the first line
     * of the next page.
     */
    public static boolean shouldStitchAcrossPdfPage(String pendingHold, String nextFirstLine) {
        if (!isIncompleteSentenceEnd(pendingHold) || nextFirstLine == null) {
            return false;
        }
        final String next = nextFirstLine.trim();
        if (next.isEmpty()) {
            return false;
        }
        // Lines that open structure (list items, chapter or section titles, captions, page
        // numbers) never continue a held sentence.
        if (startsPdfListItem(next)) {
            return false;
        }
        if (isPdfChapterNumberLine(next) || isPdfFigureCaptionLine(next)
                || isPdfSectionNumberTitleText(next)) {
            return false;
        }
        if ("本章思考题".equals(next) || next.startsWith("本章")) {
            return false;
        }
        if (isPdfPageNumberText(next)) {
            return false;
        }
        final int nextFirst = next.codePointAt(0);
        final String hold = pendingHold.trim();
        final int lastBefore = hold.codePointBefore(hold.length());
        if (isCjkIdeograph(lastBefore) && isCjkIdeograph(nextFirst)) {
            return true;
        }
        if (isLatinLetter(lastBefore) && isLatinLetter(nextFirst)) {
            return true;
        }
        if (isIdentChar(lastBefore) && isIdentChar(nextFirst)) {
            return true;
        }
        // A trailing comma, connector or opening bracket joins only when the next page starts with
        // a letter, an ideograph or an underscore.
        if (lastBefore == ',' || lastBefore == '，' || lastBefore == '&'
                || lastBefore == '-' || lastBefore == '/'
                || lastBefore == '(' || lastBefore == '（'
                || lastBefore == '_') {
            if (isLatinLetter(nextFirst) || isCjkIdeograph(nextFirst)
                    || nextFirst == '_') {
                return true;
            }
        }
        return false;
    }

    /**
     * Split a table band into vertical strips of about {@code sliceH} each, preferring cuts at
     * the top edge of a rectangle near each ideal cut.
     * rects entries are {@code {x0,y0,x1,y1}}.
     */
    static List<float[]> sliceTableRegion(float x0, float x1, float y0, float y1,
            List<float[]> rects, float sliceH) {
        final List<float[]> out = new ArrayList<>();
        if (y1 <= y0 || x1 <= x0) {
            return out;
        }
        final float tx0 = x0;
        final float tx1 = x1;
        final List<float[]> cand = new ArrayList<>();
        if (rects != null) {
            for (float[] r : rects) {
                if (r == null || r.length < 4) {
                    continue;
                }
                final float rx0 = Math.min(r[0], r[2]);
                final float rx1 = Math.max(r[0], r[2]);
                // Only rectangles spanning the band's full width, within 6 units on each side, are
                // preferred as cut points; r[1] is taken as the rectangle's top edge.
                if (rx0 > tx0 + 6f || rx1 < tx1 - 6f) {
                    continue;
                }
                cand.add(r);
            }
        }
        float bandY0 = y0;
        // sliceH must be positive: with zero or a negative value neither the remainder test nor
        // the ideal cut moves bandY0 forward, and the loop never ends.
        while (bandY0 < y1) {
            // The last slice absorbs a remainder of up to 1.25 slice heights, e.g. sliceH 400 and
            // 480 units left gives one final slice instead of 400 + 80.
            if (y1 - bandY0 <= 1.25f * sliceH) {
                out.add(new float[]{tx0, bandY0, tx1, y1});
                break;
            }
            final float ideal = bandY0 + sliceH;
            float bestY = -1f;
            float bestDist = Float.MAX_VALUE;
            for (float[] r : cand) {
                final float ry1 = r[1];
                // A cut must leave at least 60 units in the current slice and may overshoot the
                // ideal by up to 90, so a found cut always advances bandY0 by at least 60.
                if (ry1 < bandY0 + 60f || ry1 > ideal + 90f) {
                    continue;
                }
                final float d = Math.abs(ry1 - ideal);
                if (d < bestDist) {
                    bestDist = d;
                    bestY = ry1;
                }
            }
            // Falls back to every rectangle, not just full-width ones, with a tighter overshoot of
            // 60; a bestY of zero or less counts as not found.
            if (bestY <= 0f && rects != null) {
                for (float[] r : rects) {
                    if (r == null || r.length < 4) {
                        continue;
                    }
                    final float ry1 = r[1];
                    if (ry1 < bandY0 + 60f || ry1 > ideal + 60f) {
                        continue;
                    }
                    final float d = Math.abs(ry1 - ideal);
                    if (d < bestDist) {
                        bestDist = d;
                        bestY = ry1;
                    }
                }
            }
            final float cutY = bestY > 0f ? bestY : ideal;
            out.add(new float[]{tx0, bandY0, tx1, cutY});
            bandY0 = cutY;
        }
        return out;
    }

    public static String[] splitCrossPageHold(String text) {
        if (text == null || !isIncompleteSentenceEnd(text)) {
            return null;
        }
        final String s = text.trim();
        if (s.isEmpty()) {
            return null;
        }
        // URL-like paragraphs are never split for holding.
        if (looksLikeUrlParagraph(s)) {
            return null;
        }
        // The held tail is what follows the last sentence end, and only when it has 80 code points
        // or fewer; otherwise nothing is held.
        final int split = indexAfterLastSentenceEnd(s);
        if (split > 0 && split < s.length()) {
            final String head = s.substring(0, split).trim();
            final String tail = s.substring(split).trim();
            if (!tail.isEmpty() && countCodePoints(tail) <= 80) {
                return new String[]{head, tail};
            }
            return null;
        }
        // Without any sentence end, a text of 80 code points or fewer is held whole with an empty
        // head.
        if (countCodePoints(s) <= 80) {
            return new String[]{"", s};
        }
        final String[] peeled = peelTrailingHoldToken(s);
        if (peeled != null) {
            return peeled;
        }
        return null;
    }

    public static List<String> splitPdfHorizontalRuleParagraphs(String text) {
        if (text == null || text.isEmpty()) {
            // Returns the shared immutable empty list; callers must not add to it.
            return Collections.EMPTY_LIST;
        }
        final String s = text.trim();
        if (s.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        final List<String> out = new ArrayList<>();
        final int length = s.length();
        int next;
        for (int start = 0; start < length; start = next) {
            while (start < length && isSpace(s.codePointAt(start))) {
                start += Character.charCount(s.codePointAt(start));
            }
            if (start >= length) {
                break;
            }
            // Rule run at start: rule chars, with spaces allowed once one rule char was seen.
            int ruleChars = 0;
            int step;
            for (next = start; next < length; next += step) {
                final int cp = s.codePointAt(next);
                if (isHorizontalRuleChar(cp)) {
                    ruleChars++;
                } else if (ruleChars <= 0 || !isSpace(cp)) {
                    break;
                }
                step = Character.charCount(cp);
            }
            if (ruleChars < 3) {
                // Plain text up to the next run of at least three rule chars.
                next = start;
                while (next < length) {
                    final int cp = s.codePointAt(next);
                    if (isHorizontalRuleChar(cp)) {
                        int runChars = 0;
                        int runStep;
                        for (int j = next; j < length; j += runStep) {
                            final int runCp = s.codePointAt(j);
                            if (isHorizontalRuleChar(runCp)) {
                                runChars++;
                            } else if (runChars <= 0 || !isSpace(runCp)) {
                                break;
                            }
                            runStep = Character.charCount(runCp);
                        }
                        if (runChars >= 3) {
                            break;
                        }
                    }
                    next += Character.charCount(cp);
                }
                final String part = s.substring(start, next).trim();
                if (!part.isEmpty()) {
                    out.add(part);
                }
            } else {
                // The rule itself, up to its last rule char.
                int ruleEnd = start;
                int cp;
                for (int j = start; j < next; j += Character.charCount(cp)) {
                    cp = s.codePointAt(j);
                    if (isHorizontalRuleChar(cp)) {
                        ruleEnd = j + Character.charCount(cp);
                    }
                }
                final String part = s.substring(start, ruleEnd).trim();
                if (!part.isEmpty()) {
                    out.add(part);
                }
            }
        }
        if (out.isEmpty()) {
            out.add(s);
        }
        return out;
    }

    public static List<String> splitPdfListParagraphs(String text) {
        if (text == null || text.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        final List<String> out = new ArrayList<>();
        int start = 0;
        // Starting at 1 means position 0 is never a break, so the first part is never empty.
        for (int i = 1; i < text.length(); i++) {
            if (isPdfListBreakAt(text, i)) {
                final String part = text.substring(start, i).trim();
                if (!part.isEmpty()) {
                    out.add(formatPdfListPart(part));
                }
                start = i;
            }
        }
        final String last = text.substring(start).trim();
        if (!last.isEmpty()) {
            out.add(formatPdfListPart(last));
        }
        return out;
    }

    public static List<String> splitPdfTocParagraphs(String text) {
        if (text == null || text.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        final String s = text.trim();
        if (!containsPdfTocLeader(s)) {
            // Text without a TOC leader is returned unsplit as a single-element list.
            return Collections.singletonList(s);
        }
        final List<Integer> breaks = new ArrayList<>();
        for (int i = 1; i < s.length(); i++) {
            if (isPdfTocEntryBreakAt(s, i)) {
                breaks.add(i);
            }
        }
        if (breaks.isEmpty()) {
            return Collections.singletonList(s);
        }
        final List<String> out = new ArrayList<>(breaks.size() + 1);
        int start = 0;
        for (int at : breaks) {
            final String part = s.substring(start, at).trim();
            if (!part.isEmpty()) {
                out.add(part);
            }
            start = at;
        }
        final String last = s.substring(start).trim();
        if (!last.isEmpty()) {
            out.add(last);
        }
        if (out.isEmpty()) {
            return Collections.singletonList(s);
        }
        return out;
    }

    static boolean startsPdfListItem(String text) {
        if (text == null) {
            return false;
        }
        final String s = text.trim();
        if (s.isEmpty()) {
            return false;
        }
        final int first = s.codePointAt(0);
        // Box bullet or replacement char standing in for an unmapped bullet glyph.
        if (first == 0x25A1 || first == 0xFFFD) {
            return true;
        }
        return isPdfNumberedListStart(s, 0);
    }

    public static String stitchPdfPageParagraphs(String head, String tail) {
        if (head != null && !head.isEmpty()) {
            if (tail != null && !tail.isEmpty()) {
                // When both sides are present, the joined result is normalized and trimmed; a lone
                // tail is returned unchanged.
                final StringBuilder builder = new StringBuilder(head);
                appendJoined(builder, tail);
                head = normalizePdfText(builder.toString()).trim();
            }
            return head;
        }
        if (tail != null) {
            return tail;
        }
        return "";
    }

    private static String takeLastCodePoints(String text, int count) {
        if (text == null || text.isEmpty() || count <= 0) {
            return "";
        }
        final int length = text.length();
        int taken = 0;
        int start = length;
        // Walks back by code points so surrogate pairs stay whole; returns the whole text when it
        // has fewer than count code points.
        while (start > 0 && taken < count) {
            start -= Character.charCount(text.codePointBefore(start));
            taken++;
        }
        return text.substring(start, length);
    }

    /** Approximate text width in em units. */
    private static float textEmWidth(String text) {
        float width = 0f;
        if (text == null || text.isEmpty()) {
            return width;
        }
        int i = 0;
        while (i < text.length()) {
            final int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            // The period and space checks come first, so they win over later classes; e.g. "1.2 章"
            // measures 0.56 + 0.26 + 0.56 + 0.25 + 1.0 = 2.63 em.
            if (cp == '.') {
                width += 0.26f;
            } else if (isSpace(cp)) {
                width += 0.25f;
            } else if (isCjkChar(cp)) {
                width += 1.0f;
            } else if (isAsciiDigit(cp)) {
                width += 0.56f;
            } else if (cp >= 'A' && cp <= 'Z') {
                width += 0.68f;
            } else if (cp >= 'a' && cp <= 'z') {
                width += 0.5f;
            } else {
                width += 0.55f;
            }
        }
        return width;
    }

    private static LineInfo toLineInfo(PdfLine line) {
        final String text = line.text;
        int firstChar = 0;
        int lastChar = 0;
        int cp;
        for (int i = 0; i < text.length(); i += Character.charCount(cp)) {
            cp = text.codePointAt(i);
            if (!isSpace(cp)) {
                // firstChar and lastChar are the first and last non-space code points; both stay 0
                // for an all-space line.
                if (firstChar == 0) {
                    firstChar = cp;
                }
                lastChar = cp;
            }
        }
        return new LineInfo(text, line.x0, line.x1, line.firstX, line.firstSize, line.baseline,
                firstChar, lastChar, line.fontName);
    }

    static int tocEntryAlign(String text) {
        final String s = text == null ? "" : text.trim();
        if (!isPdfTocEntryLine(s)) {
            return 8;
        }
        // Alignment is 8 plus the indent level 0 to 2; lines that are not TOC entries, including
        // null, get 8.
        return tocIndentLevel(pdfTocEntryHead(s)) + 8;
    }

    static int tocIndentLevel(String head) {
        if (head == null || head.isEmpty()) {
            return 0;
        }
        if (head.startsWith("第") && head.contains("章")) {
            return 0;
        }
        int numberEnd;
        for (numberEnd = 0; numberEnd < head.length(); numberEnd++) {
            final char c = head.charAt(numberEnd);
            if (!isAsciiDigit(c) && c != '.') {
                break;
            }
        }
        if (numberEnd > 0) {
            // Level follows the number of dots in a leading section number like "1.2.3".
            int dots = 0;
            for (int i = 0; i < numberEnd; i++) {
                if (head.charAt(i) == '.') {
                    dots++;
                }
            }
            return Math.min(2, Math.max(0, dots));
        }
        // Only headings starting with 本章 or 附录 are indented one level; other non-numbered heads
        // stay at 0.
        if (!head.startsWith("本章") && !head.startsWith("附录")) {
            return 0;
        }
        return 1;
    }
}
