// Stand-in for the FBReader core's ZLTextModel: the paragraphs of a book's text. The native
// reader that fills it is not part of this build, so it exposes nothing here.
package org.geometerplus.zlibrary.text.model;

public interface ZLTextModel {
}
