// Stand-in for the FBReader core's ZLTextBaseStyle: the base text style; only its font size.
package org.geometerplus.zlibrary.text.view.style;

import org.geometerplus.zlibrary.core.options.Config;
import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;

public class ZLTextBaseStyle {
    /** Font size in pixels; the default is 18 dp at the screen's density. */
    public final ZLIntegerRangeOption FontSizeOption;

    public ZLTextBaseStyle(String screen) {
        int dpi = Config.context().getResources().getDisplayMetrics().densityDpi;
        FontSizeOption = new ZLIntegerRangeOption("Style", screen + ":fontSize", 5, 144, 18 * dpi / 160);
    }
}
