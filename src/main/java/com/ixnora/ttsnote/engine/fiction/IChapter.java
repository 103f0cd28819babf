package com.ixnora.ttsnote.engine.fiction;

/**
 * One chapter of a loaded text: a heading and the paragraphs it covers.
 */
public interface IChapter {

    /** Index of the chapter's first paragraph, its heading. */
    int getStartParagraphIndex();

    /** Index of the chapter's last paragraph, included. */
    int getEndParagraphIndex();

    String getTitle();
}
