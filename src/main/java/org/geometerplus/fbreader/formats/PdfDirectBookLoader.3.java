package org.geometerplus.fbreader.formats;

import android.util.Log;
import com.artifex.mupdf.fitz.Document;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PdfDirectBookLoader {
  private static final int SETRACT_PARA_ALIGN_CENTER = 3;
  private static final int SETRACT_PARA_ALIGN_RIGHT = 2;
  private static final int SETRACT_PARA_ALIGN_JUSTIFY = 6;

  /**
   * These are shared across calls, and the synchronized accessors read them under the class lock.
   */
  private static boolean sChunkInFlight;
  private static Session sSession;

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

    /**
     * Image elements carry no text, so the text-element scans skip them.
     */
    static PageElement image(float y, String imagePath) {
      return new PageElement(y, null, imagePath, 0);
    }

    static PageElement text(float y, String text, int align) {
      return new PageElement(y, text, null, align);
    }
  }

  public static final class ParaInfo {
    public final String text;
    public final int align;
    /** Baseline y of the first line of the paragraph. */
    public final float baselineY;
    /**
     * Without a baseline, the paragraph gets 0.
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

  private static void flushParaInfo(List<ParaInfo> output, StringBuilder text, List<LineInfo> lines,
      float pageX0, float pageX1, float pageMidX, float pageW, float pageH, float topReservedPt) {
    // Text that normalizes to nothing adds no paragraph. Otherwise lines must hold at least one
    // entry, because its first baseline is read.
    final String raw = normalizePdfText(text.toString()).trim();
    if (raw.isEmpty()) {
      return;
    }
    final int align = detectParagraphAlign(lines, pageX0, pageX1, pageMidX, pageW);
    final float baseY = lines.get(0).baseline;

    boolean first = true;
    // Each split level runs on the output of the one before: rules first, then list items, then
    // TOC entries.
    for (final String hr : splitPdfHorizontalRuleParagraphs(raw)) {
      for (final String listPart : splitPdfListParagraphs(hr)) {
        for (String part : splitPdfTocParagraphs(listPart)) {
          // Only the first part produced by the splits takes the detected paragraph alignment;
          // later parts start at 0 unless a rule below sets one.
          int partAlign = first ? align : 0;
          String outputText = part;
          if (isPdfTocEntryLine(outputText)) {
            // A single-line paragraph whose raw line is itself a TOC entry uses that raw text in
            // place of the normalized part.
            final String tocText = lines.size() == 1 ? lines.get(0).text : null;
            if (tocText != null && isPdfTocEntryLine(tocText)) {
              part = tocText;
            }
            partAlign = tocEntryAlign(part, lines.isEmpty() ? pageMidX : lines.get(0).firstX,
                pageMidX);
            final List<String> tocLines = formatPdfTocEntryLines(part);
            // A wrapped TOC entry becomes two paragraphs with the same baseline, and only the head
            // gets the lead-name formatting.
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
            // The rule line of ten em dashes gets a baseline 0.01 greater than the header's, so it
            // keeps its own position right after it.
            output.add(new ParaInfo("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014",
                partAlign, baseY + 0.01f));
            first = false;
            continue;
          } else if (first && isPdfAttributionLine(outputText)) {
            outputText = formatPdfAttributionLine(outputText);
            partAlign = isPdfHeiFont(lines.get(0).fontName) ? 7 : SETRACT_PARA_ALIGN_RIGHT;
          } else if (first && isPdfTableCaptionLine(outputText)) {
            outputText = formatPdfTableCaptionLine(outputText);
            partAlign = SETRACT_PARA_ALIGN_CENTER;
          } else if (first && isPdfHeiHeadingParagraph(lines, outputText)) {
            if (isPdfSectionNumberTitleText(outputText)) {
              outputText = formatPdfSectionNumberTitle(outputText);
            }
            // A Hei heading is centered when it is a major section title or the paragraph was
            // detected as centered; otherwise it is justified.
            partAlign = (isPdfMajorSectionTitle(outputText, lines.get(0))
                || align == SETRACT_PARA_ALIGN_CENTER)
                ? SETRACT_PARA_ALIGN_CENTER : SETRACT_PARA_ALIGN_JUSTIFY;
          }
          outputText = formatPdfMixedNameBodyParagraph(lines, outputText);
          output.add(new ParaInfo(outputText, partAlign, baseY));
          first = false;
        }
      }
    }
  }

  private static final class Session {
    final String pdfPath;
    final File pdfFile;
    final File imgDir;
    Document doc;
    int pageCount;
    int nextPage;
    boolean fromFullCache;
    BufferedWriter cacheWriter;
    int emitted;
    int images;
    int imageIndex;
    int endOfSectionCount;
    int imageBlocksSeen;
    boolean deferredEndOfSection;
    String deferredPageNumber;
    float peakScreensPerPdfPage;
    int pendingParagraphAlign = 0;
    String pendingParagraphText;
    String pendingPrintedPageNumber;
    final java.util.ArrayList<String> printedPageNumbers = new java.util.ArrayList<>();

    Session(String pdfPath, File pdfFile, File imgDir) {
      this.pdfPath = pdfPath;
      this.pdfFile = pdfFile;
      this.imgDir = imgDir;
    }
  }

  private static int flushSessionPending(long bookPtr, Session session) throws IOException {
    // With no session or no open writer, nothing is emitted and the pending state is kept.
    if (session == null || session.cacheWriter == null) {
      return 0;
    }
    int n = 0;
    // The pending paragraph is emitted first, then the deferred end of section, then the deferred
    // page number. Each is cleared after it is emitted, so a second call writes nothing twice.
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
    // The writer is flushed only when at least one event was written.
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
    int idx = 0;
    // The leading mark is skipped by code point, so a surrogate pair counts as one, and then the
    // spaces after it are skipped.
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
    // Without CJK text, the mark and the rest are joined by a single space.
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
    // Index 0 cannot be a space here because the leading spaces were skipped; a split also needs
    // text on both sides.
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
        // -1 marks a non-CJK code point inside the prefix, which rejects this length.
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
    if (line == null) {
      return "";
    }
    final String t = normalizePdfText(line).trim();
    if (!isPdfChapterRunningHeader(t)) {
      return t;
    }
    // Index 0 is skipped without a check, since isPdfChapterRunningHeader has already accepted the
    // text.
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
    // Without 章 after the number, the trimmed text is returned as it is.
    if (i >= t.length() || t.charAt(i) != '\u7ae0') {
      return t;
    }
    i++; // skip 章
    while (i < t.length() && isSpace(t.charAt(i))) {
      i++;
    }
    // With no title, only the chapter part is returned, with no trailing spaces.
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
    // Lines starting with an em dash or a hyphen are never treated as a name plus body.
    if (firstLine == null || firstLine.isEmpty() || firstLine.charAt(0) == '\u2014'
        || firstLine.charAt(0) == '-') {
      return paragraph;
    }
    final int gap = firstLine.indexOf("  ");
    // The double space must come after at least one character.
    if (gap <= 0) {
      return paragraph;
    }
    final String lead = firstLine.substring(0, gap).trim();
    // A lead that holds sentence or clause punctuation, full-width or ASCII, is body text rather
    // than a name.
    if (!lead.isEmpty() && looksLikePdfLeadName(lead) && lead.indexOf('\u3002') < 0
        && lead.indexOf('\uff01') < 0 && lead.indexOf('\uff1f') < 0 && lead.indexOf('\uff1b') < 0
        && lead.indexOf('\uff1a') < 0 && lead.indexOf(',') < 0 && lead.indexOf('.') < 0
        && lead.indexOf('!') < 0 && lead.indexOf('?') < 0 && lead.indexOf('\uff0c') < 0
        && lead.indexOf('\u3001') < 0) {
      final String name = normalizePdfText(lead);
      // The normalized name must be a literal prefix of the paragraph; the body after it is
      // trimmed before the double space is added.
      if (!name.isEmpty() && paragraph.startsWith(name)) {
        return name + "  " + paragraph.substring(name.length()).trim();
      }
    }
    return paragraph;
  }

  static String formatPdfRunningHeaderText(String line) {
    final String t = normalizePdfText(line).trim();
    if (isPdfSectionNumberTitleText(t)) {
      return formatPdfSectionNumberTitle(t);
    }
    return isPdfChapterRunningHeader(t) ? formatPdfChapterRunningHeader(t) : t;
  }

  /** Separates a dotted section number from its title by a double space. */
  public static String formatPdfSectionNumberTitle(String line) {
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
    // Each '.' is consumed together with the digits after it. When accepted as a section title,
    // "1.2.3Intro" gives "1.2.3  Intro" and "1. Intro" gives "1.  Intro".
    while (i < t.length() && t.charAt(i) == '.') {
      do {
        i++;
      } while (i < t.length() && isAsciiDigit(t.charAt(i)));
    }
    // A number with no text after it is returned unchanged.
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

  public static String formatPdfTableCaptionLine(String line) {
    if (line == null) {
      return "";
    }
    return normalizePdfText(line).trim();
  }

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
      // Null gives an empty list, and a non-entry gives its collapsed text, or an empty list if
      // that is empty.
      return Collections.emptyList();
    }
    final String t = line.trim();
    if (!isPdfTocEntryLine(t)) {
      final String collapsed = collapsePdfTocLeaders(t);
      if (collapsed.isEmpty()) {
        return Collections.emptyList();
      }
      return Collections.singletonList(collapsed);
    }
    int end = t.length() - 1;
    // The page number is the run of ASCII digits at the end, after any trailing spaces.
    while (end >= 0 && isSpace(t.charAt(end))) {
      end--;
    }
    final int numEnd = end + 1;
    while (end >= 0 && isAsciiDigit(t.charAt(end))) {
      end--;
    }
    final String pageNum = t.substring(end + 1, numEnd);
    final String head = pdfTocEntryHead(t);
    // No-break spaces keep the head from wrapping at its inner spaces, and the widths are measured
    // on this form.
    final String headNbsp = head.replace(' ', '\u00a0');
    final int dots = tocLeaderDotCount(head, pageNum);
    final float indentEm = tocIndentLevel(head) * 1.0f;
    final float headEm = textEmWidth(headNbsp);
    final float numEm = textEmWidth(pageNum);
    // Widths are in em against a 21 em column, each leader dot counting 0.51 em plus 0.25 em of
    // slack. With an 8 em head, a 1 em page number, a 1 em indent and 20 dots the total is 10.2 +
    // 0.25 + 8 + 1 + 1 = 20.45, so the entry stays on one line.
    if (dots * 0.51f + 0.25f + headEm + numEm + indentEm <= 21.0f) {
      return Collections.singletonList(headNbsp + buildTocLeader(dots) + pageNum);
    }
    final List<String> lines = new ArrayList<>(2);
    final float available = 21.0f - indentEm;
    // The 0.001 keeps a quotient that should be whole from losing a dot to float error. With 20 em
    // available and a 15 em head, (20 - 15 - 0.25) / 0.51 = 9.31 gives 9 dots. A head too wide for
    // any dot still gets one.
    final int headDots = (int) Math.floor((available - headEm - 0.25f) / 0.51f + 0.001f);
    lines.add(headNbsp + buildTocLeader(headDots < 1 ? 1 : headDots));
    final int numDots = (int) Math.floor((available - numEm - 0.25f) / 0.51f + 0.001f);
    lines.add(buildTocLeader(numDots >= 1 ? numDots : 1) + pageNum);
    return lines;
  }

  public static File getDirectCacheDir(String pdfPath) {
    return resolveImageDir(pdfPath);
  }

  public static synchronized boolean hasMorePages() {
    final Session s = sSession;
    // A session loaded from the full cache never reports more pages.
    return s != null && !s.fromFullCache && s.nextPage < s.pageCount;
  }

  /** Maps an image's direction vectors to a display rotation in multiples of 90 degrees. */
  public static int imageDisplayRotationDegrees(float dx, float dy, float ux, float uy) {
    final float adx = Math.abs(dx);
    final float ady = Math.abs(dy);
    final float aux = Math.abs(ux);
    final float auy = Math.abs(uy);
    // For a mostly horizontal direction with a mostly vertical up vector, only the sign of dx
    // decides: negative gives 180 whatever the sign of uy.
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
    // The double modulo maps negative sectors into 0..359, so -90 degrees gives sector -1 and then
    // 270. Math.round rounds halves up, so 45 degrees gives sector 1 (90) and -45 degrees gives
    // sector 0.
    final int rot = ((sector * 90) % 360 + 360) % 360;
    return rot == 360 ? 0 : rot;
  }

  /** Returns the index just after the last sentence end in the text, or -1 if there is none. */
  private static int indexAfterLastSentenceEnd(String s) {
    int result = -1;
    if (s != null && !s.isEmpty()) {
      // 0 means no non-space code point has been seen yet.
      int prevNonSpace = 0;
      int next;
      // The loop steps by code point so a surrogate pair is tested once, and a later boundary
      // overwrites an earlier one.
      for (int i = 0; i < s.length(); i = next) {
        final int cp = s.codePointAt(i);
        next = i + Character.charCount(cp);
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
          // Nulls, images and skipped texts are passed over, and the first remaining text alone
          // decides between its index and -1.
          if (text != null && !isPdfStitchSkipText(text, element.align)) {
            if (shouldStitchAcrossPdfPage(previous, element.text)) {
              return i;
            }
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

  static boolean isBodyPunctuation(int cp) {
    return isSentenceEnd(cp) || cp == ',' || cp == ';' || cp == ':' || cp == '\uff0c'
        || cp == '\u3001' || cp == '\uff1b' || cp == '\uff1a';
  }

  /**
   * True if the next non-space character after {@code from} is CJK or a Latin letter and the
   * preceding character is absent, a colon or a sentence end.
   */
  private static boolean isBulletPlaceholderContext(int prev, String s, int from) {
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
    // A prev of 0 means there is no preceding character.
    return prev == 0 || prev == '\uff1a' || prev == ':' || isSentenceEnd(prev);
  }

  /** The cache is valid when its meta file starts with the fingerprint of the PDF file. */
  private static boolean isCacheValid(File cacheDir, File pdfFile) {
    if (cacheDir == null || pdfFile == null || !pdfFile.isFile()) {
      return false;
    }
    final File metaFile = new File(cacheDir, "cache.meta");
    final File eventsFile = new File(cacheDir, "events.tsv");
    // The events file must exist and be non-empty. The meta file only has to start with the
    // fingerprint, so it may hold more after it.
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
    if (info == null) {
      return false;
    }
    final float span = right - left;
    // For a span of 400, the line must be at most 200 wide, each margin must be at least 72, and
    // the two margins must be within 40 of each other.
    if (span < 10.0f) {
      return false;
    }
    final float lineLeft = Math.min(info.x0, info.firstX);
    // The right edge is at least 1 past the left, so a zero-width line still measures 1.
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

  private static boolean isCjk(int cp) {
    // Besides ideographs, this counts the CJK Symbols and Punctuation block (U+3000 to U+303F) and
    // Halfwidth and Fullwidth Forms (U+FF00 to U+FFEF).
    return isCjkIdeograph(cp) || cp >= 0x3000 && cp <= 0x303f || cp >= 0xff00 && cp <= 0xffef;
  }

  /** True if the line holds only spaces and at least three horizontal rule characters. */
  static boolean isHorizontalRuleLine(String line) {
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
    // Two rule characters are not enough to make a rule.
    return ruleChars >= 3;
  }

  static boolean isIdentChar(int cp) {
    return isLatinIdentChar(cp) || isCjkIdeograph(cp);
  }
}
