// Stand-in for MuPDF's StructuredTextWalker: the callbacks of StructuredText.walk.
package com.artifex.mupdf.fitz;

public interface StructuredTextWalker {
    void onImageBlock(Rect bbox, Matrix transform, Image image);

    void beginTextBlock(Rect bbox);

    void endTextBlock();

    void beginLine(Rect bbox, int wmode, Point dir);

    void endLine();

    void onChar(int c, Point origin, Font font, float size, Quad quad);

    void onVector(Rect bbox, VectorInfo info, int argb);

    void beginStruct(String standard, String raw, int index);

    void endStruct();

    /** What kind of vector a bounding box belongs to; no caller reads it, so it holds nothing here. */
    class VectorInfo {
    }
}
