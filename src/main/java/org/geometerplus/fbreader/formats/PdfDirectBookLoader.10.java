package org.geometerplus.fbreader.formats;

import android.util.Log;

import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Font;
import com.artifex.mupdf.fitz.Image;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Point;
import com.artifex.mupdf.fitz.Quad;
import com.artifex.mupdf.fitz.Rect;
import com.artifex.mupdf.fitz.StructuredTextWalker;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a PDF directly from MuPDF structured text into the book model.
 */
public final class PdfDirectBookLoader {

    public static final class LoadResult {
        public final boolean ok;
        public final boolean cacheHit;
        public final boolean hasMore;
        public final long costMs;
        public final int pageCount;
        public final int loadedPages;
        public final int emitted;
        public final int images;
        public final int imageBlocksSeen;
        public final String cacheDir;
        public final String error;

        public LoadResult(boolean ok, boolean cacheHit, boolean hasMore, long costMs, int pageCount,
                          int loadedPages, int emitted, int images, int imageBlocksSeen,
                          String cacheDir, String error) {
            this.ok = ok;
            this.cacheHit = cacheHit;
            this.hasMore = hasMore;
            this.costMs = costMs;
            this.pageCount = pageCount;
            this.loadedPages = loadedPages;
            this.emitted = emitted;
            this.images = images;
            this.imageBlocksSeen = imageBlocksSeen;
            this.cacheDir = cacheDir;
            this.error = error;
        }

        @Override
        public String toString() {
            // The error is left out of the string when it is null.
            return "LoadResult{ok=" + ok +
                    ", cacheHit=" + cacheHit +
                    ", hasMore=" + hasMore +
                    ", costMs=" + costMs +
                    ", pageCount=" + pageCount +
                    ", loadedPages=" + loadedPages +
                    ", emitted=" + emitted +
                    ", images=" + images +
                    ", imageBlocksSeen=" + imageBlocksSeen +
                    ", cacheDir=" + cacheDir +
                    (error != null ? ", error=" + error : "") + "}";
        }
    }

    public static final class ParaInfo {
        public final String text;
        public final int align;
        public final float baselineY;  // baseline y in PDF page coordinates

        public ParaInfo(String text, int align) {
            // The baseline defaults to 0 when none is given.
            this(text, align, 0f);
        }

        public ParaInfo(String text, int align, float baselineY) {
            this.text = text;
            this.align = align;
            this.baselineY = baselineY;
        }
    }

    public static final class PdfLine {
        public final String text;
        public final float baseline;
        public final float firstX;
        public final float firstSize;
        public final float x0;
        public final float x1;
        public final String fontName; // font name of the line, may be null

        public PdfLine(String text, float baseline, float firstX, float firstSize,
                       float x0, float x1) {
            this(text, baseline, firstX, firstSize, x0, x1, null);
        }

        public PdfLine(String text, float baseline, float firstX, float firstSize,
                       float x0, float x1, String fontName) {
            this.text = text;
            this.baseline = baseline;
            this.firstX = firstX;
            this.firstSize = firstSize;
            this.x0 = x0;
            this.x1 = x1;
            this.fontName = fontName;
        }

        public static PdfLine of(String text, float baseline, float fontSize) {
            // The width is guessed at 0.6 of the font size per character, at least 1, from a left
            // edge of 72. For example, 10 characters at size 12 give a width of 72, so x1 = 144.
            float estW = Math.max(1f, (text == null ? 0 : text.length()) * fontSize * 0.6f);
            return new PdfLine(text, baseline, 72f, fontSize, 72f, 72f + estW);
        }

        public static PdfLine of(String text, float baseline, float fontSize, String fontName) {
            float estW = Math.max(1f, (text == null ? 0 : text.length()) * fontSize * 0.6f);
            return new PdfLine(text, baseline, 72f, fontSize, 72f, 72f + estW, fontName);
        }
    }

    /**
     * Converts PdfLine records to line infos and merges them into paragraphs.
     */
    public static List<ParaInfo> mergePdfLinesToParagraphInfos(List<PdfLine> pdfLines,
                                                               float recordLineWidth,
                                                               float avgChars,
                                                               float pageRight,
                                                               float pageLeft) {
        List<LineInfo> lines = new ArrayList<>();
        if (pdfLines != null) {
            for (PdfLine pl : pdfLines) {
                // Null records and records with null text are skipped, and a null list gives an
                // empty result.
                if (pl == null || pl.text == null) continue;
                lines.add(toLineInfo(pl));
            }
        }
        return mergeLinesToParagraphInfos(lines, recordLineWidth, avgChars, pageRight, pageLeft, null);
    }

    public static List<ParaInfo> mergePdfLinesToParagraphInfos(List<PdfLine> pdfLines,
                                                               float recordLineWidth,
                                                               float avgChars,
                                                               float[] bounds) {
        List<LineInfo> lines = new ArrayList<>();
        if (pdfLines != null) {
            for (PdfLine pl : pdfLines) {
                if (pl == null || pl.text == null) continue;
                lines.add(toLineInfo(pl));
            }
        }
        return mergeLinesToParagraphInfos(lines, recordLineWidth, avgChars, bounds);
    }


    private static final class LineInfo {
        final String text;
        final float x0, x1;     // horizontal extent of the line box
        final float firstX;     // origin x of the first visible char
        final float firstSize;  // font size of the first visible char
        final float baseline;   // baseline y of the first visible char
        final int firstChar;    // first visible code point
        final int lastChar;     // last visible code point
        final String fontName;  // font name of the line, may be null

        LineInfo(String text, float x0, float x1, float firstX, float firstSize, float baseline,
                 int firstChar, int lastChar) {
            this(text, x0, x1, firstX, firstSize, baseline, firstChar, lastChar, null);
        }

        LineInfo(String text, float x0, float x1, float firstX, float firstSize, float baseline,
                 int firstChar, int lastChar, String fontName) {
            this.text = text; this.x0 = x0; this.x1 = x1; this.firstX = firstX;
            this.firstSize = firstSize; this.baseline = baseline;
            this.firstChar = firstChar; this.lastChar = lastChar;
            this.fontName = fontName;
        }
    }

    private static final class ImageInfo {
        final float y;
        final String path;
        ImageInfo(float y, String path) { this.y = y; this.path = path; }
    }

    /** A text paragraph or an image placed on a page at a given y. */
    private static final class PageElement {
        final float y;
        final String text;     // null for images
        final String imagePath;// null for text
        final int align;       // used for text only

        private PageElement(float y, String text, String imagePath, int align) {
            this.y = y;
            this.text = text;
            this.imagePath = imagePath;
            this.align = align;
        }

        static PageElement image(float y, String path) {
            return new PageElement(y, null, path, 0);
        }

        static PageElement text(float y, String text, int align) {
            return new PageElement(y, text, null, align);
        }

    }

    /** Collects the lines, images and rules of one page from MuPDF's structured text. */
    private static final class PageFeed implements StructuredTextWalker {
        float[] compositeImageUnion;
        boolean hasRotatedImage;
        int imageBlocksSeen;
        int imagesSaved;
        private float lineBaseline;
        private Rect lineBbox;
        private StringBuilder lineChars;
        private int lineFirstChar;
        private float lineFirstSize;
        private float lineFirstX;
        private String lineFontName;
        private boolean lineHasChar;
        private int lineLastChar;
        boolean nearFullPageImage;
        String pageNumber;
        final List<float[]> imageBBoxes = new ArrayList<>();
        final List<float[]> horizontalLines = new ArrayList<>();
        final List<LineInfo> lines = new ArrayList<>();
        final List<ImageInfo> images = new ArrayList<>();
        final File imgDir;
        int imageIndex;
        final float pageLeft;
        final float pageRight;
        final float pageTop;
        final float pageBottom;

        PageFeed(File imgDir, int imageIndex, float pageLeft, float pageRight, float pageTop, float pageBottom) {
            this.imgDir = imgDir;
            this.imageIndex = imageIndex;
            this.pageLeft = pageLeft;
            this.pageRight = pageRight;
            this.pageTop = pageTop;
            this.pageBottom = pageBottom;
        }

        @Override
        public void beginLine(Rect lineBbox, int wmode, Point dir) {
            // A line left open without endLine is flushed here, so its characters are never merged
            // into the next line.
            flushPendingLine();
            lineChars = new StringBuilder();
            this.lineBbox = lineBbox;
            lineHasChar = false;
            // These defaults are overwritten by the first visible character. A line with none is
            // never emitted.
            lineFirstX = 0.0F;
            lineFirstSize = 1.0F;
            lineBaseline = 0.0F;
            lineFirstChar = 0;
            lineLastChar = 0;
            lineFontName = null;
        }

        @Override
        public void beginTextBlock(Rect bbox) {
            flushPendingLine();
        }

        /** Removes lines whose baseline and horizontal extent fall inside the given image area. */
        void dropTextInsideImageUnion(float[] union) {
            // This does nothing if the union is null, has fewer than 4 values, or there are no
            // lines.
            if (union != null && union.length >= 4 && !lines.isEmpty()) {
                float[] bounds = PdfDirectBookLoader.normalizeBBox(union);
                float left = bounds[0];
                float top = bounds[1];
                float right = bounds[2];
                float bottom = bounds[3];
                List<LineInfo> kept = new ArrayList<>(lines.size());
                for (LineInfo line : lines) {
                    if (line == null) {
                        continue;
                    }
                    // The origin x can lie left of the line box, so the smaller of the two is
                    // taken. The right edge is clamped so it is never less than the left.
                    float lineLeft = Math.min(line.x0, line.firstX);
                    float lineRight = Math.max(line.x1, lineLeft);
                    float baseline = line.baseline;
                    // A line is dropped when its baseline lies inside the vertical span and it
                    // overlaps the span horizontally. A partial horizontal overlap is enough.
                    if (baseline >= top && baseline <= bottom && lineRight >= left && lineLeft <= right) {
                        continue;
                    }
                    kept.add(line);
                }
                lines.clear();
                lines.addAll(kept);
            }
        }

        @Override
        public void endLine() {
            flushPendingLine();
        }

        @Override
        public void endTextBlock() {
            flushPendingLine();
        }

        /** Drops running headers and page-number lines; the lowest page-number line sets pageNumber. */
        void extractPageChromeLines() {
            if (lines.isEmpty()) {
                return;
            }
            List<LineInfo> kept = new ArrayList<>(lines.size());
            // Running headers are tested first, so a line matching both tests is dropped as a
            // header and cannot become the page number.
            LineInfo pageNumberLine = null;
            for (LineInfo line : lines) {
                if (line == null || PdfDirectBookLoader.shouldDropPdfRunningHeaderLine(line.text, line.baseline,
                        line.firstSize, line.fontName, pageTop, pageBottom)) {
                    continue;
                }
                if (PdfDirectBookLoader.shouldDropPdfPageNumberLine(line.text, line.baseline, line.x0, line.x1,
                        line.firstX, pageLeft, pageRight, pageTop, pageBottom)) {
                    if (pageNumberLine != null) {
                        float baseline = line.baseline;
                        float prevBaseline = pageNumberLine.baseline;
                        // A later page-number candidate replaces the current one only if its
                        // baseline is more than 0.5 below it, or within 0.5 and reaching further
                        // right. The lowest, then rightmost, candidate wins. Every candidate is
                        // left out of the kept text, including those that lose.
                        if (!(baseline > prevBaseline + 0.5F) && (!(Math.abs(baseline - prevBaseline) <= 0.5F)
                                || !(Math.max(line.x1, line.firstX)
                                        > Math.max(pageNumberLine.x1, pageNumberLine.firstX)))) {
                            continue;
                        }
                    }
                    pageNumberLine = line;
                    continue;
                }
                kept.add(line);
            }
            if (pageNumberLine != null) {
                String text = pageNumberLine.text;
                if (text != null) {
                    // The text is normalized and trimmed before validation, and pageNumber becomes
                    // null if the check fails. When no candidate is found, pageNumber keeps its
                    // earlier value.
                    pageNumber = PdfDirectBookLoader.normalizePdfText(text).trim();
                    if (!PdfDirectBookLoader.isPdfPageNumberText(pageNumber)) {
                        pageNumber = null;
                    } else {
                        Log.i("PdfDirectBookLoader",
                                "extract page number=" + pageNumber + " baseline=" + pageNumberLine.baseline);
                    }
                }
            }
            lines.clear();
            lines.addAll(kept);
        }

        void flushPendingLine() {
            StringBuilder lineChars = this.lineChars;
            if (lineChars != null) {
                String raw = lineChars.toString();
                // Cleared before the checks so that repeated flushes (from endLine and then
                // endTextBlock, or beginLine) emit a line at most once. onChar also ignores
                // characters while this is null.
                this.lineChars = null;
                // A line is emitted only if it has a visible character and its first visible
                // character is at least 4 units tall. A size of 0.5 or less, or NaN, was stored as
                // 1.0 and is dropped here as well.
                if (lineHasChar && !(lineFirstSize < 4.0F)) {
                    String text = raw.trim();
                    if (!text.isEmpty()) {
                        Rect lineBbox = this.lineBbox;
                        float x0 = lineBbox != null ? lineBbox.x0 : 0.0F;
                        float x1 = lineBbox != null ? lineBbox.x1 : 0.0F;
                        lines.add(new LineInfo(text, x0, x1, lineFirstX, lineFirstSize, lineBaseline, lineFirstChar,
                                lineLastChar, lineFontName));
                    }
                }
            }
        }

        boolean hasCompositeNearCaption(float captionY) {
            for (ImageInfo info : images) {
                // An image within 90 units vertically of the caption counts. The composite union
                // is stretched 6 units upward and 48 downward, so a caption just below the
                // composite still matches.
                if (info != null && Math.abs(info.y - captionY) < 90.0F) {
                    return true;
                }
            }
            float[] compositeImageUnion = this.compositeImageUnion;
            return compositeImageUnion != null && compositeImageUnion.length >= 4
                    && captionY >= compositeImageUnion[1] - 6.0F
                    && captionY <= compositeImageUnion[3] + 48.0F;
        }

        void mergeCompositeImageUnion(float[] bbox) {
            if (bbox != null && bbox.length >= 4) {
                compositeImageUnion = PdfDirectBookLoader.unionBBox(compositeImageUnion, bbox);
            }
        }

        @Override
        public void onChar(int c, Point origin, Font font, float size, Quad quad) {
            // CR and LF are never added to the line text. Characters outside a line are ignored.
            if (lineChars != null && c != 10 && c != 13) {
                if (!lineHasChar && !PdfDirectBookLoader.isBlankChar(c)) {
                    lineHasChar = true;
                    float baseline = 0.0F;
                    float x;
                    if (origin != null) {
                        x = origin.x;
                    } else {
                        Rect lineBbox = this.lineBbox;
                        x = lineBbox != null ? lineBbox.x0 : 0.0F;
                    }
                    lineFirstX = x;
                    // The negated comparison also maps NaN to 1.0, not only sizes of 0.5 or less.
                    lineFirstSize = !(size > 0.5F) ? 1.0F : size;
                    if (origin != null) {
                        baseline = origin.y;
                    } else {
                        Rect lineBbox = this.lineBbox;
                        if (lineBbox != null) {
                            baseline = lineBbox.y1;
                        }
                    }
                    lineBaseline = baseline;
                    this.lineFirstChar = c;
                }
                if (!PdfDirectBookLoader.isBlankChar(c)) {
                    lineLastChar = c;
                    if (font != null) {
                        try {
                            String name = font.getName();
                            // The first font name seen is kept, but any later name accepted by
                            // isPdfHeiFont overrides it. The last such name on the line wins.
                            if (lineFontName == null || PdfDirectBookLoader.isPdfHeiFont(name)) {
                                lineFontName = name;
                            }
                        } catch (Throwable e) {
                            // the font name is optional
                        }
                    }
                }
                lineChars.appendCodePoint(c);
            }
        }

        @Override
        public void onImageBlock(Rect bbox, Matrix ctm, Image image) {
            // The pending text line is flushed before the image, so the text stays ahead of the
            // image in line order.
            flushPendingLine();
            imageBlocksSeen++;
            if (bbox != null && image != null) {
                float left = Math.min(bbox.x0, bbox.x1);
                float top = Math.min(bbox.y0, bbox.y1);
                float right = Math.max(bbox.x0, bbox.x1);
                float bottom = Math.max(bbox.y0, bbox.y1);
                float width = right - left;
                float height = bottom - top;
                imageBBoxes.add(new float[]{left, top, right, bottom});
                float pageWidth = Math.abs(pageRight - pageLeft);
                float pageHeight = Math.abs(pageBottom - pageTop);
                float pageArea = pageWidth * pageHeight;
                if (pageArea > 1.0F) {
                    float imageArea = width * height;
                    // For example, a 600x800 page has an area of 480000, so an image of 393600 or
                    // more counts as near-full-page. Page areas of 1 or less are ignored, so
                    // degenerate page bounds never set the flag.
                    if (imageArea >= 0.82F * pageArea) {
                        nearFullPageImage = true;
                        Log.i("PdfDirectBookLoader",
                                "near-full-page image bw=" + width + " bh=" + height + " page=" + pageWidth + "x"
                                + pageHeight + " ratio=" + imageArea / pageArea);
                    }
                }
                if (ctm != null) {
                    int rotation = PdfDirectBookLoader.imageDisplayRotationDegrees(ctm.a, ctm.b, ctm.c, ctm.d);
                    if (rotation != 0) {
                        hasRotatedImage = true;
                    }
                    Log.i("PdfDirectBookLoader",
                            "image ctm=[" + ctm.a + " " + ctm.b + " " + ctm.c + " " + ctm.d + "] rot="
                            + rotation + " bw=" + width + " bh=" + height);
                }
                // Only the first small, unrotated image of a page is encoded on its own.
                if (!nearFullPageImage && !hasRotatedImage && imageBlocksSeen < 2
                        && !(width * height >= pageArea * 0.2F)) {
                    int pixelWidth = 0;
                    int pixelHeight;
                    try {
                        pixelWidth = image.getWidth();
                        pixelHeight = image.getHeight();
                    } catch (Throwable e) {
                        pixelHeight = 0;
                    }
                    // The image is skipped only if both the box and the pixel size fall short of
                    // 48x48. If getHeight throws after getWidth succeeded, the pixel height is 0
                    // and only the box size can keep the image.
                    if (!(width >= 48.0F && height >= 48.0F) && !(pixelWidth >= 48 && pixelHeight >= 48)) {
                        Log.i("PdfDirectBookLoader",
                                "skip tiny image bw=" + width + " bh=" + height + " px=" + pixelWidth + "x"
                                + pixelHeight);
                        return;
                    }
                    // The index is incremented before use, so a feed started at 0 writes img0001
                    // first. Past 9999 the name simply grows wider.
                    String name = String.format("img%04d", ++imageIndex);
                    File file = PdfDirectBookLoader.saveImage(image, ctm, new File(imgDir, name + ".jpg"),
                            new File(imgDir, name + ".png"), name);
                    if (file != null) {
                        // An image is positioned by the top edge of its box, not its centre.
                        images.add(new ImageInfo(top, file.getAbsolutePath()));
                        imagesSaved++;
                        Log.i("PdfDirectBookLoader",
                                "saved image " + file.getName() + " bytes=" + file.length() + " bw=" + width
                                + " bh=" + height + " px=" + pixelWidth + "x" + pixelHeight);
                    }
                    return;
                }
                Log.i("PdfDirectBookLoader",
                        "skip fragment encode blocks=" + imageBlocksSeen + " nearFull=" + nearFullPageImage
                        + " rotated=" + hasRotatedImage
                        + " large=" + (pageArea > 1.0F && width * height >= pageArea * 0.2F));
                return;
            }
            Log.w("PdfDirectBookLoader", "onImageBlock null bbox/image");
        }

        @Override
        public void onVector(Rect bbox, StructuredTextWalker.VectorInfo info, int argb) {
            if (bbox != null) {
                float width = Math.abs(bbox.x1 - bbox.x0);
                // thin and wide vectors are kept as horizontal rules
                if (Math.abs(bbox.y1 - bbox.y0) <= 3.5F && width >= 30.0F) {
                    horizontalLines.add(new float[]{Math.min(bbox.x0, bbox.x1), Math.min(bbox.y0, bbox.y1),
                            Math.max(bbox.x0, bbox.x1), Math.max(bbox.y0, bbox.y1)});
                }
            }
        }

        void replaceImagesWithComposite(float[] bbox, String path) {
            images.clear();
            imagesSaved = 0;
            // Saved images are cleared even when the path or bbox is invalid, which leaves the
            // page with no images. The union grows with the new bbox and never shrinks.
            if (path != null && !path.isEmpty() && bbox != null && bbox.length >= 4) {
                images.add(new ImageInfo(bbox[1], path));
                imagesSaved = 1;
                mergeCompositeImageUnion(bbox);
            }
        }

        float[] unionImageBBox() {
            if (imageBBoxes.isEmpty()) {
                return null;
            }
            float right = -Float.MAX_VALUE;
            float left = Float.MAX_VALUE;
            float top = Float.MAX_VALUE;
            float bottom = -Float.MAX_VALUE;
            for (float[] bbox : imageBBoxes) {
                if (bbox != null && bbox.length >= 4) {
                    left = Math.min(left, bbox[0]);
                    top = Math.min(top, bbox[1]);
                    right = Math.max(right, bbox[2]);
                    bottom = Math.max(bottom, bbox[3]);
                }
            }
            // Malformed entries are skipped. If every entry is malformed, or the union is empty,
            // the bounds stay inverted and null is returned.
            if (right > left && bottom > top) {
                return new float[]{left, top, right, bottom};
            }
            return null;
        }

        @Override
        public void beginStruct(String standard, String raw, int index) {}

        @Override
        public void endStruct() {}
    }

    private static final class Session {
        Document doc;
        final String pdfPath;
        final File pdfFile;
        final File imgDir;
        int pageCount;
        int nextPage;
        int emitted;
        int imageIndex;
        int images;
        int imageBlocksSeen;

        final java.util.ArrayList<String> printedPageNumbers = new java.util.ArrayList<>();

        String pendingParagraphText;
        int pendingParagraphAlign = 0;
        String pendingPrintedPageNumber;
        boolean deferredEndOfSection;
        String deferredPageNumber;

        int endOfSectionCount;

        boolean fromFullCache;

        float peakScreensPerPdfPage;

        BufferedWriter cacheWriter;

        Session(String pdfPath, File pdfFile, File imgDir) {
            this.pdfPath = pdfPath;
            this.pdfFile = pdfFile;
            this.imgDir = imgDir;
        }
    }

    /**
     * Only one session is held at a time, so starting another replaces it.
     */
    private static Session sSession;

    private static boolean isSpace(int c) {
        // This includes zero-width characters and the BOM, so invisible separators count as
        // spaces.
        return c == ' '
            || c == '\t'
            || c == 0x00A0
            || c == 0x3000
            || c == 0x2002
            || c == 0x2003
            || c == 0x2009
            || c == 0x200A
            || c == 0x200B
            || c == 0x2060
            || c == 0xFEFF;
    }

    private static boolean isLatinLetter(int c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    private static boolean isAsciiDigit(int c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isCjkChar(int c) {
        return (c >= 0x4E00 && c <= 0x9FFF) ||
               (c >= 0x3400 && c <= 0x4DBF) ||
               (c >= 0x20000 && c <= 0x2A6DF) ||
               (c >= 0x2A700 && c <= 0x2EBEF) ||
               (c >= 0x30000 && c <= 0x3134F);
    }

    /**
     * Unlike isCjkChar, this covers kana and compatibility ideographs but not the
     * supplementary-plane ranges.
     */
    private static boolean isCjkIdeograph(int c) {
        return (c >= 0x4E00 && c <= 0x9FFF) ||
               (c >= 0x3400 && c <= 0x4DBF) ||
               (c >= 0xF900 && c <= 0xFAFF) ||
               (c >= 0x3040 && c <= 0x30FF);
    }

    private static boolean isSentenceEnd(int c) {
        return c == '.' || c == '!' || c == '?' ||
               c == 0x3002 ||  // ideographic full stop
               c == 0xFF01 ||  // fullwidth exclamation mark
               c == 0xFF1F ||  // fullwidth question mark
               c == 0xFF0E ||  // fullwidth full stop
               c == 0x2026 ||  // horizontal ellipsis
               c == 0x2025;    // two dot leader
    }

    static boolean isHorizontalRuleChar(int c) {
        return c == 0x2013  // en dash
            || c == 0x2014  // em dash
            || c == 0x2015  // horizontal bar
            || c == 0x2500  // box drawings light horizontal
            || c == 0x2501  // box drawings heavy horizontal
            || c == 0xFF0D  // fullwidth hyphen-minus
            || c == 0xFF3F; // fullwidth low line
    }

    static boolean isPdfTocLeaderChar(int c) {
        return c == 46       // full stop
            || c == 183      // middle dot
            || c == 8230     // horizontal ellipsis
            || c == 8226     // bullet
            || c == 12539    // katakana middle dot
            || c == 65294;   // fullwidth full stop
    }

    static boolean isAsciiLetterOrDigit(int c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    private static boolean isAttributionDash(int c) {
        return c == 0x2014  // em dash
            || c == 0x2013  // en dash
            || c == 0xFF0D  // fullwidth hyphen-minus
            || c == '-';    // ASCII hyphen-minus
    }

    private static void writeCacheMeta(File cacheDir, File pdfFile) {
        Session session = PdfDirectBookLoader.sSession;
        // Without a session, a next page of 0 and a page count of 0 are written.
        writeCacheMeta(cacheDir, pdfFile, session != null ? session.nextPage : 0,
                session != null ? session.pageCount : 0);
    }

    /**
     * The lower bound is checked first, so when min > max every value below min returns min and
     * every other value returns max.
     */
    private static int clampInt(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /** Maps an EXIF orientation value to clockwise rotation degrees. */
    public static int imageExifOrientationDegrees(int exif) {
        // Only EXIF values 3, 6 and 8 rotate. Everything else, including the mirrored
        // orientations, gives 0.
        switch (exif) {
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    public static int resolvePageStartTitleAlign(int align, boolean keepAlign) {
        // Alignment 3 falls back to 0 unless keepAlign is set. Every other value passes through
        // unchanged.
        return align == 3 && !keepAlign ? 0 : align;
    }

    private static native void nativeEmitImage(long writerPtr, String path);

    private static native void nativeEmitParagraph(long writerPtr, String text, int align);

    private static native void nativeEndPage(long writerPtr);
}
