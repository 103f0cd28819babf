package org.geometerplus.fbreader.formats;

import android.os.Handler;
import android.os.Looper;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

import util.Logger;

/**
 * PDF 直读：MuPDF 解析，经 NativeFormatPlugin 分块排版。
 */
public final class PdfDirectBookLoader {
    private static Session sSession;
    private static boolean sChunkInFlight;

    /** 提取出的段落及其对齐方式。 */
    public static final class ParaInfo {
        public final String text;
        public final int align;
        /** 段落基线 y 坐标，缺省为 0。 */
        public final float baselineY;
        public ParaInfo(String t, int a) { this(t, a, 0f); }
        public ParaInfo(String t, int a, float b) { text = t; align = a; baselineY = b; }
    }

    private static final class Session {
        final String pdfPath;
        final File pdfFile;
        final File imgDir;
        final ArrayList<String> printedPageNumbers = new ArrayList<String>();
        Document doc;
        int pageCount;
        int nextPage;
        int imageIndex;
        int images;
        int endOfSectionCount;
        int emitted;
        float peakScreensPerPdfPage;
        int imageBlocksSeen;
        BufferedWriter cacheWriter;
        boolean fromFullCache;
        int pendingParagraphAlign = 0;
        String pendingParagraphText;
        String pendingPrintedPageNumber;
        boolean deferredEndOfSection;
        String deferredPageNumber;

        Session(String pdfPath, File pdfFile, File imgDir) {
            this.pdfPath = pdfPath;
            this.pdfFile = pdfFile;
            this.imgDir = imgDir;
        }
    }

    /**
     * 返回页面边界 {left, right, top, bottom}，无效或失败时全为 0。
     */
    private static float[] pageBounds(Page page) {
        try {
            Rect mb = page != null ? page.getBounds() : null;
            if (mb != null) {
                float left = Math.min(mb.x0, mb.x1);
                float right = Math.max(mb.x0, mb.x1);
                float top = Math.min(mb.y0, mb.y1);
                float bottom = Math.max(mb.y0, mb.y1);
                // Rects with reversed corners are normalized above. A side of 1 unit or less falls
                // through to the all-zero result, the same as a failure, so callers must treat all
                // zeros as no bounds.
                if (right - left > 1f && bottom - top > 1f) {
                    return new float[]{left, right, top, bottom};
                }
            }
        } catch (Throwable ignored) { }
        return new float[]{0f, 0f, 0f, 0f};
    }

    private static boolean paragraphHasCjk(String text) {
        // Iterating by code point keeps surrogate pairs, such as supplementary CJK ideographs, as
        // single characters.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (isCjk(cp)) {
                return true;
            }
        }
        return false;
    }

    private static boolean paragraphHasLatin(String text) {
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (isLatinLetter(cp)) {
                return true;
            }
        }
        return false;
    }

    /** 解析缓存中的「段号\t印刷页码」记录并写入列表。 */
    public static boolean parsePrintedPageNumberCachePayload(String payload, List<String> numbers) {
        if (payload == null || numbers == null) {
            return false;
        }
        int tab = payload.indexOf('\t');
        // tab <= 0 rejects an empty section number, and tab >= length - 1 rejects an empty printed
        // number. For example, "12\tiv" gives section 12 and printed "iv".
        if (tab <= 0 || tab >= payload.length() - 1) {
            return false;
        }
        try {
            int section = Integer.parseInt(payload.substring(0, tab));
            String printed = payload.substring(tab + 1).trim();
            if (!isPdfPageNumberText(printed)) {
                return false;
            }
            applyPrintedPageNumberRecord(numbers, section, printed);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** 目录条目去掉末尾页码与前导点后的标题部分。 */
    static String pdfTocEntryHead(String line) {
        String s = line == null ? "" : line.trim();
        // Trailing spaces go first, then ASCII digits (the page number), then any spaces or leader
        // characters before it. Only ASCII digits count as the page number.
        int end = s.length() - 1;
        while (end >= 0 && isSpace(s.charAt(end))) {
            end--;
        }
        while (end >= 0 && isAsciiDigit(s.charAt(end))) {
            end--;
        }
        end++;
        String head = s.substring(0, end);
        while (head.length() > 0) {
            int cp = head.codePointBefore(head.length());
            if (!isSpace(cp) && !isPdfTocLeaderChar(cp)) {
                break;
            }
            head = head.substring(0, head.length() - Character.charCount(cp));
        }
        return head.trim();
    }

    /** 从末尾切下至多 count 个码点，不拆开拉丁标识符；尾部过长时返回 null。 */
    private static String[] peelTrailingCodePointsSafe(String text, int count) {
        String tail = takeLastCodePoints(text, Math.min(count, countCodePoints(text)));
        String head = text.substring(0, text.length() - tail.length());
        // If the cut falls inside a Latin identifier, the tail is widened back to the identifier's
        // start. For example, with "中文abcdef" and count 3, the tail "def" grows to "abcdef" and
        // the head becomes "中文".
        if (!tail.isEmpty() && isLatinIdentChar(tail.codePointAt(0)) && head.length() > 0
                && isLatinIdentChar(head.codePointBefore(head.length()))) {
            int cut = head.length();
            while (cut > 0 && isLatinIdentChar(head.codePointBefore(cut))) {
                cut -= Character.charCount(head.codePointBefore(cut));
            }
            tail = head.substring(cut) + tail;
            head = head.substring(0, cut);
        }
        String headTrimmed = head.trim();
        String tailTrimmed = tail.trim();
        // Returns null when either side is blank after trimming, or when the widened tail exceeds
        // 80 code points.
        if (headTrimmed.isEmpty() || tailTrimmed.isEmpty()) {
            return null;
        }
        if (countCodePoints(tailTrimmed) > 80) {
            return null;
        }
        return new String[]{headTrimmed, tailTrimmed};
    }

    /** 拆出段末的标识符（或末尾若干码点），返回 {前部, 尾部}。 */
    public static String[] peelTrailingHoldToken(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.isEmpty()) {
            return null;
        }
        int end = s.length();
        while (end > 0 && isSpace(s.codePointBefore(end))) {
            end -= Character.charCount(s.codePointBefore(end));
        }
        if (end <= 0) {
            return null;
        }
        int last = s.codePointBefore(end);
        // Only one trailing closing mark is skipped while scanning. The tail is cut from start to
        // the end of the string, so that mark stays attached to the tail.
        if (last == ',' || last == ';' || last == ')' || last == ']' || last == '}') {
            end -= Character.charCount(last);
        }
        int start = end;
        while (start > 0 && isLatinIdentChar(s.codePointBefore(start))) {
            start -= Character.charCount(s.codePointBefore(start));
        }
        // When no identifier characters precede end, the split falls back to the last 8 code
        // points, still without splitting an identifier.
        if (start >= end) {
            return peelTrailingCodePointsSafe(s, 8);
        }
        String tail = s.substring(start).trim();
        String head = s.substring(0, start).trim();
        if (tail.isEmpty() || head.isEmpty()) {
            return null;
        }
        if (countCodePoints(tail) > 80) {
            return null;
        }
        return new String[]{head, tail};
    }

    public static synchronized String printedPageNumberForPhysicalPage(int pageIndex) {
        Session s = sSession;
        if (s == null || pageIndex < 0) {
            return null;
        }
        ArrayList<String> numbers = s.printedPageNumbers;
        // Returns null for no session, a negative or out-of-range index, or an empty entry.
        if (pageIndex >= numbers.size()) {
            return null;
        }
        String printed = numbers.get(pageIndex);
        return printed != null && !printed.isEmpty() ? printed : null;
    }

    /** 读取 cache.meta 第二行的两个整数，失败返回 null。 */
    private static int[] readCacheMetaInfo(File imgDir, File pdfFile) {
        try {
            File meta = new File(imgDir, "cache.meta");
            if (!meta.isFile()) {
                return null;
            }
            // The second line must hold two tab-separated integers. Any missing field or parse
            // error yields null.
            String[] lines = readUtf8(meta).trim().split("\n");
            if (lines.length >= 2) {
                String[] fields = lines[1].trim().split("\t");
                if (fields.length >= 2) {
                    return new int[]{Integer.parseInt(fields[0]), Integer.parseInt(fields[1])};
                }
            }
        } catch (Throwable ignore) { }
        return null;
    }

    /** 从 events.tsv 读出缓存的正文段落（P 记录），去掉段号前缀。 */
    public static List<String> readCachedParagraphs(String pdfPath) {
        List<String> out = new ArrayList<String>();
        File events = new File(resolveImageDir(pdfPath), "events.tsv");
        if (!events.isFile()) {
            return out;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(events), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Only "P\t" records are kept. Other record types, such as the "N" printed-page
                // lines, are skipped.
                if (line.length() < 3 || line.charAt(0) != 'P' || line.charAt(1) != '\t') {
                    continue;
                }
                String text = unescapeCache(line.substring(2));
                if (text.isEmpty()) {
                    continue;
                }
                int tab = text.indexOf('\t');
                // A leading "<number>\t" prefix is removed only when it parses as an int.
                // Otherwise the text is kept whole.
                if (tab > 0 && tab < text.length() - 1) {
                    try {
                        Integer.parseInt(text.substring(0, tab));
                        text = text.substring(tab + 1);
                    } catch (NumberFormatException ignore) { }
                }
                if (!text.isEmpty()) {
                    out.add(text);
                }
            }
        } catch (Throwable t) {
            Log.w("PdfDirectBookLoader", "readCachedParagraphs failed", t);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignore) { }
            }
        }
        return out;
    }

    /** 读取文件开头至多 4096 字节为 UTF-8 文本。 */
    private static String readUtf8(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            // At most 4096 bytes are taken, in a single read call. This is enough for the short
            // cache.meta header.
            byte[] buf = new byte[(int) Math.min(file.length(), 4096L)];
            int read = in.read(buf);
            if (read <= 0) {
                return "";
            }
            return new String(buf, 0, read, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** 正文对齐为 0 且中英混排时改为 1。 */
    public static int resolveBodyParagraphAlign(int parsedAlign, String text) {
        // Only align 0 is ever changed. Text needs both a CJK and a Latin code point to become
        // align 1.
        if (parsedAlign != 0 || text == null || text.isEmpty()) {
            return parsedAlign;
        }
        if (paragraphHasCjk(text) && paragraphHasLatin(text)) {
            return 1;
        }
        return parsedAlign;
    }

    private static File resolveImageDir(String pdfPath) {
        String root = Logger.getTempRoot();
        if (root == null || root.trim().isEmpty()) {
            root = System.getProperty("java.io.tmpdir", ".") + File.separator;
            Log.w("PdfDirectBookLoader", "Tools.getTempRoot empty, fallback=" + root);
        }
        File base = new File(root, "pdf_direct");
        // A failed mkdirs is only logged, so the returned directory may not exist.
        if (!base.exists() && !base.mkdirs()) {
            Log.w("PdfDirectBookLoader", "mkdir pdf_direct failed: " + base.getAbsolutePath());
        }
        String name = new File(pdfPath).getName();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        stem = stem.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (stem.isEmpty()) {
            stem = "pdf";
        }
        // The hex of the full path's hashCode keeps same-named PDFs in different folders apart.
        // Characters outside [a-zA-Z0-9._-] become '_', so "书 1.pdf" gives stem "__1".
        File dir = new File(base, stem + "_" + Integer.toHexString(pdfPath.hashCode()));
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w("PdfDirectBookLoader", "mkdir image dir failed: " + dir.getAbsolutePath());
        }
        return dir;
    }

    private static File renderPageRegionImage(Page page, File outDir, int pageIdx, float[] cropYBounds) {
        return renderPageRegionImage(page, outDir, pageIdx, cropYBounds, 6f, 6f);
    }

    /** 整页渲染为 JPEG，失败时退回 PNG。 */
    private static File renderWholePageImage(Page page, File outDir, int pageIdx) {
        if (page == null || outDir == null) {
            return null;
        }
        Pixmap pix = null;
        try {
            Rect mb = page.getBounds();
            if (mb == null) {
                return null;
            }
            float pw = Math.abs(mb.x1 - mb.x0);
            float ph = Math.abs(mb.y1 - mb.y0);
            if (pw < 1f || ph < 1f) {
                return null;
            }
            int textPx = 1080;
            // The scale fits the page width to 1080 px, capped at 2x and floored at 0.5x. A
            // 540-wide page gets 2x (1080 px), a 612-wide page about 1.76x, and a 3000-wide page
            // is floored to 0.5x (1500 px).
            float fitW = textPx / pw;
            float scale = Math.min(2f, fitW);
            if (scale < 0.5f) {
                scale = 0.5f;
            }
            pix = page.toPixmap(new Matrix(scale), ColorSpace.DeviceRGB, false);
            if (pix == null || pix.getWidth() <= 0 || pix.getHeight() <= 0) {
                Log.w("PdfDirectBookLoader", "full-page pixmap empty");
                return null;
            }
            // Page index 7 gives "page0007", and the .jpg and .png files share this base name.
            String base = String.format("page%04d", pageIdx);
            File jpgOut = new File(outDir, base + ".jpg");
            File pngOut = new File(outDir, base + ".png");
            if (writePixmapAsJpeg(pix, jpgOut)) {
                return jpgOut;
            }
            if (writePixmapAsPng(pix, pngOut)) {
                return pngOut;
            }
            Log.w("PdfDirectBookLoader", "full-page save failed " + base);
            return null;
        } catch (Throwable t) {
            Log.w("PdfDirectBookLoader", "full-page render failed", t);
            return null;
        } finally {
            // The pixmap holds native MuPDF memory, so it is destroyed on every path, including
            // early returns and failures.
            if (pix != null) {
                try {
                    pix.destroy();
                } catch (Throwable ignore) { }
            }
        }
    }

    private static int replayCache(long model, File imgDir) {
        return replayCache(model, imgDir, null);
    }

    private static void recordPrintedPageNumber(Session s, int pageIndex, String printedPage)
            throws IOException {
        if (s == null || pageIndex < 0 || printedPage == null || printedPage.isEmpty()) {
            return;
        }
        if (!isPdfPageNumberText(printedPage)) {
            return;
        }
        // The in-memory list is updated before the cache line is written, so it holds the record
        // even if the write throws. The "N\t<section>\t<printed>" line is the same shape that
        // parsePrintedPageNumberCachePayload reads after its tag.
        applyPrintedPageNumberRecord(s.printedPageNumbers, pageIndex, printedPage);
        if (s.cacheWriter != null) {
            s.cacheWriter.write("N\t");
            s.cacheWriter.write(Integer.toString(pageIndex));
            s.cacheWriter.write('\t');
            s.cacheWriter.write(escapeCache(printedPage));
            s.cacheWriter.newLine();
        }
        Log.i("PdfDirectBookLoader", "record printed page number section=" + pageIndex + " n="
                + printedPage);
    }

    /**
     * 接近末尾时在后台线程追加下一块页面，完成后在主线程刷新视图并保持当前阅读位置。
     */
    public static void requestNextChunkNearEnd(final FBReaderApp app) {
        if (app == null || app.Model == null) {
            return;
        }
        synchronized (PdfDirectBookLoader.class) {
            // The check and the set of sChunkInFlight share one lock, so only one background
            // append can run at a time; sessions replayed from a full cache have no pages left to
            // append and are skipped.
            if (!hasMorePages() || sChunkInFlight) {
                return;
            }
            Session s = sSession;
            if (s == null || s.fromFullCache) {
                return;
            }
            sChunkInFlight = true;
        }
        final String path = activePdfPath();
        final BookModel model = app.Model;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("PdfDirectBookLoader",
                            "appendPdfChunkForSession code=" + NativeFormatPlugin.appendPdfChunkForSession(model)
                            + " loaded=" + loadedPdfPages() + "/" + totalPdfPages());
                    // View calls must run on the Android main thread, so the refresh is posted to
                    // the main looper rather than run on this worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (app.BookTextView == null || app.Model == null
                                        || app.Model.getTextModel() == null) {
                                    return;
                                }
                                int paragraph = 0;
                                int element = 0;
                                int charIndex = 0;
                                ZLTextWordCursor cursor = null;
                                try {
                                    // The start position is read before the model is swapped so
                                    // that gotoPosition can restore it afterwards. If the cursor
                                    // is missing or throws, the view falls back to paragraph 0,
                                    // element 0, char 0.
                                    cursor = app.BookTextView.getStartCursor();
                                    if (cursor != null && !cursor.isNull()) {
                                        paragraph = cursor.getParagraphIndex();
                                    } else {
                                        cursor = null;
                                    }
                                } catch (Throwable t) {
                                    paragraph = 0;
                                    cursor = null;
                                }
                                if (cursor != null) {
                                    try {
                                        element = cursor.getElementIndex();
                                        charIndex = cursor.getCharIndex();
                                    } catch (Throwable ignore) { }
                                }
                                app.BookTextView.setModel(app.Model.getTextModel());
                                app.BookTextView.gotoPosition(paragraph, element, charIndex);
                                app.getViewWidget().reset();
                                app.getViewWidget().repaint();
                            } catch (Throwable t) {
                                Log.w("PdfDirectBookLoader", "refresh after chunk failed", t);
                            }
                        }
                    });
                } catch (Throwable t) {
                    Log.e("PdfDirectBookLoader", "requestNextChunkNearEnd failed path=" + path, t);
                } finally {
                    // The flag is cleared even when the append throws, so a failed chunk does not
                    // block later requests. It is cleared once the append returns, which may be
                    // before the posted refresh runs.
                    synchronized (PdfDirectBookLoader.class) {
                        setChunkInFlight(false);
                    }
                }
            }
        }, "pdf-chunk-load").start();
    }

    /**
     * 相邻的章号行与标题行合并为居中标题，中间插入分隔线；存在章号行时去掉章节页眉。
     */
    public static List<ParaInfo> refineChapterTitleParagraphs(List<ParaInfo> in) {
        if (in == null || in.isEmpty()) {
            // Null input gives an immutable empty list, and an empty input is returned as the same
            // instance.
            return in == null ? Collections.<ParaInfo>emptyList() : in;
        }
        boolean hasStructured = false;
        for (ParaInfo p : in) {
            if (p != null && isPdfChapterNumberLine(p.text)) {
                hasStructured = true;
                break;
            }
        }
        List<ParaInfo> merged = new ArrayList<ParaInfo>(in.size());
        for (ParaInfo p : in) {
            if (p == null || p.text == null || p.text.isEmpty()) {
                continue;
            }
            // Running headers are dropped only when some paragraph is a chapter-number line.
            // Without one, they are kept as ordinary text.
            if (hasStructured && isPdfChapterRunningHeader(p.text)) {
                continue;
            }
            merged.add(p);
        }
        List<ParaInfo> out = new ArrayList<ParaInfo>(merged.size() + 2);
        for (int i = 0; i < merged.size(); i++) {
            ParaInfo p = merged.get(i);
            ParaInfo next = i + 1 < merged.size() ? merged.get(i + 1) : null;
            // A chapter-number line directly followed by a title line turns two inputs into three
            // outputs: both lines centered (align 3) with a ten-dash separator between them.
            if (isPdfChapterNumberLine(p.text)
                    && next != null
                    && isPdfChapterTitleLine(next.text)) {
                out.add(new ParaInfo(p.text.trim(), 3));
                out.add(new ParaInfo("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014", 0));
                out.add(new ParaInfo(next.text.trim(), 3));
                i++;
                continue;
            }
            out.add(p);
        }
        return out;
    }

    /** 目录段落拆成条目行、折叠前导点，条目按标题/页码对齐。 */
    public static List<ParaInfo> refinePdfTocParagraphs(List<ParaInfo> in) {
        if (in == null || in.isEmpty()) {
            return in == null ? Collections.<ParaInfo>emptyList() : in;
        }
        List<ParaInfo> out = new ArrayList<ParaInfo>(in.size());
        for (ParaInfo p : in) {
            if (p == null || p.text == null || p.text.isEmpty()) {
                continue;
            }
            if (!looksLikePdfTocParagraph(p.text)) {
                out.add(p);
                continue;
            }
            for (String line : splitPdfTocParagraphs(p.text)) {
                if (isPdfTocEntryLine(line)) {
                    // Aligns 8 to 10 from parsing are kept. Any other align is recomputed per
                    // entry line.
                    int align = (p.align >= 8 && p.align <= 10)
                            ? p.align : tocEntryAlign(line);
                    for (String norm : formatPdfTocEntryLines(line)) {
                        out.add(new ParaInfo(norm, align, p.baselineY));
                    }
                } else if (looksLikePdfTocLeader(line)) {
                    // Leader-only lines are collapsed and set to align 1. Every split line keeps
                    // the source paragraph's baselineY.
                    out.add(new ParaInfo(collapsePdfTocLeaders(line), 1, p.baselineY));
                } else {
                    out.add(new ParaInfo(line, p.align, p.baselineY));
                }
            }
        }
        return out;
    }

    public static String roundTripCachePayload(String payload) {
        // This gives back what a cache read would return for this payload after it was written.
        return unescapeCache(escapeCache(payload));
    }

}
