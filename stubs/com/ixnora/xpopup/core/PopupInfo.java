/*
 * Stand-in for the popup library that the app renamed into com.ixnora.xpopup (no registry serves
 * it under that name): the options a popup is shown with. Some fields carry the library's
 * obfuscated names next to the plain ones, because callers read both.
 */
package com.ixnora.xpopup.core;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

public class PopupInfo {
    /** Dark theme; J is the same flag under its obfuscated name. Both are set together. */
    public boolean isDarkTheme;
    public boolean J;
    /** Corner radius in px; p is the same value under its obfuscated name. */
    public float borderRadius;
    public float p;
    /** Widest the popup may be, in px; 0 or less means the popup's own limit. */
    public int maxWidth;
    /** Dismiss once an item is picked or the confirm button is pressed. */
    public boolean autoDismiss = true;
    public boolean dismissOnBack = true;
    public boolean dismissOnOutside = true;
    /** Drop the built content on dismiss, so a later show() builds it afresh. */
    public boolean destroyOnDismiss;
    /** Focus the first text field and raise the soft keyboard on show. */
    public boolean autoShowKeyboard;
    /** The view an attach-list popup drops down from. */
    public View atView;
    /**
     * Set by ListDialog.DialogBuilder.setFlag, on a popup shown from inside another popup. Its
     * meaning is not known from the callers; every popup here already stacks over the ones shown
     * before it, so nothing reads it.
     */
    public boolean flag;

    /** Theme and corner radius follow the context: its night mode and 15dp. */
    public PopupInfo(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        isDarkTheme = J = nightMode == Configuration.UI_MODE_NIGHT_YES;
        borderRadius = p = 15f * context.getResources().getDisplayMetrics().density;
    }
}
