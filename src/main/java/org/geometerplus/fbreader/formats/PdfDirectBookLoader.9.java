package org.geometerplus.fbreader.formats;
import android.util.Log;
import com.artifex.mupdf.fitz.ColorSpace;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Pixmap;
import com.artifex.mupdf.fitz.Rect;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用 MuPDF 直接抽取 PDF 正文与版面图，分块送入 native 书模型；
 * 抽取结果写入图片目录下的 events.tsv，再次打开时按缓存回放。
 */
public final class PdfDirectBookLoader {

    private static final class Session {
        final String pdfPath;
        final File pdfFile;
        final File imgDir;
        Document doc;
        int pageCount;
        /**
         * Index of the first page not yet extracted.
         */
        int nextPage;
        int emitted;
        int images;
        int imageBlocksSeen;
        BufferedWriter cacheWriter;
        /** 整本已从缓存回放，不再继续抽取后续页。 */
        boolean fromFullCache;
        float peakScreensPerPdfPage;
        boolean deferredEndOfSection;
        String deferredPageNumber;
        int endOfSectionCount;
        int imageIndex;
        String pendingParagraphText;
        String pendingPrintedPageNumber;
        int pendingParagraphAlign = 0;
        final ArrayList<String> printedPageNumbers = new ArrayList<>();

        Session(String p, File f, File d) {
            pdfPath = p;
            pdfFile = f;
            imgDir = d;
        }
    }

    /**
     * The single current book. All access goes through synchronized static methods.
     */
    private static Session sSession;

    static boolean shouldCompositeImageRegion(PageFeed feed) {
        // Returns false when there are no image boxes, whatever the block and text counts.
        if (feed == null || feed.imageBBoxes == null || feed.imageBBoxes.isEmpty()) {
            return false;
        }
        return shouldCompositeImageRegion(feed.imageBlocksSeen, countFeedTextChars(feed));
    }

    public static boolean shouldDropPdfRunningHeaderLine(String lineText, float boxX0, float boxX1, String repeatedHeaderTitle, float contentLeftX, float contentRightX) {
        // Only lineText, boxX0 and the content bounds are consulted.
        return shouldDropPdfSectionHeaderLine(lineText, boxX0, contentLeftX, contentRightX);
    }

    public static final class ParaInfo {
        public final String text;
        public final int align;
        public final float baselineY;

        public ParaInfo(String t, int a) {
            this(t, a, 0f);
        }

        public ParaInfo(String t, int a, float y) {
            text = t;
            align = a;
            baselineY = y;
        }
    }

    private static final class LineInfo {
        final String text;
        final float x0;
        final float x1;
        final float firstX;
        final float firstSize;
        final float baseline;
        /** 行首、行尾字符的码位；空行为 0。 */
        final int firstChar;
        final int lastChar;
        final String fontName;

        LineInfo(String t, float x0, float x1, float fx, float fd, float baseline, int firstChar, int lastChar) {
            this(t, x0, x1, fx, fd, baseline, firstChar, lastChar, null);
        }

        LineInfo(String t, float x0, float x1, float fx, float fd, float baseline,
                int firstChar, int lastChar, String fontName) {
            this.text = t;
            this.x0 = x0;
            this.x1 = x1;
            this.firstX = fx;
            this.firstSize = fd;
            this.baseline = baseline;
            this.firstChar = firstChar;
            this.lastChar = lastChar;
            this.fontName = fontName;
        }
    }

    public static synchronized LoadResult loadWithStats(String pdfPath, long nativeBookPtr) {
        // Any previous session is closed first, even when the path turns out to be empty.
        closeSessionLocked();
        if (pdfPath == null || pdfPath.isEmpty()) {
            return new LoadResult(false, false, false, 0L, 0, 0, 0, 0, 0, null, "empty path");
        }
        final long t0 = System.currentTimeMillis();
        File pdf = new File(pdfPath);
        if (!pdf.isFile()) {
            return new LoadResult(false, false, false, System.currentTimeMillis() - t0, 0, 0, 0, 0, 0, null, "missing file");
        }
        File imgDir = resolveImageDir(pdfPath);
        if (isCacheValid(imgDir, pdf)) {
            int[] cm = readCacheMetaInfo(imgDir, pdf);
            int cachedPageCount = cm != null ? cm[0] : 0;
            int totalPageCount = cm != null ? cm[1] : 0;
            final ArrayList<String> replayPrintedPages = new ArrayList<String>();
            int emitted = replayCache(nativeBookPtr, imgDir, replayPrintedPages);
            long wall = System.currentTimeMillis() - t0;
            Log.i("PdfDirectBookLoader", "load cache hit emitted=" + emitted + " cachedPages=" + cachedPageCount
                    + " totalPages=" + totalPageCount + " dir=" + imgDir.getAbsolutePath() + " costMs=" + wall);
            if (emitted > 0) {
                Session s = new Session(pdfPath, pdf, imgDir);
                s.emitted = emitted;
                s.printedPageNumbers.addAll(replayPrintedPages);
                s.nextPage = cachedPageCount;
                // The cache counts as the whole book only when the total from cache.meta is
                // positive and every page is cached. With a total of 0 the document is always
                // reopened.
                if (cachedPageCount >= totalPageCount && totalPageCount > 0) {
                    // 缓存已覆盖整本：无需再打开文档
                    s.fromFullCache = true;
                    s.pageCount = totalPageCount;
                    sSession = s;
                    return new LoadResult(true, true, false, wall, totalPageCount, totalPageCount, emitted, 0, 0,
                            imgDir.getAbsolutePath(), null);
                }
                try {
                    // 部分缓存：打开文档，后续页追加写入同一个 events.tsv
                    s.doc = Document.openDocument(pdfPath);
                    // If openDocument returns null, the page total from cache.meta is used
                    // instead.
                    s.pageCount = (s.doc != null) ? s.doc.countPages() : totalPageCount;
                    s.cacheWriter = new BufferedWriter(
                            new OutputStreamWriter(
                                    new FileOutputStream(new File(imgDir, "events.tsv"), true),
                                    StandardCharsets.UTF_8));
                    sSession = s;
                    boolean more = hasMorePages();
                    return new LoadResult(true, true, more, wall, s.pageCount, s.nextPage, emitted, 0, 0,
                            imgDir.getAbsolutePath(), null);
                } catch (Throwable tpe) {
                    Log.w("PdfDirectBookLoader", "failed opening doc after partial cache replay", tpe);
                }
            }
            // Reached when replay emitted nothing or reopening the document threw. Both cache
            // files are deleted and the book is extracted again from page 0.
            Log.w("PdfDirectBookLoader", "cache replay empty, rebuilding");
            deleteQuietly(new File(imgDir, "events.tsv"));
            deleteQuietly(new File(imgDir, "cache.meta"));
        }
        // 无可用缓存：清空目录后从第 0 页重新抽取
        clearDirContents(imgDir);
        Session s = new Session(pdfPath, pdf, imgDir);
        try {
            s.doc = Document.openDocument(pdfPath);
            if (s.doc == null) {
                return new LoadResult(false, false, false, System.currentTimeMillis() - t0, 0, 0, 0, 0, 0, imgDir.getAbsolutePath(),
                        "openDocument null");
            }
            s.pageCount = s.doc.countPages();
            int chunk = 10;
            s.cacheWriter = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(new File(imgDir, "events.tsv")),
                            StandardCharsets.UTF_8));
            sSession = s;
            Log.i("PdfDirectBookLoader", "load start pages=" + s.pageCount + " chunk=" + chunk + " imgDir=" + imgDir.getAbsolutePath()
                    + " path=" + pdfPath);
            // Only the first chunk is extracted here. With 25 pages that is pages 0 to 9, and
            // loadNextChunk handles the rest.
            LoadResult chunkRes = loadChunkRangeLocked(nativeBookPtr, 0, Math.min(chunk, s.pageCount));
            long wall = System.currentTimeMillis() - t0;
            boolean more = hasMorePages();
            Log.i("PdfDirectBookLoader", "load first-chunk done " + chunkRes + " hasMore=" + more + " wallMs=" + wall);
            return new LoadResult(chunkRes.ok, false, more, wall, s.pageCount, s.nextPage, s.emitted,
                    s.images, s.imageBlocksSeen, imgDir.getAbsolutePath(), chunkRes.error);
        } catch (Throwable t) {
            Log.e("PdfDirectBookLoader", "load failed path=" + pdfPath, t);
            // The session and both cache files are discarded so a half-written events.tsv is never
            // replayed as valid cache.
            closeSessionLocked();
            deleteQuietly(new File(imgDir, "events.tsv"));
            deleteQuietly(new File(imgDir, "cache.meta"));
            return new LoadResult(false, false, false, System.currentTimeMillis() - t0, 0, 0, 0, 0, 0,
                    imgDir.getAbsolutePath(), t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private static List<PdfDirectBookLoader.ParaInfo> mergeLinesToParagraphInfos(List<LineInfo> lines, float bodyLeft,
                                                                                 float bodyRight, float[] imageBounds) {
        // bodyRight is passed as cx, and line top and bottom are zero.
        return mergeLinesToParagraphInfos(lines, bodyLeft, bodyRight, 0f, 0f, imageBounds);
    }

    private static File renderPageRegionImage(Page page, File imgDir, int pageIdx, float[] box, float padX,
                                              float padY) {
        if (page == null || imgDir == null || box == null || box.length < 4) {
            return null;
        }
        Pixmap pix = null;
        try {
            Rect mb = page.getBounds();
            if (mb == null) {
                return null;
            }
            float pdfU0 = Math.min(mb.x0, mb.x1);
            float pdfV0 = Math.min(mb.y0, mb.y1);
            float pdfU1 = Math.max(mb.x0, mb.x1);
            float pdfV1 = Math.max(mb.y0, mb.y1);
            float pdfW = pdfU1 - pdfU0;
            if (pdfW < 1.0f) {
                return null;
            }

            // 页宽缩放到约 1080 像素，缩放比限制在 [0.5, 2]
            float pageScale = Math.min(2.0f, 1080.0f / pdfW);
            if (pageScale < 0.5f) {
                pageScale = 0.5f;
            }
            // Corners are normalized first, so a flipped box still works. Padding is then clipped
            // to the page bounds.
            float ux0 = Math.min(box[0], box[2]);
            float uy0 = Math.min(box[1], box[3]);
            float ux1 = Math.max(box[0], box[2]);
            float uy1 = Math.max(box[1], box[3]);
            ux0 = Math.max(pdfU0, ux0 - padX);
            uy0 = Math.max(pdfV0, uy0 - padY);
            ux1 = Math.min(pdfU1, ux1 + padX);
            uy1 = Math.min(pdfV1, uy1 + padY);
            if (ux1 - ux0 < 2f || uy1 - uy0 < 2f) {
                return null;
            }
            // The whole page is rendered and the box is cropped from it afterwards.
            pix = page.toPixmap(new Matrix(pageScale), ColorSpace.DeviceRGB, false);
            if (pix == null || pix.getWidth() <= 0 || pix.getHeight() <= 0) {
                return null;
            }
            // 区域坐标按缩放比换算为像素，再减去 Pixmap 原点偏移
            int ox = pix.getX();
            int oy = pix.getY();
            int pw = pix.getWidth();
            int ph = pix.getHeight();
            // Start edges use floor and end edges use ceil so the crop covers the whole box. At
            // scale 2 with origin 0, x 100.3 becomes pixel 200.
            int x0 = clampInt((int) Math.floor(ux0 * pageScale) - ox, 0, pw);
            int y0 = clampInt((int) Math.floor(uy0 * pageScale) - oy, 0, ph);
            int x1 = clampInt((int) Math.ceil(ux1 * pageScale) - ox, 0, pw);
            int y1 = clampInt((int) Math.ceil(uy1 * pageScale) - oy, 0, ph);
            if (x1 - x0 < 2 || y1 - y0 < 2) {
                return null;
            }
            // The file name depends only on the page index: page 7 gives region0007.
            String base = String.format("region%04d", pageIdx);
            File jpg = new File(imgDir, base + ".jpg");
            File png = new File(imgDir, base + ".png");

            File out = writePixmapRegionViaAndroidBitmap(pix, x0, y0, x1, y1, jpg, png, base);
            if (out != null) {
                Log.i("PdfDirectBookLoader", "region pixmap saved " + out.getName() + " box=[" + x0 + "," + y0 + "," + x1 + "," + y1
                        + "] pageScale=" + pageScale);
            }
            return out;
        } catch (Throwable t) {
            Log.w("PdfDirectBookLoader", "region render failed", t);
            return null;
        } finally {
            // The pixmap holds native memory and is released on every path.
            if (pix != null) {
                try {
                    pix.destroy();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * 回放 events.tsv：P 段落（可带「对齐\t正文」）、I 图片、N 印刷页码、E 页结束。
     * 返回送出的段落与图片数。
     */
    private static int replayCache(long nativeBookPtr, File imgDir, List<String> outPrintedPageNumbers) {
        // Each line is a type character, a tab, then the escaped payload. A line shorter than 3
        // characters, or without a tab in second place, gets an empty payload.
        File idx = new File(imgDir, "events.tsv");
        BufferedReader br = null;
        int emitted = 0;
        String line;

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(idx), StandardCharsets.UTF_8));
            while ((line = br.readLine()) != null) {
                if (line.length() < 1) {
                    continue;
                }
                char t = line.charAt(0);
                String payload = "";
                if (line.length() >= 3 && line.charAt(1) == '\t') {
                    payload = unescapeCache(line.substring(2));
                }

                if (t == 'P') {
                    if (payload.isEmpty()) {
                        continue;
                    }
                    int pa = 0;
                    int tab = payload.indexOf('\t');
                    // The align prefix is taken only when a tab follows at least one character and
                    // is not the last one. A non-numeric prefix keeps the whole payload, tab
                    // included, with align 0.
                    if (tab > 0 && tab < payload.length() - 1) {
                        try {
                            pa = Integer.parseInt(payload.substring(0, tab));
                            payload = payload.substring(tab + 1);
                        } catch (NumberFormatException ignore) {
                            pa = 0;
                        }
                    }
                    if (payload.isEmpty()) {
                        continue;
                    }
                    int replayPa = resolveBodyParagraphAlign(pa, payload);
                    // A zero pointer still parses and counts the cache without sending anything to
                    // native code.
                    if (nativeBookPtr != 0L) {
                        nativeEmitParagraph(nativeBookPtr, payload, replayPa);
                    }
                } else if (t == 'E') {
                    if (nativeBookPtr != 0L) {
                        nativeEndPage(nativeBookPtr);
                    }
                    continue;
                } else if (t == 'I') {
                    if (payload.isEmpty()) {
                        continue;
                    }
                    if (nativeBookPtr != 0L) {
                        nativeEmitImage(nativeBookPtr, payload);
                    }
                } else if (t == 'N') {
                    if (outPrintedPageNumbers != null) {
                        parsePrintedPageNumberCachePayload(payload, outPrintedPageNumbers);
                    }
                    continue;
                } else {
                    continue;
                }
                emitted++;
            }
        } catch (Throwable t) {
            Log.e("PdfDirectBookLoader", "replayCache failed", t);
            // Any read failure reports 0, which the caller treats as an unusable cache and
            // rebuilds.
            return 0;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable ignore) {
                }
            }
        }
        return emitted;
    }

    static boolean shouldParagraphBreak(LineInfo a, LineInfo b, float maxCx1, float refTextLeft,
                                        float[] imageBounds) {
        if (a == null || b == null) {
            return false;
        }
        // Structural tests come first, so they split even the empty-line pairs that the codepoint
        // check below keeps joined.
        if (startsPdfListItem(b.text)) {
            return true;
        }
        // 章节号行、分隔线总是单独成段
        if (isPdfChapterNumberLine(a.text) || isPdfChapterNumberLine(b.text)) {
            return true;
        }
        if (isHorizontalRuleLine(a.text) || isHorizontalRuleLine(b.text)) {
            return true;
        }
        // 黑体标题与正文之间切换时分段
        if (isPdfHeiHeadingLine(a) != isPdfHeiHeadingLine(b)) {
            if (isPdfHeiHeadingLine(a) || isPdfHeiHeadingLine(b)) {
                return true;
            }
        }
        if (isPdfAttributionLine(a.text)) {
            return true;
        }
        if (isPdfTocEntryLine(a.text) && isPdfTocEntryLine(b.text)) {
            return true;
        }
        // 恰好一行像页眉时分段
        if (looksLikePdfRunningHeaderCandidate(a) != looksLikePdfRunningHeaderCandidate(b)) {
            if (looksLikePdfRunningHeaderCandidate(a) || looksLikePdfRunningHeaderCandidate(b)) {
                return true;
            }
        }
        // A codepoint of 0 marks an empty line. Past this point such a pair never splits.
        if (a.lastChar == 0 || b.firstChar == 0) {
            return false;
        }
        // Sizes under 0.5 are treated as 1 so the thresholds below stay positive.
        float fz = Math.max(a.firstSize, b.firstSize);
        if (fz < 0.5f) {
            fz = 1.0f;
        }
        float dy = b.baseline - a.baseline;
        // For a 10pt font a baseline gap over 16 counts as a paragraph gap.
        float yEps = 1.6f * fz;
        // 行距过大但间隙落在图片区域内时不分段
        if (dy > yEps && isParagraphGapInsideImageUnion(a, b, imageBounds)) {
            return false;
        }
        if (isLatinPhraseContinuation(a, b)) {
            return false;
        }
        // 换行且上一行明显短于最宽行
        float aw = Math.abs(a.x1 - a.x0);
        // For a 10pt font lines must differ by more than 5.5 in baseline, with a floor of 2, and
        // the upper line must be under 80% of the widest line.
        float indEps = Math.max(2.0f, 0.55f * fz);
        if (Math.abs(a.baseline - b.baseline) > indEps && maxCx1 > 1f && aw < 0.8f * maxCx1) {
            return true;
        }
        // This sits after the width rule and before the gap rule. Interior punctuation can
        // override a large gap but not a short line.
        if (shouldJoinByInteriorPunctuation(a.text, b.text)) {
            return false;
        }
        if (dy > yEps) {
            return true;
        }
        // A CJK-to-Latin change always splits. Latin-to-CJK needs a gap above 1.15 font sizes.
        if (isCjkIdeograph(a.lastChar) && isLatinLetter(b.firstChar)) {
            return true;
        }
        if (isLatinLetter(a.lastChar) && isCjkIdeograph(b.firstChar) && dy > 1.15f * fz) {
            return true;
        }
        // For a 10pt font, a sentence end followed by a gap over 22 splits.
        if (dy > 2.2f * fz && isSentenceEnd(a.lastChar)) {
            return true;
        }
        // 句末且上一行未排满
        if (isSentenceEnd(a.lastChar) && maxCx1 > 1f) {
            float awEnd = Math.abs(a.x1 - a.x0);
            if (awEnd < maxCx1 * 0.9f && (isCjk(b.firstChar) || isLatinLetter(b.firstChar))) {
                return true;
            }
        }
        // 句末且下一行首字明显缩进
        if (isSentenceEnd(a.lastChar)) {
            if (b.firstX > refTextLeft + 0.9f * fz
                    && b.firstX > a.firstX + 0.5f * fz
                    && (isCjk(b.firstChar) || isLatinLetter(b.firstChar))) {
                return true;
            }
        }
        // 短行且行距略大
        String ta = a.text != null ? a.text.trim() : "";
        // An upper line of 1 to 16 characters after trimming.
        if (ta.length() > 0 && ta.length() <= 16
                && isCjk(a.lastChar) && (isLatinLetter(b.firstChar) || isCjk(b.firstChar))) {
            if (dy > fz * 1.1f) {
                return true;
            }
        }
        return false;
    }

    public static synchronized LoadResult loadNextChunk(long nativeBookPtr, int chunk) {
        // A fully cached book has no open document, so no further chunk can be loaded.
        if (sSession == null || sSession.fromFullCache) {
            return new LoadResult(false, false, false, 0L, 0, 0, 0, 0, 0, null, "no session");
        }
        // Once every page is extracted, the result is ok with nothing more to load.
        if (sSession.nextPage >= sSession.pageCount) {
            return new LoadResult(true, false, false,
                    0L, sSession.pageCount, sSession.nextPage, sSession.emitted, sSession.images,
                    sSession.imageBlocksSeen, sSession.imgDir.getAbsolutePath(), null);
        }
        long t0 = System.currentTimeMillis();
        int a = sSession.nextPage;
        // A chunk of zero or less is treated as 1, and the end never passes the page count.
        int b = Math.min(a + Math.max(1, chunk), sSession.pageCount);
        LoadResult r = loadChunkRangeLocked(nativeBookPtr, a, b);
        long wall = System.currentTimeMillis() - t0;
        boolean more = hasMorePages();
        Log.i("PdfDirectBookLoader", "loadNextChunk from=" + a + " to=" + b + " " + r + " hasMore=" + more + " wallMs=" + wall);
        return new LoadResult(r.ok, false, more, wall, sSession.pageCount, sSession.nextPage, sSession.emitted,
                sSession.images, sSession.imageBlocksSeen, sSession.imgDir.getAbsolutePath(), r.error);
    }

    private static List<PdfDirectBookLoader.ParaInfo> mergeLinesToParagraphInfos(List<LineInfo> lines,
                                                                                 float bodyLeft, float cx,
                                                                                 float lineTop, float lineBottom,
                                                                                 float[] imageBounds) {
        ArrayList<ParaInfo> out = new ArrayList<ParaInfo>();
        if (lines.isEmpty()) {
            return out;
        }
        // Sorts the caller's list in place into reading order.
        Collections.sort(lines, PdfDirectBookLoader::comparePdfLineReadingOrder);
        // page0Cx1 holds the widest line width, not a right edge. page0Cx0 holds the leftmost
        // first-character x.
        float page0Cx1 = 0;
        float page0Cx0 = Float.MAX_VALUE;
        float pageRight = 0f;
        for (LineInfo li : lines) {
            float lw = Math.abs(li.x1 - li.x0);
            if (lw > page0Cx1) {
                page0Cx1 = lw;
            }
            if (li.firstX < page0Cx0) {
                page0Cx0 = li.firstX;
            }
            if (li.x1 > pageRight) {
                pageRight = li.x1;
            }
        }
        // 未给出有效版心左右边界时，改用本页各行的范围
        float refTextLeft = cx > 1f + bodyLeft ? bodyLeft : page0Cx0;
        float refTextRight = cx > 1f + bodyLeft ? cx : Math.max(pageRight, page0Cx0 + page0Cx1);
        float bodyRight = Math.max(pageRight, page0Cx0 + page0Cx1);

        StringBuilder cur = new StringBuilder();
        List<LineInfo> curLines = new ArrayList<LineInfo>();
        LineInfo prev = null;
        for (LineInfo li : lines) {
            String lt = normalizePdfText(li.text);
            // Lines that normalize to empty are skipped and never become prev.
            if (lt.isEmpty()) {
                continue;
            }
            if (prev == null) {
                cur.append(lt);
                curLines.add(li);
            } else if (shouldParagraphBreak(prev, li, page0Cx1, page0Cx0, imageBounds)) {
                flushParaInfo(out, cur, curLines, refTextLeft, refTextRight, page0Cx0, bodyRight,
                        lineTop, lineBottom);
                cur.setLength(0);
                curLines.clear();
                cur.append(lt);
                curLines.add(li);
            } else {
                appendJoined(cur, lt);
                curLines.add(li);
            }
            prev = li;
        }
        flushParaInfo(out, cur, curLines, refTextLeft, refTextRight, page0Cx0, bodyRight, lineTop, lineBottom);
        return out;
    }

    /** 目录项对齐值为 8 加缩进级别；非目录项为 8。 */
    static int tocEntryAlign(String line, float rawX0, float refTextLeft) {
        String t = line == null ? "" : line.trim();
        if (!isPdfTocEntryLine(t)) {
            // Non-entries also return 8, the same value as a level-0 entry.
            return 8;
        }
        int tocIndent = tocIndentLevel(pdfTocEntryHead(t));

        if (tocIndent == 0) {
            // An offset of 35 from the text left gives level 2 and align 10. An offset of 15 gives
            // level 1. Under 10 stays at 8. A nonzero level from the entry head takes precedence.
            float ind = Math.max(0f, rawX0 - refTextLeft);
            if (ind >= 30f) {
                tocIndent = 2;
            } else if (ind >= 10f) {
                tocIndent = 1;
            }
        }
        return 8 + tocIndent;
    }
}
