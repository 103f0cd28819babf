// Stand-in for FBReader's FBReaderApp: the open book's model and text view. No reader window is
// part of this build, so the view widget draws nothing.
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.zlibrary.core.view.ZLViewWidget;

public class FBReaderApp {
    public volatile BookModel Model;
    public final FBView BookTextView = new FBView();

    private final ZLViewWidget viewWidget = new ZLViewWidget() {
        @Override
        public void reset() {
        }

        @Override
        public void repaint() {
        }
    };

    public ZLViewWidget getViewWidget() {
        return viewWidget;
    }
}
