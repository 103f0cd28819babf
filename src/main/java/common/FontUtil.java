package common;

import android.graphics.Typeface;

/** The typefaces offered for printing a note, in the order of note_print_font_family_labels. */
public class FontUtil {

    private static final Typeface[] FACES = {
            Typeface.DEFAULT, Typeface.SERIF, Typeface.SANS_SERIF, Typeface.MONOSPACE
    };

    public static Typeface getTypeface(int index) {
        return index >= 0 && index < FACES.length ? FACES[index] : null;
    }
}
