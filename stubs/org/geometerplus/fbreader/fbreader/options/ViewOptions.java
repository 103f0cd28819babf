// Stand-in for FBReader's ViewOptions: the persistent settings of the book view that the app
// uses (the colour profile and the text styles).
package org.geometerplus.fbreader.fbreader.options;

import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

public class ViewOptions {
    public final ZLStringOption ColorProfileName = new ZLStringOption("Options", "ColorProfile", ColorProfile.DAY);

    private ZLTextStyleCollection textStyleCollection;

    public synchronized ZLTextStyleCollection getTextStyleCollection() {
        if (textStyleCollection == null) {
            textStyleCollection = new ZLTextStyleCollection("Base");
        }
        return textStyleCollection;
    }
}
