// Stand-in for MuPDF's Outline: an entry of a document's outline (bookmarks), with the page it
// points at (-1 for none) and its children (null for none).
package com.artifex.mupdf.fitz;

public class Outline {
    public String title;
    public int page;
    public Outline[] down;
}
