/*
 * Recolours popup inputs and buttons for a light or dark background: text fields get text and hint
 * colours, while check boxes and radio buttons share one helper that sets the label colour and
 * tints the mark.
 */
package common;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.core.widget.CompoundButtonCompat;

import com.ixnora.ttsnote.TtsNoteApplication;

/** Light or dark colours for the inputs and buttons of the popups. */
public class ThemeUtil {

    /**
     * Each field goes through applyInputTheme, so null entries in the varargs are skipped rather
     * than thrown on.
     */
    public static void applyEditTextTheme(boolean dark, EditText... inputs) {
        for (EditText input : inputs) {
            applyInputTheme(input, dark);
        }
    }

    public static void applyInputTheme(EditText input, boolean dark) {
        if (input == null) {
            return;
        }
        input.setTextColor(dark ? Color.WHITE : Color.BLACK);
        // The hint grey on dark (9E) is lighter than on light (75), both fully opaque.
        input.setHintTextColor(dark ? 0xFF9E9E9E : 0xFF757575);
    }

    public static void applyCheckBoxTheme(boolean dark, CompoundButton... boxes) {
        for (CompoundButton box : boxes) {
            applyButtonTint(box, dark);
        }
    }

    public static void applyRadioTheme(CompoundButton button, boolean dark) {
        applyButtonTint(button, dark);
    }

    /** Label in the theme's text colour, mark in the app's primary colour. */
    public static void applyButtonTint(CompoundButton button, boolean dark) {
        if (button == null) {
            return;
        }
        button.setTextColor(dark ? Color.WHITE : Color.BLACK);
        // The colour is looked up from the application context through the skin resources, not
        // from the button's own context.
        int accent = ToastUtil.getThemeColor(TtsNoteApplication.APP_CONTEXT);
        CompoundButtonCompat.setButtonTintList(button, ColorStateList.valueOf(accent));
    }
}
