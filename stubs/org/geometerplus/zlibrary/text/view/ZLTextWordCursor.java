// Stand-in for the FBReader core's ZLTextWordCursor: a position in a text model (paragraph,
// element, character). A cursor with no model is null.
package org.geometerplus.zlibrary.text.view;

public class ZLTextWordCursor {
    private boolean isNull = true;
    private int paragraphIndex;
    private int elementIndex;
    private int charIndex;

    void moveTo(int paragraphIndex, int elementIndex, int charIndex) {
        isNull = false;
        this.paragraphIndex = paragraphIndex;
        this.elementIndex = elementIndex;
        this.charIndex = charIndex;
    }

    void reset() {
        isNull = true;
        paragraphIndex = 0;
        elementIndex = 0;
        charIndex = 0;
    }

    public boolean isNull() {
        return isNull;
    }

    public int getParagraphIndex() {
        return paragraphIndex;
    }

    public int getElementIndex() {
        return elementIndex;
    }

    public int getCharIndex() {
        return charIndex;
    }
}
