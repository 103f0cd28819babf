/*
 * Stand-in for the popup library that the app renamed into com.ixnora.xpopup (no registry serves
 * it under that name): the options a popup is shown with.
 */
package com.ixnora.xpopup.core;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

public class PopupInfo {
    /** Dark theme. */
    public boolean isDarkTheme;
    /** Corner radius in px. */
    public float borderRadius;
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
        isDarkTheme = nightMode == Configuration.UI_MODE_NIGHT_YES;
        borderRadius = 15f * context.getResources().getDisplayMetrics().density;
    }
}
