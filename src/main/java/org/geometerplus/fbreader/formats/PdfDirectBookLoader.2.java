package org.geometerplus.fbreader.formats;
import android.util.Log;
import com.artifex.mupdf.fitz.Document;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PdfDirectBookLoader {
	private static Session sSession;

	public static final class ParaInfo {
		public final String text;
		public final int align;
		public final float baselineY;

		/**
		 * A baselineY of 0 places the paragraph above any element with a positive y when the page
		 * is sorted.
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

		static PageElement image(float y, String imagePath) {
			return new PageElement(y, null, imagePath, 0);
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
		final int firstChar;
		final int lastChar;
		final String fontName;

		LineInfo(String text, float x0, float x1, float firstX, float firstSize, float baseline,
				 int firstChar, int lastChar) {
			this(text, x0, x1, firstX, firstSize, baseline, firstChar, lastChar, null);
		}

		LineInfo(String text, float x0, float x1, float firstX, float firstSize, float baseline,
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
	 * This consumes the pending printed page number, storing it under the section index from
	 * before the increment, so each number is recorded at most once. It always counts as one
	 * produced event, even with no native book and no writer.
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
	 * Returns the number of events written. This is 0 when the session has no cache writer, and in
	 * that case the session state is not touched.
	 */
	private static int emitPage(long bookPtr, PageFeed feed, Session s) throws IOException {
		int produced = 0;
		BufferedWriter w = s != null ? s.cacheWriter : null;
		if (w == null) {
			return produced;
		}

		final List<PageElement> elements = new ArrayList<PageElement>();
		if (!feed.lines.isEmpty()) {
			// Lines are put in reading order before paragraph merging, which relies on
			// neighbouring lines being consecutive.
			Collections.sort(feed.lines, PdfDirectBookLoader::comparePdfLineReadingOrder);

			boolean firstBodyParagraphPending = true;
			List<ParaInfo> paragraphs = mergeLinesToParagraphInfos(feed.lines,
					feed.pageLeft, feed.pageRight, feed.pageTop, feed.pageBottom,
					feed.compositeImageUnion);
			paragraphs = refineChapterTitleParagraphs(paragraphs);
			paragraphs = refinePdfTocParagraphs(paragraphs);
			paragraphs = dedupeConsecutiveCenterHeadingTitles(paragraphs);
			for (final ParaInfo pi : paragraphs) {
				// Only an element whose resolved align is 3, and that is not a horizontal rule,
				// keeps the page-start flag set for the next paragraph.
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

		// Collections.sort is stable, so at equal y the text elements, which were added first,
		// stay ahead of the images.
		Collections.sort(elements, new Comparator<PageElement>() {
			@Override
			public int compare(PageElement a, PageElement b) {
				return Float.compare(a.y, b.y);
			}
		});

		coalesceCodeAcrossHeadingSkips(elements);

		String carry = null;
		int carryAlign = 0;

		// A paragraph held back from the previous page is emitted before anything on this page,
		// joined to the first element it can continue. Any deferred end of section must follow it,
		// never precede it.
		if (s.pendingParagraphText != null && !s.pendingParagraphText.isEmpty()) {
			final int stitchIdx = indexOfFirstStitchableTextElement(elements, s.pendingParagraphText);
			if (stitchIdx >= 0) {
				final PageElement stitchEl = elements.get(stitchIdx);
				final String stitched = stitchPdfPageParagraphs(s.pendingParagraphText, stitchEl.text);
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

		// The last text element may be split so that its unfinished tail is held for the next
		// page. Align 2 and 7, signature closings and attribution lines are never held.
		final int lastTextIdx = indexOfLastTextElement(elements);
		if (lastTextIdx >= 0) {
			final PageElement last = elements.get(lastTextIdx);
			if (last.align != 2
					&& last.align != 7
					&& !isPdfSignatureClosingLine(last.text)
					&& !isPdfAttributionLine(last.text)) {
				final String[] sp = splitCrossPageHold(last.text);
				if (sp != null) {
					final String first = sp[0];
					final String second = sp[1];
					if (first != null && !first.isEmpty()) {
						elements.set(lastTextIdx, PageElement.text(last.y, first, last.align));
						carry = second;
						carryAlign = last.align;
					} else {
						// When nothing would remain of the last element, it moves whole only if it
						// has at most 80 code points and the page still has something left to
						// emit.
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
				// Page-number text is skipped only with align 2 or 0. The same text under any
				// other align is still emitted.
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

		if (s.deferredPageNumber != null && !s.deferredPageNumber.isEmpty()) {
			flushDeferredPageNumber(bookPtr, s, w);
		}

		if (carry != null) {
			// When the hold is not deferred, the tail is emitted at the end of this page instead
			// of joining the next one.
			if (!shouldDeferCrossPageHold(feed.pageNumber)) {
				produced += emitParagraphEvent(bookPtr, carry, carryAlign, w);
				Log.i("PdfDirectBookLoader", "flush cross-page hold before page number text=" + carry);
			} else {
				s.pendingParagraphText = carry;
				s.pendingParagraphAlign = carryAlign;
				// A held paragraph still counts as progress for this page
				if (produced == 0) {
					produced = 1;
				}
			}
		}

		// This is set last, so the next end of section records this page's printed number under
		// its index.
		s.pendingPrintedPageNumber = feed.pageNumber;

		return produced;
	}

	/**
	 * Empty or null text produces no event and returns 0. Otherwise the alignment is resolved once
	 * more, so callers may pass an unresolved value.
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
		// At least two characters are needed, one for the final code point and one to test.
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

	private static String escapeCache(String s) {
		if (s == null) {
			return "";
		}
		// The backslash is escaped first, so the backslashes added by the later replacements are
		// not doubled. For example, a tab becomes backslash-t, and a literal backslash-t becomes
		// backslash-backslash-t.
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	private static List<float[]> estimateTableSlicesFromTextLines(PageFeed feed, LineInfo anchor) {
		final float top = anchor.baseline + 4f;
		float minX = feed.pageRight;
		float maxX = feed.pageLeft;
		float bottom = top;
		boolean any = false;
		String _ptbnUpper = null;
		// Collection stops at the next table caption, figure caption or numbered section title. A
		// region shorter than 30 yields null.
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
	 * The screens-per-PDF-page ratio only ever rises to its peak, so the estimate does not shrink
	 * as pages load. For example, 30 screens from 10 of 100 PDF pages gives a ratio of 3 and an
	 * estimate of 300. Once every page is loaded, or the book came from the full cache, the screen
	 * count is returned unchanged.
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
		// Text above the caption pushes the figure top down, but only for diagram labels or lines
		// of at least 28 characters. Shorter lines are treated as possible figure content.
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
		final float gap = captionBaseline - top;
		// With a page height of 800, the gap must be at least 40 when a diagram label was seen and
		// 72 otherwise.
		if (gap < (sawDiagramLabel ? 0.05f : 0.09f) * pageHeight) return null;
		final float unionTop = top + Math.min(10f, gap * 0.08f);
		final float unionBottom = captionBaseline - 4f;
		if (unionBottom - unionTop < pageHeight * 0.04f) return null;
		// For a width of 500, the inset is 25 on each side. It is never less than 8.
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
		final List<float[]> candidates = new ArrayList<float[]>();
		float firstY = Float.MAX_VALUE;
		// Rules are read as {x0, y0, x1, y1}. Only rules starting no more than 2 above the anchor
		// baseline and ending within the page bottom plus 5 are candidates.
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
		final List<float[]> rules = new ArrayList<float[]>();
		float prevBottom = firstY;
		for (final float[] rule : candidates) {
			if (rule[1] < firstY - 1f) continue;
			// A jump of more than 150 from the previous rule's bottom ends the table, so later
			// rules on the page are not merged into it.
			if (rule[1] - prevBottom > 150f) break;
			rules.add(rule);
			prevBottom = rule[3];
		}
		// Fewer than two rules cannot bound a table, so the extent is estimated from the text
		// lines instead.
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
		if (bottom - top < 25f) {
			return null;
		}
		return sliceTableRegion(Math.max(feed.pageLeft, left - 2f), Math.min(feed.pageRight, right + 2f),
				top, bottom, rules, 260f);
	}

	private static float[] expandUnionForTextDrop(float[] union) {
		if (union == null || union.length < 4) {
			return union;
		}
		// For a union 500 wide, padX is 10. It is never less than 4, and the vertical pad is
		// always 6.
		final float padX = Math.max(4f, Math.abs(union[2] - union[0]) * 0.02f);
		return new float[] { union[0] - padX, union[1] - 6f, union[2] + padX, union[3] + 6f };
	}

	/**
	 * Writes out the held paragraph and then any deferred end of section, in that order, so
	 * nothing is carried across a break.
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

	private static int flushDeferredPageNumber(long bookPtr, Session s, BufferedWriter w) {
		if (s != null) {
			s.deferredPageNumber = null;
		}
		return 0;
	}

	private static final class Session {
		final String pdfPath;
		final File pdfFile;
		final File imgDir;

		Document doc;
		int pageCount;
		int nextPage;
		int images;
		BufferedWriter cacheWriter;
		boolean fromFullCache;
		int emitted;
		int imageBlocksSeen;
		int imageIndex;
		String pendingParagraphText;
		int pendingParagraphAlign = 0;
		String deferredPageNumber;
		String pendingPrintedPageNumber;
		int endOfSectionCount;
		final ArrayList<String> printedPageNumbers = new ArrayList<String>();

		boolean deferredEndOfSection;

		float peakScreensPerPdfPage;

		Session(String pdfPath, File pdfFile, File imgDir) {
			this.pdfPath = pdfPath;
			this.pdfFile = pdfFile;
			this.imgDir = imgDir;
		}
	}

	private static final class ImageInfo {
		final float y;
		final String path;

		ImageInfo(float y, String path) {
			this.y = y;
			this.path = path;
		}
	}
}
