// Stand-in for MuPDF's StructuredText: the text, images and vectors of a page. The stand-in
// extracts nothing, so a walk reports no block.
package com.artifex.mupdf.fitz;

public class StructuredText {
    StructuredText() {
    }

    public void walk(StructuredTextWalker walker) {
    }

    public void destroy() {
    }
}
