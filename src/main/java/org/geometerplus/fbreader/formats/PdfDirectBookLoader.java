/*
 * Turns a PDF into reader paragraphs, images and page breaks with MuPDF, and keeps the result as
 * an event cache that can be replayed. loadWithStats opens one static Session per book. It either
 * replays events.tsv from a valid cache or opens the document and loads pages in chunks through
 * loadChunkRangeLocked; later chunks come from loadNextChunk or from the background thread started
 * by requestNextChunkNearEnd. Each page is walked by a PageFeed into lines, images and horizontal
 * rules, then merged into paragraphs and refined. emitPage sends the result to the native book and
 * writes the same P, I, E and N records to the cache, holding an unfinished last paragraph in the
 * Session so it can be joined to the next page. The session state is read and changed under the
 * class lock by the synchronized entry points.
 */
package org.geometerplus.fbreader.formats;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.artifex.mupdf.fitz.Buffer;
import com.artifex.mupdf.fitz.ColorSpace;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Font;
import com.artifex.mupdf.fitz.Image;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Pixmap;
import com.artifex.mupdf.fitz.Point;
import com.artifex.mupdf.fitz.Quad;
import com.artifex.mupdf.fitz.Rect;
import com.artifex.mupdf.fitz.StructuredText;
import com.artifex.mupdf.fitz.StructuredTextWalker;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

import util.Logger;

/**
 * PDF 直加载：MuPDF 结构化文本 → 正文文本；矢量图 → 图片（JPEG）。
 */
public final class PdfDirectBookLoader {
	private static final String TAG = "PdfDirectBookLoader";

	private static final String STEXT_OPTIONS = "preserve-images=yes,vectors=yes";
	private static final int FULLPAGE_MAX_TEXT_CHARS = 96;
	private static final float FULLPAGE_MAX_SCALE = 2f;
	/** 跨页合并时可 hold 的最大字符数 */
	private static final int MAX_CROSS_PAGE_HOLD_CHARS = 80;

	/** 页图渲染目标宽度（px）。 */
	private static final float FULLPAGE_TARGET_WIDTH_PX = 1080f;
	/** 页图 JPEG 质量。 */
	private static final int JPEG_QUALITY = 60;

	/** 矢量表格切片最大高度（PDF pt）。 */
	private static final float MAX_TABLE_SLICE_HEIGHT_PT = 260f;
	private static final int MIN_HORIZONTAL_RULE_CHARS = 3;
	private static final float MIN_IMAGE_PT = 48f;
	private static final float TOC_EM_DOT = 0.26f;
	private static final float TOC_EM_DIGIT = 0.56f;
	private static final float TOC_EM_LOWER = 0.50f;
	private static final float TOC_EM_UPPER = 0.68f;
	private static final float TOC_EM_ASCII = 0.55f;
	private static final float TOC_EM_CJK = 1.0f;
	private static final float TOC_EM_SPACE = 0.25f;
	/**
	 * True while a background chunk load started by requestNextChunkNearEnd is running. It is read
	 * and written only under the class lock, and closing the session resets it, so a newly opened
	 * book never starts with the flag already set.
	 */
	private static boolean sChunkInFlight;

	/** 当前会话的 pdf 路径。 */
	public static synchronized String activePdfPath() {
		// Returns null only when no session exists. Reaching the last page closes just the
		// document and writer, not the session, so the path stays available after a full load.
		return sSession == null ? null : sSession.pdfPath;
	}

	/**
	 * Joins one more line onto a paragraph being built and decides whether a space goes between
	 * them. A trailing '-' followed by a letter is taken as a hyphenated word break and removed,
	 * so 'infor-' plus 'mation' gives 'information'. No space is added when either side is CJK, or
	 * when both sides are Latin letters, digits, underscores or CJK ideographs. Only other pairs
	 * get one space, for example 'end,' plus 'next' gives 'end, next'.
	 */
	private static void appendJoined(StringBuilder paraBuf, String piece) {
		if (paraBuf.length() == 0) {
			paraBuf.append(piece);
			return;
		}
		final int last = paraBuf.charAt(paraBuf.length() - 1);
		if (last == '-' && piece.length() > 0 && Character.isLetter(piece.charAt(0))) {
			paraBuf.setLength(paraBuf.length() - 1);
			paraBuf.append(piece);
			return;
		}
		// Whole code points are read on both sides, so a character outside the BMP is judged as
		// one character rather than as a surrogate half.
		final int prevCp = paraBuf.codePointBefore(paraBuf.length());
		final int nextCp = piece.codePointAt(0);
		// 西文 / 数字相邻：不补空格
		if (isIdentChar(prevCp) && isIdentChar(nextCp)) {
			paraBuf.append(piece);
			return;
		}
		// Both CJK branches append directly, so a join that touches CJK text on either side never
		// gets a space.
		if (isCjk(prevCp) && isCjk(nextCp)) {
			paraBuf.append(piece);
			return;
		}
		if (isCjk(prevCp) || isCjk(nextCp)) {
			paraBuf.append(piece);
			return;
		}
		// Reached only when neither side is an identifier character or CJK, typically after
		// punctuation.
		paraBuf.append(' ');
		paraBuf.append(piece);
	}

	/**
	 * Loads more PDF pages synchronously, for example before a search, and returns the code from
	 * NativeFormatPlugin.appendPdfChunkForSession. The method returns -1 without a model and 0
	 * when no pages are left. It first waits up to 30 seconds for a background chunk to finish, so
	 * the two loads do not run against the session at the same time.
	 */
	public static int appendPagesForSearch(BookModel bookModel, int pages) {
		if (bookModel == null) {
			return -1;
		}
		waitChunkIdle(30000L);
		if (!hasMorePages()) {
			return 0;
		}
		// The page count (at least 1) goes into a thread-local that loadNextChunk(long) reads when
		// it runs on this thread. It is removed in finally, so later loads on the same thread go
		// back to the default of 10.
		sLoadPagesOverride.set(Math.max(1, pages));
		try {
			final int code = NativeFormatPlugin.appendPdfChunkForSession(bookModel);
			Log.i(TAG, "appendPagesForSearch pages=" + pages + " code=" + code
					+ " loaded=" + loadedPdfPages() + "/" + totalPdfPages());
			return code;
		} finally {
			sLoadPagesOverride.remove();
		}
	}

	/**
	 * Stores a printed page label at an index, padding the list with null entries as needed; index
	 * 3 on an empty list gives [null, null, null, label]. Negative indexes, null lists and empty
	 * labels are ignored. A later record for the same index overwrites the earlier one.
	 */
	public static void applyPrintedPageNumberRecord(List<String> out, int pageIndex, String printed) {
		if (out == null || pageIndex < 0 || printed == null || printed.isEmpty()) {
			return;
		}
		while (out.size() <= pageIndex) {
			out.add(null);
		}
		out.set(pageIndex, printed);
	}

	/**
	 * Cache identity string made of the cache version, the PDF's byte length and its last-modified
	 * time, joined by '|'. Replacing or touching the PDF, or changing CACHE_VERSION, makes
	 * isCacheValid reject the old cache.
	 */
	private static String buildCacheFingerprint(File pdfFile) {
		return CACHE_VERSION + "|" + pdfFile.length() + "|" + pdfFile.lastModified();
	}

	/**
	 * Builds a dot leader as one space followed by the given number of '. ' pairs, so 3 gives ' .
	 * . . ' and 0 gives a single space. The space in the last pair separates the dots from a page
	 * number appended right after them.
	 */
	static String buildTocLeader(int dots) {
		final StringBuilder out = new StringBuilder(dots * 2 + 1);
		out.append(' ');
		for (int d = 0; d < dots; d++) {
			out.append(". ");
		}
		return out.toString();
	}

	/**
	 * One paragraph produced by the merge and refine passes. It holds the text, an alignment code
	 * (see the ALIGN_ constants; 8 to 10 mark table-of-contents entries) and the baseline emitPage
	 * uses to order it against the page's images.
	 */
	public static final class ParaInfo {
		public final String text;
		public final int align;
		/** 段首行 baseline Y，无法估算时为 0。 */
		public final float baselineY;

		/**
		 * Paragraphs built this way get baseline 0, so emitPage's sort by y places them ahead of
		 * elements with a positive y.
		 */
		public ParaInfo(String text, int align) {
			this(text, align, 0f);
		}

		public ParaInfo(String text, int align, float baselineY) {
			this.text = text;
			this.align = align;
			this.baselineY = baselineY;
		}
	}

	/**
	 * Alignment codes passed to nativeEmitParagraph and stored in P cache records. 1 is left, 2
	 * right, 3 centered, 6 a heading, 7 a right-aligned heading and 0 undecided. Table-of-contents
	 * entries use 8 plus an indent level of 0 to 2.
	 */
	public static final int ALIGN_CENTER = 3;
	public static final int ALIGN_HEADING = 6;
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_RIGHT_HEADING = 7;
	public static final int ALIGN_TOC_FILL = 8;
	public static final int ALIGN_UNDEFINED = 0;

	/**
	 * Event log in the cache directory, one record per line. The record forms are
	 * 'P\t<align>\t<text>', 'I\t<path>', 'E\t' and 'N\t<section>\t<label>', with tabs, newlines
	 * and backslashes escaped inside payloads.
	 */
	private static final String CACHE_EVENTS = "events.tsv";

	/**
	 * Cache metadata file. Its first line is the fingerprint and its second line is '<loaded
	 * pages>\t<total pages>'.
	 */
	private static final String CACHE_META = "cache.meta";
	/**
	 * Part of the cache fingerprint. Changing it makes every existing cache fail isCacheValid, so
	 * books are extracted again.
	 */
	private static final String CACHE_VERSION = "direct-v66-incremental-cache";
	/**
	 * Ten em dashes used as a separator paragraph. isHorizontalRuleLine accepts it, so every
	 * stitching and breaking rule treats it as a rule line.
	 */
	static final String CHAPTER_TITLE_RULE = "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014";

	/**
	 * Pages per load step. loadNextChunk(long) and loadWithStats use the same value of 10.
	 */
	public static final int CHUNK_PAGES = 10;

	/**
	 * Closes the current session and deletes the whole pdf_direct tree under the cache root. When
	 * the root is blank it uses the JVM temp directory instead. A paragraph still held is flushed
	 * into the current events file just before that file is deleted.
	 */
	public static synchronized void clearAllDirectCache() {
		closeSessionLocked();
		final String root = Logger.cacheRootPath();
		final String safe = (root == null || root.trim().isEmpty())
				? (System.getProperty("java.io.tmpdir", ".") + File.separator)
				: root;
		deleteQuietly(new File(safe, "pdf_direct"));
	}

	/** 删除指定 PDF 的直出缓存（同时释放当前可能挂着的 session）。 */
	public static synchronized void clearCachedDirectLoad(String pdfPath) {
		closeSessionLocked();
		if (pdfPath == null || pdfPath.isEmpty()) {
			return;
		}
		// resolveImageDir creates the directory when it is missing, so clearing a book that was
		// never loaded leaves an empty directory. Only the contents are removed, never the
		// directory itself.
		clearDirContents(resolveImageDir(pdfPath));
	}

	/**
	 * Deletes everything inside a directory but keeps the directory. A missing path or a failed
	 * listing is ignored.
	 */
	private static void clearDirContents(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		final File[] kids = dir.listFiles();
		if (kids == null) {
			return;
		}
		for (File f : kids) {
			deleteQuietly(f);
		}
	}

	/**
	 * Releases the document and closes the events writer but keeps the Session, so counters,
	 * printed page numbers and the path stay readable after the last page. Each release is guarded
	 * on its own, so a failure closing the writer still frees the native document.
	 */
	private static void closeDocAndWriterLocked() {
		if (sSession == null) {
			return;
		}
		if (sSession.cacheWriter != null) {
			try {
				// Closing the BufferedWriter also flushes any buffered records to events.tsv.
				sSession.cacheWriter.close();
			} catch (Throwable ignored) {
				// 关闭失败不影响后续清理
			}
			sSession.cacheWriter = null;
		}
		if (sSession.doc != null) {
			try {
				sSession.doc.destroy();
			} catch (Throwable ignored) {
				// 释放失败不影响后续清理
			}
			sSession.doc = null;
		}
	}

	/**
	 * Ends the session completely. Pending content is written with a book pointer of 0, so it goes
	 * only to the cache and not to the native book. Then the document and writer are released and
	 * the session and in-flight flag are cleared. A failure during the flush is ignored so that
	 * closing always completes.
	 */
	private static void closeSessionLocked() {
		// A paragraph or break still held for the next page is written to the cache first, so a
		// reopen that resumes after that page still finds it.
		try {
			flushSessionPending(0L, sSession);
		} catch (Throwable ignored) {
		}
		closeDocAndWriterLocked();
		sSession = null;
		sChunkInFlight = false;
	}

	/**
	 * Delegates entirely to normalizePdfText.
	 */
	static String collapseCjkGaps(String text) {
		return normalizePdfText(text);
	}

	/**
	 * Rewrites every run of three or more leader characters as a spaced ellipsis and keeps shorter
	 * runs as plain periods, then trims the result. 'Intro.....5' becomes 'Intro … 5'. A short run
	 * of middle dots or bullets comes out as ASCII '.' characters. Text without a three-character
	 * run is returned unchanged, and null gives the empty string.
	 */
	static String collapsePdfTocLeaders(final String text) {
		if (text == null || text.isEmpty() || !containsPdfTocLeader(text)) {
			return text == null ? "" : text;
		}
		final StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		int consecutiveDots = 0;
		while (i < text.length()) {
			final int cp = text.codePointAt(i);
			i += Character.charCount(cp);
			if (isPdfTocLeaderChar(cp)) {
				consecutiveDots++;
				continue;
			}
			if (consecutiveDots > 0) {
				// 连续 3 个以上引导点折叠为省略号
				if (consecutiveDots >= 3) {
					// A space goes before the ellipsis unless the output already ends in one, and
					// after it unless the next character is itself a space.
					if (out.length() > 0 && !isSpace(out.charAt(out.length() - 1))) {
						out.append(' ');
					}
					out.append('\u2026');
					if (!isSpace(cp)) {
						out.append(' ');
					}
				} else {
					for (int d = 0; d < consecutiveDots; d++) {
						out.append('.');
					}
				}
				consecutiveDots = 0;
			}
			out.appendCodePoint(cp);
		}
		// A run that reaches the end of the text is flushed the same way, but with no trailing
		// space.
		if (consecutiveDots >= 3) {
			if (out.length() > 0 && !isSpace(out.charAt(out.length() - 1))) {
				out.append(' ');
			}
			out.append('\u2026');
		} else if (consecutiveDots > 0) {
			for (int d = 0; d < consecutiveDots; d++) {
				out.append('.');
			}
		}
		return out.toString().trim();
	}

	/**
	 * True only when at least three leader characters are adjacent. Any other character, including
	 * a space, resets the count, so '. . .' does not qualify.
	 */
	static boolean containsPdfTocLeader(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		int consecutiveDots = 0;
		for (int i = 0; i < s.length(); ) {
			final int cp = s.codePointAt(i);
			i += Character.charCount(cp);
			if (isPdfTocLeaderChar(cp)) {
				consecutiveDots++;
				if (consecutiveDots >= 3) {
					return true;
				}
			} else {
				consecutiveDots = 0;
			}
		}
		return false;
	}

	private static int countCodePoints(String s) {
		return s == null ? 0 : s.codePointCount(0, s.length());
	}

	/**
	 * Total UTF-16 length of the page's collected lines. Callers count after headers and page
	 * numbers were removed, and this is the number compared with 96 to decide whether to render
	 * the whole page.
	 */
	private static int countFeedTextChars(PageFeed feed) {
		if (feed == null || feed.lines == null) {
			return 0;
		}
		int n = 0;
		for (LineInfo ln : feed.lines) {
			if (ln != null && ln.text != null) {
				n += ln.text.length();
			}
		}
		return n;
	}

	/**
	 * Counts leader characters from start to the end whether or not they are adjacent. A start
	 * index outside the text gives 0.
	 */
	static int countPdfTocLeaderChars(final String s, final int start) {
		if (s == null || start < 0 || start > s.length()) {
			return 0;
		}
		int n = 0;
		for (int i = start; i < s.length(); ) {
			final int cp = s.codePointAt(i);
			i += Character.charCount(cp);
			if (isPdfTocLeaderChar(cp)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Counts ASCII or full-width '(' left open at the end. Closers without an opener are ignored,
	 * so ')a(' gives 1.
	 */
	private static int countUnclosedParens(String s) {
		int depth = 0;
		for (int i = 0; i < s.length(); ) {
			final int cp = s.codePointAt(i);
			i += Character.charCount(cp);
			if (cp == '(' || cp == '\uff08') {
				depth++;
			} else if ((cp == ')' || cp == '\uff09') && depth > 0) {
				depth--;
			}
		}
		return depth;
	}

	/** 把被跳过行（标题等）隔开的未完句与其后第一段正文拼接。 */
	private static boolean coalesceCodeAcrossHeadingSkips(List<PageElement> elements) {
		if (elements == null || elements.size() < 3) {
			return false;
		}
		boolean changed = false;
		// For each paragraph that ends mid-sentence, looks past skip elements such as section
		// titles, page numbers or centered lines to the next real text. A merge happens only after
		// a non-empty run of skip elements; directly adjacent paragraphs are not merged here.
		for (int i = 0; i < elements.size(); i++) {
			final PageElement anchor = elements.get(i);
			if (anchor == null || anchor.text == null
					|| !isIncompleteSentenceEnd(anchor.text)
					|| isPdfStitchSkipText(anchor.text, anchor.align)) {
				continue;
			}
			int skipRun = 0;
			for (int j = i + 1; j < elements.size(); j++) {
				final PageElement next = elements.get(j);
				if (next == null || next.text == null) {
					continue;
				}
				if (isPdfStitchSkipText(next.text, next.align)) {
					skipRun++;
					continue;
				}
				// Example: ['正文未完的', '1.2 标题', '续文。'] becomes ['1.2 标题', '正文未完的续文。']. The merged
				// text replaces the later element, so it takes that element's y and lands after
				// the heading.
				if (skipRun > 0 && shouldStitchAcrossPdfPage(anchor.text, next.text)) {
					String merged = stitchPdfPageParagraphs(anchor.text, next.text);
					int align = next.align != ALIGN_UNDEFINED ? next.align : anchor.align;
					align = resolveBodyParagraphAlign(align, merged);
					elements.set(j, PageElement.text(next.y, merged, align));
					elements.remove(i);
					// Stepping back makes the loop re-examine the element that slid into position
					// i after the removal.
					i--;
					changed = true;
				}
				// Only the first non-skip element is tried. If it cannot be stitched, the anchor
				// is left as it is.
				break;
			}
		}
		return changed;
	}

	/**
	 * Runs the same stitching on plain strings. Each text gets its list index as y, and
	 * section-number titles and rule lines are marked as headings so they act as skip elements.
	 * Null entries are dropped from the result.
	 */
	public static List<String> coalesceCodeAcrossHeadingSkipsTexts(List<String> paragraphTexts) {
		final ArrayList<PageElement> elements = new ArrayList<>();
		if (paragraphTexts != null) {
			for (int i = 0; i < paragraphTexts.size(); i++) {
				final String t = paragraphTexts.get(i);
				elements.add(PageElement.text(i, t,
						t != null && (isPdfSectionNumberTitleText(t) || isHorizontalRuleLine(t))
								? ALIGN_HEADING : ALIGN_UNDEFINED));
			}
		}
		coalesceCodeAcrossHeadingSkips(elements);
		final List<String> out = new ArrayList<>();
		for (PageElement e : elements) {
			if (e != null && e.text != null) {
				out.add(e.text);
			}
		}
		return out;
	}

	/**
	 * Orders lines top to bottom. Baselines closer than max(2, 0.55 × the larger first-glyph size)
	 * count as one row and are ordered left to right by firstX. For two 10 pt lines at baselines
	 * 100 and 103 the difference of 3 is under the 5.5 tolerance, so x decides; at 100 and 110 the
	 * higher line comes first. Null lines sort first.
	 */
	static int comparePdfLineReadingOrder(final LineInfo a, final LineInfo b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		final float scale = Math.max(2f, Math.max(Math.max(a.firstSize, b.firstSize), 1f) * 0.55f);
		final float dBaseline = a.baseline - b.baseline;
		if (Math.abs(dBaseline) > scale) {
			return dBaseline < 0f ? -1 : 1;
		}
		final int byX = Float.compare(a.firstX, b.firstX);
		if (byX != 0) {
			return byX;
		}
		return Float.compare(a.baseline, b.baseline);
	}

	/**
	 * For each figure caption line with no saved image or composite near it, guesses the drawing
	 * area above the caption and renders that page region. A successful render advances the shared
	 * image counter and removes text lines inside the region, so diagram labels are not emitted as
	 * paragraphs. It also adds the image at the region's top and widens the page's composite
	 * union.
	 */
	private static void compositeVectorFigureCaptions(
			final Page page,
			final PageFeed feed,
			final Session session,
			final int pageIndex) {
		if (page == null || feed == null || session == null || feed.lines.isEmpty()) {
			return;
		}
		// Captions are collected first because dropTextInsideImageUnion rebuilds feed.lines during
		// the loop below.
		final ArrayList<LineInfo> captions = new ArrayList<>();
		for (LineInfo ln : feed.lines) {
			if (ln != null && isPdfFigureCaptionLine(ln.text)) {
				captions.add(ln);
			}
		}
		for (LineInfo cap : captions) {
			// Skips a caption within 90 pt of a saved image or inside the composite union, so the
			// same area is not rendered twice.
			if (feed.hasCompositeNearCaption(cap.baseline)) {
				continue;
			}
			final float[] union = estimateVectorFigureUnion(feed, cap);
			if (union == null) {
				continue;
			}
			final File out = renderPageRegionImage(page, session.imgDir, session.imageIndex + 1, union);
			if (out == null) {
				continue;
			}
			session.imageIndex++;
			feed.dropTextInsideImageUnion(union);
			feed.images.add(new ImageInfo(union[1], out.getAbsolutePath()));
			feed.imagesSaved++;
			feed.mergeCompositeImageUnion(union);
			Log.i(TAG, "vector figure render pdfPage=" + pageIndex + " file=" + out.getName()
					+ " caption=" + cap.text.trim()
					+ " box=[" + union[0] + "," + union[1] + "," + union[2] + "," + union[3] + "]");
		}
	}

	/**
	 * Renders the table below each table caption ('表 2-1', 'Table 3.1') as one image per
	 * horizontal band. Bands are about 260 pt high, and the last may be up to 325 pt. Slices get
	 * only 3 pt of horizontal and 0.5 pt of vertical padding, so neighbouring slices barely
	 * overlap. Afterwards the text inside the stitched box, widened by expandUnionForTextDrop, is
	 * removed and the box joins the composite union.
	 */
	private static void compositeVectorTableCaptions(
			final Page page,
			final PageFeed feed,
			final Session session,
			final int pageIndex) {
		if (page == null || feed == null || session == null || feed.lines.isEmpty()) {
			return;
		}
		// Collected first for the same reason as figure captions: feed.lines is rewritten while
		// the captions are processed.
		final ArrayList<LineInfo> captions = new ArrayList<>();
		for (LineInfo ln : feed.lines) {
			if (ln != null && isPdfTableCaptionLine(ln.text)) {
				captions.add(ln);
			}
		}
		if (captions.isEmpty()) {
			return;
		}
		for (LineInfo cap : captions) {
			if (feed.hasCompositeNearCaption(cap.baseline)) {
				continue;
			}
			final List<float[]> slices = estimateVectorTableSlices(feed, cap);
			if (slices == null || slices.isEmpty()) {
				continue;
			}
			float[] stitched = null;
			// A slice that fails to render is skipped without abandoning the table. Only rendered
			// slices extend the stitched box.
			for (float[] slice : slices) {
				final File out = renderPageRegionImage(
						page, session.imgDir, session.imageIndex + 1, slice, 3.0f, 0.5f);
				if (out == null) {
					continue;
				}
				session.imageIndex++;
				feed.images.add(new ImageInfo(slice[1], out.getAbsolutePath()));
				feed.imagesSaved++;
				stitched = unionBBox(stitched, slice);
			}
			if (stitched != null) {
				feed.dropTextInsideImageUnion(expandUnionForTextDrop(stitched));
				feed.mergeCompositeImageUnion(stitched);
				Log.i(TAG, "vector table render pdfPage=" + pageIndex + " caption=" + cap.text.trim()
						+ " slices=" + slices.size()
						+ " box=[" + stitched[0] + "," + stitched[1] + "," + stitched[2] + "," + stitched[3] + "]");
			}
		}
	}

	/**
	 * True when no element other than the one at excludeIndex has text or an image. emitPage uses
	 * it so it never moves a page's only content into the cross-page hold.
	 */
	private static boolean elementsWouldBeEmptyWithout(List<PageElement> elements, int excludeIndex) {
		if (elements == null || elements.isEmpty()) {
			return true;
		}
		for (int i = 0; i < elements.size(); i++) {
			if (i == excludeIndex) {
				continue;
			}
			final PageElement e = elements.get(i);
			if (e != null && (e.text != null || e.imagePath != null)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 居中行后紧跟同文的标题行时只保留居中行；空段丢弃。
	 */
	public static List<ParaInfo> dedupeConsecutiveCenterHeadingTitles(List<ParaInfo> paras) {
		// Lists with fewer than two entries are returned untouched, even if the single entry is
		// empty. Only the order center-then-heading is collapsed; a heading followed by the same
		// centered text keeps both. Keys are normalized and trimmed before comparing, and only
		// keys of up to 24 characters are checked.
		if (paras == null || paras.size() < 2) {
			return paras == null ? Collections.<ParaInfo>emptyList() : paras;
		}
		final List<ParaInfo> out = new ArrayList<>(paras.size());
		for (ParaInfo p : paras) {
			if (p == null || p.text == null || p.text.isEmpty()) {
				continue;
			}
			if (!out.isEmpty()) {
				ParaInfo prev = out.get(out.size() - 1);
				final String prevKey = normalizePdfText(prev.text).trim();
				final String curKey = normalizePdfText(p.text).trim();
				if (!prevKey.isEmpty() && prevKey.equals(curKey)
						&& prevKey.length() <= 24
						&& prev.align == ALIGN_CENTER
						&& p.align == ALIGN_HEADING) {
					continue;
				}
			}
			out.add(p);
		}
		return out;
	}

	/**
	 * Deletes a file or a whole directory tree, children first. Results of delete are ignored, so
	 * a file that cannot be removed is left in place without an error.
	 */
	private static void deleteQuietly(File f) {
		if (f == null || !f.exists()) {
			return;
		}
		if (f.isDirectory()) {
			final File[] kids = f.listFiles();
			if (kids != null) {
				for (File k : kids) {
					deleteQuietly(k);
				}
			}
		}
		// noinspection ResultOfMethodCallIgnored
		f.delete();
	}

	/**
	 * Passes its two bounds as both the frame and the clip of the five-argument form.
	 */
	static int detectParagraphAlign(List<LineInfo> lines, float right, float center) {
		return detectParagraphAlign(lines, right, center, right, center);
	}

	/**
	 * A saved image file and the page y (the top of its box) that places it among the text
	 * paragraphs.
	 */
	private static final class ImageInfo {
		final float y;
		final String path;
		ImageInfo(float y, String path) { this.y = y; this.path = path; }
	}

	/** 近整页配图的面积比例阈值。 */
	private static final float NEAR_FULL_PAGE_AREA_RATIO = 0.82f;

	static final int TOC_LEADER_MIN_DOTS = 1;

	static final int TOC_LEADER_MAX_DOTS = 20;

	private static final float TOC_LINE_BUDGET_EM = 21f;

	/**
	 * One item of a page in emission order: either text with an alignment or an image path, never
	 * both. It is positioned by y, which is a baseline for text and the box top for images.
	 */
	private static final class PageElement {
		final float y;

		final String text;

		final String imagePath;

		final int align;

		private PageElement(float y, String text, String imagePath, int align) {
			this.y = y;
			this.text = text;
			this.imagePath = imagePath;
			this.align = align;
		}

		static PageElement image(float y, String path) {
			return new PageElement(y, null, path, ALIGN_UNDEFINED);
		}

		static PageElement text(float y, String text, int align) {
			return new PageElement(y, text, null, align);
		}
	}

	/**
	 * One text line from the structured-text walk. x0 and x1 come from the line box; firstX,
	 * firstSize and baseline come from its first visible character. firstChar and lastChar hold
	 * the first and last non-blank code points, or 0 when there are none.
	 */
	private static final class LineInfo {
		final String text;

		final float x0;

		final float x1;

		final float firstX;

		final float firstSize;

		final float baseline;
		/** 首字符序号。 */
		final int firstChar;

		/** 末字符序号。 */
		final int lastChar;
		/** 首字符字体名。 */
		final String fontName;

		LineInfo(String text, float x0, float x1, float firstX, float firstSize,
				float baseline, int firstChar, int lastChar) {
			this(text, x0, x1, firstX, firstSize, baseline, firstChar, lastChar, null);
		}

		LineInfo(String text, float x0, float x1, float firstX, float firstSize,
				float baseline, int firstChar, int lastChar, String fontName) {
			this.text = text;
			this.x0 = x0;
			this.x1 = x1;
			this.firstX = firstX;
			this.firstSize = firstSize;
			this.baseline = baseline;
			this.firstChar = firstChar;
			this.lastChar = lastChar;
			this.fontName = fontName;
		}
	}

	/**
	 * A leader of the maximum 20 dots: one space followed by twenty '. ' pairs.
	 */
	static final String TOC_LEADER = buildTocLeader(20);

	/**
	 * Per-thread page count for the next loadNextChunk(long) call. appendPagesForSearch sets it
	 * around its own load, so only that thread's load is enlarged.
	 */
	private static final ThreadLocal<Integer> sLoadPagesOverride = new ThreadLocal<Integer>();

	/**
	 * The one book being loaded. loadWithStats replaces it and closeSessionLocked clears it; the
	 * public accessors read it under the class lock.
	 */
	private static Session sSession;

	private PdfDirectBookLoader() {
	}

	/**
	 * Loading state of one book, shared by all chunk loads. It holds the open document, the next
	 * PDF page to read, the events writer, counters for images and sections, and the paragraph
	 * held across a page break together with its deferred end-of-section.
	 */
	private static final class Session {
		final String pdfPath;

		final File pdfFile;

		final File imgDir;

		Document doc;

		int pageCount;

		/**
		 * Index of the first PDF page not yet loaded. It is also the loaded-page count written to
		 * cache.meta.
		 */
		int nextPage;

		/**
		 * Set when a page ended with a held paragraph. The page's E record is then written only
		 * after that paragraph, on the next page or when loading finishes.
		 */
		boolean deferredEndOfSection;

		String deferredPageNumber;

		int images;

		/**
		 * Last number used for img, page and region files. All three kinds share this counter, so
		 * file numbers never repeat within a book.
		 */
		int imageIndex;

		int imageBlocksSeen;

		/** pageIndex → 印刷页码（null=无） */
		final ArrayList<String> printedPageNumbers = new ArrayList<String>();

		/**
		 * Events written so far, including those replayed from the cache.
		 */
		int emitted;

		/**
		 * True when the whole book came from the cache. No document is open and no more pages can
		 * be loaded.
		 */
		boolean fromFullCache;

		/**
		 * Number of E records so far, including replayed ones. It is the index under which the
		 * next printed page number is recorded.
		 */
		int endOfSectionCount;

		/**
		 * Highest screens-per-PDF-page ratio seen so far. It keeps estimateTotalScreenPages from
		 * shrinking as more pages load.
		 */
		float peakScreensPerPdfPage;

		BufferedWriter cacheWriter;

		/**
		 * Unfinished tail of the previous page's last paragraph, waiting to be joined with the
		 * next page's first paragraph.
		 */
		String pendingParagraphText;

		/**
		 * Printed page number found on the page just emitted. The next emitEndOfSection consumes
		 * it and records it under that section's index.
		 */
		String pendingPrintedPageNumber;
		/** 待续段落的对齐方式。 */
		int pendingParagraphAlign = ALIGN_UNDEFINED;

		Session(String pdfPath, File pdfFile, File imgDir) {
			this.pdfPath = pdfPath;
			this.pdfFile = pdfFile;
			this.imgDir = imgDir;
		}
	}


	/**
	 * Ends a section, which is one PDF page or one full-page image. It records the pending printed
	 * page number under the current section index, tells the native book to end the page and
	 * writes an E record. The label is taken and cleared before the counter advances, so each
	 * label is recorded once, under the index it had before the increment. Returns 1 so callers
	 * count the break as progress.
	 */
	private static int emitEndOfSection(long bookPtr, Session s, BufferedWriter w) throws IOException {
		if (s != null) {
			String pnum = s.pendingPrintedPageNumber;
			s.pendingPrintedPageNumber = null;
			int idx = s.endOfSectionCount;
			s.endOfSectionCount += 1;
			if (pnum != null && !pnum.isEmpty()) {
				recordPrintedPageNumber(s, idx, pnum);
			}
		}
		if (bookPtr != 0) {
			nativeEndPage(bookPtr);
		}
		if (w != null) {
			w.write("E\t");
			w.newLine();
		}
		return 1;
	}

	/**
	 * Turns one page's lines and images into events. Lines are sorted into reading order and
	 * merged into paragraphs, refined for chapter titles, TOC entries and duplicate titles, then
	 * interleaved with images by y. It joins the paragraph held from the previous page, holds back
	 * this page's trailing unfinished sentence and emits the rest. Returns the number of events
	 * written, or 1 when only a hold was produced, and 0 without a cache writer.
	 */
	private static int emitPage(long bookPtr, PageFeed feed, Session s) throws IOException {
		int produced = 0;
		BufferedWriter w = s != null ? s.cacheWriter : null;
		if (w == null) {
			return produced;
		}

		final List<PageElement> elements = new ArrayList<PageElement>();
		if (!feed.lines.isEmpty()) {
			Collections.sort(feed.lines, PdfDirectBookLoader::comparePdfLineReadingOrder);

			// Centered paragraphs keep their alignment only until the first paragraph that is not
			// centered, or a rule line. After that, resolvePageStartTitleAlign turns later
			// centered paragraphs into 0, so only titles at the top of the page stay centered.
			boolean firstBodyParagraphPending = true;
			List<ParaInfo> paragraphs = mergeLinesToParagraphInfos(feed.lines,
					feed.pageLeft, feed.pageRight, feed.pageTop, feed.pageBottom,
					feed.compositeImageUnion);
			paragraphs = refineChapterTitleParagraphs(paragraphs);
			paragraphs = refinePdfTocParagraphs(paragraphs);
			paragraphs = dedupeConsecutiveCenterHeadingTitles(paragraphs);
			for (final ParaInfo pi : paragraphs) {
				final int effAlign = resolvePageStartTitleAlign(pi.align, firstBodyParagraphPending);
				if (effAlign != 3 || (pi.text != null && isHorizontalRuleLine(pi.text))) {
					firstBodyParagraphPending = false;
				}
				elements.add(PageElement.text(pi.baselineY, pi.text, effAlign));
			}
		}
		for (final ImageInfo ii : feed.images) {
			elements.add(PageElement.image(ii.y, ii.path));
		}

		// Collections.sort is stable, so paragraphs with equal y, such as those refined with
		// baseline 0, keep their relative order.
		Collections.sort(elements, new Comparator<PageElement>() {
			@Override
			public int compare(PageElement a, PageElement b) {
				return Float.compare(a.y, b.y);
			}
		});

		// Runs before the cross-page join, so a sentence split by a heading inside this page is
		// joined first.
		coalesceCodeAcrossHeadingSkips(elements);

		String carry = null;
		int carryAlign = 0;

		// The held tail from the previous page is joined with the first non-skip text element when
		// shouldStitchAcrossPdfPage allows it; otherwise it is emitted on its own. In both cases
		// the deferred E of the previous page follows, so that page's break lands after the whole
		// paragraph.
		if (s.pendingParagraphText != null && !s.pendingParagraphText.isEmpty()) {
			final int stitchIdx = indexOfFirstStitchableTextElement(elements, s.pendingParagraphText);
			if (stitchIdx >= 0) {
				final PageElement stitchEl = elements.get(stitchIdx);
				final String stitched = stitchPdfPageParagraphs(s.pendingParagraphText, stitchEl.text);
				// The held paragraph's alignment wins unless it is undecided (0).
				int effAlign = s.pendingParagraphAlign != 0 ? s.pendingParagraphAlign : stitchEl.align;
				effAlign = resolveBodyParagraphAlign(effAlign, stitched);
				produced += emitParagraphEvent(bookPtr, stitched, effAlign, w);
				elements.remove(stitchIdx);
				s.pendingParagraphText = null;
				s.pendingParagraphAlign = 0;
				if (s.deferredEndOfSection) {
					produced += emitEndOfSection(bookPtr, s, w);
					s.deferredEndOfSection = false;
				}
			} else {
				produced += emitParagraphEvent(bookPtr, s.pendingParagraphText, s.pendingParagraphAlign, w);
				s.pendingParagraphText = null;
				s.pendingParagraphAlign = 0;
				if (s.deferredEndOfSection) {
					produced += emitEndOfSection(bookPtr, s, w);
					s.deferredEndOfSection = false;
				}
			}
		} else if (s.deferredEndOfSection) {
			produced += emitEndOfSection(bookPtr, s, w);
			s.deferredEndOfSection = false;
		}

		// Only the last text element can be held. Right-aligned paragraphs (codes 2 and 7),
		// signature lines and attributions are never held, because the code treats them as closing
		// lines that do not continue.
		final int lastTextIdx = indexOfLastTextElement(elements);
		if (lastTextIdx >= 0) {
			final PageElement last = elements.get(lastTextIdx);
			if (last.align != 2
					&& last.align != 7
					&& !isPdfSignatureClosingLine(last.text)
					&& !isPdfAttributionLine(last.text)) {
				// splitCrossPageHold returns {finished part, unfinished tail}. With a finished
				// part the element is shortened to it and the tail is carried, as in '他说。然后我们',
				// where '他说。' stays and '然后我们' is carried.
				final String[] sp = splitCrossPageHold(last.text);
				if (sp != null) {
					final String first = sp[0];
					final String second = sp[1];
					if (first != null && !first.isEmpty()) {
						elements.set(lastTextIdx, PageElement.text(last.y, first, last.align));
						carry = second;
						carryAlign = last.align;
					} else {
						final int LONG_LINE_HOLD_MAX = 80;
						if (countCodePoints(second) <= LONG_LINE_HOLD_MAX
								&& !elementsWouldBeEmptyWithout(elements, lastTextIdx)) {
							elements.remove(lastTextIdx);
							carry = second;
							carryAlign = last.align;
						}
					}
				}
			}
		}

		for (int i = 0; i < elements.size(); i++) {
			final PageElement el = elements.get(i);
			if (el.text != null) {
				// Bare page-number paragraphs of up to four digits that are left or undecided
				// aligned are dropped rather than emitted.
				if (isPdfPageNumberText(el.text) && (el.align == 2 || el.align == 0)) {
					continue;
				}
				produced += emitParagraphEvent(bookPtr, el.text, el.align, w);
			} else if (el.imagePath != null) {
				produced += emitSingleImage(bookPtr, el.imagePath, w);
			}
		}

		if (s.deferredEndOfSection) {
			produced += emitEndOfSection(bookPtr, s, w);
			s.deferredEndOfSection = false;
		}

		// Only clears the deferred page number; nothing is written.
		if (s.deferredPageNumber != null && !s.deferredPageNumber.isEmpty()) {
			flushDeferredPageNumber(bookPtr, s, w);
		}

		// shouldDeferCrossPageHold is given the page's printed number. The carry is held for the
		// next page only when no number was found; otherwise it is emitted now, before the caller
		// writes this page's E record.
		if (carry != null) {
			if (!shouldDeferCrossPageHold(feed.pageNumber)) {
				produced += emitParagraphEvent(bookPtr, carry, carryAlign, w);
				Log.i("PdfDirectBookLoader", "flush cross-page hold before page number text=" + carry);
			} else {
				s.pendingParagraphText = carry;
				s.pendingParagraphAlign = carryAlign;
				// A held paragraph still counts as progress for this page
				if (produced == 0) {
					// loadChunkRangeLocked treats a page as finished only when produced is above
					// 0. Reporting 1 makes it set deferredEndOfSection for a page whose only text
					// was held.
					produced = 1;
				}
			}
		}

		// Consumed by the next emitEndOfSection, either right after this call or, when text is
		// held, after that text on the next page.
		s.pendingPrintedPageNumber = feed.pageNumber;

		return produced;
	}

	/**
	 * Sends one paragraph to the native book when bookPtr is nonzero and always writes a
	 * 'P\t<align>\t<escaped text>' record. The alignment is resolved first, so a 0 on mixed CJK
	 * and Latin text is both stored and sent as 1. Empty text writes nothing and counts 0. The
	 * writer must not be null.
	 */
	private static int emitParagraphEvent(long bookPtr, String text, int align, BufferedWriter w)
			throws IOException {
		if (text == null || text.isEmpty()) {
			return 0;
		}
		align = resolveBodyParagraphAlign(align, text);

		if (bookPtr != 0) {
			nativeEmitParagraph(bookPtr, text, align);
		}
		w.write("P\t");
		w.write(Integer.toString(align));
		w.write('\t');
		w.write(escapeCache(text));
		w.newLine();
		return 1;
	}

	/**
	 * Image counterpart of emitParagraphEvent: a native call when bookPtr is nonzero, then an
	 * 'I\t<escaped path>' record. Empty paths count 0.
	 */
	private static int emitSingleImage(long bookPtr, String imagePath, BufferedWriter w)
			throws IOException {
		if (imagePath == null || imagePath.isEmpty()) {
			return 0;
		}
		if (bookPtr != 0) {
			nativeEmitImage(bookPtr, imagePath);
		}
		w.write("I\t");
		w.write(escapeCache(imagePath));
		w.newLine();
		return 1;
	}

	// Skips the last code point and any spaces before it, then checks for a Latin letter.
	private static boolean endsWithLatinThenPunct(String text) {
		// Examples: 'word ,' and 'word,' give true, '中,' gives false, and any text shorter than
		// two chars gives false.
		if (text == null || text.length() < 2) {
			return false;
		}
		int i = text.length();
		int lastCp = text.codePointBefore(i);
		i -= Character.charCount(lastCp);
		int cp;
		while (true) {
			if (i <= 0) {
				return false;
			}
			cp = text.codePointBefore(i);
			if (!isSpace(cp)) {
				break;
			}
			i -= Character.charCount(cp);
		}
		return isLatinLetter(cp);
	}

	/**
	 * Backslashes are escaped first; otherwise the backslashes added for \n, \r and \t would be
	 * escaped a second time. This keeps every record on one tab-separated line. unescapeCache
	 * reverses it, and null becomes the empty string.
	 */
	private static String escapeCache(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	/**
	 * Fallback table box used when fewer than two rules are found. It takes lines below the
	 * caption in collected order until a table caption, figure caption or section title, and boxes
	 * them from 4 pt below the caption baseline to half a font size below the lowest line. The box
	 * is widened 4 pt on each side within the page. It returns a single slice, or null when no
	 * line follows or the box is under 30 pt tall.
	 */
	private static List<float[]> estimateTableSlicesFromTextLines(PageFeed feed, LineInfo anchor) {
		final float top = anchor.baseline + 4f;
		float minX = feed.pageRight;
		float maxX = feed.pageLeft;
		float bottom = top;
		boolean any = false;
		String _ptbnUpper = null;
		for (final LineInfo li : feed.lines) {
			if (li == null || li.text == null) continue;
			if (li.baseline <= anchor.baseline + 0.5f) continue;
			_ptbnUpper = li.text.trim();
			if (isPdfTableCaptionLine(_ptbnUpper)) {
				break;
			}
			if (isPdfFigureCaptionLine(_ptbnUpper)) {
				break;
			}
			if (isPdfSectionNumberTitleText(_ptbnUpper)) {
				break;
			}
			any = true;
			bottom = Math.max(bottom, li.baseline + li.firstSize * 0.5f);
			minX = Math.min(minX, Math.min(li.x0, li.firstX));
			maxX = Math.max(maxX, Math.max(li.x1, li.firstX));
		}
		if (!any || (bottom - top) < 30f) return null;
		final float minW = 4f;
		final float l = Math.max(feed.pageLeft, minX - minW);
		final float r = Math.min(feed.pageRight, maxX + minW);
		final float t = top;
		final float b = bottom;
		return java.util.Collections.singletonList(new float[] { l, t, r, b });
	}

	/**
	 * Extrapolates the total number of screen pages from those laid out so far, using the highest
	 * ratio of screens per PDF page seen in this session. Example: 30 screens from 10 of 100 PDF
	 * pages gives ratio 3 and an estimate of 300. Without a live extraction session, or before any
	 * page loads, the given count is returned. Once all pages are loaded, the given count (at
	 * least 1) is returned.
	 */
	public static synchronized int estimateTotalScreenPages(int loadedScreenPages) {
		final Session s = sSession;
		if (s == null || s.fromFullCache) return loadedScreenPages;
		final int pdfDone = s.nextPage;
		final int pdfTotal = s.pageCount;
		if (pdfDone <= 0 || pdfTotal <= 0) return loadedScreenPages;
		final int screensDone = Math.max(1, loadedScreenPages);
		if (pdfDone >= pdfTotal) return screensDone;
		final float r = (float) screensDone / (float) pdfDone;
		if (r > s.peakScreensPerPdfPage) s.peakScreensPerPdfPage = r;
		final float use = s.peakScreensPerPdfPage > 0f ? s.peakScreensPerPdfPage : r;
		final int est = Math.max(screensDone, Math.round(pdfTotal * use));
		Log.i("PdfDirectBookLoader", "estimateTotalScreenPages loadedPdf=" + pdfDone + "/" + pdfTotal
				+ " loadedScreens=" + screensDone + " ratio=" + r + " peak=" + use + " estimated=" + est);
		return est;
	}

	// Guesses the area of a vector-drawn figure that sits above its caption line.
	private static float[] estimateVectorFigureUnion(PageFeed feed, LineInfo caption) {
		// The figure's top is the lowest line above the caption that is either a diagram label or
		// at least 28 characters long. Shorter other lines do not move it, so short text inside a
		// drawing stays within the box.
		if (feed == null || caption == null) {
			return null;
		}
		final float captionBaseline = caption.baseline;
		final float pageHeight = feed.pageBottom - feed.pageTop;
		if (pageHeight < 20f) {
			return null;
		}
		float top = feed.pageTop;
		boolean sawDiagramLabel = false;
		for (final LineInfo li : feed.lines) {
			if (li == null || li.text == null) continue;
			if (li.baseline >= captionBaseline - 0.5f) continue;
			final String trimmed = li.text.trim();
			if (trimmed.isEmpty() || isPdfFigureCaptionLine(trimmed)) continue;
			if (isPdfDiagramLabelLine(trimmed)) {
				if (li.baseline > top) {
					top = li.baseline;
				}
				sawDiagramLabel = true;
				continue;
			}
			if (trimmed.length() >= 28 && li.baseline > top) {
				top = li.baseline;
			}
		}
		// Example: on an 800 pt page with the caption at 500 and the last long line at 200, the
		// gap of 300 exceeds the 72 pt minimum (9% of the height, or 5% once labels were seen).
		// The box runs from 210 to 496 and is inset 5% of the width, at least 8 pt, from each
		// side.
		final float gap = captionBaseline - top;
		if (gap < (sawDiagramLabel ? 0.05f : 0.09f) * pageHeight) return null;
		final float unionTop = top + Math.min(10f, gap * 0.08f);
		final float unionBottom = captionBaseline - 4f;
		if (unionBottom - unionTop < pageHeight * 0.04f) return null;
		final float inset = Math.max(8f, (feed.pageRight - feed.pageLeft) * 0.05f);
		return new float[] { feed.pageLeft + inset, unionTop, feed.pageRight - inset, unionBottom };
	}

	// Builds table slices from the horizontal rules below the anchor line, falling back to text lines.
	private static List<float[]> estimateVectorTableSlices(PageFeed feed, LineInfo anchor) {
		if (feed == null || anchor == null) {
			return null;
		}
		final float baseline = anchor.baseline;
		if (feed.pageBottom - feed.pageTop < 20f) {
			return null;
		}
		// Candidates are rules that start no higher than 2 pt above the caption baseline and end
		// within 5 pt of the page bottom.
		final List<float[]> candidates = new ArrayList<float[]>();
		float firstY = Float.MAX_VALUE;
		for (final float[] rule : feed.horizontalLines) {
			if (rule != null && rule[1] >= baseline - 2f && rule[3] <= feed.pageBottom + 5f) {
				candidates.add(rule);
				if (rule[1] < firstY) {
					firstY = rule[1];
				}
			}
		}
		Collections.sort(candidates, new Comparator<float[]>() {
			@Override
			public int compare(float[] a, float[] b) {
				return Float.compare(a[1], b[1]);
			}
		});
		// Rules are chained downward while each starts within 150 pt of the previous one's bottom.
		// A larger gap ends the table.
		final List<float[]> rules = new ArrayList<float[]>();
		float prevBottom = firstY;
		for (final float[] rule : candidates) {
			if (rule[1] < firstY - 1f) continue;
			if (rule[1] - prevBottom > 150f) break;
			rules.add(rule);
			prevBottom = rule[3];
		}
		// Fewer than two rules cannot bound a table, so the text-line fallback is used instead.
		if (rules.size() < 2) {
			return estimateTableSlicesFromTextLines(feed, anchor);
		}
		float left = Float.MAX_VALUE;
		float right = -Float.MAX_VALUE;
		float top = Float.MAX_VALUE;
		float bottom = -Float.MAX_VALUE;
		for (final float[] rule : rules) {
			top = Math.min(top, rule[1]);
			bottom = Math.max(bottom, rule[3]);
			left = Math.min(left, rule[0]);
			right = Math.max(right, rule[2]);
		}
		// A rule band under 25 pt tall gives no image.
		if (bottom - top < 25f) {
			return null;
		}
		// The band is widened 2 pt on each side within the page and cut into slices of about 260
		// pt, with cuts preferably at rule positions.
		return sliceTableRegion(Math.max(feed.pageLeft, left - 2f), Math.min(feed.pageRight, right + 2f),
				top, bottom, rules, 260f);
	}

	/**
	 * Pads a box by 2% of its width (at least 4 pt) on each side and by 6 pt above and below. This
	 * also drops text lines whose baselines sit just outside the rendered slices; for example, a
	 * 300 pt wide box gets 6 pt of side padding.
	 */
	private static float[] expandUnionForTextDrop(float[] union) {
		if (union == null || union.length < 4) {
			return union;
		}
		final float padX = Math.max(4f, Math.abs(union[2] - union[0]) * 0.02f);
		return new float[] { union[0] - padX, union[1] - 6f, union[2] + padX, union[3] + 6f };
	}

	/**
	 * Emits the held paragraph and any deferred end-of-section before a page is replaced by a
	 * whole-page image, so the previous page's text ends before the picture rather than after it.
	 * Unlike flushSessionPending it neither flushes the writer nor touches the deferred page
	 * number.
	 */
	private static int flushCrossPageHoldBeforeBreak(long bookPtr, Session s) throws IOException {
		if (s == null || s.cacheWriter == null) {
			return 0;
		}
		int n = 0;
		if (s.pendingParagraphText != null && !s.pendingParagraphText.isEmpty()) {
			n += emitParagraphEvent(bookPtr, s.pendingParagraphText, s.pendingParagraphAlign, s.cacheWriter);
			s.pendingParagraphText = null;
			s.pendingParagraphAlign = 0;
		}
		if (s.deferredEndOfSection) {
			n += emitEndOfSection(bookPtr, s, s.cacheWriter);
			s.deferredEndOfSection = false;
		}
		return n;
	}

	/**
	 * Only clears the deferred page number; it writes nothing and returns 0.
	 */
	private static int flushDeferredPageNumber(long bookPtr, Session s, BufferedWriter w) {
		if (s != null) {
			s.deferredPageNumber = null;
		}
		return 0;
	}

  /**
   * Alignment codes used by flushParaInfo, with the same values as ALIGN_CENTER, ALIGN_RIGHT and
   * ALIGN_HEADING.
   */
  private static final int SETRACT_PARA_ALIGN_CENTER = 3;
  private static final int SETRACT_PARA_ALIGN_RIGHT = 2;
  private static final int SETRACT_PARA_ALIGN_JUSTIFY = 6;

  /**
   * Finishes one merged paragraph. It normalizes the text, detects the alignment of a short single
   * line, then splits at rules, list markers and TOC entry breaks and appends one ParaInfo per
   * part. Only the first part gets the detected alignment and the running-header, attribution,
   * table-caption and heading handling; later parts start at 0. Table-of-contents entries are
   * reformatted in any part. Every part uses the baseline of the paragraph's first line.
   */
  private static void flushParaInfo(List<ParaInfo> output, StringBuilder text, List<LineInfo> lines,
      float pageX0, float pageX1, float pageMidX, float pageW, float pageH, float topReservedPt) {
    final String raw = normalizePdfText(text.toString()).trim();
    if (raw.isEmpty()) {
      return;
    }
    // The first two bounds are the frame and the next two the clip for the right-alignment test.
    // The last two parameters reach isPdfRunningHeaderLine as the page's top and bottom y.
    final int align = detectParagraphAlign(lines, pageX0, pageX1, pageMidX, pageW);
    final float baseY = lines.get(0).baseline;

    boolean first = true;
    for (final String hr : splitPdfHorizontalRuleParagraphs(raw)) {
      for (final String listPart : splitPdfListParagraphs(hr)) {
        for (String part : splitPdfTocParagraphs(listPart)) {
          int partAlign = first ? align : 0;
          String outputText = part;
          // A table-of-contents entry from a single-line paragraph is taken from that raw line
          // rather than from the normalized and split text.
          if (isPdfTocEntryLine(outputText)) {
            final String tocText = lines.size() == 1 ? lines.get(0).text : null;
            if (tocText != null && isPdfTocEntryLine(tocText)) {
              part = tocText;
            }
            // The alignment becomes 8 plus the indent level. pageMidX serves as the reference left
            // edge, so an indented level-0 entry can be promoted.
            partAlign = tocEntryAlign(part, lines.isEmpty() ? pageMidX : lines.get(0).firstX,
                pageMidX);
            final List<String> tocLines = formatPdfTocEntryLines(part);
            // An entry that does not fit the 21-em line becomes two paragraphs: the title with a
            // leader, then a leader with the page number.
            if (tocLines.size() > 1) {
              final String head = formatPdfMixedNameBodyParagraph(lines, tocLines.get(0));
              final String tail = tocLines.get(1);
              output.add(new ParaInfo(head, partAlign, baseY));
              output.add(new ParaInfo(tail, partAlign, baseY));
              first = false;
              continue;
            }
            outputText = tocLines.isEmpty() ? "" : tocLines.get(0);
          } else if (first && isPdfRunningHeaderLine(lines.get(0), pageH, topReservedPt)) {
            partAlign = SETRACT_PARA_ALIGN_CENTER;
            outputText = formatPdfRunningHeaderText(outputText);
            output.add(new ParaInfo(outputText, partAlign, baseY));
            output.add(new ParaInfo("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014",
                partAlign, baseY + 0.01f));
            first = false;
            continue;
          } else if (first && isPdfAttributionLine(outputText)) {
            outputText = formatPdfAttributionLine(outputText);
            // Attributions in a bold face get code 7 (right heading), and others get 2 (right).
            partAlign = isPdfHeiFont(lines.get(0).fontName) ? 7 : SETRACT_PARA_ALIGN_RIGHT;
          } else if (first && isPdfTableCaptionLine(outputText)) {
            outputText = formatPdfTableCaptionLine(outputText);
            partAlign = SETRACT_PARA_ALIGN_CENTER;
          } else if (first && isPdfHeiHeadingParagraph(lines, outputText)) {
            if (isPdfSectionNumberTitleText(outputText)) {
              outputText = formatPdfSectionNumberTitle(outputText);
            }
            partAlign = (isPdfMajorSectionTitle(outputText, lines.get(0))
                || align == SETRACT_PARA_ALIGN_CENTER)
                ? SETRACT_PARA_ALIGN_CENTER : SETRACT_PARA_ALIGN_JUSTIFY;
          }
          // Keeps a double space after a lead name found on the paragraph's first line.
          outputText = formatPdfMixedNameBodyParagraph(lines, outputText);
          output.add(new ParaInfo(outputText, partAlign, baseY));
          first = false;
        }
      }
    }
  }

  /**
   * Writes what the session still holds when loading ends or the session closes: the held
   * paragraph, then the deferred end-of-section. It then clears the deferred page number and
   * flushes the writer only if something was written. Returns the number of events written, or 0
   * without a writer.
   */
  private static int flushSessionPending(long bookPtr, Session session) throws IOException {
    if (session == null || session.cacheWriter == null) {
      return 0;
    }
    int n = 0;
    if (session.pendingParagraphText != null && !session.pendingParagraphText.isEmpty()) {
      n += emitParagraphEvent(bookPtr, session.pendingParagraphText,
          session.pendingParagraphAlign, session.cacheWriter);
      session.pendingParagraphText = null;
      session.pendingParagraphAlign = 0;
    }
    if (session.deferredEndOfSection) {
      n += emitEndOfSection(bookPtr, session, session.cacheWriter);
      session.deferredEndOfSection = false;
    }
    n += flushDeferredPageNumber(bookPtr, session, session.cacheWriter);
    if (n > 0) {
      session.cacheWriter.flush();
    }
    return n;
  }

  /**
   * Formats an attribution line as its leading mark followed by the rest; when the rest holds CJK
   * text, a double space is put between the name and the following text where it can be found.
   */
  public static String formatPdfAttributionLine(String line) {
    if (line == null) {
      return "";
    }
    final String t = line.trim();
    if (!isPdfAttributionLine(t)) {
      return t;
    }
    // Examples: '— 甲乙 丙丁' becomes '—甲乙  丙丁'. Without CJK, '— Foo Bar' becomes '— Foo Bar', with
    // one space after the dash.
    int idx = 0;
    final int cp = t.codePointAt(idx);
    idx += Character.charCount(cp);
    while (idx < t.length() && isSpace(t.codePointAt(idx))) {
      final int ci = t.codePointAt(idx);
      idx += Character.charCount(ci);
    }
    final String rest = t.substring(idx);
    if (rest.isEmpty()) {
      return t;
    }
    boolean hasCjk = false;
    for (int i = 0; i < rest.length(); ) {
      final int rc = rest.codePointAt(i);
      if (isCjk(rc)) {
        hasCjk = true;
        break;
      }
      i += Character.charCount(rc);
    }
    if (!hasCjk) {
      return new StringBuilder().appendCodePoint(cp).append(' ').append(rest).toString();
    }
    // Split at the first space, if any.
    int spaceIdx = -1;
    for (int i = 0; i < rest.length(); ) {
      final int cj = rest.codePointAt(i);
      if (isSpace(cj)) {
        spaceIdx = i;
        break;
      }
      i += Character.charCount(cj);
    }
    if (spaceIdx > 0) {
      final String beforeSpace = rest.substring(0, spaceIdx).trim();
      final String afterSpace = rest.substring(spaceIdx).trim();
      if (!beforeSpace.isEmpty() && !afterSpace.isEmpty()) {
        return new StringBuilder()
            .appendCodePoint(cp)
            .append(beforeSpace)
            .append("  ")
            .append(afterSpace)
            .toString();
      }
    }
    // No usable space: try a fixed CJK prefix length, keeping at least 4 code points after it.
    final int[] prefixLens = {3, 2, 4};
    for (final int prefixLen : prefixLens) {
      int count = 0;
      int endIdx2 = 0;
      for (int i = 0; i < rest.length() && count < prefixLen; i = endIdx2) {
        final int cj2 = rest.codePointAt(i);
        // A non-CJK character inside the prefix rules that length out.
        if (!isCjk(cj2)) { endIdx2 = -1; break; }
        count++;
        endIdx2 = i + Character.charCount(cj2);
      }
      if (endIdx2 > 0 && count == prefixLen && endIdx2 < rest.length()) {
        final int nextCp = rest.codePointAt(endIdx2);
        if (isCjk(nextCp) || isLatinLetter(nextCp) || isAsciiDigit(nextCp)) {
          final String before2 = rest.substring(0, endIdx2);
          final String after2  = rest.substring(endIdx2);
          if (countCodePoints(after2) >= 4) {
            return new StringBuilder()
                .appendCodePoint(cp)
                .append(before2)
                .append("  ")
                .append(after2)
                .toString();
          }
        }
      }
    }
    return t;
  }

  /** Rewrites a chapter running header as "第N 章" plus a double space and the title. */
  public static String formatPdfChapterRunningHeader(String line) {
    // Example: '第23章神奇药盒' becomes '第23 章  神奇药盒', and '第5章' alone becomes '第5 章'. Text that is not
    // such a header comes back normalized and trimmed.
    if (line == null) {
      return "";
    }
    final String t = normalizePdfText(line).trim();
    if (!isPdfChapterRunningHeader(t)) {
      return t;
    }
    int i = 1;
    while (i < t.length() && isSpace(t.charAt(i))) {
      i++;
    }
    final int digitStart = i;
    while (i < t.length() && isAsciiDigit(t.charAt(i))) {
      i++;
    }
    final String num = t.substring(digitStart, i);
    while (i < t.length() && isSpace(t.charAt(i))) {
      i++;
    }
    if (i >= t.length() || t.charAt(i) != '\u7ae0') {
      return t;
    }
    i++; // skip 章
    while (i < t.length() && isSpace(t.charAt(i))) {
      i++;
    }
    final String section = i < t.length() ? t.substring(i).trim() : "";
    if (section.isEmpty()) {
      return "\u7b2c" + num + " \u7ae0";
    }
    return "\u7b2c" + num + " \u7ae0  " + section;
  }

  /** Prefixes a full-width space to list parts that start with a box marker. */
  private static String formatPdfListPart(String part) {
    if (part.startsWith("\u25a1")) {
      return "\u3000" + part;
    }
    return part;
  }

  /**
   * If the first line starts with a lead name followed by a double space, keeps that double
   * space between the name and the body of the paragraph.
   */
  public static String formatPdfMixedNameBodyParagraph(List<LineInfo> lines, String paragraph) {
    if (lines == null || lines.isEmpty() || paragraph == null || paragraph.isEmpty()) {
      return paragraph;
    }
    final String firstLine = lines.get(0).text;
    if (firstLine == null || firstLine.isEmpty() || firstLine.charAt(0) == '\u2014'
        || firstLine.charAt(0) == '-') {
      return paragraph;
    }
    // The gap is looked for in the raw first line because normalization turns most double spaces
    // into one. Lines starting with an em dash or '-' are left alone so attributions keep their
    // own format.
    final int gap = firstLine.indexOf("  ");
    if (gap <= 0) {
      return paragraph;
    }
    final String lead = firstLine.substring(0, gap).trim();
    // The lead must look like a name (2 to 8 CJK characters, or capitalized ASCII words with a
    // space) and contain no sentence or clause punctuation.
    if (!lead.isEmpty() && looksLikePdfLeadName(lead) && lead.indexOf('\u3002') < 0
        && lead.indexOf('\uff01') < 0 && lead.indexOf('\uff1f') < 0 && lead.indexOf('\uff1b') < 0
        && lead.indexOf('\uff1a') < 0 && lead.indexOf(',') < 0 && lead.indexOf('.') < 0
        && lead.indexOf('!') < 0 && lead.indexOf('?') < 0 && lead.indexOf('\uff0c') < 0
        && lead.indexOf('\u3001') < 0) {
      final String name = normalizePdfText(lead);
      // Rewritten only when the merged paragraph really starts with that name. Example: a first
      // line 'Foo Bar  said hello' merges to 'Foo Bar said hello' and is restored to 'Foo Bar
      // said hello'.
      if (!name.isEmpty() && paragraph.startsWith(name)) {
        return name + "  " + paragraph.substring(name.length()).trim();
      }
    }
    return paragraph;
  }

  /**
   * Section-number titles get a double space after the number, 第 N 章 title headers the '第N 章
   * title' form, and anything else is only normalized and trimmed.
   */
  static String formatPdfRunningHeaderText(String line) {
    final String t = normalizePdfText(line).trim();
    if (isPdfSectionNumberTitleText(t)) {
      return formatPdfSectionNumberTitle(t);
    }
    return isPdfChapterRunningHeader(t) ? formatPdfChapterRunningHeader(t) : t;
  }

  /** Separates a dotted section number from its title by a double space. */
  public static String formatPdfSectionNumberTitle(String line) {
    // Example: '1.2.3标题' becomes '1.2.3  标题'. Text that is not a section-number title comes back
    // normalized and trimmed.
    if (line == null) {
      return "";
    }
    final String t = normalizePdfText(line).trim();
    if (!isPdfSectionNumberTitleText(t)) {
      return t;
    }
    int i = 0;
    while (i < t.length() && isAsciiDigit(t.charAt(i))) {
      i++;
    }
    // Each pass consumes one dot and the digits after it.
    while (i < t.length() && t.charAt(i) == '.') {
      do {
        i++;
      } while (i < t.length() && isAsciiDigit(t.charAt(i)));
    }
    if (i >= t.length()) {
      return t;
    }
    final String number = t.substring(0, i);
    final String title = t.substring(i).trim();
    if (title.isEmpty()) {
      return number;
    }
    return number + "  " + title;
  }

  /**
   * Only normalizes and trims; the caption wording is not changed.
   */
  public static String formatPdfTableCaptionLine(String line) {
    if (line == null) {
      return "";
    }
    return normalizePdfText(line).trim();
  }

  /**
   * Returns the first line of the formatted entry, dropping the page-number line when the entry
   * needs two lines.
   */
  public static String formatPdfTocEntry(String line) {
    final List<String> lines = formatPdfTocEntryLines(line);
    if (lines.isEmpty()) {
      return "";
    }
    return lines.get(0);
  }

  /**
   * Formats a TOC entry as head + dot leader + page number; when it does not fit the column,
   * returns two lines (head with leader, leader with page number).
   */
  public static List<String> formatPdfTocEntryLines(String line) {
    if (line == null) {
      return Collections.emptyList();
    }
    final String t = line.trim();
    // Lines that are not table-of-contents entries only have long leader runs collapsed; an empty
    // result gives an empty list.
    if (!isPdfTocEntryLine(t)) {
      final String collapsed = collapsePdfTocLeaders(t);
      if (collapsed.isEmpty()) {
        return Collections.emptyList();
      }
      return Collections.singletonList(collapsed);
    }
    int end = t.length() - 1;
    while (end >= 0 && isSpace(t.charAt(end))) {
      end--;
    }
    final int numEnd = end + 1;
    while (end >= 0 && isAsciiDigit(t.charAt(end))) {
      end--;
    }
    final String pageNum = t.substring(end + 1, numEnd);
    final String head = pdfTocEntryHead(t);
    // Spaces inside the title become no-break spaces, which textEmWidth still counts as 0.25 em.
    final String headNbsp = head.replace(' ', '\u00a0');
    final int dots = tocLeaderDotCount(head, pageNum);
    final float indentEm = tocIndentLevel(head) * 1.0f;
    final float headEm = textEmWidth(headNbsp);
    final float numEm = textEmWidth(pageNum);
    // Example: '1.1 概述 …… 12' has a 3.63-em title, a 1.12-em number and indent 1.
    // tocLeaderDotCount caps the dots at 20, and 20 × 0.51 + 0.25 + 3.63 + 1.12 + 1 = 16.2 em fits
    // the 21-em budget, so one line is returned.
    if (dots * 0.51f + 0.25f + headEm + numEm + indentEm <= 21.0f) {
      return Collections.singletonList(headNbsp + buildTocLeader(dots) + pageNum);
    }
    // Example: a 19-em title with page '123' (1.68 em) at indent 0 does not fit. The first line
    // gets floor((21 − 19 − 0.25) / 0.51) = 3 dots after the title and the second floor((21 − 1.68
    // − 0.25) / 0.51) = 37 dots before the number; this count has no cap of 20.
    final List<String> lines = new ArrayList<>(2);
    final float available = 21.0f - indentEm;
    final int headDots = (int) Math.floor((available - headEm - 0.25f) / 0.51f + 0.001f);
    lines.add(headNbsp + buildTocLeader(headDots < 1 ? 1 : headDots));
    final int numDots = (int) Math.floor((available - numEm - 0.25f) / 0.51f + 0.001f);
    lines.add(buildTocLeader(numDots >= 1 ? numDots : 1) + pageNum);
    return lines;
  }

  /**
   * Same directory that holds the images and events files. Calling it creates the directory when
   * missing.
   */
  public static File getDirectCacheDir(String pdfPath) {
    return resolveImageDir(pdfPath);
  }

  /**
   * False without a session and for books served wholly from the cache.
   */
  public static synchronized boolean hasMorePages() {
    final Session s = sSession;
    return s != null && !s.fromFullCache && s.nextPage < s.pageCount;
  }

  /** Maps an image's direction vectors to a display rotation in multiples of 90 degrees. */
  public static int imageDisplayRotationDegrees(float dx, float dy, float ux, float uy) {
    // (dx, dy) is the image's x axis and (ux, uy) its y axis from the placement matrix. When the x
    // axis is mostly horizontal and the y axis mostly vertical, only a reversed x axis matters and
    // gives 180. Otherwise the x axis angle is rounded to the nearest quarter turn, so (0, 1)
    // gives 90 and (0, −1) gives 270.
    final float adx = Math.abs(dx);
    final float ady = Math.abs(dy);
    final float aux = Math.abs(ux);
    final float auy = Math.abs(uy);
    if (adx >= ady && auy >= aux) {
      if (dx < 0f && uy < 0f) {
        return 180;
      }
      if (dx < 0f && uy >= 0f) {
        return 180;
      }
      return 0;
    }
    final double rad = Math.atan2((double) dy, (double) dx);
    final int sector = (int) Math.round(Math.toDegrees(rad) / 90.0);
    // Java's % keeps the sign, so 360 is added before the second modulo to map −90 to 270.
    final int rot = ((sector * 90) % 360 + 360) % 360;
    return rot == 360 ? 0 : rot;
  }

  /** Returns the index just after the last sentence end in the text, or -1 if there is none. */
  private static int indexAfterLastSentenceEnd(String s) {
    int result = -1;
    if (s != null && !s.isEmpty()) {
      int prevNonSpace = 0;
      int next;
      for (int i = 0; i < s.length(); i = next) {
        final int cp = s.codePointAt(i);
        next = i + Character.charCount(cp);
        // The last non-space code point before the mark is passed as the neighbour to test, so a
        // '.' between two ASCII letters or digits, as in 'v1.2', is not a boundary. Example:
        // 'Done. then more' returns 5, the index just after the period.
        if (isSentenceEndBoundary(s, i, cp, next, prevNonSpace)) {
          result = next;
        }
        if (!isSpace(cp)) {
          prevNonSpace = cp;
        }
      }
    }
    return result;
  }

  /**
   * Finds the first text element that is not skipped; returns its index if the previous text may
   * be stitched to it across the page break, else -1.
   */
  private static int indexOfFirstStitchableTextElement(List<PageElement> elements, String previous) {
    if (elements != null && previous != null && !previous.isEmpty()) {
      for (int i = 0; i < elements.size(); i++) {
        final PageElement element = elements.get(i);
        if (element != null) {
          final String text = element.text;
          if (text != null && !isPdfStitchSkipText(text, element.align)) {
            if (shouldStitchAcrossPdfPage(previous, element.text)) {
              return i;
            }
            // Stops at the first non-skip text, because a page can only continue the held
            // paragraph with its first body text.
            return -1;
          }
        }
      }
    }
    return -1;
  }

  private static int indexOfFirstTextElement(List<PageElement> elements) {
    if (elements == null) {
      return -1;
    }
    for (int i = 0; i < elements.size(); i++) {
      final PageElement element = elements.get(i);
      if (element != null && element.text != null) {
        return i;
      }
    }
    return -1;
  }

  private static int indexOfLastTextElement(List<PageElement> elements) {
    if (elements == null) {
      return -1;
    }
    for (int i = elements.size() - 1; i >= 0; i--) {
      final PageElement element = elements.get(i);
      if (element != null && element.text != null) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Sentence ends plus ASCII and full-width comma, semicolon and colon, and the ideographic
   * enumeration comma.
   */
  static boolean isBodyPunctuation(int cp) {
    return isSentenceEnd(cp) || cp == ',' || cp == ';' || cp == ':' || cp == '\uff0c'
        || cp == '\u3001' || cp == '\uff1b' || cp == '\uff1a';
  }

  /**
   * True if the next non-space character after {@code from} is CJK or a Latin letter and the
   * preceding character is absent, a colon or a sentence end.
   */
  private static boolean isBulletPlaceholderContext(int prev, String s, int from) {
    // normalizePdfText uses this to tell a '?' standing in for a bullet glyph, as in '?项目' at the
    // start of text, from a real question mark such as the one in 'Why? Yes', which follows a
    // letter.
    int next = 0;
    while (from < s.length()) {
      final int cp = s.codePointAt(from);
      if (!isSpace(cp)) {
        next = cp;
        break;
      }
      from += Character.charCount(cp);
    }
    if (next == 0) {
      return false;
    }
    if (!isCjk(next) && !isLatinLetter(next)) {
      return false;
    }
    return prev == 0 || prev == '\uff1a' || prev == ':' || isSentenceEnd(prev);
  }

  /** The cache is valid when its meta file starts with the fingerprint of the PDF file. */
  private static boolean isCacheValid(File cacheDir, File pdfFile) {
    // events.tsv must also exist and be non-empty. Any read error counts as invalid, and only the
    // first 4096 bytes of the meta file are read.
    if (cacheDir == null || pdfFile == null || !pdfFile.isFile()) {
      return false;
    }
    final File metaFile = new File(cacheDir, "cache.meta");
    final File eventsFile = new File(cacheDir, "events.tsv");
    if (!metaFile.isFile() || !eventsFile.isFile() || eventsFile.length() <= 0L) {
      return false;
    }
    try {
      final String fingerprint = buildCacheFingerprint(pdfFile);
      return readUtf8(metaFile).trim().startsWith(fingerprint);
    } catch (Throwable e) {
      Log.w("PdfDirectBookLoader", "isCacheValid failed", e);
      return false;
    }
  }

  /** A line is centered when it is narrow and has large, nearly equal margins on both sides. */
  static boolean isCenteredLine(LineInfo info, float left, float right) {
    // Example: with a 500 pt span, a line from 150 to 350 is 200 wide (limit 250), has 150 pt on
    // each side (minimum 90) and a margin difference of 0 (limit 50), so it counts as centered.
    if (info == null) {
      return false;
    }
    final float span = right - left;
    if (span < 10.0f) {
      return false;
    }
    final float lineLeft = Math.min(info.x0, info.firstX);
    final float lineRight = Math.max(info.x1, 1.0f + lineLeft);
    final float width = lineRight - lineLeft;
    if (width <= 0.0f || width > 0.5f * span) {
      return false;
    }
    final float leftMargin = lineLeft - left;
    final float rightMargin = right - lineRight;
    final float minMargin = 0.18f * span;
    if (leftMargin < minMargin || rightMargin < minMargin) {
      return false;
    }
    return Math.abs(leftMargin - rightMargin) <= span * 0.1f;
  }

  public static synchronized boolean isChunkInFlight() {
    return sChunkInFlight;
  }

  /**
   * Used by the background loader to clear the flag when it finishes.
   */
  static synchronized void setChunkInFlight(boolean inFlight) {
    sChunkInFlight = inFlight;
  }

  /**
   * Broader than isCjkIdeograph: it also counts CJK symbols and punctuation (U+3000–U+303F) and
   * halfwidth and fullwidth forms (U+FF00–U+FFEF). Full-width punctuation therefore counts as CJK
   * for spacing and joining.
   */
  private static boolean isCjk(int cp) {
    return isCjkIdeograph(cp) || cp >= 0x3000 && cp <= 0x303f || cp >= 0xff00 && cp <= 0xffef;
  }

  /** True if the line holds only spaces and at least three horizontal rule characters. */
  static boolean isHorizontalRuleLine(String line) {
    // Example: '— — —' qualifies, but '——' has only two rule characters and does not.
    if (line == null) {
      return false;
    }
    final String t = line.trim();
    if (t.isEmpty()) {
      return false;
    }
    int ruleChars = 0;
    for (int i = 0; i < t.length(); ) {
      final int cp = t.codePointAt(i);
      if (!isSpace(cp)) {
        if (!isHorizontalRuleChar(cp)) {
          return false;
        }
        ruleChars++;
      }
      i += Character.charCount(cp);
    }
    return ruleChars >= 3;
  }

  /**
   * Latin letters, ASCII digits, underscore and CJK ideographs, which here include kana. Two such
   * characters are joined without a space.
   */
  static boolean isIdentChar(int cp) {
    return isLatinIdentChar(cp) || isCjkIdeograph(cp);
  }


    /**
     * True when the trimmed text ends in something that can continue on the next line: a CJK
     * ideograph or kana, a Latin letter, or one of , ， 、 & - _ / ( （. URLs, list items, bare 第 N 章
     * lines, figure captions, bare page numbers and signature lines never count, even without a
     * final stop.
     */
    public static boolean isIncompleteSentenceEnd(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        if (looksLikeUrlParagraph(trimmed)) {
            return false;
        }
        int last = trimmed.codePointBefore(trimmed.length());
        if (isSentenceEnd(last)) {
            return false;
        }
        // 列表项是独立条目，不因没有句号而与下一行续接
        if (startsPdfListItem(trimmed)) {
            return false;
        }
        // 短章节标题（第 5 章）不应与下一行续接
        if (isPdfChapterNumberLine(trimmed)) {
            return false;
        }
        // 图题行不与下一行续接
        if (isPdfFigureCaptionLine(trimmed)) {
            return false;
        }
        // 纯页码行（30 / 258）不与下一行续接
        if (isPdfPageNumberText(trimmed)) {
            return false;
        }
        // 独立落款行不与下一行续接
        if (isPdfSignatureClosingLine(trimmed)) {
            return false;
        }
        return isCjkIdeograph(last) || isLatinLetter(last) || last == ',' || last == '，' || last == '、'
                || last == '&' || last == '-' || last == '_' || last == '/' || last == '(' || last == '（';
    }

    static boolean isLatinIdentChar(int codePoint) {
        return isLatinLetter(codePoint) || isAsciiDigit(codePoint) || codePoint == '_';
    }

    /**
     * Keeps a line break inside a Latin phrase. The next line must start with a Latin letter, and
     * the previous line must leave a parenthesis open, end in &, - or /, or end in a comma right
     * after a Latin letter. Example: 'cats, dogs (and' followed by 'birds)' continues because of
     * the open parenthesis.
     */
    static boolean isLatinPhraseContinuation(LineInfo prev, LineInfo next) {
        if (prev == null || next == null) {
            return false;
        }
        if (!isLatinLetter(next.firstChar)) {
            return false;
        }
        String prevTrim = prev.text != null ? prev.text.trim() : "";
        if (prevTrim.isEmpty()) {
            return false;
        }
        if (countUnclosedParens(prevTrim) > 0) {
            return true;
        }
        int last = prev.lastChar;
        if (last == '&' || last == '-' || last == '/') {
            return true;
        }
        if (last == ',' || last == '，' || last == '、') {
            return endsWithLatinThenPunct(prevTrim);
        }
        return false;
    }

    /**
     * True when the point halfway between the two baselines lies between the image box's top and
     * bottom. A wide gap there comes from the image, so shouldParagraphBreak does not split the
     * paragraph.
     */
    public static boolean isParagraphGapInsideImageUnion(LineInfo prev, LineInfo next, float[] union) {
        if (prev == null || next == null || union == null || union.length < 4) {
            return false;
        }
        float mid = (prev.baseline + next.baseline) * 0.5f;
        return mid >= union[1] && mid <= union[3];
    }

    /**
     * A line of 4 to 48 characters that starts with an em dash, en dash, full-width hyphen or
     * ASCII hyphen and has no ideographic full stop, question mark or exclamation mark. Dash-only
     * rules and page numbers are excluded.
     */
    public static boolean isPdfAttributionLine(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.length() < 4 || trimmed.length() > 48) {
            return false;
        }
        if (isHorizontalRuleLine(trimmed) || isPdfPageNumberText(trimmed)) {
            return false;
        }
        if (!isAttributionDash(trimmed.codePointAt(0))) {
            return false;
        }
        return trimmed.indexOf('。') < 0
                && trimmed.indexOf('？') < 0
                && trimmed.indexOf('！') < 0;
    }

    /** 「第 5 章」等短标题，不应与后文长段落续接。 */
    public static boolean isPdfChapterNumberLine(String text) {
        // Accepts '第 5 章' or '第12章' with nothing after 章. Three or more digits, Chinese numerals
        // or a trailing title all fail.
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty() || trimmed.charAt(0) != '\u7b2c') { // 第
            return false;
        }
        int index = 1;
        while (index < trimmed.length() && isSpace(trimmed.charAt(index))) {
            ++index;
        }
        int digitStart = index;
        while (index < trimmed.length() && isAsciiDigit(trimmed.charAt(index))) {
            ++index;
        }
        if (index == digitStart || index - digitStart > 2) {
            return false;
        }
        while (index < trimmed.length() && isSpace(trimmed.charAt(index))) {
            ++index;
        }
        return index < trimmed.length() && trimmed.charAt(index) == '\u7ae0' // 章
                && index + 1 == trimmed.length();
    }

    /** 页眉等：「第 23 章 神奇药盒」式章节名（与 {@link #isPdfChapterNumberLine} 的短标题区分）。 */
    public static boolean isPdfChapterRunningHeader(String text) {
        // Needs the 第 N 章 prefix with one or two digits, then a title starting with a CJK
        // character or Latin letter. The text must be 5 to 24 characters, with no ellipsis and
        // none of 。，；：.
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.length() < 5 || trimmed.charAt(0) != '\u7b2c') {
            return false;
        }
        if (trimmed.indexOf('\u2026') >= 0 || trimmed.contains("...")) {
            return false;
        }
        if (trimmed.length() > 24 || trimmed.indexOf('。') >= 0 || trimmed.indexOf('，') >= 0
                || trimmed.indexOf('；') >= 0 || trimmed.indexOf('：') >= 0) {
            return false;
        }
        int index = 1;
        while (index < trimmed.length() && isSpace(trimmed.charAt(index))) {
            ++index;
        }
        int digitStart = index;
        while (index < trimmed.length() && isAsciiDigit(trimmed.charAt(index))) {
            ++index;
        }
        if (index == digitStart || index - digitStart > 2) {
            return false;
        }
        while (index < trimmed.length() && isSpace(trimmed.charAt(index))) {
            ++index;
        }
        if (index >= trimmed.length() || trimmed.charAt(index) != '\u7ae0') {
            return false;
        }
        int titleStart = index + 1;
        while (titleStart < trimmed.length() && isSpace(trimmed.charAt(titleStart))) {
            ++titleStart;
        }
        if (titleStart >= trimmed.length()) {
            return false;
        }
        int title = trimmed.codePointAt(titleStart);
        return isCjk(title) || isLatinLetter(title);
    }

    /** 以汉字为主的短标题行（非章节编号、页眉、分隔线或列表项）。 */
    public static boolean isPdfChapterTitleLine(String text) {
        // Counts non-space characters: at least two must be CJK, and CJK must not be outnumbered,
        // so '神奇药盒' passes and 'Chapter 1' fails. Text must be 2 to 40 characters.
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.length() < 2 || trimmed.length() > 40) {
            return false;
        }
        if (isPdfChapterNumberLine(trimmed) || isPdfChapterRunningHeader(trimmed)
                || isHorizontalRuleLine(trimmed) || startsPdfListItem(trimmed)) {
            return false;
        }
        if (trimmed.indexOf('\u2026') >= 0 || trimmed.contains("...")) {
            return false;
        }
        int cjk = 0;
        int other = 0;
        for (int i = 0; i < trimmed.length(); ) {
            int cp = trimmed.codePointAt(i);
            i += Character.charCount(cp);
            if (isSpace(cp)) {
                continue;
            }
            if (isCjk(cp)) {
                ++cjk;
            } else {
                ++other;
            }
        }
        return cjk >= 2 && cjk >= other;
    }

    /** 以拉丁字母为主的短标签行（如示意图内的标签），不得当作正文。 */
    public static boolean isPdfDiagramLabelLine(String text) {
        // Example: 'CPU & GPU' has 7 non-space characters, all Latin letters or &, so it is a
        // label. At least 55% of the non-space characters must be Latin letters, &, / or -, and
        // the text may be at most 28 characters.
        if (text == null) {
            return false;
        }
        String trimmed = normalizePdfText(text).trim();
        if (trimmed.isEmpty() || trimmed.length() > 28) {
            return false;
        }
        if (isPdfFigureCaptionLine(trimmed) || isPdfPageNumberText(trimmed)) {
            return false;
        }
        int total = 0;
        int latin = 0;
        for (int i = 0; i < trimmed.length(); ) {
            int cp = trimmed.codePointAt(i);
            i += Character.charCount(cp);
            if (isSpace(cp)) {
                continue;
            }
            ++total;
            if (isLatinLetter(cp) || cp == '&' || cp == '/' || cp == '-') {
                ++latin;
            }
        }
        return total >= 2 && latin * 100 / total >= 55;
    }

    /** 图题行（「图」后紧跟编号，如 图2、图2.1），与正文说明性续行区分。 */
    public static boolean isPdfFigureCaptionLine(String text) {
        // Examples: '图2 系统结构' and '图2.1 流程' pass. '图2.1' alone fails because something must follow
        // the number, and '图表' fails for lack of digits.
        if (text == null) {
            return false;
        }
        String trimmed = normalizePdfText(text).trim();
        if (trimmed.length() < 4 || trimmed.length() > 64 || !trimmed.startsWith("\u56fe")) {
            return false;
        }
        int index = 1;
        while (index < trimmed.length() && isAsciiDigit(trimmed.charAt(index))) {
            ++index;
        }
        if (index == 1) {
            return false;
        }
        if (index < trimmed.length() && trimmed.charAt(index) == '.') {
            ++index;
            if (index >= trimmed.length() || !isAsciiDigit(trimmed.charAt(index))) {
                return false;
            }
            while (index < trimmed.length() && isAsciiDigit(trimmed.charAt(index))) {
                ++index;
            }
        }
        return index < trimmed.length();
    }

    /**
     * 是否为 PDF 黑体 / 装饰标题字体（非宋体系）。
     */
    public static boolean isPdfHeiFont(String fontName) {
        // Song-style names are rejected first, so a name with both a Song marker and 'hei' counts
        // as not bold. After the listed faces, any remaining name containing 'hei' passes.
        if (fontName == null || fontName.isEmpty()) {
            return false;
        }
        String lower = fontName.toLowerCase(java.util.Locale.US);
        if (lower.contains("simsun") || lower.contains("songti") || lower.contains("songs")) {
            return false;
        }
        if (lower.contains("simhei") || lower.contains("stheiti") || lower.contains("sthei")
                || lower.contains("yahei") || lower.contains("microsoftyahei")
                || lower.contains("fzhei") || lower.contains("fzheiti")
                || lower.contains("heiti") || lower.contains("fzxbs")
                || lower.contains("fzdbs") || lower.contains("xbsjw")
                || lower.contains("biaosong")) {
            return true;
        }
        return lower.contains("hei");
    }

    /** 独立成段的黑体（或大字标题）章节/小节标题。 */
    static boolean isPdfHeiHeadingLine(LineInfo line) {
        // Short lines qualify as headings: up to 24 characters, or up to 48 for section-number
        // titles. The line must be in a bold face, or at least 13.5 pt for plain titles, or at
        // least 11.5 pt for section-number titles. List items, rules, page numbers and bare 第 N 章
        // lines never qualify.
        if (line == null) {
            return false;
        }
        String trimmed = line.text != null ? line.text.trim() : "";
        if (trimmed.isEmpty()) {
            return false;
        }
        if (startsPdfListItem(trimmed) || isHorizontalRuleLine(trimmed)
                || isPdfPageNumberText(trimmed)) {
            return false;
        }
        if (isPdfChapterNumberLine(trimmed)) {
            return false;
        }
        boolean sectionNumber = isPdfSectionNumberTitleText(trimmed);
        if (!sectionNumber && trimmed.length() > 24) {
            return false;
        }
        if (sectionNumber && trimmed.length() > 48) {
            return false;
        }
        if (isPdfHeiFont(line.fontName)) {
            return true;
        }
        if (line.firstSize >= 13.5f && !sectionNumber && trimmed.length() <= 24) {
            return true;
        }
        if (sectionNumber && line.firstSize >= 11.5f) {
            return true;
        }
        return false;
    }

    /** 整段仅一行且为黑体标题行。 */
    static boolean isPdfHeiHeadingParagraph(List<LineInfo> lines, String flushed) {
        // Applies only to paragraphs of exactly one line. The flushed text is used for the length
        // limits and the line for font and size.
        if (lines == null || lines.size() != 1) {
            return false;
        }
        String trimmed = flushed != null ? flushed.trim() : "";
        if (trimmed.isEmpty()) {
            return false;
        }
        if (!isPdfSectionNumberTitleText(trimmed) && trimmed.length() > 24) {
            return false;
        }
        if (isPdfSectionNumberTitleText(trimmed) && trimmed.length() > 48) {
            return false;
        }
        return isPdfHeiHeadingLine(lines.get(0));
    }

    /**
     * A list item can start at a box marker or a numbered marker anywhere after the first
     * character; position 0 is never a break.
     */
    static boolean isPdfListBreakAt(String text, int index) {
        if (index <= 0 || index >= text.length()) {
            return false;
        }
        if (text.charAt(index) == '\u25a1') {
            return true;
        }
        return isPdfNumberedListStart(text, index);
    }

    /** 「推荐序」「目录」等大章节标题（字号大或关键词命中）。 */
    public static boolean isPdfMajorSectionTitle(String text, LineInfo line) {
        // Needs at most 30 characters and must not be a list item, rule, page number or
        // section-number title. A first glyph of 18 pt or more qualifies; otherwise the text, with
        // spaces removed and lower-cased, must contain one of a fixed set of keywords.
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty() || trimmed.length() > 30 || startsPdfListItem(trimmed)
                || isHorizontalRuleLine(trimmed) || isPdfPageNumberText(trimmed)) {
            return false;
        }
        if (isPdfSectionNumberTitleText(trimmed)) {
            return false;
        }
        if (line != null && line.firstSize >= 18f) {
            return true;
        }
        String compact = trimmed.replace(" ", "").toLowerCase(java.util.Locale.US);
        return compact.contains("\u5954\u8dd1\u5377") || compact.contains("\u63a8\u8350\u5e8f")
                || compact.contains("\u524d\u8a00") || compact.contains("\u5185\u5bb9\u63d0\u8981")
                || compact.contains("\u76ee\u5f55") || compact.contains("\u9644\u5f55")
                || compact.contains("\u53c2\u8003\u6587\u732e");
    }

    /**
     * A one- or two-digit number not preceded by another digit. It must be followed by a
     * full-width period or an ideographic comma, or by '.' and then something other than a digit
     * or Latin letter. '1.学习' and '3. Foo' start items; '1.5', 'v1.x' and a '.' at the end of the
     * text do not.
     */
    static boolean isPdfNumberedListStart(String text, int index) {
        if (text == null || index < 0 || index >= text.length()) {
            return false;
        }
        if (!isAsciiDigit(text.charAt(index))) {
            return false;
        }
        if (index > 0 && isAsciiDigit(text.charAt(index - 1))) {
            return false;
        }
        int digitEnd = index;
        // At most two digits are read. A third digit then sits where the mark is expected and
        // fails the test.
        while (digitEnd < text.length() && digitEnd < index + 2
                && isAsciiDigit(text.charAt(digitEnd))) {
            ++digitEnd;
        }
        if (digitEnd == index || digitEnd - index > 2 || digitEnd >= text.length()) {
            return false;
        }
        char mark = text.charAt(digitEnd);
        if (mark == '．' || mark == '、' || mark == '、') {
            return true;
        }
        if (mark == '.') {
            int after = digitEnd + 1;
            int next = after < text.length() ? text.codePointAt(after) : 0;
            return next != 0 && !isAsciiDigit(next) && !isLatinLetter(next);
        }
        return false;
    }

    /** 整行仅页码（30 / 258），为 PDF 独立块区，不得与上段合并。 */
    public static boolean isPdfPageNumberText(String text) {
        // Up to four ASCII digits after trimming: '30' and '258' pass, '12a' and '12345' fail.
        if (text == null) {
            return false;
        }
        String t = text.trim();
        if (t.isEmpty() || t.length() > 4) {
            return false;
        }
        for (int i = 0; i < t.length(); ++i) {
            if (!isAsciiDigit(t.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** 位于页顶区域内的页眉候选行。 */
    static boolean isPdfRunningHeaderLine(LineInfo line, float pageMinY, float pageMaxY) {
        // The baseline must lie in the top 14% of the given vertical span. Spans under 10 pt, such
        // as the 0 and 0 passed by the shorter merge overloads, never match.
        if (line == null) {
            return false;
        }
        float height = pageMaxY - pageMinY;
        if (height < 10f) {
            return false;
        }
        float innerTop = pageMinY + height * 0.14f;
        if (line.baseline > innerTop) {
            return false;
        }
        return looksLikePdfRunningHeaderCandidate(line);
    }

    /** 目录编号标题「1.1 英语...」。 */
    public static boolean isPdfSectionNumberTitleText(String text) {
        // Needs one or two leading digits, one to three '.'-separated groups of one or two digits,
        // optional spaces, then a CJK character or Latin letter. Text must be 4 to 48 characters
        // with no ellipsis. '1.1 英语' passes; '1 英语', '2023.1 x' and '1.2.3.4.5 x' fail.
        if (text == null) {
            return false;
        }
        String trimmed = normalizePdfText(text).trim();
        if (trimmed.length() < 4 || trimmed.length() > 48) {
            return false;
        }
        if (trimmed.indexOf('\u2026') >= 0 || trimmed.contains("...")) {
            return false;
        }
        int i = 0;
        int leadDigits = 0;
        while (i < trimmed.length() && isAsciiDigit(trimmed.charAt(i))) {
            ++leadDigits;
            ++i;
        }
        if (leadDigits < 1 || leadDigits > 2) {
            return false;
        }
        int sections = 0;
        while (i < trimmed.length() && trimmed.charAt(i) == '.') {
            ++i;
            int digits = 0;
            while (i < trimmed.length() && isAsciiDigit(trimmed.charAt(i))) {
                ++digits;
                ++i;
            }
            if (digits < 1 || digits > 2) {
                return false;
            }
            ++sections;
            if (sections > 3) {
                return false;
            }
        }
        if (sections < 1) {
            return false;
        }
        while (i < trimmed.length() && isSpace(trimmed.charAt(i))) {
            ++i;
        }
        if (i >= trimmed.length()) {
            return false;
        }
        int title = trimmed.codePointAt(i);
        return isCjk(title) || isLatinLetter(title);
    }

    /**
     * At most 24 characters, with 年 appearing before a later 于.
     */
    public static boolean isPdfSignatureClosingLine(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty() || trimmed.length() > 24) {
            return false;
        }
        int yearAt = trimmed.indexOf('\u5e74');
        int yuAt = trimmed.indexOf('\u4e8e');
        // 短行中「年」在前、「于」在后的落款
        if (yearAt >= 0 && yuAt > yearAt) {
            return true;
        }
        return false;
    }

    /** 输出或合并时略过的行。 */
    public static boolean isPdfStitchSkipText(String text, int align) {
        // Centered, heading, right and right-heading paragraphs are skipped whatever their text.
        // So are empty text, signatures, attributions, rules, page numbers, section and chapter
        // titles, chapter headers, figure captions and anything starting with 本章. Such paragraphs
        // never take part in a join across pages or headings.
        if (text == null) {
            return true;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return true;
        }
        if (align == 3 || align == 6 || align == 2 || align == 7) {
            return true;
        }
        if (isPdfSignatureClosingLine(trimmed) || isPdfAttributionLine(trimmed)
                || isHorizontalRuleLine(trimmed) || isPdfPageNumberText(trimmed)
                || isPdfSectionNumberTitleText(trimmed) || isPdfChapterNumberLine(trimmed)
                || isPdfChapterRunningHeader(trimmed)
                || isPdfFigureCaptionLine(trimmed)) {
            return true;
        }
        return "本章思考题".equals(trimmed) || trimmed.startsWith("本章");
    }

    /** 表题行（表 2-1、Table 3.1）。 */
    public static boolean isPdfTableCaptionLine(String text) {
        // Needs 表 or 'table' in any case, optional spaces, digits, one of . - – —, and more
        // digits. '表 2-1 数据' and 'Table 3.1' pass, '表 3' fails. Lines ending in 。，；; or ： are
        // rejected as body text.
        if (text == null) {
            return false;
        }
        String trimmed = normalizePdfText(text).trim();
        if (trimmed.length() < 3 || trimmed.length() > 80) {
            return false;
        }
        if (isPdfFigureCaptionLine(trimmed) || isPdfPageNumberText(trimmed)) {
            return false;
        }
        if (trimmed.endsWith("。") || trimmed.endsWith("，") || trimmed.endsWith("；")
                || trimmed.endsWith(";") || trimmed.endsWith("：")) {
            return false;
        }
        if (trimmed.startsWith("表")) {
            int index = 1;
            while (index < trimmed.length() && isSpace(trimmed.charAt(index))) {
                ++index;
            }
            int numStart = index;
            while (index < trimmed.length() && isAsciiDigit(trimmed.charAt(index))) {
                ++index;
            }
            if (index > numStart && index < trimmed.length()) {
                char sep = trimmed.charAt(index);
                if (sep == '.' || sep == '-' || sep == '–' || sep == '—') {
                    ++index;
                    numStart = index;
                    while (index < trimmed.length() && isAsciiDigit(trimmed.charAt(index))) {
                        ++index;
                    }
                    if (index > numStart) {
                        return true;
                    }
                }
            }
        }
        String lower = trimmed.toLowerCase(java.util.Locale.US);
        if (lower.startsWith("table")) {
            int index = 5;
            while (index < lower.length() && isSpace(lower.charAt(index))) {
                ++index;
            }
            int numStart = index;
            while (index < lower.length() && isAsciiDigit(lower.charAt(index))) {
                ++index;
            }
            if (index > numStart && index < lower.length()) {
                char sep = lower.charAt(index);
                if (sep == '.' || sep == '-' || sep == '–' || sep == '—') {
                    ++index;
                    numStart = index;
                    while (index < lower.length() && isAsciiDigit(lower.charAt(index))) {
                        ++index;
                    }
                    if (index > numStart) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True where one table-of-contents entry ends and the next begins inside a run-together line.
     * A title must start here after a space, preceded by a 1–4 digit page number that is not part
     * of a dotted number, which is itself preceded by a leader character. In '第1章 总论……1 第2章 方法……9'
     * the break falls at the second 第.
     */
    static boolean isPdfTocEntryBreakAt(String text, int index) {
        if (text == null || index <= 0 || index >= text.length()) {
            return false;
        }
        if (!isSpace(text.charAt(index - 1)) || !isPdfTocTitleStart(text, index)) {
            return false;
        }
        int digitEnd = index;
        while (digitEnd > 0 && isSpace(text.charAt(digitEnd - 1))) {
            --digitEnd;
        }
        if (digitEnd <= 0 || !isAsciiDigit(text.charAt(digitEnd - 1))) {
            return false;
        }
        int digitStart = digitEnd;
        while (digitStart > 0 && isAsciiDigit(text.charAt(digitStart - 1))) {
            --digitStart;
        }
        if (digitEnd - digitStart > 4 || digitEnd - digitStart < 1) {
            return false;
        }
        if (digitStart > 0 && text.charAt(digitStart - 1) == '.') {
            return false;
        }
        int leaderEnd = digitStart - 1;
        while (leaderEnd >= 0 && isSpace(text.charAt(leaderEnd))) {
            --leaderEnd;
        }
        if (leaderEnd < 0) {
            return false;
        }
        return isPdfTocLeaderChar(text.charAt(leaderEnd));
    }

    /** 目录行 / 行内目录实体（1 标题 …… 5 / 1.1 章节 … 8）。 */
    public static boolean isPdfTocEntryLine(String text) {
        // Needs a run of at least three leader characters and a 1–4 digit page number at the end.
        // The title before the leaders must look like a TOC title (第, 本章, 附录, or digits followed
        // by '.'). Otherwise it must be 2 to 48 characters, not start with a digit, and have at
        // least one leader after it.
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.length() < 5) {
            return false;
        }
        if (!containsPdfTocLeader(trimmed)) {
            return false;
        }
        int end = trimmed.length() - 1;
        while (end >= 0 && isSpace(trimmed.charAt(end))) {
            --end;
        }
        int pageEnd = end + 1;
        while (end >= 0 && isAsciiDigit(trimmed.charAt(end))) {
            --end;
        }
        int pageStart = end + 1;
        if (pageEnd - pageStart < 1 || pageEnd - pageStart > 4) {
            return false;
        }
        String head = trimmed.substring(0, pageStart);
        while (head.length() > 0) {
            int cp = head.codePointBefore(head.length());
            int n = Character.charCount(cp);
            if (isSpace(cp) || isPdfTocLeaderChar(cp)) {
                head = head.substring(0, head.length() - n);
            } else {
                break;
            }
        }
        head = head.trim();
        if (looksLikePdfTocTitle(head)) {
            return true;
        }
        // 标题在行首、前导点后只有页码（1.1 课程总纲 …… 5）
        if (head.length() >= 2 && head.length() <= 48 && !isAsciiDigit(head.charAt(0))
                && countPdfTocLeaderChars(trimmed, head.length()) >= 1) {
            return true;
        }
        return false;
    }

    /**
     * True at 第, 本章 or 附录, or at digits followed by '.', as in '1.2'. '12 ' is not a title start.
     */
    static boolean isPdfTocTitleStart(String text, int index) {
        if (text == null || index < 0 || index >= text.length()) {
            return false;
        }
        if (text.startsWith("\u7b2c", index) || text.startsWith("\u672c\u7ae0", index)
                || text.startsWith("\u9644\u5f55", index)) {
            return true;
        }
        if (isAsciiDigit(text.charAt(index))) {
            int end = index;
            while (end < text.length() && isAsciiDigit(text.charAt(end))) {
                ++end;
            }
            return end < text.length() && text.charAt(end) == '.';
        }
        return false;
    }


	/**
	 * 本行是否右对齐：行宽不超过栏宽的 55%，右侧空白不超过 15%，左侧空白至少 20% 且大于右侧空白的两倍。
	 */
	static boolean isRightAlignedLine(LineInfo line, float left, float right) {
		// Example: in a 500 pt column, a line from 330 to 490 is 160 wide (limit 275) and leaves
		// 10 on the right (limit 75) and 330 on the left (minimum 100, and more than twice 10), so
		// it counts as right aligned.
		if (line == null) {
			return false;
		}
		float w = right - left;
		if (w < 10) {
			return false;
		}
		float mi = Math.min(line.x0, line.firstX);
		float ma = Math.max(line.x1, mi + 1f);
		float lw = ma - mi;
		if (lw <= 0f || lw > 0.55f * w) {
			return false;
		}
		float left1 = mi - left;
		float right1 = right - ma;
		if (right1 > 0.15f * w) {
			return false;
		}
		if (left1 < 0.20f * w) {
			return false;
		}
		return left1 > 2f * right1;
	}

	/**
	 * Any sentence end other than '.' and full-width '．' always counts. A period counts at the end
	 * of the text or when no neighbour code point is given. Otherwise it does not count when both
	 * the given neighbour and the code point right after the period are ASCII letters or digits.
	 */
	static boolean isSentenceEndBoundary(String text, int charStart, int endCodePoint,
			int charEnd, int nextCodePoint) {
		if (!isSentenceEnd(endCodePoint)) {
			return false;
		}
		if (endCodePoint != '.' && endCodePoint != '．') {
			return true;
		}
		if (nextCodePoint == 0 || charEnd >= text.length()) {
			return true;
		}
		int followingCodePoint = text.codePointAt(charEnd);
		return !(isAsciiLetterOrDigit(nextCodePoint)
				&& isAsciiLetterOrDigit(followingCodePoint));
	}

	static boolean lineContainsBodyPunctuation(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		for (int i = 0; i < text.length();) {
			int cp = text.codePointAt(i);
			if (isBodyPunctuation(cp)) {
				return true;
			}
			i += Character.charCount(cp);
		}
		return false;
	}

	/**
	 * Looks only at the last non-space code point.
	 */
	static boolean lineEndsWithBodyPunctuation(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		int i = text.length();
		while (i > 0) {
			int cp = text.codePointBefore(i);
			i -= Character.charCount(cp);
			if (!isSpace(cp)) {
				return isBodyPunctuation(cp);
			}
		}
		return false;
	}

	/**
	 * Starts loading into a native book. Returns false for a missing path or pointer, and
	 * otherwise the ok flag of the cache replay or first chunk.
	 */
	public static boolean load(String pdfPath, long bookptr) {
		if (pdfPath == null || pdfPath.isEmpty() || bookptr == 0L) {
			return false;
		}
		return loadWithStats(pdfPath, bookptr).ok;
	}

	/**
	 * 逐页加载 [from, to) 区间：文字很少的页整页渲染为图片，其余页提取文字与图片后写入缓存；
	 * 到达末页时冲刷挂起内容并关闭文档。
	 */
	private static LoadResult loadChunkRangeLocked(long bookptr, int from, int to) {
		Session session = sSession;
		if (session == null || session.doc == null) {
			return new LoadResult(false, false, false, 0L, 0, 0, 0, 0, 0, null, "no doc");
		}
		int parasEmitted = 0;
		int imagesFound = 0;
		int imageBlocksSeen = 0;
		try {
			for (int pageIndex = from; pageIndex < to; pageIndex++) {
				Page page = null;
				StructuredText text = null;
				try {
					page = session.doc.loadPage(pageIndex);
					// First pass without image or vector options, used only to count the page's
					// text after headers and page numbers are removed.
					text = page.toStructuredText("");
					float[] bounds = pageBounds(page);
					PageFeed probe = new PageFeed(session.imgDir, session.imageIndex,
							bounds[0], bounds[1], bounds[2], bounds[3]);
					text.walk(probe);
					probe.flushPendingLine();
					probe.extractPageChromeLines();
					text.destroy();
					text = null;

					int textChars = countFeedTextChars(probe);
					File wholePage = null;
					// With 96 characters or fewer the whole page becomes one image. The held
					// paragraph and deferred break are written first so they come before the
					// picture.
					if (textChars <= 96) {
						parasEmitted += flushCrossPageHoldBeforeBreak(bookptr, session);
						wholePage = renderWholePageImage(page, session.imgDir, session.imageIndex + 1);
						if (wholePage != null) {
							session.imageIndex++;
							int imageParas = emitSingleImage(bookptr, wholePage.getAbsolutePath(),
									session.cacheWriter);
							parasEmitted += imageParas;
							imagesFound++;
							Log.i("PdfDirectBookLoader",
									"full-page render pdfPage=" + pageIndex + " file=" + wholePage.getName()
									+ " bytes=" + wholePage.length() + " textChars=" + textChars);
							// The page's printed number is attached to the section that this image
							// ends.
							if (imageParas > 0) {
								session.pendingPrintedPageNumber = probe.pageNumber;
								parasEmitted += emitEndOfSection(bookptr, session, session.cacheWriter);
							}
						}
					}

					// Pages with more text, or whose whole-page render failed, are walked again
					// with images and vectors preserved.
					if (wholePage == null) {
						text = page.toStructuredText("preserve-images=yes,vectors=yes");
						PageFeed feed = new PageFeed(session.imgDir, session.imageIndex,
								bounds[0], bounds[1], bounds[2], bounds[3]);
						text.walk(feed);
						feed.flushPendingLine();
						feed.extractPageChromeLines();
						// The feed may have saved individual images. The session takes over its
						// counter so the next file number follows on.
						session.imageIndex = feed.imageIndex;
						imageBlocksSeen += feed.imageBlocksSeen;
						int pageEmitted;
						// A page that still has at most 96 characters but contains images is
						// rendered whole instead of extracted.
						if (shouldRasterizeWholePage(feed)) {
							File file = renderWholePageImage(page, session.imgDir, session.imageIndex + 1);
							if (file != null) {
								int held = flushCrossPageHoldBeforeBreak(bookptr, session);
								session.imageIndex++;
								pageEmitted = held
										+ emitSingleImage(bookptr, file.getAbsolutePath(), session.cacheWriter);
								imagesFound++;
								session.pendingPrintedPageNumber = feed.pageNumber;
								Log.i("PdfDirectBookLoader",
										"full-page render pdfPage=" + pageIndex + " file=" + file.getName()
										+ " textChars=" + countFeedTextChars(feed) + " imageBlocks="
										+ feed.imageBlocksSeen);
							} else {
								pageEmitted = emitPage(bookptr, feed, session);
								imagesFound += feed.imagesSaved;
							}
						} else {
							// Pages with images and more than 96 characters have all image boxes
							// rendered as one region. That region replaces the separately saved
							// images, and the text inside it is dropped.
							if (shouldCompositeImageRegion(feed)) {
								float[] union = feed.unionImageBBox();
								File file = renderPageRegionImage(page, session.imgDir,
										session.imageIndex + 1, union);
								if (file != null) {
									session.imageIndex++;
									feed.replaceImagesWithComposite(union, file.getAbsolutePath());
									feed.dropTextInsideImageUnion(union);
									Log.i("PdfDirectBookLoader",
											"region render pdfPage=" + pageIndex + " file=" + file.getName()
											+ " textChars=" + countFeedTextChars(feed) + " imageBlocks="
											+ feed.imageBlocksSeen);
								}
							}
							// Figure captions are handled before table captions, and both check
							// for an existing composite nearby, so one area is not rendered twice.
							compositeVectorFigureCaptions(page, feed, session, pageIndex);
							compositeVectorTableCaptions(page, feed, session, pageIndex);
							pageEmitted = emitPage(bookptr, feed, session);
							imagesFound += feed.imagesSaved;
						}
						parasEmitted += pageEmitted;
						// A page that ended with a held paragraph gets its end-of-section later,
						// after that paragraph; otherwise the break is written now.
						if (pageEmitted > 0) {
							String pending = session.pendingParagraphText;
							if (pending != null && !pending.isEmpty()) {
								session.deferredEndOfSection = true;
							} else {
								parasEmitted += emitEndOfSection(bookptr, session, session.cacheWriter);
							}
						}
					}
				} catch (Throwable t) {
					if (text != null) {
						text.destroy();
					}
					if (page != null) {
						page.destroy();
					}
					Log.w("PdfDirectBookLoader", "skip page after failure pdfPage=" + pageIndex, t);
					continue;
				}
				if (text != null) {
					text.destroy();
				}
				page.destroy();
			}

			// After the chunk, the writer is flushed and cache.meta records how many pages the
			// cache covers, so a reopen can replay them and resume from there.
			session.cacheWriter.flush();
			session.nextPage = to;
			session.emitted += parasEmitted;
			session.images += imagesFound;
			session.imageBlocksSeen += imageBlocksSeen;
			writeCacheMeta(session.imgDir, session.pdfFile, to, session.pageCount);
			// At the last page, held text is written, the meta is rewritten and the document and
			// writer are closed. The session stays, for its counters.
			if (session.nextPage >= session.pageCount) {
				parasEmitted += flushSessionPending(bookptr, session);
				session.emitted = Math.max(session.emitted, parasEmitted);
				writeCacheMeta(session.imgDir, session.pdfFile, session.nextPage, session.pageCount);
				closeDocAndWriterLocked();
			}
			// ok is true whenever the range held at least one page or something was emitted.
			return new LoadResult(parasEmitted > 0 || from < to, false,
					session.nextPage < session.pageCount, 0L, session.pageCount,
					session.nextPage, parasEmitted, imagesFound, imageBlocksSeen,
					session.imgDir.getAbsolutePath(), null);
		} catch (Throwable e) {
			// An error outside a single page, such as a failed flush, is reported in the result
			// together with the session counters as they stand.
			Log.e("PdfDirectBookLoader", "loadChunkRange failed from=" + from, e);
			return new LoadResult(false, false, hasMorePages(), 0L, session.pageCount, session.nextPage,
					parasEmitted, imagesFound, imageBlocksSeen, session.imgDir.getAbsolutePath(),
					e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/**
	 * 加载下一段页面；每段页数默认为 10，可由当前线程的覆盖值指定。
	 */
	public static synchronized LoadResult loadNextChunk(long bookptr) {
		Integer n = sLoadPagesOverride.get();
		return loadNextChunk(bookptr, n != null ? n.intValue() : 10);
	}

	public static boolean loadNextChunkToReader(long bookptr) {
		return loadNextChunk(bookptr).ok;
	}

	/**
	 * Loads with no native book (pointer 0). Events still go to the cache, so this builds or
	 * checks the cache alone.
	 */
	public static LoadResult loadWithStats(String pdfPath) {
		return loadWithStats(pdfPath, 0L);
	}

	/**
	 * Pages already loaded or covered by the cache.
	 */
	public static synchronized int loadedPdfPages() {
		return sSession == null ? 0 : sSession.nextPage;
	}

	/** 采样像素判断图像是否为深底版面：平均亮度低且以极暗像素为主。 */
	private static boolean looksInvertedDocumentPlate(Pixmap pixmap) {
		if (pixmap == null) {
			return false;
		}
		byte[] samples;
		try {
			samples = pixmap.getSamples();
		} catch (Throwable ignored) {
			return false;
		}
		if (samples == null || samples.length == 0) {
			return false;
		}
		int n = Math.max(1, pixmap.getNumberOfComponents());
		int w = pixmap.getWidth();
		int h = pixmap.getHeight();
		int stride = pixmap.getStride();
		if (w <= 0 || h <= 0 || stride < w) {
			return false;
		}
		// Every row is visited but only every step-th column, giving roughly 2500 samples in all.
		// For example, a 1000 × 1000 pixmap uses a step of 400.
		int step = Math.max(1, (w * h) / 2500);
		long sum = 0L;
		int count = 0;
		int veryDark = 0;
		int veryLight = 0;
		for (int y = 0; y < h; y++) {
			int rowStart = y * stride;
			for (int x = 0; x < w; x += step) {
				int p = rowStart + x * n;
				if (p + (n > 2 ? 2 : 0) >= samples.length) {
					continue;
				}
				int r = samples[p] & 0xFF;
				int g = n > 1 ? (samples[p + 1] & 0xFF) : r;
				int b = n > 2 ? (samples[p + 2] & 0xFF) : r;
				// Integer luma weighting of 0.3 R + 0.6 G + 0.1 B. Pixmaps with fewer than three
				// components reuse the first channel for the missing ones.
				int lum = (r * 3 + g * 6 + b) / 10;
				sum += lum;
				count++;
				if (lum < 40) {
					veryDark++;
				} else if (lum > 215) {
					veryLight++;
				}
			}
		}
		// A plate needs at least 32 samples, average luma under 90, more than twice as many very
		// dark as very light samples, over a third very dark and under a quarter mid-tone. An
		// all-black page has average 0, all samples very dark and none mid-tone, so it counts as
		// inverted.
		if (count < 32) {
			return false;
		}
		int avg = (int) (sum / count);
		if (avg >= 90) {
			return false;
		}
		if (veryDark <= veryLight * 2) {
			return false;
		}
		if (veryDark <= count / 3) {
			return false;
		}
		int mid = count - veryDark - veryLight;
		return mid < count / 4;
	}

	/**
	 * With CJK present, it needs 2 to 8 CJK characters and no digits, punctuation or other
	 * non-ASCII characters; ASCII letters and spaces are allowed. Without CJK, it needs at least
	 * one capital and a space and nothing but ASCII letters and spaces, as in 'Foo Bar'.
	 */
	public static boolean looksLikePdfLeadName(String text) {
		if (text == null) {
			return false;
		}
		boolean hasCjk = false;
		boolean hasLatinUpper = false;
		boolean hasLatinOther = false;
		boolean hasSpace = false;
		int cjkCount = 0;
		for (int i = 0; i < text.length();) {
			int cp = text.codePointAt(i);
			i += Character.charCount(cp);
			if (cp < 128) {
				if (cp >= 'A' && cp <= 'Z') {
					hasLatinUpper = true;
				} else if (cp == ' ') {
					hasSpace = true;
				} else if (!(cp >= 'a' && cp <= 'z')) {
					hasLatinOther = true;
				}
			} else if (isCjk(cp)) {
				hasCjk = true;
				cjkCount++;
			} else {
				hasLatinOther = true;
			}
		}
		if (hasCjk) {
			return !hasLatinOther && cjkCount >= 2 && cjkCount <= 8;
		}
		return hasLatinUpper && hasSpace && !hasCjk && !hasLatinOther;
	}

	/** 本行是否像页眉候选：章节编号标题或章页眉，排除黑体大字与含句号、分号的长句。 */
	static boolean looksLikePdfRunningHeaderCandidate(LineInfo line) {
		if (line == null) {
			return false;
		}
		// Bold lines of 11.5 pt or more, and section-number titles of that size, count as headings
		// rather than headers. Text over 28 characters containing 。 or ； is body text. Only
		// section-number titles and 第 N 章 title lines qualify.
		if (isPdfHeiFont(line.fontName) && line.firstSize >= 11.5f) {
			return false;
		}
		if (line.firstSize >= 11.5f
				&& isPdfSectionNumberTitleText(normalizePdfText(line.text != null ? line.text : "").trim())) {
			return false;
		}
		String t = normalizePdfText(line.text != null ? line.text : "").trim();
		if (t.length() > 28) {
			int period = t.indexOf('。');
			int idx = period >= 0 ? period : t.indexOf('；');
			if (idx >= 0) {
				return false;
			}
		}
		if (isPdfSectionNumberTitleText(t)) {
			return true;
		}
		return isPdfChapterRunningHeader(t);
	}

	/**
	 * True for a leader run of six or more. Otherwise it needs a three-character run somewhere
	 * plus a 1–4 digit number at the end, preceded by a space or a leader character.
	 */
	static boolean looksLikePdfTocLeader(String text) {
		if (text == null || !containsPdfTocLeader(text)) {
			return false;
		}
		if (maxPdfTocLeaderRun(text) >= 6) {
			return true;
		}
		String t = text.trim();
		if (t.isEmpty()) {
			return false;
		}
		int numEnd = t.length() - 1;
		while (numEnd >= 0 && isAsciiDigit(t.charAt(numEnd))) {
			numEnd--;
		}
		int numLen = t.length() - 1 - numEnd;
		if (numLen < 1 || numLen > 4 || numEnd < 0) {
			return false;
		}
		char before = t.charAt(numEnd);
		return isSpace(before) || isPdfTocLeaderChar(before);
	}

	static boolean looksLikePdfTocParagraph(String text) {
		return containsPdfTocLeader(text) || isPdfTocEntryLine(text);
	}

	static boolean looksLikePdfTocTitle(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		if (text.startsWith("第")
				|| text.startsWith("本章")
				|| text.startsWith("附录")) {
			return true;
		}
		return isPdfTocTitleStart(text, 0);
	}

	public static boolean looksLikeUrlParagraph(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		String lower = text.trim().toLowerCase();
		return lower.contains("://")
				|| lower.contains("www.")
				|| lower.endsWith(".html")
				|| lower.endsWith(".htm")
				|| lower.endsWith(".jpg")
				|| lower.endsWith(".jpeg")
				|| lower.endsWith(".png")
				|| lower.endsWith(".gif")
				|| lower.endsWith(".pdf")
				|| lower.endsWith(".html.")
				|| lower.endsWith(".jpg.")
				|| lower.endsWith(".png.");
	}

	/**
	 * Length of the longest run of adjacent leader characters.
	 */
	static int maxPdfTocLeaderRun(String text) {
		if (text == null || text.isEmpty()) {
			return 0;
		}
		int best = 0;
		int run = 0;
		for (int i = 0; i < text.length();) {
			int cp = text.codePointAt(i);
			i += Character.charCount(cp);
			if (isPdfTocLeaderChar(cp)) {
				run++;
				if (run > best) {
					best = run;
				}
			} else {
				run = 0;
			}
		}
		return best;
	}

	/**
	 * Merges with top and bottom 0, so no line counts as a running header, and with no image box.
	 */
	private static List<ParaInfo> mergeLinesToParagraphInfos(List<LineInfo> lines, float left, float right) {
		return mergeLinesToParagraphInfos(lines, left, right, 0f, 0f, null);
	}

	/**
	 * Entry point for lines built outside a page walk. Lines with null text are skipped, and the
	 * first and last visible code points are derived by toLineInfo.
	 */
	public static List<ParaInfo> mergePdfLinesToParagraphInfos(List<PdfLine> lines, float left, float right) {
		List<LineInfo> infos = new ArrayList<>();
		if (lines != null) {
			for (PdfLine line : lines) {
				if (line != null && line.text != null) {
					infos.add(toLineInfo(line));
				}
			}
		}
		return mergeLinesToParagraphInfos(infos, left, right);
	}

	/**
	 * Passes 0 and 0 as the bounds, so the text frame is taken from the lines themselves.
	 */
	public static List<String> mergePdfLinesToParagraphs(List<PdfLine> lines) {
		List<ParaInfo> infos = mergePdfLinesToParagraphInfos(lines, 0f, 0f);
		List<String> paragraphs = new ArrayList<>(infos.size());
		for (ParaInfo info : infos) {
			paragraphs.add(info.text);
		}
		return paragraphs;
	}

	/**
	 * 归一化 PDF 文本：连续空白压为一个空格；可省略的字间空隙去掉（CJK 之间的多空白保留两个空格）；
	 * 替换字符与项目符号位置的 '?' 换成 '□'。
	 */
	public static String normalizePdfText(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		int prev = 0;
		while (i < text.length()) {
			int cp = text.codePointAt(i);
			i += Character.charCount(cp);
			if (isSpace(cp)) {
				int run = 1;
				int j = i;
				while (j < text.length()) {
					int sp = text.codePointAt(j);
					if (!isSpace(sp)) {
						break;
					}
					run++;
					j += Character.charCount(sp);
				}
				// A space run between a pair that shouldDropGap accepts (CJK next to CJK, a Latin
				// letter or a digit) is removed, so '中 文' gives '中文' and 'A 中' gives 'A中'. Between
				// two CJK characters a run of two or more keeps exactly two spaces, so '中   文'
				// gives '中  文'.
				if (j < text.length() && prev != 0) {
					int next = text.codePointAt(j);
					if (shouldDropGap(prev, next)) {
						if (run >= 2 && isCjk(prev) && isCjk(next)) {
							if (sb.length() == 0 || !isSpace(sb.codePointBefore(sb.length()))) {
								sb.append(' ');
								sb.append(' ');
							}
							i = j;
						}
						continue;
					}
				}
				// Other space runs, including tabs and no-break spaces, collapse to one ASCII
				// space. Leading and trailing ones go in the final trim.
				if (sb.length() != 0 && isSpace(sb.codePointBefore(sb.length()))) {
					continue;
				}
				sb.append(' ');
				continue;
			}
			// U+FFFD, and a '?' in a bullet position, become the box marker U+25A1 that
			// startsPdfListItem and the list splitter recognise.
			if (cp != 0xFFFD && (cp != '?' || !isBulletPlaceholderContext(prev, text, i))) {
				sb.appendCodePoint(cp);
				prev = cp;
				continue;
			}
			prev = 0x25A1;
			sb.append('\u25a1');
		}
		return sb.toString().trim();
	}


    /**
     * 返回页面边界 {left, right, top, bottom}，无效或失败时全为 0。
     */
    private static float[] pageBounds(Page page) {
        // The array order is {left, right, top, bottom}, not the {x0, y0, x1, y1} order of the
        // boxes; PageFeed's constructor takes it in this order. Zero bounds make the page-relative
        // tests, such as page numbers, running headers and figure boxes, return false.
        try {
            Rect mb = page != null ? page.getBounds() : null;
            if (mb != null) {
                float left = Math.min(mb.x0, mb.x1);
                float right = Math.max(mb.x0, mb.x1);
                float top = Math.min(mb.y0, mb.y1);
                float bottom = Math.max(mb.y0, mb.y1);
                if (right - left > 1f && bottom - top > 1f) {
                    return new float[]{left, right, top, bottom};
                }
            }
        } catch (Throwable ignored) { }
        return new float[]{0f, 0f, 0f, 0f};
    }

    private static boolean paragraphHasCjk(String text) {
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
        // Example: '4\t12' stores '12' at index 4. A missing tab, a non-numeric index or a label
        // that is not 1–4 digits is rejected with false.
        if (payload == null || numbers == null) {
            return false;
        }
        int tab = payload.indexOf('\t');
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
        // Strips trailing spaces, the page number digits, then any trailing leader characters and
        // spaces, so '1.1 概述 …… 12' gives '1.1 概述'.
        String s = line == null ? "" : line.trim();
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
        // Takes the last count code points as the tail. When that cut falls inside a run of Latin
        // letters, digits or underscores, the whole run moves into the tail. It returns null when
        // either side is empty after trimming or the tail has more than 80 code points.
        String tail = takeLastCodePoints(text, Math.min(count, countCodePoints(text)));
        String head = text.substring(0, text.length() - tail.length());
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
        // Example: 'call the helper foo_bar,' gives {'call the helper', 'foo_bar,'}. One trailing
        // , ; ) ] or } is stepped over, the identifier before it is peeled off, and the
        // punctuation stays with the tail. Text that does not end in such an identifier falls back
        // to its last 8 code points.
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
        if (last == ',' || last == ';' || last == ')' || last == ']' || last == '}') {
            end -= Character.charCount(last);
        }
        int start = end;
        while (start > 0 && isLatinIdentChar(s.codePointBefore(start))) {
            start -= Character.charCount(s.codePointBefore(start));
        }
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

    /**
     * Indexed by the section counter used in emitEndOfSection. Sections without a recorded printed
     * number give null.
     */
    public static synchronized String printedPageNumberForPhysicalPage(int pageIndex) {
        Session s = sSession;
        if (s == null || pageIndex < 0) {
            return null;
        }
        ArrayList<String> numbers = s.printedPageNumbers;
        if (pageIndex >= numbers.size()) {
            return null;
        }
        String printed = numbers.get(pageIndex);
        return printed != null && !printed.isEmpty() ? printed : null;
    }

    /** 读取 cache.meta 第二行的两个整数，失败返回 null。 */
    private static int[] readCacheMetaInfo(File imgDir, File pdfFile) {
        // Returns {loaded pages, total pages} from the second line. Any read or parse problem
        // gives null, which loadWithStats treats as 0 for both.
        try {
            File meta = new File(imgDir, "cache.meta");
            if (!meta.isFile()) {
                return null;
            }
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

    /** The number of E records in the cached events.tsv, 0 when it cannot be read. */
    private static int countCachedSectionEnds(File imgDir) {
        int n = 0;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(imgDir, "events.tsv")), StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.length() > 0 && line.charAt(0) == 'E') {
                    n++;
                }
            }
        } catch (Throwable t) {
            Log.w("PdfDirectBookLoader", "countCachedSectionEnds failed", t);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable ignore) { }
            }
        }
        return n;
    }

    /** The highest number of the img, page and region files in the cache, 0 for none. */
    private static int lastCachedImageIndex(File imgDir) {
        // Example: img0003.jpg, page0007.jpg and region0012.png give 12. Names such as events.tsv
        // do not match and are ignored.
        int last = 0;
        String[] names = imgDir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("(?:img|page|region)(\\d+)\\.(?:jpg|png)").matcher(names[i]);
            if (m.matches()) {
                last = Math.max(last, Integer.parseInt(m.group(1)));
            }
        }
        return last;
    }

    /** 从 events.tsv 读出缓存的正文段落（P 记录），去掉段号前缀。 */
    public static List<String> readCachedParagraphs(String pdfPath) {
        // Each P payload has its leading integer field removed, which is the alignment written by
        // emitParagraphEvent. Image, break and page-number records are skipped, and a read error
        // ends the list early without failing.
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
                if (line.length() < 3 || line.charAt(0) != 'P' || line.charAt(1) != '\t') {
                    continue;
                }
                String text = unescapeCache(line.substring(2));
                if (text.isEmpty()) {
                    continue;
                }
                int tab = text.indexOf('\t');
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
        // Uses a single read call; cache.meta holds only two short lines.
        FileInputStream in = new FileInputStream(file);
        try {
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
        // Example: 0 on 'Java 入门' becomes 1, while 0 on purely Chinese or purely Latin text stays
        // 0. Any nonzero code passes unchanged.
        if (parsedAlign != 0 || text == null || text.isEmpty()) {
            return parsedAlign;
        }
        if (paragraphHasCjk(text) && paragraphHasLatin(text)) {
            return 1;
        }
        return parsedAlign;
    }

    /**
     * Per-book cache directory under '<temp root>/pdf_direct'. Its name is the file stem with
     * characters outside [a-zA-Z0-9._-] replaced by '_', plus '_' and the hex hash of the full
     * path, so same-named files in different folders get different directories. Both levels are
     * created when missing, and a failed mkdirs is only logged.
     */
    private static File resolveImageDir(String pdfPath) {
        String root = Logger.getTempRoot();
        if (root == null || root.trim().isEmpty()) {
            root = System.getProperty("java.io.tmpdir", ".") + File.separator;
            Log.w("PdfDirectBookLoader", "Tools.getTempRoot empty, fallback=" + root);
        }
        File base = new File(root, "pdf_direct");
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
        File dir = new File(base, stem + "_" + Integer.toHexString(pdfPath.hashCode()));
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w("PdfDirectBookLoader", "mkdir image dir failed: " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Region render with 6 pt of padding on every side, used for image composites and figure
     * boxes.
     */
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
            // The scale fits the page to 1080 px wide, within 0.5 to 2×. A 595 pt wide page
            // renders at about 1.815 (1080 px), and a 300 pt page is capped at 2 (600 px).
            int textPx = 1080;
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
            // Named from the shared image counter, so number 12 gives page0012.jpg, or
            // page0012.png when JPEG fails.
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
            if (pix != null) {
                try {
                    pix.destroy();
                } catch (Throwable ignore) { }
            }
        }
    }

    /**
     * Replays without collecting printed page numbers.
     */
    private static int replayCache(long model, File imgDir) {
        return replayCache(model, imgDir, null);
    }

    /**
     * Stores a printed page label in the session list and writes an 'N\t<index>\t<label>' record
     * so a cache replay can restore it. Labels that are not 1–4 digits are ignored.
     */
    private static void recordPrintedPageNumber(Session s, int pageIndex, String printedPage)
            throws IOException {
        if (s == null || pageIndex < 0 || printedPage == null || printedPage.isEmpty()) {
            return;
        }
        if (!isPdfPageNumberText(printedPage)) {
            return;
        }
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
        // Checked and set under the class lock, so two callers cannot start two loads. Books
        // served fully from the cache never load more.
        synchronized (PdfDirectBookLoader.class) {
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
        // The load runs on its own thread, and finally clears the in-flight flag whatever happens.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("PdfDirectBookLoader",
                            "appendPdfChunkForSession code=" + NativeFormatPlugin.appendPdfChunkForSession(model)
                            + " loaded=" + loadedPdfPages() + "/" + totalPdfPages());
                    // View changes are posted to the main looper because Android views must be
                    // updated on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (app.BookTextView == null || app.Model == null
                                        || app.Model.getTextModel() == null) {
                                    return;
                                }
                                // The view's start position (paragraph, element, character) is
                                // captured before the grown text model is set and restored
                                // afterwards, so the reader stays on the same text.
                                int paragraph = 0;
                                int element = 0;
                                int charIndex = 0;
                                ZLTextWordCursor cursor = null;
                                try {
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
            // When the page has a bare 第 N 章 line, any 第 N 章 title header on it is dropped.
            if (hasStructured && isPdfChapterRunningHeader(p.text)) {
                continue;
            }
            merged.add(p);
        }
        List<ParaInfo> out = new ArrayList<ParaInfo>(merged.size() + 2);
        // Example: '第 5 章' followed by '神奇药盒' becomes the number centered, a ten-dash rule, and
        // the title centered. Like all two-argument ParaInfos these carry baseline 0.
        for (int i = 0; i < merged.size(); i++) {
            ParaInfo p = merged.get(i);
            ParaInfo next = i + 1 < merged.size() ? merged.get(i + 1) : null;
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
                    // Alignments already in the TOC range 8 to 10 (from flushParaInfo's
                    // position-based indent) are kept; otherwise the level comes from the title's
                    // numbering.
                    int align = (p.align >= 8 && p.align <= 10)
                            ? p.align : tocEntryAlign(line);
                    for (String norm : formatPdfTocEntryLines(line)) {
                        out.add(new ParaInfo(norm, align, p.baselineY));
                    }
                } else if (looksLikePdfTocLeader(line)) {
                    // Leader-bearing lines that are not entries are collapsed and left aligned
                    // (1).
                    out.add(new ParaInfo(collapsePdfTocLeaders(line), 1, p.baselineY));
                } else {
                    out.add(new ParaInfo(line, p.align, p.baselineY));
                }
            }
        }
        return out;
    }

    /**
     * Escapes and then unescapes a payload. Text with backslashes, tabs or newlines comes back
     * unchanged.
     */
    public static String roundTripCachePayload(String payload) {
        return unescapeCache(escapeCache(payload));
    }


    /**
     * Writes one embedded image as JPEG, or as PNG if JPEG fails, and returns the file written or
     * null. The pixmap is converted to RGB without alpha when needed. Rotation comes from the
     * placement matrix, or from the image's EXIF orientation if the matrix shows none. Dark plates
     * and rotated images go through an Android Bitmap that inverts and rotates; if that fails the
     * pixmap is saved as it is.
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
            if (inverted || displayRot != 0) {
                final File oriented = writePixmapViaAndroidBitmap(
                        saveMap, jpg, png, inverted, displayRot, label);
                if (oriented != null) {
                    return oriented;
                }
                Log.w("PdfDirectBookLoader", "bitmap orient/invert save failed, fallback raw "
                        + label + " rot=" + displayRot);
            }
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
            // The converted pixmap is destroyed only when it is a separate object; the original is
            // destroyed last.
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

    /**
     * True for at least one image block with more than 96 characters of text. Such a page gets its
     * images merged into one region render rather than a whole-page image.
     */
    public static boolean shouldCompositeImageRegion(int imageBlocks, int textChars) {
        return imageBlocks >= 1 && textChars > 96;
    }

    /**
     * Whether the last sub-page paragraph is deferred for cross-page stitching.
     */
    static boolean shouldDeferCrossPageHold(String lastParagraph) {
        return lastParagraph == null || lastParagraph.isEmpty();
    }

    /**
     * Pairs whose separating spaces normalizePdfText removes: CJK with CJK, and CJK next to a
     * Latin letter or ASCII digit in either order.
     */
    private static boolean shouldDropGap(int prev, int next) {
        if (isCjk(prev) && isCjk(next)) {
            return true;
        }
        if (isCjk(prev) && (isLatinLetter(next) || isAsciiDigit(next))) {
            return true;
        }
        return isCjk(next) && (isLatinLetter(prev) || isAsciiDigit(prev));
    }

    /**
     * A bare 1–4 digit line counts as a page number when it lies in the bottom 14% or top 10% of
     * the page. In the lower 55% it also counts when it is narrow (at most 18% of the width) and
     * ends within 22% of the width from the right edge. On an 800 pt page a '23' at y 720 is in
     * the bottom band (688 or more).
     */
    public static boolean shouldDropPdfPageNumberLine(String text, float lineY, float lineX0, float lineX1,
            float firstX, float pageLeft, float pageRight, float pageTop, float pageBottom) {
        if (!isPdfPageNumberText(text)) {
            return false;
        }
        final float pageH = pageBottom - pageTop;
        final float pageW = pageRight - pageLeft;
        if (pageH < 10f) {
            return false;
        }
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
            if (rightGap >= -2f && rightGap <= 0.22f * pageW && width <= pageW * 0.18f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Four-argument form. It ends in shouldDropPdfSectionHeaderLine with the same y, top and
     * bottom.
     */
    public static boolean shouldDropPdfRunningHeaderLine(String text, float lineY, float pageTop,
            float pageBottom) {
        return shouldDropPdfRunningHeaderLine(text, lineY, 0f, null, pageTop, pageBottom);
    }

    /**
     * Drops lines of 2 to 20 characters that start with 本章 or are exactly 思考题 or 小结, when they sit
     * in the top or bottom 18% of the page. The same words mid-page are kept.
     */
    public static boolean shouldDropPdfSectionHeaderLine(String text, float lineY, float pageTop,
            float pageBottom) {
        if (text == null) {
            return false;
        }
        final String s = normalizePdfText(text).trim();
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

    /**
     * Keeps two lines in one paragraph when both contain body punctuation and the first does not
     * end with it. Example: '他说，今天' then '会下雨。'.
     */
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
        return !lineEndsWithBodyPunctuation(a);
    }

    /**
     * Passes its two numbers on as the widest line width and the reference left edge, with no
     * image box.
     */
    static boolean shouldParagraphBreak(LineInfo prev, LineInfo next, float blockHeight, float pageW) {
        return shouldParagraphBreak(prev, next, blockHeight, pageW, null);
    }

    /**
     * Rasterizes only pages that have an image, either seen or saved, and at most 96 characters of
     * text.
     */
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
        return textChars <= 96;
    }

    /**
     * Whether a held paragraph ending in an incomplete sentence continues with the first line
     * of the next page.
     */
    public static boolean shouldStitchAcrossPdfPage(String pendingHold, String nextFirstLine) {
        // Examples: '我们' + '明天' and 'the' + 'cat' join, and 'foo,' + 'Bar' joins through the comma
        // rule. A next line that is a list item, title, caption, 本章 line or page number never
        // joins.
        if (!isIncompleteSentenceEnd(pendingHold) || nextFirstLine == null) {
            return false;
        }
        final String next = nextFirstLine.trim();
        if (next.isEmpty()) {
            return false;
        }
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
                // Only rectangles spanning the table's full width, within 6 pt at both ends, are
                // first-choice cut lines.
                if (rx0 > tx0 + 6f || rx1 < tx1 - 6f) {
                    continue;
                }
                cand.add(r);
            }
        }
        // Example with y0 100, y1 700 and sliceH 260: the first ideal cut is 360 and a rule top at
        // 350 is chosen; from 350 the ideal is 610 and a rule at 600 is chosen. The remaining 100
        // pt is within 1.25 × 260, so the slices are 100–350, 350–600 and 600–700.
        float bandY0 = y0;
        while (bandY0 < y1) {
            if (y1 - bandY0 <= 1.25f * sliceH) {
                out.add(new float[]{tx0, bandY0, tx1, y1});
                break;
            }
            final float ideal = bandY0 + sliceH;
            float bestY = -1f;
            float bestDist = Float.MAX_VALUE;
            for (float[] r : cand) {
                final float ry1 = r[1];
                // A cut must leave at least 60 pt in the slice and may overshoot the ideal by up
                // to 90 pt. The second pass accepts any rectangle, but only up to 60 pt past the
                // ideal.
                if (ry1 < bandY0 + 60f || ry1 > ideal + 90f) {
                    continue;
                }
                final float d = Math.abs(ry1 - ideal);
                if (d < bestDist) {
                    bestDist = d;
                    bestY = ry1;
                }
            }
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
            // Without a usable rectangle the band is cut at the ideal height. Every cut lies more
            // than 60 pt below the band start or at the ideal, so the loop always advances.
            final float cutY = bestY > 0f ? bestY : ideal;
            out.add(new float[]{tx0, bandY0, tx1, cutY});
            bandY0 = cutY;
        }
        return out;
    }

    /**
     * Splits an unfinished paragraph into {finished part, unfinished tail}. With a sentence end,
     * it splits after the last one when the tail has at most 80 code points. Without one, the
     * whole text of up to 80 code points becomes the tail ({'', text}); longer text gives a
     * trailing identifier or the last 8 code points. Finished sentences, URLs and tails too long
     * to hold give null.
     */
    public static String[] splitCrossPageHold(String text) {
        if (text == null || !isIncompleteSentenceEnd(text)) {
            return null;
        }
        final String s = text.trim();
        if (s.isEmpty()) {
            return null;
        }
        if (looksLikeUrlParagraph(s)) {
            return null;
        }
        final int split = indexAfterLastSentenceEnd(s);
        if (split > 0 && split < s.length()) {
            final String head = s.substring(0, split).trim();
            final String tail = s.substring(split).trim();
            if (!tail.isEmpty() && countCodePoints(tail) <= 80) {
                return new String[]{head, tail};
            }
            return null;
        }
        if (countCodePoints(s) <= 80) {
            return new String[]{"", s};
        }
        final String[] peeled = peelTrailingHoldToken(s);
        if (peeled != null) {
            return peeled;
        }
        return null;
    }

    /**
     * Splits text into plain parts and rule parts, where a rule is three or more rule characters,
     * possibly with spaces between them. Example: '上文———下文' gives ['上文', '———', '下文']. When
     * nothing results, the trimmed text is returned whole.
     */
    public static List<String> splitPdfHorizontalRuleParagraphs(String text) {
        if (text == null || text.isEmpty()) {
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

    /**
     * Cuts before each box marker or numbered marker after the first character: '1.学习 2.练习' gives
     * ['1.学习', '2.练习']. Parts starting with a box marker get a leading full-width space.
     */
    public static List<String> splitPdfListParagraphs(String text) {
        if (text == null || text.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        final List<String> out = new ArrayList<>();
        int start = 0;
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

    /**
     * Splits a run-together table-of-contents line at every isPdfTocEntryBreakAt position. Text
     * without a three-character leader, or without any break, is returned as one trimmed element.
     */
    public static List<String> splitPdfTocParagraphs(String text) {
        if (text == null || text.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        final String s = text.trim();
        if (!containsPdfTocLeader(s)) {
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

    /**
     * Joins the held head and the next page's text using appendJoined's spacing rules, then
     * normalizes the result. With an empty head the tail is returned as it is, and with both
     * missing the empty string.
     */
    public static String stitchPdfPageParagraphs(String head, String tail) {
        if (head != null && !head.isEmpty()) {
            if (tail != null && !tail.isEmpty()) {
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

    /**
     * Walks back by code points so a surrogate pair is never split. Asking for more code points
     * than the text has returns the whole text.
     */
    private static String takeLastCodePoints(String text, int count) {
        if (text == null || text.isEmpty() || count <= 0) {
            return "";
        }
        final int length = text.length();
        int taken = 0;
        int start = length;
        while (start > 0 && taken < count) {
            start -= Character.charCount(text.codePointBefore(start));
            taken++;
        }
        return text.substring(start, length);
    }

    /** Approximate text width in em units. */
    private static float textEmWidth(String text) {
        // Weights: '.' 0.26 em, spaces including no-break 0.25, CJK ideographs 1.0, digits 0.56,
        // capitals 0.68, lowercase 0.5, and anything else, kana and CJK punctuation included,
        // 0.55. Example: '1.1 概述' is 0.56 + 0.26 + 0.56 + 0.25 + 1 + 1 = 3.63 em.
        float width = 0f;
        if (text == null || text.isEmpty()) {
            return width;
        }
        int i = 0;
        while (i < text.length()) {
            final int cp = text.codePointAt(i);
            i += Character.charCount(cp);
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

    /**
     * firstChar and lastChar are the first and last non-space code points of the text. An
     * all-space line leaves both at 0, and shouldParagraphBreak then never breaks at it.
     */
    private static LineInfo toLineInfo(PdfLine line) {
        final String text = line.text;
        int firstChar = 0;
        int lastChar = 0;
        int cp;
        for (int i = 0; i < text.length(); i += Character.charCount(cp)) {
            cp = text.codePointAt(i);
            if (!isSpace(cp)) {
                if (firstChar == 0) {
                    firstChar = cp;
                }
                lastChar = cp;
            }
        }
        return new LineInfo(text, line.x0, line.x1, line.firstX, line.firstSize, line.baseline,
                firstChar, lastChar, line.fontName);
    }

    /**
     * 8 plus the indent level of the entry's title, so 8 to 10; non-entries get 8.
     */
    static int tocEntryAlign(String text) {
        final String s = text == null ? "" : text.trim();
        if (!isPdfTocEntryLine(s)) {
            return 8;
        }
        return tocIndentLevel(pdfTocEntryHead(s)) + 8;
    }

    /**
     * Levels: 第…章 titles are 0. A leading number counts its dots, capped at 2, so '1.2' is 1,
     * '1.2.3' and deeper are 2, and '12' is 0. Titles starting with 本章 or 附录 are 1, and anything
     * else is 0.
     */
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
        if (!head.startsWith("本章") && !head.startsWith("附录")) {
            return 0;
        }
        return 1;
    }


    /** Reverses the backslash escaping used in cache files (\n, \r, \t, \\). */
    private static String unescapeCache(String s) {
        // An unknown escape keeps only the character after the backslash, and a lone trailing
        // backslash is kept as it is.
        if (s == null || s.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                out.append(c);
                continue;
            }
            char n = s.charAt(++i);
            if (n == 'n') {
                out.append('\n');
            } else if (n == 'r') {
                out.append('\r');
            } else if (n == 't') {
                out.append('\t');
            } else if (n == '\\') {
                out.append('\\');
            } else {
                out.append(n);
            }
        }
        return out.toString();
    }

    /**
     * Number of leader dots between a TOC title and its label, based on a
     * 21-em line budget and a 0.51-em dot advance; kept between 1 and 20.
     */
    static int tocLeaderDotCount(String text, String label) {
        // Example: title '1.1 概述' (3.63 em, indent 1) with label '12' (1.12 em) gives floor(15.0 /
        // 0.51) = 29 dots, which is then capped to 20.
        float titleWidth = textEmWidth(text.replace(' ', '\u00a0'));
        float labelWidth = textEmWidth(label);
        int dots = (int) Math.floor((21.0f - tocIndentLevel(text) * 1.0f - titleWidth - labelWidth - 0.25f)
            / 0.51f + 0.001f);
        if (dots < 1) {
            dots = 1;
        }
        if (dots > 20) {
            return 20;
        }
        return dots;
    }

    public static synchronized int totalPdfPages() {
        return sSession == null ? 0 : sSession.pageCount;
    }

    /** The box {x0, y0, x1, y1} with its corners ordered: {min x, min y, max x, max y}. */
    static float[] normalizeBBox(float[] b) {
        return new float[]{
            Math.min(b[0], b[2]),
            Math.min(b[1], b[3]),
            Math.max(b[0], b[2]),
            Math.max(b[1], b[3])
        };
    }

    /**
     * Smallest box that holds both, assuming each is already {min x, min y, max x, max y}. A null
     * or short box is ignored, so starting from null returns the other array itself.
     */
    private static float[] unionBBox(float[] a, float[] b) {
        if (a == null || a.length < 4) return b;
        if (b == null || b.length < 4) return a;

        return new float[]{
            Math.min(a[0], b[0]),
            Math.min(a[1], b[1]),
            Math.max(a[2], b[2]),
            Math.max(a[3], b[3])
        };
    }

    /**
     * Polls the in-flight flag every 40 ms until it clears or the timeout passes, treating a
     * negative timeout as 0. On interrupt it restores the thread's interrupt flag and returns at
     * once.
     */
    public static void waitChunkIdle(long timeoutMs) {
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMs);
        while (isChunkInFlight()) {
            if (System.currentTimeMillis() > deadline) {
                Log.w("PdfDirectBookLoader", "waitChunkIdle timeout");
                return;
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Overwrites cache.meta with the fingerprint line and a second line of the two numbers given.
     * Callers pass loaded pages and total pages, for example '30\t120'. Failures are only logged.
     */
    private static void writeCacheMeta(File dir, File pdfFile, int imageIndex, int lineCount) {
        try {
            File meta = new File(dir, "cache.meta");
            FileOutputStream fos = new FileOutputStream(meta);
            try {
                String fp = buildCacheFingerprint(pdfFile);
                fos.write((fp + "\n" + imageIndex + "\t" + lineCount).getBytes(StandardCharsets.UTF_8));
            } finally {
                fos.close();
            }
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "writeCacheMeta failed", e);
        }
    }

    /**
     * First tries MuPDF's direct JPEG save at quality 60, then encodes to an in-memory JPEG buffer
     * and writes that. Success means a non-empty file exists; the buffer and stream are released
     * in finally.
     */
    private static boolean writePixmapAsJpeg(Pixmap pixmap, File jpeg) {
        try {
            pixmap.saveAsJPEG(jpeg.getAbsolutePath(), 60);
            if (jpeg.isFile() && jpeg.length() > 0L) {
                return true;
            }
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "jpeg file fail " + jpeg.getName(), e);
        }

        Buffer buf = null;
        FileOutputStream fos = null;
        try {
            buf = pixmap.asJPEG(60, false);
            if (buf == null || buf.getLength() <= 0) {
                return false;
            }

            byte[] data = buf.asByteArray();
            fos = new FileOutputStream(jpeg);
            fos.write(data);
            fos.flush();

            return jpeg.isFile() && jpeg.length() > 0L;
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "jpeg buffer fail " + jpeg.getName(), e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignored) {
                }
            }

            if (buf != null) {
                try {
                    buf.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Same two-step approach as writePixmapAsJpeg, for PNG.
     */
    private static boolean writePixmapAsPng(Pixmap pixmap, File png) {
        try {
            pixmap.saveAsPNG(png.getAbsolutePath());
            if (png.isFile() && png.length() > 0L) {
                return true;
            }
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "png file fail " + png.getName(), e);
        }

        Buffer buf = null;
        FileOutputStream fos = null;
        try {
            buf = pixmap.asPNG();
            if (buf == null || buf.getLength() <= 0) {
                return false;
            }

            byte[] data = buf.asByteArray();
            fos = new FileOutputStream(png);
            fos.write(data);
            fos.flush();

            return png.isFile() && png.length() > 0L;
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "png buffer fail " + png.getName(), e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignored) {
                }
            }

            if (buf != null) {
                try {
                    buf.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Copies the pixel rectangle [left, right) × [top, bottom) of a pixmap into an ARGB Bitmap and
     * saves it as JPEG at quality 60 or, failing that, as PNG. Samples are addressed by row stride
     * and component count, and pixmaps with fewer than three components repeat the first channel.
     * Alpha comes from the last component only when the pixmap has alpha and more than three
     * components. An empty rectangle, or one reaching past the pixmap, gives null.
     */
    private static File writePixmapRegionViaAndroidBitmap(
        Pixmap pixmap,
        int destKx,
        int destKy,
        int destKxRight,
        int destKyBottom,
        File jpeg,
        File png,
        String key) {
        Bitmap bitmap = null;
        FileOutputStream fos = null;

        try {
            byte[] samples = pixmap.getSamples();
            if (samples == null || samples.length == 0) {
                return null;
            }

            int width = pixmap.getWidth();
            int height = pixmap.getHeight();
            int n = Math.max(1, pixmap.getNumberOfComponents());
            int stride = pixmap.getStride();
            boolean hasAlpha = pixmap.getAlpha();

            int dw = destKxRight - destKx;
            int dh = destKyBottom - destKy;

            if (dw <= 0 || dh <= 0 || destKxRight > width || destKyBottom > height) {
                return null;
            }

            int[] argb = new int[dw * dh];

            for (int destY = 0; destY < dh; destY++) {
                int srcY = destKy + destY;
                int srcRow = srcY * stride;
                int dstRow = destY * dw;

                for (int destX = 0; destX < dw; destX++) {
                    int srcX = destKx + destX;
                    int srcIndex = srcRow + srcX * n;

                    if (srcIndex >= samples.length) {
                        continue;
                    }

                    int r = samples[srcIndex] & 0xff;
                    int g = r;
                    int b = r;

                    if (n > 1 && srcIndex + 1 < samples.length) {
                        g = samples[srcIndex + 1] & 0xff;
                    }

                    if (n > 2 && srcIndex + 2 < samples.length) {
                        b = samples[srcIndex + 2] & 0xff;
                    }

                    int alpha = 255;
                    if (hasAlpha && n > 3 && srcIndex + n - 1 < samples.length) {
                        alpha = samples[srcIndex + n - 1] & 0xff;
                    }

                    argb[dstRow + destX] = (alpha << 24) | (r << 16) | (g << 8) | b;
                }
            }

            bitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(argb, 0, dw, 0, 0, dw, dh);

            fos = new FileOutputStream(jpeg);

            boolean jpegSaved = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            if (jpegSaved) {
                fos.flush();

                if (jpeg.isFile() && jpeg.length() > 0L) {
                    return jpeg;
                }
            }

            // The JPEG stream is closed before the PNG stream opens, so only one output stream is
            // open at a time.
            fos.close();
            fos = null;

            fos = new FileOutputStream(png);

            boolean pngSaved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            if (pngSaved) {
                fos.flush();

                if (png.isFile() && png.length() > 0L) {
                    return png;
                }
            }

            return null;
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "writePixmapRegion fail " + key, e);

            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignored) {
                }
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Converts a whole pixmap to an ARGB Bitmap, inverts the color channels when asked (alpha is
     * kept) and rotates it clockwise by the given degrees. It saves JPEG, or PNG when JPEG fails.
     * The rotation is normalized into 0–359, so −90 becomes 270.
     */
    private static File writePixmapViaAndroidBitmap(
        Pixmap pixmap,
        File jpeg,
        File png,
        boolean nightMode,
        int flexText,
        String key) {
        if (pixmap == null) {
            return null;
        }

        Bitmap b = null;
        Bitmap out = null;
        FileOutputStream fos = null;

        try {
            byte[] samples = pixmap.getSamples();
            if (samples == null || samples.length == 0) {
                return null;
            }

            int width = pixmap.getWidth();
            int height = pixmap.getHeight();
            int n = Math.max(1, pixmap.getNumberOfComponents());
            int stride = pixmap.getStride();
            boolean hasAlpha = pixmap.getAlpha();

            if (width <= 0 || height <= 0 || stride < width) {
                return null;
            }

            int[] argb = new int[width * height];

            for (int y = 0; y < height; y++) {
                int srcRow = y * stride;
                int dstRow = y * width;

                for (int x = 0; x < width; x++) {
                    int idx = srcRow + x * n;
                    if (idx >= samples.length) {
                        continue;
                    }

                    int r = samples[idx] & 0xff;
                    int g = r;
                    int bl = r;

                    if (n > 1 && idx + 1 < samples.length) {
                        g = samples[idx + 1] & 0xff;
                    }

                    if (n > 2 && idx + 2 < samples.length) {
                        bl = samples[idx + 2] & 0xff;
                    }

                    int a = 255;
                    if (hasAlpha && n > 3 && idx + n - 1 < samples.length) {
                        a = samples[idx + n - 1] & 0xff;
                    }

                    if (nightMode) {
                        r = 255 - r;
                        g = 255 - g;
                        bl = 255 - bl;
                    }

                    argb[dstRow + x] = (a << 24) | (r << 16) | (g << 8) | bl;
                }
            }

            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.setPixels(argb, 0, width, 0, 0, width, height);

            int rot = flexText % 360;
            if (rot < 0) {
                rot += 360;
            }

            Bitmap toSave = b;

            if (rot != 0) {
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                matrix.postRotate(rot);

                // The rotated copy is made with filtering. The original and the copy are recycled
                // separately in finally.
                out = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
                if (out != null) {
                    toSave = out;
                }
            }

            fos = new FileOutputStream(jpeg);

            boolean jpegOk = toSave.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            if (jpegOk) {
                fos.flush();

                if (jpeg.isFile() && jpeg.length() > 0L) {
                    Log.i("PdfDirectBookLoader",
                        "bitmap saved " + key
                            + " bytes=" + jpeg.length()
                            + " w=" + toSave.getWidth()
                            + " h=" + toSave.getHeight()
                            + " invert=" + nightMode
                            + " rot=" + rot);

                    return jpeg;
                }
            }

            fos.close();

            fos = null;
            fos = new FileOutputStream(png);

            boolean pngOk = toSave.compress(Bitmap.CompressFormat.PNG, 100, fos);
            if (pngOk) {
                fos.flush();

                if (png.isFile() && png.length() > 0L) {
                    Log.i("PdfDirectBookLoader",
                        "bitmap saved png " + key
                            + " bytes=" + png.length()
                            + " invert=" + nightMode
                            + " rot=" + rot);

                    return png;
                }
            }

            return null;
        } catch (Throwable e) {
            Log.w("PdfDirectBookLoader", "writePixmapViaAndroidBitmap fail " + key, e);

            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignored) {
                }
            }

            if (out != null && out != b && !out.isRecycled()) {
                out.recycle();
            }

            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
    }

    /**
     * Detects the alignment of a short single-line paragraph: 2 for right,
     * 3 for centered, 0 otherwise.
     */
    static int detectParagraphAlign(List<LineInfo> lines, float frameLeft, float frameRight,
                                           float clipLeft, float clipRight) {
        // Right alignment may match either the frame or the clip bounds; centering is tested only
        // against the frame. Paragraphs of several lines, or lines over 28 characters, get 0.
        if (lines == null || lines.isEmpty()) return 0;
        if (lines.size() != 1) return 0;
        LineInfo line = lines.get(0);
        String text = line != null && line.text != null ? line.text.trim() : "";
        if (text.isEmpty() || text.length() > 28) return 0;

        if (isRightAlignedLine(line, frameLeft, frameRight)
            || isRightAlignedLine(line, clipLeft, clipRight)) {
            return 2;
        }
        if (isCenteredLine(line, frameLeft, frameRight)) return 3;
        return 0;
    }


    /**
     * Needs at least one recorded image box as well.
     */
    static boolean shouldCompositeImageRegion(PageFeed feed) {
        if (feed == null || feed.imageBBoxes == null || feed.imageBBoxes.isEmpty()) {
            return false;
        }
        return shouldCompositeImageRegion(feed.imageBlocksSeen, countFeedTextChars(feed));
    }

    /**
     * Only the text, the second argument and the last two reach shouldDropPdfSectionHeaderLine, as
     * text, y, page top and page bottom. PageFeed passes the line's baseline and the page's top
     * and bottom in those places.
     */
    public static boolean shouldDropPdfRunningHeaderLine(String lineText, float boxX0, float boxX1, String repeatedHeaderTitle, float contentLeftX, float contentRightX) {
        return shouldDropPdfSectionHeaderLine(lineText, boxX0, contentLeftX, contentRightX);
    }

    /**
     * Opens a book, closing any previous session first. A valid cache is replayed into the native
     * book. If the cache covers every page the session is marked fromFullCache and no document is
     * opened; otherwise the document is opened and new events are appended to the same events.tsv.
     * Without a usable cache the directory is cleared and a first chunk of up to 10 pages is
     * extracted. An extraction failure closes the session and deletes the events and meta files.
     */
    public static synchronized LoadResult loadWithStats(String pdfPath, long nativeBookPtr) {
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
            // A replay that produced nothing, or a partial cache whose document could not be
            // reopened, continues below: the events and meta are deleted and the book is rebuilt.
            if (emitted > 0) {
                Session s = new Session(pdfPath, pdf, imgDir);
                s.emitted = emitted;
                s.printedPageNumbers.addAll(replayPrintedPages);
                s.nextPage = cachedPageCount;
                if (cachedPageCount >= totalPageCount && totalPageCount > 0) {
                    // 缓存已覆盖整本：无需再打开文档
                    s.fromFullCache = true;
                    s.pageCount = totalPageCount;
                    sSession = s;
                    return new LoadResult(true, true, false, wall, totalPageCount, totalPageCount, emitted, 0, 0,
                            imgDir.getAbsolutePath(), null);
                }
                // Images of the pages still to load are numbered on from those already cached.
                s.imageIndex = lastCachedImageIndex(imgDir);
                // Section numbering continues after the sections already cached.
                s.endOfSectionCount = countCachedSectionEnds(imgDir);
                try {
                    // 部分缓存：打开文档，后续页追加写入同一个 events.tsv
                    s.doc = Document.openDocument(pdfPath);
                    // The live page count from the document is preferred over the cached total.
                    s.pageCount = (s.doc != null) ? s.doc.countPages() : totalPageCount;
                    // Opened in append mode so the replayed records stay and records for new pages
                    // follow them.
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
            // Opened without append, which truncates any earlier events file.
            s.cacheWriter = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(new File(imgDir, "events.tsv")),
                            StandardCharsets.UTF_8));
            sSession = s;
            Log.i("PdfDirectBookLoader", "load start pages=" + s.pageCount + " chunk=" + chunk + " imgDir=" + imgDir.getAbsolutePath()
                    + " path=" + pdfPath);
            LoadResult chunkRes = loadChunkRangeLocked(nativeBookPtr, 0, Math.min(chunk, s.pageCount));
            long wall = System.currentTimeMillis() - t0;
            boolean more = hasMorePages();
            Log.i("PdfDirectBookLoader", "load first-chunk done " + chunkRes + " hasMore=" + more + " wallMs=" + wall);
            return new LoadResult(chunkRes.ok, false, more, wall, s.pageCount, s.nextPage, s.emitted,
                    s.images, s.imageBlocksSeen, imgDir.getAbsolutePath(), chunkRes.error);
        } catch (Throwable t) {
            Log.e("PdfDirectBookLoader", "load failed path=" + pdfPath, t);
            closeSessionLocked();
            deleteQuietly(new File(imgDir, "events.tsv"));
            deleteQuietly(new File(imgDir, "cache.meta"));
            return new LoadResult(false, false, false, System.currentTimeMillis() - t0, 0, 0, 0, 0, 0,
                    imgDir.getAbsolutePath(), t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Merges with an image box but with no page top or bottom.
     */
    private static List<PdfDirectBookLoader.ParaInfo> mergeLinesToParagraphInfos(List<LineInfo> lines, float bodyLeft,
                                                                                 float bodyRight, float[] imageBounds) {
        return mergeLinesToParagraphInfos(lines, bodyLeft, bodyRight, 0f, 0f, imageBounds);
    }

    /**
     * Renders the whole page at the same scale as renderWholePageImage, then crops the padded box
     * out of the pixmap and saves it as region plus the four-digit number. The box is normalized,
     * padded and clipped to the page in PDF points first. Anything under 2 pt or 2 px across gives
     * null.
     */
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
            pix = page.toPixmap(new Matrix(pageScale), ColorSpace.DeviceRGB, false);
            if (pix == null || pix.getWidth() <= 0 || pix.getHeight() <= 0) {
                return null;
            }
            // 区域坐标按缩放比换算为像素，再减去 Pixmap 原点偏移
            int ox = pix.getX();
            int oy = pix.getY();
            int pw = pix.getWidth();
            int ph = pix.getHeight();
            // Example at scale 1.815: a padded box from y 94 to 306 maps to pixel rows
            // floor(170.6) = 170 to ceil(555.4) = 556, less the pixmap origin.
            int x0 = clampInt((int) Math.floor(ux0 * pageScale) - ox, 0, pw);
            int y0 = clampInt((int) Math.floor(uy0 * pageScale) - oy, 0, ph);
            int x1 = clampInt((int) Math.ceil(ux1 * pageScale) - ox, 0, pw);
            int y1 = clampInt((int) Math.ceil(uy1 * pageScale) - oy, 0, ph);
            if (x1 - x0 < 2 || y1 - y0 < 2) {
                return null;
            }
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
                // Lines shorter than three characters, or without a tab after the type letter,
                // have an empty payload.
                if (line.length() >= 3 && line.charAt(1) == '\t') {
                    payload = unescapeCache(line.substring(2));
                }

                if (t == 'P') {
                    if (payload.isEmpty()) {
                        continue;
                    }
                    // A P payload that starts with an integer and a tab carries its alignment.
                    // Without one the text is replayed with alignment 0, which is resolved the
                    // same way as for a new paragraph.
                    int pa = 0;
                    int tab = payload.indexOf('\t');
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
                    if (nativeBookPtr != 0L) {
                        nativeEmitParagraph(nativeBookPtr, payload, replayPa);
                    }
                } else if (t == 'E') {
                    if (nativeBookPtr != 0L) {
                        nativeEndPage(nativeBookPtr);
                    }
                    // Break and page-number records are not counted in the returned total; only
                    // paragraphs and images are.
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
            // A read error returns 0, which loadWithStats treats as a broken cache.
            Log.e("PdfDirectBookLoader", "replayCache failed", t);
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

    /**
     * Decides whether the next line starts a new paragraph; rules are tested in order and the
     * first decisive one wins. List items, bare 第 N 章 lines, rules, a switch to or from a heading,
     * an attribution, consecutive TOC entries and a switch to or from a running header always
     * break. After those, a line with no visible characters never breaks, and spacing and
     * punctuation decide the rest.
     */
    static boolean shouldParagraphBreak(LineInfo a, LineInfo b, float maxCx1, float refTextLeft,
                                        float[] imageBounds) {
        if (a == null || b == null) {
            return false;
        }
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
        if (a.lastChar == 0 || b.firstChar == 0) {
            return false;
        }
        // fz is the larger first-glyph size, and gaps are measured against it. With 10 pt text, a
        // baseline gap over 16 pt (1.6 × fz) counts as large.
        float fz = Math.max(a.firstSize, b.firstSize);
        if (fz < 0.5f) {
            fz = 1.0f;
        }
        float dy = b.baseline - a.baseline;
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
        float indEps = Math.max(2.0f, 0.55f * fz);
        if (Math.abs(a.baseline - b.baseline) > indEps && maxCx1 > 1f && aw < 0.8f * maxCx1) {
            return true;
        }
        // Interior punctuation is tested before the gap rule, so it can keep a widely spaced pair
        // together.
        if (shouldJoinByInteriorPunctuation(a.text, b.text)) {
            return false;
        }
        if (dy > yEps) {
            return true;
        }
        // A CJK ideograph followed by a line starting with a Latin letter breaks regardless of
        // spacing; the reverse needs a gap over 1.15 × fz.
        if (isCjkIdeograph(a.lastChar) && isLatinLetter(b.firstChar)) {
            return true;
        }
        if (isLatinLetter(a.lastChar) && isCjkIdeograph(b.firstChar) && dy > 1.15f * fz) {
            return true;
        }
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
        if (ta.length() > 0 && ta.length() <= 16
                && isCjk(a.lastChar) && (isLatinLetter(b.firstChar) || isCjk(b.firstChar))) {
            if (dy > fz * 1.1f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads pages from nextPage for chunk pages, at least one and clipped to the book. At the end
     * of the book it returns ok with no more pages. Without a session, or for a fully cached book,
     * it returns a failure.
     */
    public static synchronized LoadResult loadNextChunk(long nativeBookPtr, int chunk) {
        if (sSession == null || sSession.fromFullCache) {
            return new LoadResult(false, false, false, 0L, 0, 0, 0, 0, 0, null, "no session");
        }
        if (sSession.nextPage >= sSession.pageCount) {
            return new LoadResult(true, false, false,
                    0L, sSession.pageCount, sSession.nextPage, sSession.emitted, sSession.images,
                    sSession.imageBlocksSeen, sSession.imgDir.getAbsolutePath(), null);
        }
        long t0 = System.currentTimeMillis();
        int a = sSession.nextPage;
        int b = Math.min(a + Math.max(1, chunk), sSession.pageCount);
        LoadResult r = loadChunkRangeLocked(nativeBookPtr, a, b);
        long wall = System.currentTimeMillis() - t0;
        boolean more = hasMorePages();
        Log.i("PdfDirectBookLoader", "loadNextChunk from=" + a + " to=" + b + " " + r + " hasMore=" + more + " wallMs=" + wall);
        return new LoadResult(r.ok, false, more, wall, sSession.pageCount, sSession.nextPage, sSession.emitted,
                sSession.images, sSession.imageBlocksSeen, sSession.imgDir.getAbsolutePath(), r.error);
    }

    /**
     * Merges lines into paragraphs after sorting the list in place. Each line is normalized and
     * either joined to the current paragraph with appendJoined or, when shouldParagraphBreak says
     * so, starts a new one; finished paragraphs go through flushParaInfo. Breaking uses the widest
     * line width and the leftmost first x as references. The given left and right become the text
     * frame only when right exceeds left by more than 1 pt.
     */
    private static List<PdfDirectBookLoader.ParaInfo> mergeLinesToParagraphInfos(List<LineInfo> lines,
                                                                                 float bodyLeft, float cx,
                                                                                 float lineTop, float lineBottom,
                                                                                 float[] imageBounds) {
        ArrayList<ParaInfo> out = new ArrayList<ParaInfo>();
        if (lines.isEmpty()) {
            return out;
        }
        Collections.sort(lines, PdfDirectBookLoader::comparePdfLineReadingOrder);
        float page0Cx1 = 0;
        float page0Cx0 = Float.MAX_VALUE;
        float pageRight = 0f;
        // One pass finds the widest line, the leftmost first glyph and the rightmost line end.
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
            // Lines that normalize to nothing are skipped and never become prev, so they cannot
            // split a paragraph.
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
            return 8;
        }
        int tocIndent = tocIndentLevel(pdfTocEntryHead(t));

        // Entries whose numbering gives level 0 are indented by position: 10 to 30 pt right of the
        // reference edge gives 1, and 30 or more gives 2. A 第…章 entry 15 pt in therefore gets
        // align 9.
        if (tocIndent == 0) {
            float ind = Math.max(0f, rawX0 - refTextLeft);
            if (ind >= 30f) {
                tocIndent = 2;
            } else if (ind >= 10f) {
                tocIndent = 1;
            }
        }
        return 8 + tocIndent;
    }


    /**
     * Outcome of a load step: success, cache hit and more-pages flags, elapsed time, page counts,
     * events and images emitted, image blocks seen, the cache directory and an error text that is
     * null on success.
     */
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

    /**
     * Public line record for merging text that did not come from a page walk. First and last
     * visible code points are derived later by toLineInfo.
     */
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

        /**
         * Places the line at x 72 with its width estimated as 0.6 × font size per char, so 'Hello'
         * at 10 pt spans 72 to 102.
         */
        public static PdfLine of(String text, float baseline, float fontSize) {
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
                if (pl == null || pl.text == null) continue;
                lines.add(toLineInfo(pl));
            }
        }
        // Hands its four numbers, in order, to the six-argument merge as frame left, frame right,
        // top and bottom.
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
        // The bounds go to the merge as its image box.
        return mergeLinesToParagraphInfos(lines, recordLineWidth, avgChars, bounds);
    }

    /** Collects the lines, images and rules of one page from MuPDF's structured text. */
    private static final class PageFeed implements StructuredTextWalker {
        /**
         * Union of every region rendered on this page. It stops nearby captions from being
         * rendered again and keeps paragraphs together across gaps inside it.
         */
        float[] compositeImageUnion;
        /**
         * Set once a rotated image is seen on the page; from then on no image of the page is saved
         * on its own.
         */
        boolean hasRotatedImage;
        /**
         * Every image block seen, including those too small or too large to be saved on their own.
         */
        int imageBlocksSeen;
        int imagesSaved;
        /**
         * State of the line being collected, filled by onChar and turned into a LineInfo by
         * flushPendingLine.
         */
        private float lineBaseline;
        private Rect lineBbox;
        private StringBuilder lineChars;
        private int lineFirstChar;
        private float lineFirstSize;
        private float lineFirstX;
        private String lineFontName;
        private boolean lineHasChar;
        private int lineLastChar;
        /**
         * Set once an image covers at least 82% of the page area; like the rotation flag it stops
         * individual saves for the rest of the page.
         */
        boolean nearFullPageImage;
        /**
         * Printed page number of this page, taken from the lowest page-number line; null when
         * there is none.
         */
        String pageNumber;
        final List<float[]> imageBBoxes = new ArrayList<>();
        /**
         * Thin, wide vector boxes {x0, y0, x1, y1} that serve as table rules.
         */
        final List<float[]> horizontalLines = new ArrayList<>();
        final List<LineInfo> lines = new ArrayList<>();
        final List<ImageInfo> images = new ArrayList<>();
        final File imgDir;
        /**
         * Starts from the session's counter; each saved image increments it before naming its
         * file.
         */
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

        /**
         * Each new line first flushes the previous one, then resets every per-line field.
         * lineFirstSize starts at 1 until a visible character arrives.
         */
        @Override
        public void beginLine(Rect lineBbox, int wmode, Point dir) {
            flushPendingLine();
            lineChars = new StringBuilder();
            this.lineBbox = lineBbox;
            lineHasChar = false;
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
            // A line is dropped when its baseline lies between the box's top and bottom and its
            // horizontal extent overlaps the box at all.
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
                    float lineLeft = Math.min(line.x0, line.firstX);
                    float lineRight = Math.max(line.x1, lineLeft);
                    float baseline = line.baseline;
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
            LineInfo pageNumberLine = null;
            for (LineInfo line : lines) {
                if (line == null || PdfDirectBookLoader.shouldDropPdfRunningHeaderLine(line.text, line.baseline,
                        line.firstSize, line.fontName, pageTop, pageBottom)) {
                    continue;
                }
                if (PdfDirectBookLoader.shouldDropPdfPageNumberLine(line.text, line.baseline, line.x0, line.x1,
                        line.firstX, pageLeft, pageRight, pageTop, pageBottom)) {
                    // Among several page-number lines the lowest baseline wins. Within 0.5 pt of
                    // each other, the one reaching further right wins.
                    if (pageNumberLine != null) {
                        float baseline = line.baseline;
                        float prevBaseline = pageNumberLine.baseline;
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
                    // The chosen text is kept only if it is still 1–4 digits after normalization.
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

        /**
         * Turns the collected characters into a LineInfo when the line had a visible character and
         * its first glyph is at least 4 pt; smaller and blank lines are discarded. A second call
         * adds nothing because lineChars is cleared first.
         */
        void flushPendingLine() {
            StringBuilder lineChars = this.lineChars;
            if (lineChars != null) {
                String raw = lineChars.toString();
                this.lineChars = null;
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

        /**
         * True when a saved image's top lies within 90 pt of the caption, or the caption lies
         * between 6 pt above and 48 pt below the composite union.
         */
        boolean hasCompositeNearCaption(float captionY) {
            for (ImageInfo info : images) {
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

        /**
         * Newlines and carriage returns are ignored. The first visible character fixes the line's
         * first x, font size (1 when 0.5 or less), baseline (origin y, else the line box bottom)
         * and first code point. Each visible character updates the last code point. A bold face
         * name replaces an earlier font name, so a line with any bold glyph reports a bold font.
         */
        @Override
        public void onChar(int c, Point origin, Font font, float size, Quad quad) {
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

        /**
         * Records every image box, then decides whether this image is saved on its own. A box
         * covering 82% of the page or a rotated placement sets the page flags. Only the first
         * block of a page, under 20% of the page area, can be saved individually. When page bounds
         * are zero, every image fails the area test and none is saved on its own.
         */
        @Override
        public void onImageBlock(Rect bbox, Matrix ctm, Image image) {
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
                    // Skipped as tiny only when both the placed size and the pixel size fall below
                    // 48 in some dimension.
                    if (!(width >= 48.0F && height >= 48.0F) && !(pixelWidth >= 48 && pixelHeight >= 48)) {
                        Log.i("PdfDirectBookLoader",
                                "skip tiny image bw=" + width + " bh=" + height + " px=" + pixelWidth + "x"
                                + pixelHeight);
                        return;
                    }
                    // The counter advances before naming, so the first saved image of a new book
                    // is img0001.
                    String name = String.format("img%04d", ++imageIndex);
                    File file = PdfDirectBookLoader.saveImageToFile(image, ctm, new File(imgDir, name + ".jpg"),
                            new File(imgDir, name + ".png"), name);
                    if (file != null) {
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

        /**
         * Replaces all individually saved images with the one composite file at the box's top and
         * extends the composite union. With no path or box the page ends up with no images.
         */
        void replaceImagesWithComposite(float[] bbox, String path) {
            images.clear();
            imagesSaved = 0;
            if (path != null && !path.isEmpty() && bbox != null && bbox.length >= 4) {
                images.add(new ImageInfo(bbox[1], path));
                imagesSaved = 1;
                mergeCompositeImageUnion(bbox);
            }
        }

        /**
         * Bounding box of every recorded image box, including those not saved. Returns null when
         * there are none or the result has no area.
         */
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

    /**
     * Space, tab, no-break space, ideographic space, en, em, thin and hair spaces, and the
     * zero-width space, word joiner and BOM all count; newlines do not.
     */
    private static boolean isSpace(int c) {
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

    /** Spaces (see isSpace), other whitespace and control characters: nothing visible. */
    static boolean isBlankChar(int c) {
        return isSpace(c) || Character.isWhitespace(c) || Character.isISOControl(c);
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
        writeCacheMeta(cacheDir, pdfFile, session != null ? session.nextPage : 0,
                session != null ? session.pageCount : 0);
    }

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
        return align == 3 && !keepAlign ? 0 : align;
    }

    private static native void nativeEmitImage(long writerPtr, String path);

    private static native void nativeEmitParagraph(long writerPtr, String text, int align);

    private static native void nativeEndPage(long writerPtr);
}
