package org.geometerplus.fbreader.formats;
import android.util.Log;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Pixmap;
import com.artifex.mupdf.fitz.StructuredText;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PdfDirectBookLoader {
	private static Session sSession;
	private static final ThreadLocal<Integer> sLoadPagesOverride = new ThreadLocal<>();

	private static final class Session {
		final String pdfPath;
		final File pdfFile;
		final File imgDir;
		final ArrayList<String> printedPageNumbers = new ArrayList<>();

		Document doc;
		BufferedWriter cacheWriter;
		int pageCount;
		int nextPage;
		int emitted;
		int images;
		int imageIndex;
		int imageBlocksSeen;
		boolean fromFullCache;

		Session(String pdfPath, File pdfFile, File imgDir) {
			this.pdfPath = pdfPath;
			this.pdfFile = pdfFile;
			this.imgDir = imgDir;
		}
		String deferredPageNumber;
		boolean deferredEndOfSection;
		int endOfSectionCount;
		float peakScreensPerPdfPage;
		String pendingParagraphText;
		int pendingParagraphAlign;
		String pendingPrintedPageNumber;
	}

	public static final class ParaInfo {
		public final String text;
		public final int align;
		public final float baselineY;

		public ParaInfo(String text, int align) {
			this(text, align, 0);
		}

		public ParaInfo(String text, int align, float baselineY) {
			this.text = text;
			this.align = align;
			this.baselineY = baselineY;
		}
	}

	private static final class LineInfo {
		final String text;
		final float x0;
		final float x1;
		/** 首 glyph 左沿 x。 */
		final float firstX;
		/** 行内首 glyph 字号。 */
		final float firstSize;
		/** 本行基线 y。 */
		final float baseline;
		/** 本行首 glyph 的 char 序号。 */
		final int firstChar;
		/** 本行末 glyph 的 char 序号。 */
		final int lastChar;
		/** 首 glyph 所属字体名；未知为 null。 */
		final String fontName;

		LineInfo(String text, float x0, float x1,
				float firstX, float firstSize, float baseline,
				int firstChar, int lastChar) {
			this(text, x0, x1, firstX, firstSize, baseline, firstChar, lastChar, null);
		}

		LineInfo(String text, float x0, float x1,
				float firstX, float firstSize, float baseline,
				int firstChar, int lastChar, String fontName) {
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
	 * 本行是否右对齐：行宽不超过栏宽的 55%，右侧空白不超过 15%，左侧空白至少 20% 且大于右侧空白的两倍。
	 */
	static boolean isRightAlignedLine(LineInfo line, float left, float right) {
		if (line == null) {
			return false;
		}
		float w = right - left;
		// Columns narrower than 10 units, including left and right both 0, never count as
		// right-aligned.
		if (w < 10) {
			return false;
		}
		float mi = Math.min(line.x0, line.firstX);
		// A line is at least 1 unit wide, so a zero-width line is measured as 1.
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
		// Example: column 0–500 and a line spanning 300–480 gives width 180 (≤275), right gap 20
		// (≤75), left gap 300 (≥100 and >40), so it is right-aligned.
		return left1 > 2f * right1;
	}

	static boolean isSentenceEndBoundary(String text, int charStart, int endCodePoint,
			int charEnd, int nextCodePoint) {
		if (!isSentenceEnd(endCodePoint)) {
			return false;
		}
		// Only ASCII and full-width periods need context; every other sentence-end mark is a
		// boundary on its own.
		if (endCodePoint != '.' && endCodePoint != '．') {
			return true;
		}
		// A next code point of 0 means there is no following character.
		if (nextCodePoint == 0 || charEnd >= text.length()) {
			return true;
		}
		int followingCodePoint = text.codePointAt(charEnd);
		// A period with ASCII letters or digits on both following positions, as in "3.14", is not
		// a sentence end.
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

	static boolean lineEndsWithBodyPunctuation(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		int i = text.length();
		// Trailing spaces are skipped; only the last non-space code point decides.
		while (i > 0) {
			int cp = text.codePointBefore(i);
			i -= Character.charCount(cp);
			if (!isSpace(cp)) {
				return isBodyPunctuation(cp);
			}
		}
		return false;
	}

	public static boolean load(String pdfPath, long bookptr) {
		// A zero book pointer is rejected here.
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
					// Pages whose text pass yields at most 96 characters are treated as pictures
					// and rendered whole, so the second extraction with images and vectors is
					// skipped for them.
					if (textChars <= 96) {
						// Held text from the previous page is emitted first so that it comes
						// before the page image in the stream.
						parasEmitted += flushCrossPageHoldBeforeBreak(bookptr, session);
						// Files are named from imageIndex + 1, and the index only advances once a
						// render succeeds, so a failed render reuses the same number.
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
							if (imageParas > 0) {
								session.pendingPrintedPageNumber = probe.pageNumber;
								parasEmitted += emitEndOfSection(bookptr, session, session.cacheWriter);
							}
						}
					}

					if (wholePage == null) {
						text = page.toStructuredText("preserve-images=yes,vectors=yes");
						PageFeed feed = new PageFeed(session.imgDir, session.imageIndex,
								bounds[0], bounds[1], bounds[2], bounds[3]);
						text.walk(feed);
						feed.flushPendingLine();
						feed.extractPageChromeLines();
						session.imageIndex = feed.imageIndex;
						imageBlocksSeen += feed.imageBlocksSeen;
						int pageEmitted;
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
							compositeVectorFigureCaptions(page, feed, session, pageIndex);
							compositeVectorTableCaptions(page, feed, session, pageIndex);
							pageEmitted = emitPage(bookptr, feed, session);
							imagesFound += feed.imagesSaved;
						}
						parasEmitted += pageEmitted;
						if (pageEmitted > 0) {
							String pending = session.pendingParagraphText;
							if (pending != null && !pending.isEmpty()) {
								// A paragraph still open may continue on the next page, so its
								// end-of-section break is deferred rather than emitted between its
								// halves.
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
					throw t;
				}
				if (text != null) {
					text.destroy();
				}
				page.destroy();
			}

			session.cacheWriter.flush();
			session.nextPage = to;
			session.emitted += parasEmitted;
			session.images += imagesFound;
			session.imageBlocksSeen += imageBlocksSeen;
			// Progress is recorded after every chunk, then recorded again after the final flush
			// below.
			writeCacheMeta(session.imgDir, session.pdfFile, to, session.pageCount);
			if (session.nextPage >= session.pageCount) {
				parasEmitted += flushSessionPending(bookptr, session);
				session.emitted = Math.max(session.emitted, parasEmitted);
				writeCacheMeta(session.imgDir, session.pdfFile, session.nextPage, session.pageCount);
				closeDocAndWriterLocked();
			}
			// A non-empty range counts as success even when it produced no paragraphs.
			return new LoadResult(parasEmitted > 0 || from < to, false,
					session.nextPage < session.pageCount, 0L, session.pageCount,
					session.nextPage, parasEmitted, imagesFound, imageBlocksSeen,
					session.imgDir.getAbsolutePath(), null);
		} catch (Throwable e) {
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
		// The override is per thread; without it each chunk covers 10 pages.
		Integer n = sLoadPagesOverride.get();
		return loadNextChunk(bookptr, n != null ? n.intValue() : 10);
	}

	public static boolean loadNextChunkToReader(long bookptr) {
		return loadNextChunk(bookptr).ok;
	}

	public static LoadResult loadWithStats(String pdfPath) {
		return loadWithStats(pdfPath, 0L);
	}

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
		// Samples about 2500 positions per row count, not in total: for 1000×1000, step is 400,
		// giving 3 columns per row and 3000 samples.
		int step = Math.max(1, (w * h) / 2500);
		long sum = 0L;
		int count = 0;
		int veryDark = 0;
		int veryLight = 0;
		for (int y = 0; y < h; y++) {
			int rowStart = y * stride;
			for (int x = 0; x < w; x += step) {
				int p = rowStart + x * n;
				// Skips positions whose red, green or blue byte would fall past the sample buffer.
				if (p + (n > 2 ? 2 : 0) >= samples.length) {
					continue;
				}
				int r = samples[p] & 0xFF;
				int g = n > 1 ? (samples[p + 1] & 0xFF) : r;
				int b = n > 2 ? (samples[p + 2] & 0xFF) : r;
				// Luminance uses weights 0.3, 0.6 and 0.1 in integer form, giving 0–255.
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
		// Fewer than 32 samples is too little to judge, so the image counts as not inverted.
		if (count < 32) {
			return false;
		}
		int avg = (int) (sum / count);
		if (avg >= 90) {
			return false;
		}
		// Dark must outnumber light more than two to one, exceed a third of all samples, and mid
		// tones must stay under a quarter.
		if (veryDark <= veryLight * 2) {
			return false;
		}
		if (veryDark <= count / 3) {
			return false;
		}
		int mid = count - veryDark - veryLight;
		return mid < count / 4;
	}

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
		// Names mixing CJK with any non-CJK character other than ASCII letters and space are
		// rejected; pure CJK names need 2 to 8 characters.
		if (hasCjk) {
			return !hasLatinOther && cjkCount >= 2 && cjkCount <= 8;
		}
		// A Latin name needs an uppercase letter and a space; digits and punctuation disqualify
		// it.
		return hasLatinUpper && hasSpace && !hasCjk && !hasLatinOther;
	}

	/** 本行是否像页眉候选：章节编号标题或章页眉，排除黑体大字与含句号、分号的长句。 */
	static boolean looksLikePdfRunningHeaderCandidate(LineInfo line) {
		if (line == null) {
			return false;
		}
		// Large Hei-font lines and large section-number titles are excluded so that body headings
		// are not taken for running headers.
		if (isPdfHeiFont(line.fontName) && line.firstSize >= 11.5f) {
			return false;
		}
		if (line.firstSize >= 11.5f
				&& isPdfSectionNumberTitleText(normalizePdfText(line.text != null ? line.text : "").trim())) {
			return false;
		}
		String t = normalizePdfText(line.text != null ? line.text : "").trim();
		// Only lines longer than 28 characters are tested for a full stop or semicolon.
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

	static boolean looksLikePdfTocLeader(String text) {
		if (text == null || !containsPdfTocLeader(text)) {
			return false;
		}
		// A run of six or more leader characters is enough on its own.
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
		// Otherwise the line must end in a 1–4 digit number preceded by a space or leader; a line
		// made only of digits is rejected.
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

	private static List<ParaInfo> mergeLinesToParagraphInfos(List<LineInfo> lines, float left, float right) {
		return mergeLinesToParagraphInfos(lines, left, right, 0f, 0f, null);
	}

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
				// prev is 0 until a character has been kept, so leading whitespace is never
				// dropped as a gap.
				if (j < text.length() && prev != 0) {
					int next = text.codePointAt(j);
					if (shouldDropGap(prev, next)) {
						// Between two CJK characters a gap of two or more spaces is kept as
						// exactly two and skipped at once; other droppable gaps are discarded one
						// space at a time by later iterations.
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
				if (sb.length() != 0 && isSpace(sb.codePointBefore(sb.length()))) {
					continue;
				}
				sb.append(' ');
				continue;
			}
			if (cp != 0xFFFD && (cp != '?' || !isBulletPlaceholderContext(prev, text, i))) {
				sb.appendCodePoint(cp);
				prev = cp;
				continue;
			}
			// prev becomes the placeholder so the next gap is judged against what was actually
			// written.
			prev = 0x25A1;
			sb.append('\u25a1');
		}
		return sb.toString().trim();
	}
}
