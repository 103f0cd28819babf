// Stand-in for the FBReader core's ZLTextStyleCollection: the text styles of the book view; only
// the base style is used here.
package org.geometerplus.zlibrary.text.view.style;

public class ZLTextStyleCollection {
    private final ZLTextBaseStyle baseStyle;

    public ZLTextStyleCollection(String screen) {
        baseStyle = new ZLTextBaseStyle(screen);
    }

    public ZLTextBaseStyle getBaseStyle() {
        return baseStyle;
    }
}
