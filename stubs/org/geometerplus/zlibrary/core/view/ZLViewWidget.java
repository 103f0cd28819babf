// Stand-in for the FBReader core's ZLViewWidget: the on-screen widget a book view draws into.
package org.geometerplus.zlibrary.core.view;

public interface ZLViewWidget {
    void reset();

    void repaint();
}
