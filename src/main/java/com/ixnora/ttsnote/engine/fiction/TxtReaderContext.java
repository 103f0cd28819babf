package com.ixnora.ttsnote.engine.fiction;

import java.util.List;

/**
 * A loaded text: its paragraphs and the chapters found in them.
 */
public class TxtReaderContext {
    private final List<IChapter> mChapters;
    private final IParagraphData mParagraphData;

    public TxtReaderContext(List<IChapter> chapters, IParagraphData paragraphData) {
        mChapters = chapters;
        mParagraphData = paragraphData;
    }

    /** Empty when the text has no chapter headings. */
    public List<IChapter> getChapters() {
        return mChapters;
    }

    public IParagraphData getParagraphData() {
        return mParagraphData;
    }
}
