package org.geometerplus.fbreader.formats;

import android.util.Log;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Page;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.geometerplus.fbreader.bookmodel.BookModel;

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
	private static boolean sChunkInFlight;

	/** 当前会话的 pdf 路径。 */
	public static synchronized String activePdfPath() {
		return sSession == null ? null : sSession.pdfPath;
	}

	/**
	 * Joins a line fragment onto a paragraph. A trailing '-' before a letter is removed, so
	 * "inter-" + "national" becomes "international". Letters or digits on both sides, or CJK on
	 * either side, join with no space, so "abc" + "123" gives "abc123". Any other pair gets one
	 * space. Once the buffer has text, piece must be non-empty.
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
		final int prevCp = paraBuf.codePointBefore(paraBuf.length());
		final int nextCp = piece.codePointAt(0);
		// 西文 / 数字相邻：不补空格
		if (isIdentChar(prevCp) && isIdentChar(nextCp)) {
			paraBuf.append(piece);
			return;
		}
		if (isCjk(prevCp) && isCjk(nextCp)) {
			paraBuf.append(piece);
			return;
		}
		if (isCjk(prevCp) || isCjk(nextCp)) {
			paraBuf.append(piece);
			return;
		}
		paraBuf.append(' ');
		paraBuf.append(piece);
	}

	public static int appendPagesForSearch(BookModel bookModel, int pages) {
		if (bookModel == null) {
			return -1;
		}
		// Waits up to 30 s for any chunk already loading. Returns -1 for a null model and 0 when
		// every page is loaded.
		waitChunkIdle(30000L);
		if (!hasMorePages()) {
			return 0;
		}
		// The override is thread-local and at least 1 page. It is removed in finally so later
		// chunk loads on this thread use the default size.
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

	public static void applyPrintedPageNumberRecord(List<String> out, int pageIndex, String printed) {
		if (out == null || pageIndex < 0 || printed == null || printed.isEmpty()) {
			return;
		}
		// Pads with nulls so any page index can be written. Null or empty labels are ignored.
		while (out.size() <= pageIndex) {
			out.add(null);
		}
		out.set(pageIndex, printed);
	}

	/**
	 * Changes whenever CACHE_VERSION, the file size or the modification time changes; a mismatch
	 * means the cache cannot be reused.
	 */
	private static String buildCacheFingerprint(File pdfFile) {
		return CACHE_VERSION + "|" + pdfFile.length() + "|" + pdfFile.lastModified();
	}

	/**
	 * Produces a space followed by ". " repeated dots times; 3 gives " . . . ", which is seven
	 * characters.
	 */
	static String buildTocLeader(int dots) {
		final StringBuilder out = new StringBuilder(dots * 2 + 1);
		out.append(' ');
		for (int d = 0; d < dots; d++) {
			out.append(". ");
		}
		return out.toString();
	}

	public static final class ParaInfo {
		public final String text;
		public final int align;
		/** 段首行 baseline Y，无法估算时为 0。 */
		public final float baselineY;

		public ParaInfo(String text, int align) {
			this(text, align, 0f);
		}

		public ParaInfo(String text, int align, float baselineY) {
			this.text = text;
			this.align = align;
			this.baselineY = baselineY;
		}
	}

	public static final int ALIGN_CENTER = 3;
	public static final int ALIGN_HEADING = 6;
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_RIGHT_HEADING = 7;
	public static final int ALIGN_TOC_FILL = 8;
	public static final int ALIGN_UNDEFINED = 0;

	private static final String CACHE_EVENTS = "events.tsv";

	private static final String CACHE_META = "cache.meta";
	/**
	 * Part of the cache fingerprint. Changing it invalidates every existing cache.
	 */
	private static final String CACHE_VERSION = "direct-v66-incremental-cache";
	static final String CHAPTER_TITLE_RULE = "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014";

	public static final int CHUNK_PAGES = 10;

	public static synchronized void clearAllDirectCache() {
		closeSessionLocked();
		final String root = Logger.cacheRootPath();
		// Falls back to java.io.tmpdir when the cache root is null or blank.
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
		clearDirContents(resolveImageDir(pdfPath));
	}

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

	private static void closeDocAndWriterLocked() {
		if (sSession == null) {
			return;
		}
		// The fields are nulled even when close or destroy throws, so a second call never closes
		// them again.
		if (sSession.cacheWriter != null) {
			try {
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

	private static void closeSessionLocked() {
		closeDocAndWriterLocked();
		sSession = null;
		// Clearing the flag keeps waitChunkIdle from blocking on a session that no longer exists.
		sChunkInFlight = false;
	}

	static String collapseCjkGaps(String text) {
		return normalizePdfText(text);
	}

	/**
	 * Runs of three or more leader characters become one '…' with spaces around it, so
	 * "Intro.....12" becomes "Intro … 12". Shorter runs are written back as that many '.'. A run
	 * at the end gets no trailing space. A null input returns "".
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
	 * Uses the same threshold of three consecutive leader characters as collapsePdfTocLeaders, so
	 * the two always agree.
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
	 * Counts every leader character from start onward, not only consecutive ones. A start equal to
	 * the length returns 0.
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

	private static int countUnclosedParens(String s) {
		int depth = 0;
		for (int i = 0; i < s.length(); ) {
			final int cp = s.codePointAt(i);
			i += Character.charCount(cp);
			// Counts both ASCII and full-width parentheses. Closers with no opener are ignored, so
			// ")(" gives 1.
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
		// At least three elements are needed: anchor, skipped line, body.
		if (elements == null || elements.size() < 3) {
			return false;
		}
		boolean changed = false;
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
				if (skipRun > 0 && shouldStitchAcrossPdfPage(anchor.text, next.text)) {
					String merged = stitchPdfPageParagraphs(anchor.text, next.text);
					int align = next.align != ALIGN_UNDEFINED ? next.align : anchor.align;
					align = resolveBodyParagraphAlign(align, merged);
					elements.set(j, PageElement.text(next.y, merged, align));
					elements.remove(i);
					i--;
					changed = true;
				}
				break;
			}
		}
		return changed;
	}

	public static List<String> coalesceCodeAcrossHeadingSkipsTexts(List<String> paragraphTexts) {
		final ArrayList<PageElement> elements = new ArrayList<>();
		if (paragraphTexts != null) {
			for (int i = 0; i < paragraphTexts.size(); i++) {
				final String t = paragraphTexts.get(i);
				// The list index serves as y so the original order is kept. Section-number titles
				// and horizontal rules are tagged ALIGN_HEADING; null texts are dropped from the
				// result.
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
		// Baselines closer than this tolerance count as one row and are ordered by x instead. The
		// tolerance is 0.55 × the larger first-glyph size, never below 2 pt. For example, 12 pt
		// text gives 6.6 pt and 2 pt text gives 2 pt. Null lines sort first.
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

	private static void compositeVectorFigureCaptions(
			final Page page,
			final PageFeed feed,
			final Session session,
			final int pageIndex) {
		if (page == null || feed == null || session == null || feed.lines.isEmpty()) {
			return;
		}
		final ArrayList<LineInfo> captions = new ArrayList<>();
		for (LineInfo ln : feed.lines) {
			if (ln != null && isPdfFigureCaptionLine(ln.text)) {
				captions.add(ln);
			}
		}
		for (LineInfo cap : captions) {
			if (feed.hasCompositeNearCaption(cap.baseline)) {
				continue;
			}
			final float[] union = estimateVectorFigureUnion(feed, cap);
			if (union == null) {
				continue;
			}
			// imageIndex advances only after a successful render, so failed regions leave no gap
			// in file numbering.
			final File out = renderPageRegionImage(page, session.imgDir, session.imageIndex + 1, union);
			if (out == null) {
				continue;
			}
			session.imageIndex++;
			feed.dropTextInsideImageUnion(union);
			feed.images.add(new ImageInfo(union[1], out.getAbsolutePath()));
			feed.imagesSaved++;
			// Recording the union makes hasCompositeNearCaption skip later captions that fall
			// inside this figure.
			feed.mergeCompositeImageUnion(union);
			Log.i(TAG, "vector figure render pdfPage=" + pageIndex + " file=" + out.getName()
					+ " caption=" + cap.text.trim()
					+ " box=[" + union[0] + "," + union[1] + "," + union[2] + "," + union[3] + "]");
		}
	}

	private static void compositeVectorTableCaptions(
			final Page page,
			final PageFeed feed,
			final Session session,
			final int pageIndex) {
		if (page == null || feed == null || session == null || feed.lines.isEmpty()) {
			return;
		}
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
			for (float[] slice : slices) {
				final File out = renderPageRegionImage(
						page, session.imgDir, session.imageIndex + 1, slice, 3.0f, 0.5f);
				if (out == null) {
					continue;
				}
				session.imageIndex++;
				feed.images.add(new ImageInfo(slice[1], out.getAbsolutePath()));
				feed.imagesSaved++;
				// The union covers only the slices that rendered. Text is dropped from a widened
				// copy of it.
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

	private static boolean elementsWouldBeEmptyWithout(List<PageElement> elements, int excludeIndex) {
		if (elements == null || elements.isEmpty()) {
			return true;
		}
		for (int i = 0; i < elements.size(); i++) {
			if (i == excludeIndex) {
				continue;
			}
			final PageElement e = elements.get(i);
			// Null entries and entries with neither text nor image do not count as content.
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
		// Lists shorter than two are returned unchanged, so a single empty paragraph is not
		// dropped.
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
				// Only short keys of up to 24 characters count as duplicate titles.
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

	private static void deleteQuietly(File f) {
		if (f == null || !f.exists()) {
			return;
		}
		// Children are deleted first because File.delete fails on a non-empty directory.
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

	static int detectParagraphAlign(List<LineInfo> lines, float right, float center) {
		return detectParagraphAlign(lines, right, center, right, center);
	}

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
	 * Built with the same count as TOC_LEADER_MAX_DOTS.
	 */
	static final String TOC_LEADER = buildTocLeader(20);

	/**
	 * Page-count override for the current thread only; null means the default chunk size.
	 */
	private static final ThreadLocal<Integer> sLoadPagesOverride = new ThreadLocal<Integer>();

	private static Session sSession;

	private PdfDirectBookLoader() {
	}

	private static final class Session {
		final String pdfPath;

		final File pdfFile;

		final File imgDir;

		Document doc;

		int pageCount;

		int nextPage;

		boolean deferredEndOfSection;

		String deferredPageNumber;

		int images;

		int imageIndex;

		int imageBlocksSeen;

		/** pageIndex → 印刷页码（null=无） */
		final ArrayList<String> printedPageNumbers = new ArrayList<String>();

		int emitted;

		boolean fromFullCache;

		int endOfSectionCount;

		float peakScreensPerPdfPage;

		BufferedWriter cacheWriter;

		String pendingParagraphText;

		String pendingPrintedPageNumber;
		/** 待续段落的对齐方式。 */
		int pendingParagraphAlign = ALIGN_UNDEFINED;

		Session(String pdfPath, File pdfFile, File imgDir) {
			this.pdfPath = pdfPath;
			this.pdfFile = pdfFile;
			this.imgDir = imgDir;
		}
	}

}
