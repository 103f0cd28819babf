// Stand-in for the FBReader core's ZLTextView: a view of a text model, with the position of the
// first word on screen. Layout and drawing are the native reader's, which is not in this build.
package org.geometerplus.zlibrary.text.view;

import org.geometerplus.zlibrary.text.model.ZLTextModel;

public class ZLTextView {
    private final ZLTextWordCursor startCursor = new ZLTextWordCursor();
    private ZLTextModel model;

    /** Shows the model from its start; a null model empties the view. */
    public synchronized void setModel(ZLTextModel model) {
        this.model = model;
        if (model == null) {
            startCursor.reset();
        } else {
            startCursor.moveTo(0, 0, 0);
        }
    }

    public synchronized ZLTextWordCursor getStartCursor() {
        return startCursor;
    }

    /** Moves the start of the view; ignored while there is no model. */
    public synchronized void gotoPosition(int paragraphIndex, int elementIndex, int charIndex) {
        if (model != null) {
            startCursor.moveTo(paragraphIndex, elementIndex, charIndex);
        }
    }
}
