/*
 * Classifies lines of recognized text for paragraph grouping. It decides whether a line opens with
 * a paragraph number, looks like a heading, or ends a paragraph, and it supplies the height
 * figures those checks use. parseParagraphNumber normalizes each line with toHalfWidth, and the
 * numbering checks in hasParagraphNumber, hasMultipleNumberedLines and isHeading all go through
 * it. The height helpers floor their inputs at 1, so zero measurements still give usable
 * thresholds.
 */
package com.ixnora.ttsnote.views.recognize;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ImageTagParagraphLogic {
    /**
     * Matches one or two leading digits, then one separator mark, with optional spaces around it;
     * group 1 holds the number and end() marks where the body text starts.
     */
    private static final Pattern paragraphNumberPattern =
            Pattern.compile("^\\s*([0-9]{1,2})\\s*[、.:：·•]\\s*");

    static boolean hasParagraphNumber(String line) {
        return parseParagraphNumber(line) != null;
    }

    /**
     * A line closes a paragraph only when it ends in sentence-ending punctuation or a quote and
     * also stops short of the right margin; with bitmapWidth 1000 its right edge must be below
     * 700.
     */
    static boolean isParagraphEnd(String text, int lineRight, int bitmapWidth) {
        if (text == null) return false;
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return false;

        boolean isPunctuationEnd = trimmed.matches(".*[。！？；”\"\\n]$");
        if (isPunctuationEnd) {
            return lineRight < bitmapWidth * 0.7f;
        }
        return false;
    }

    /**
     * Tolerance is 45% of the smaller height, each height floored at 1, and never under 6 px;
     * heights 20 and 30 give max(6, 9) = 9, while heights 10 and 30 give max(6, 4.5) = 6.
     */
    static boolean isWithinTolerance(int a, int b, int minHeight, int maxHeight) {
        float minText = Math.max(1f,
                Math.min(Math.max(1, minHeight), Math.max(1, maxHeight)));
        float tolerance = Math.max(6f, minText * 0.45f);
        return Math.abs(a - b) <= tolerance;
    }

    static boolean isHeading(String line, int left, int imgWidth,
                             int avgHeight, float medianHeight, float typicalTextHeight) {
        if (line == null) return false;
        String trimmed = toHalfWidth(line).trim();
        if (trimmed.isEmpty()) return false;

        if (trimmed.matches("^[第][0-9一二三四五六七八九十百]+[条章节部篇卷集项款].*")
                || trimmed.matches("^[一二三四五六七八九十百]+[、.．:：].*")
                || trimmed.matches("^[（(][一二三四五六七八九十百]+[)）].*")
                || hasParagraphNumber(trimmed)) {
            return true;
        }

        // Without a numbering marker, a heading must be short, start left of 60% of the width,
        // lack ending punctuation and be tall enough; typicalTextHeight 30 and medianHeight 20 set
        // the bar at max(8, min(21, 36)) = 21, and an avgHeight of 0 also passes.
        boolean isShort = trimmed.length() <= 12 && left < imgWidth * 0.6f;
        boolean noEndPunct = !trimmed.matches(".*[。！？；…,:;!]$");
        boolean highHeight = avgHeight >= Math.max(8f, Math.min(typicalTextHeight * 0.7f, medianHeight * 1.8f))
                || avgHeight == 0;

        if (!isShort || !noEndPunct || !highHeight) {
            return false;
        }

        if (trimmed.length() <= 6) return true;

        String[] keywords = {"协议", "范围", "使用", "政策", "说明", "条款", "注意", "提示", "概述",
                "前言", "背景", "简介", "定义", "规则", "原则", "责任", "声明", "附则",
                "目录", "总则", "分则", "条件", "要求", "权利", "义务", "总结", "附录"};
        for (String kw : keywords) {
            if (trimmed.contains(kw)) return true;
        }
        return false;
    }

    /**
     * Counts the line as an expression when it has any arithmetic operator and at most one letter
     * or CJK ideograph, so "1+1=2" and "x=5" both qualify.
     */
    private static boolean isFormula(String text) {
        int operators = 0;
        int letters = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=' || c == '+' || c == '-' || c == '*' || c == '/' || c == '×' || c == '÷') {
                operators++;
            } else if (Character.isLetter(c) || (c >= 0x4E00 && c <= 0x9FFF)) {
                letters++;
            }
        }
        return operators > 0 && letters <= 1;
    }

    static float computeThreshold(float medianHeight) {
        return Math.max(1f, medianHeight) * 1.5f;
    }

    /**
     * Full-width digits become ASCII by subtracting 0xFEE0, and both full-stop variants become
     * '.', so the number pattern sees one form.
     */
    static String toHalfWidth(String text) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0xFF10 && c <= 0xFF19) {
                sb.append((char) (c - 0xFEE0));
            } else if (c == '\uff0e' || c == '。') {
                sb.append('.');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Parenthesized numbers such as "(3) text" and formulas are rejected first. After a separator,
     * the number is kept when the body starts like a four-digit year, contains a CJK ideograph, or
     * does not start with a digit: "3. Intro" gives 3, but "1. 5 apples" gives null. Without a
     * separator, a number directly followed by an ideograph still counts.
     */
    static Integer parseParagraphNumber(String line) {
        String trimmed = toHalfWidth(line).trim();
        if (trimmed.isEmpty()) return null;
        if (trimmed.matches("^[（(]?\\s*[0-9]{1,2}\\s*[)）].*")) return null;

        if (isFormula(trimmed)) return null;

        Matcher standardMatcher = paragraphNumberPattern.matcher(trimmed);
        if (standardMatcher.find()) {
            int num;
            try {
                num = Integer.parseInt(standardMatcher.group(1));
            } catch (NumberFormatException e) {
                return null;
            }
            String suffix = trimmed.substring(standardMatcher.end()).trim();
            if (suffix.matches("^[12][09][0-9]{2}[年\\u4e00-\\u9fff].*")) {
                return num;
            }
            for (int i = 0; i < suffix.length(); i++) {
                char c = suffix.charAt(i);
                if (c >= 0x4E00 && c <= 0x9FFF) {
                    return num;
                }
            }
            if (suffix.matches("^[0-9]+.*")) {
                return null;
            }
            return num;
        }

        Matcher noSepMatcher = Pattern.compile("^\\s*([0-9]{1,2})\\s*([\\u4e00-\\u9fff]).*")
                .matcher(trimmed);
        if (noSepMatcher.find()) {
            try {
                return Integer.parseInt(noSepMatcher.group(1));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the upper middle value for even sizes, floored at 1, so {4, 10} gives 10; a null or
     * empty list gives 5.
     */
    static float median(List<Integer> values) {
        if (values == null || values.isEmpty()) {
            return 5f;
        }
        int[] sorted = new int[values.size()];
        for (int i = 0; i < values.size(); i++) {
            sorted[i] = values.get(i);
        }
        Arrays.sort(sorted);
        return Math.max(1f, sorted[sorted.length / 2]);
    }

    static boolean hasMultipleNumberedLines(List<String> lines) {
        if (lines == null || lines.isEmpty()) return false;
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (hasParagraphNumber(lines.get(i))) {
                count++;
                if (count >= 2) return true;
            }
        }
        return false;
    }
}
