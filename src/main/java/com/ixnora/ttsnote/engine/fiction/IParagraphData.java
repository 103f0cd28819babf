package com.ixnora.ttsnote.engine.fiction;

/**
 * The paragraphs (non-blank lines) of a loaded text, in order.
 */
public interface IParagraphData {

    int getParagraphNum();

    String getParagraphStr(int index);
}
