/*
 * Builds a minimal PDF 1.4 file as text: ten numbered objects, a cross-reference table of their
 * byte offsets, and a trailer naming the catalog. The catalog links the page tree and the outline.
 * The page tree holds the two pages with their content streams and shared font. Each of the
 * outline's two entries targets a page object.
 */
package com.ixnora.ttsnote.mupdf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the PDF the PDF tests read: two Letter pages of Helvetica text lines, and an outline
 * whose two entries point at page 1 and page 2.
 */
public final class TwoPagePdf {
    /** Each page's lines; a line ends in punctuation, so the loader joins them with a space. */
    public static final String[] PAGE_ONE = {
            "The first page opens with a line of plain text that runs across the page,",
            "and it closes its paragraph with a full stop.",
    };
    public static final String[] PAGE_TWO = {
            "The second page holds another paragraph, set in the same face,",
            "which the reader should meet after the first one.",
    };

    private TwoPagePdf() {
    }

    public static File write(File file) throws IOException {
        List<String> objects = new ArrayList<>();
        // Each object's number is its list position plus one, so every "n 0 R" reference depends
        // on this order: 2 is the page tree, 4 and 6 are the pages, 8 is the outline.
        objects.add("<< /Type /Catalog /Pages 2 0 R /Outlines 8 0 R >>");
        objects.add("<< /Type /Pages /Kids [4 0 R 6 0 R] /Count 2 /MediaBox [0 0 612 792] >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        objects.add("<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 3 0 R >> >> /Contents 5 0 R >>");
        objects.add(stream(text(PAGE_ONE)));
        objects.add("<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 3 0 R >> >> /Contents 7 0 R >>");
        objects.add(stream(text(PAGE_TWO)));
        objects.add("<< /Type /Outlines /First 9 0 R /Last 10 0 R /Count 2 >>");
        objects.add("<< /Title (Chapter One) /Parent 8 0 R /Next 10 0 R /Dest [4 0 R /Fit] >>");
        objects.add("<< /Title (Chapter Two) /Parent 8 0 R /Prev 9 0 R /Dest [6 0 R /Fit] >>");

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // These offsets count characters; ISO-8859-1 writes one byte per character, so they
            // equal byte offsets.
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        // Entry 0 is the free entry. Every entry is exactly 20 bytes, and /Size counts entry 0
        // too, giving 11 here.
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        Files.write(file.toPath(), pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /** 12-point lines from the top left, 16 points apart. */
    private static String text(String[] lines) {
        // 72 720 Td starts one inch from the left and 72 points below the top of the 792-point
        // page; each T* moves down by the 16-point leading.
        StringBuilder s = new StringBuilder("BT /F1 12 Tf 16 TL 72 720 Td");
        for (String line : lines) {
            // Lines go into PDF literal strings without escaping, so they must not contain
            // backslashes or unbalanced parentheses.
            s.append(" (").append(line).append(") Tj T*");
        }
        return s.append(" ET").toString();
    }

    private static String stream(String content) {
        return "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream";
    }
}
