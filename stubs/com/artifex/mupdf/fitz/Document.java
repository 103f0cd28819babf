// Stand-in for MuPDF's Document (com.artifex.mupdf.fitz). There is no PDF engine here: a PDF file
// is read only far enough to find its page objects ("/Type /Page") and their /MediaBox sizes.
// Pages hold no text and render blank. PDFs that keep their page objects in compressed object
// streams show no pages.
package com.artifex.mupdf.fitz;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");
    /** US Letter, used when a page has no /MediaBox of its own (it may inherit one). */
    private static final Rect DEFAULT_BOUNDS = new Rect(0, 0, 612, 792);

    private final List<Rect> pageBounds;

    private Document(List<Rect> pageBounds) {
        this.pageBounds = pageBounds;
    }

    /** Throws RuntimeException, as MuPDF does, when the file cannot be read or is not a PDF. */
    public static Document openDocument(String path) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new RuntimeException("cannot open " + path, e);
        }
        // ISO-8859-1 keeps one char per byte, so binary streams do not disturb the search.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new RuntimeException("not a PDF file: " + path);
        }
        Rect inherited = DEFAULT_BOUNDS;
        Matcher any = MEDIA_BOX.matcher(text);
        if (any.find()) {
            inherited = toRect(any);
        }
        List<Rect> bounds = new ArrayList<>();
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            int start = text.lastIndexOf(" obj", page.start());
            int end = text.indexOf("endobj", page.end());
            Rect box = inherited;
            if (start >= 0 && end > start) {
                Matcher own = MEDIA_BOX.matcher(text.substring(start, end));
                if (own.find()) {
                    box = toRect(own);
                }
            }
            bounds.add(box);
        }
        return new Document(bounds);
    }

    private static Rect toRect(Matcher m) {
        return new Rect(Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)),
                Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4)));
    }

    public int countPages() {
        return pageBounds.size();
    }

    public Page loadPage(int number) {
        if (number < 0 || number >= pageBounds.size()) {
            throw new IllegalArgumentException("page " + number + " out of range 0.." + (pageBounds.size() - 1));
        }
        Rect b = pageBounds.get(number);
        return new Page(new Rect(b.x0, b.y0, b.x1, b.y1));
    }

    public void destroy() {
    }
}
