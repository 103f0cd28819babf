/*
 * Tests the reader look settings screen, which writes its choices into the reader core's
 * ViewOptions and ColorProfile. The test picks the dark theme, then chooses a colour swatch in the
 * background picker dialog and confirms it. It then picks the parchment wallpaper and finally
 * resets to defaults from the toolbar menu. Each step is checked against the stored options of the
 * dark and light profiles.
 */
package com.ixnora.ttsnote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.ixnora.ttsnote.R;

import org.geometerplus.fbreader.fbreader.options.ColorProfile;
import org.geometerplus.fbreader.fbreader.options.ViewOptions;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The e-book reader's look, kept in the reader core's options. */
@RunWith(RobolectricTestRunner.class)
public class BookThemeSettingsActivityTest {

    /**
     * Depth-first search for the first view whose tag equals the colour as an Integer, since the
     * swatches carry their colour as a tag. Returns null when no swatch has that colour.
     */
    private static View swatch(View v, int color) {
        if (Integer.valueOf(color).equals(v.getTag())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = swatch(((ViewGroup) v).getChildAt(i), color);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void darkProfileWithABackgroundColourAndReset() {
        BookThemeSettingsActivity screen = Robolectric.buildActivity(BookThemeSettingsActivity.class).setup().get();
        screen.findViewById(R.id.opt_theme_dark).performClick();
        assertEquals("defaultDark", new ViewOptions().ColorProfileName.getValue());

        screen.findViewById(R.id.bg_preview).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The swatch 0xFF3F51B5 is stored as ZLColor(0x3F, 0x51, 0xB5), with the alpha byte
        // dropped.
        swatch(picker.getWindow().getDecorView(), 0xFF3F51B5).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive button run before the stored colour is read.
        shadowOf(Looper.getMainLooper()).idle();
        ColorProfile dark = ColorProfile.get("defaultDark");
        assertEquals(new ZLColor(0x3F, 0x51, 0xB5), dark.BackgroundOption.getValue());
        // Choosing a plain colour clears the profile's wallpaper.
        assertEquals("", dark.WallpaperOption.getValue());

        screen.findViewById(R.id.opt_theme_parchment).performClick();
        // The dark variant of the wallpaper, for the dark profile.
        assertEquals("wallpapers/sepia_dark.jpg", dark.WallpaperOption.getValue());
        // With a wallpaper set, the text preview draws it as a bitmap.
        assertTrue(screen.findViewById(R.id.text_preview).getBackground() instanceof BitmapDrawable);

        Toolbar toolbar = screen.findViewById(R.id.head_bar_toolbar);
        // Reset brings back the light profile, a black dark background with no wallpaper, and a
        // light background of 224 grey.
        toolbar.getMenu().performIdentifierAction(R.id.menu_reset_defaults, 0);
        assertEquals("defaultLight", new ViewOptions().ColorProfileName.getValue());
        assertEquals(new ZLColor(0, 0, 0), dark.BackgroundOption.getValue());
        assertEquals("", dark.WallpaperOption.getValue());
        assertEquals(new ZLColor(224, 224, 224), ColorProfile.get("defaultLight").BackgroundOption.getValue());
    }
}
