// Stand-in for MuPDF's Document (com.artifex.mupdf.fitz). There is no PDF engine here: PdfFile
// reads the file's objects, page tree and outline, and PageContent reads each page's text,
// images and vector boxes (see those files for what they read). Encrypted and damaged files
// are not repaired.
package com.artifex.mupdf.fitz;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Document {
    private final PdfFile file;

    private Document(PdfFile file) {
        this.file = file;
    }

    /** Throws RuntimeException, as MuPDF does, when the file cannot be read or is not a PDF. */
    public static Document openDocument(String path) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new RuntimeException("cannot open " + path, e);
        }
        if (PdfFile.indexOf(data, new byte[]{'%', 'P', 'D', 'F', '-'}, 0) != 0) {
            throw new RuntimeException("not a PDF file: " + path);
        }
        return new Document(new PdfFile(data));
    }

    public int countPages() {
        return file.pages.size();
    }

    public Page loadPage(int number) {
        if (number < 0 || number >= file.pages.size()) {
            throw new IllegalArgumentException("page " + number + " out of range 0.." + (file.pages.size() - 1));
        }
        return new Page(file, file.pages.get(number));
    }

    /** The outline (bookmarks), or null when the document has none. */
    public Outline[] loadOutline() {
        return file.loadOutline();
    }

    public void destroy() {
    }
}
