// Stand-in for MuPDF's StructuredText: the text, images and vectors of a page, as PageContent
// read them. A walk reports them block by block, as MuPDF does.
package com.artifex.mupdf.fitz;

import java.util.List;

public class StructuredText {
    private final List<PageContent.Block> blocks;

    StructuredText(List<PageContent.Block> blocks) {
        this.blocks = blocks;
    }

    public void walk(StructuredTextWalker walker) {
        for (PageContent.Block b : blocks) {
            Rect bbox = new Rect(b.bbox[0], b.bbox[1], b.bbox[2], b.bbox[3]);
            if (b.lines != null) {
                walker.beginTextBlock(bbox);
                for (PageContent.Line line : b.lines) {
                    walker.beginLine(new Rect(line.bbox[0], line.bbox[1], line.bbox[2], line.bbox[3]), 0,
                            new Point(1, 0));
                    for (PageContent.Char c : line.chars) {
                        walker.onChar(c.c, new Point(c.x, c.y), c.font, c.size, new Quad());
                    }
                    walker.endLine();
                }
                walker.endTextBlock();
            } else if (b.image != null) {
                walker.onImageBlock(bbox, b.matrix, b.image);
            } else {
                walker.onVector(bbox, new StructuredTextWalker.VectorInfo(), b.argb);
            }
        }
    }

    public void destroy() {
    }
}
