// Stand-in for FBReader's FBView: the book's text view.
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.zlibrary.text.view.ZLTextView;

public class FBView extends ZLTextView {
}
