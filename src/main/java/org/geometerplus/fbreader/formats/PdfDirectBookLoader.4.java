package org.geometerplus.fbreader.formats;

import java.util.List;

// Heuristics that classify extracted PDF text lines (sentence ends, headings, chapter
// titles, figure and table captions, table of contents entries, running headers and
// list items).
public final class PdfDirectBookLoader {

    private static final class LineInfo {
        final String text;
        final float x0;
        final float x1;
        final float firstX;
        final float firstSize;
        final float baseline;
        final int firstChar;
        final int lastChar;
        /** 行首字符所用的 PDF 字体名（可为 null）；用于仅靠字号无法判断的黑体标题。 */
        final String fontName;

        LineInfo(String text, float x0, float x1, float firstX, float firstSize, float baseline,
                 int firstChar, int lastChar) {
            // Leaves fontName null, so isPdfHeiFont is false and heading detection falls back to
            // firstSize.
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
        // The last code point is used, so a trailing supplementary character is read whole.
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
        // Only these endings count as unfinished; a line ending in a digit or closing bracket
        // returns false.
        return isCjkIdeograph(last) || isLatinLetter(last) || last == ',' || last == '，' || last == '、'
                || last == '&' || last == '-' || last == '_' || last == '/' || last == '(' || last == '（';
    }

    static boolean isLatinIdentChar(int codePoint) {
        return isLatinLetter(codePoint) || isAsciiDigit(codePoint) || codePoint == '_';
    }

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
        // An unclosed parenthesis carries the phrase onto the next line whatever the last
        // character is.
        if (countUnclosedParens(prevTrim) > 0) {
            return true;
        }
        // Uses the stored lastChar, not the last character of the trimmed text.
        int last = prev.lastChar;
        if (last == '&' || last == '-' || last == '/') {
            return true;
        }
        if (last == ',' || last == '，' || last == '、') {
            return endsWithLatinThenPunct(prevTrim);
        }
        return false;
    }

    public static boolean isParagraphGapInsideImageUnion(LineInfo prev, LineInfo next, float[] union) {
        if (prev == null || next == null || union == null || union.length < 4) {
            return false;
        }
        // Indices 1 and 3 of union are taken as the vertical bounds, inclusive. Baselines 100 and
        // 120 give 110, inside [90, 130]. If union[1] > union[3] this is never true.
        float mid = (prev.baseline + next.baseline) * 0.5f;
        return mid >= union[1] && mid <= union[3];
    }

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
        // The first character must be an attribution dash. Lines with full-width sentence enders
        // are prose, not attributions.
        if (!isAttributionDash(trimmed.codePointAt(0))) {
            return false;
        }
        return trimmed.indexOf('。') < 0
                && trimmed.indexOf('？') < 0
                && trimmed.indexOf('！') < 0;
    }

    /** 「第 5 章」等短标题，不应与后文长段落续接。 */
    public static boolean isPdfChapterNumberLine(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        // Only ASCII digits are accepted: "第 5 章" passes, "第五章" and "第 123 章" fail. Nothing may
        // follow 章.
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
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.length() < 5 || trimmed.charAt(0) != '\u7b2c') {
            return false;
        }
        // Ellipses or sentence punctuation mark a table of contents entry or prose rather than a
        // header.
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
        // Needs a title after 章 starting with a CJK or Latin character; "第23章神奇药盒" passes.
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
        // Spaces are ignored. "前言" gives 2 CJK and 0 other and passes; "ABC 中文" gives 2 CJK and 3
        // other and fails.
        return cjk >= 2 && cjk >= other;
    }

    /** 以拉丁字母为主的短标签行（如示意图内的标签），不得当作正文。 */
    public static boolean isPdfDiagramLabelLine(String text) {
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
        // Integer percentage, truncated: 5 Latin-ish characters out of 9 gives 55 and passes, 5
        // out of 10 gives 50 and fails.
        return total >= 2 && latin * 100 / total >= 55;
    }

    /** 图题行（「图」后紧跟编号，如 图2、图2.1），与正文说明性续行区分。 */
    public static boolean isPdfFigureCaptionLine(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = normalizePdfText(text).trim();
        if (trimmed.length() < 4 || trimmed.length() > 64 || !trimmed.startsWith("\u56fe")) {
            return false;
        }
        // Digits must follow 图 directly, so "图 2" fails. "图2." fails and so do "图2.1" and "图2"
        // with nothing after, because text must follow the number.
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
        if (fontName == null || fontName.isEmpty()) {
            return false;
        }
        // Locale.US keeps the lowercasing independent of the device locale.
        String lower = fontName.toLowerCase(java.util.Locale.US);
        // Song family names are ruled out before any "hei" test, so a name matching both counts as
        // not bold.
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
        // Any remaining name containing "hei" counts. The list above also admits a few names
        // without it.
        return lower.contains("hei");
    }

    /** 独立成段的黑体（或大字标题）章节/小节标题。 */
    static boolean isPdfHeiHeadingLine(LineInfo line) {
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
        // Without a bold font, an unnumbered line needs a first glyph of at least 13.5; a numbered
        // section title needs 11.5.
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
        if (lines == null || lines.size() != 1) {
            return false;
        }
        String trimmed = flushed != null ? flushed.trim() : "";
        if (trimmed.isEmpty()) {
            return false;
        }
        // Length limits apply to the flushed paragraph text, which can differ from the single
        // line's own text.
        if (!isPdfSectionNumberTitleText(trimmed) && trimmed.length() > 24) {
            return false;
        }
        if (isPdfSectionNumberTitleText(trimmed) && trimmed.length() > 48) {
            return false;
        }
        return isPdfHeiHeadingLine(lines.get(0));
    }

    static boolean isPdfListBreakAt(String text, int index) {
        // text must not be null. A break is never reported at index 0, since the text already
        // starts there.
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
        // A first glyph of 18 or more is enough. Otherwise the spaces are removed and the text is
        // matched against a fixed keyword list, so spaced-out titles still match.
        if (line != null && line.firstSize >= 18f) {
            return true;
        }
        String compact = trimmed.replace(" ", "").toLowerCase(java.util.Locale.US);
        return compact.contains("\u5954\u8dd1\u5377") || compact.contains("\u63a8\u8350\u5e8f")
                || compact.contains("\u524d\u8a00") || compact.contains("\u5185\u5bb9\u63d0\u8981")
                || compact.contains("\u76ee\u5f55") || compact.contains("\u9644\u5f55")
                || compact.contains("\u53c2\u8003\u6587\u732e");
    }

    static boolean isPdfNumberedListStart(String text, int index) {
        if (text == null || index < 0 || index >= text.length()) {
            return false;
        }
        if (!isAsciiDigit(text.charAt(index))) {
            return false;
        }
        // Only the first digit of a number can start an item. In "12、", index at '2' is rejected
        // here.
        if (index > 0 && isAsciiDigit(text.charAt(index - 1))) {
            return false;
        }
        int digitEnd = index;
        // The scan stops after two digits, so "123、" read from '1' ends on '3', which is no mark,
        // and is rejected.
        while (digitEnd < text.length() && digitEnd < index + 2
                && isAsciiDigit(text.charAt(digitEnd))) {
            ++digitEnd;
        }
        if (digitEnd == index || digitEnd - index > 2 || digitEnd >= text.length()) {
            return false;
        }
        char mark = text.charAt(digitEnd);
        // Accepts one or two ASCII digits followed by a full-width period or an enumeration comma.
        // A plain '.' counts only when something follows that is neither a digit nor a Latin
        // letter, so "3.14", "1.1" and "2.x" are not list starts. A '.' at the very end also
        // fails, because 0 stands for "nothing after".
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
        if (text == null) {
            return false;
        }
        String t = text.trim();
        // One to four ASCII digits only; "0" passes, "12345" fails.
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
        if (line == null) {
            return false;
        }
        // Smaller baselines count as higher on the page. With pageMinY 0 and pageMaxY 800, only
        // baselines up to 112 are candidates.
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
        if (text == null) {
            return false;
        }
        String trimmed = normalizePdfText(text).trim();
        if (trimmed.length() < 4 || trimmed.length() > 48) {
            return false;
        }
        // Ellipsis lines are left to the table of contents checks.
        if (trimmed.indexOf('\u2026') >= 0 || trimmed.contains("...")) {
            return false;
        }
        // Shape: 1–2 digits, then 1 to 3 ".digits" groups of 1–2 digits each, optional spaces,
        // then a CJK or Latin title. "1.1 英语" passes. "1 英语" fails (no dot group) and so does
        // "2019.10 ..." (four leading digits).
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
        // Null and blank lines are always skipped.
        if (text == null) {
            return true;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return true;
        }
        // These align codes are skipped whatever the text.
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
        // Any line beginning with 本章 is skipped, not only the exact phrase.
        return "本章思考题".equals(trimmed) || trimmed.startsWith("本章");
    }

    /** 表题行（表 2-1、Table 3.1）。 */
    public static boolean isPdfTableCaptionLine(String text) {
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
        // Lines ending like a sentence or clause are prose, even if they start like a caption.
        if (trimmed.endsWith("。") || trimmed.endsWith("，") || trimmed.endsWith("；")
                || trimmed.endsWith(";") || trimmed.endsWith("：")) {
            return false;
        }
        // Needs digits, one of . - – —, then more digits; whatever follows is not checked. "表2-1"
        // passes, "表2" does not. A failed 表 match still goes on to the "table" check.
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

    static boolean isPdfTocEntryBreakAt(String text, int index) {
        if (text == null || index <= 0 || index >= text.length()) {
            return false;
        }
        // Read backwards from a title start: the break needs a space before it, then a 1–4 digit
        // page number, then optional spaces, then a leader character. In "1 标题 …… 5 1.1 章节" it
        // splits before "1.1".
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
        // A number right after '.' is read as the tail of a dotted number like "2.12", not as a
        // page number.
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
        // The page number is the trailing run of 1–4 ASCII digits; a line that ends in anything
        // else fails here.
        int pageEnd = end + 1;
        while (end >= 0 && isAsciiDigit(trimmed.charAt(end))) {
            --end;
        }
        int pageStart = end + 1;
        if (pageEnd - pageStart < 1 || pageEnd - pageStart > 4) {
            return false;
        }
        String head = trimmed.substring(0, pageStart);
        // Trailing spaces and leader characters are stripped from the title part, working by code
        // point so surrogate pairs stay whole.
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

    static boolean isPdfTocTitleStart(String text, int index) {
        if (text == null || index < 0 || index >= text.length()) {
            return false;
        }
        // A fixed set of prefixes, including 第, also starts a title.
        if (text.startsWith("\u7b2c", index) || text.startsWith("\u672c\u7ae0", index)
                || text.startsWith("\u9644\u5f55", index)) {
            return true;
        }
        if (isAsciiDigit(text.charAt(index))) {
            int end = index;
            while (end < text.length() && isAsciiDigit(text.charAt(end))) {
                ++end;
            }
            // A digit run counts only when a '.' follows, as in "1.1" or "12.".
            return end < text.length() && text.charAt(end) == '.';
        }
        return false;
    }

}
