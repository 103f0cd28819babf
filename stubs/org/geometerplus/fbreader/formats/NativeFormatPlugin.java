// Stand-in for FBReader's NativeFormatPlugin, the bridge to the native book reader that writes
// pages into a BookModel. The native reader is not part of this build, so appending the next
// chunk of a PDF session always fails.
package org.geometerplus.fbreader.formats;

import org.geometerplus.fbreader.bookmodel.BookModel;

public class NativeFormatPlugin {
    /** The result when the native reader is missing. */
    private static final int NO_NATIVE_READER = -1;

    /** Returns the native reader's result code; here always -1: nothing was appended. */
    public static int appendPdfChunkForSession(BookModel model) {
        return NO_NATIVE_READER;
    }
}
