/*
 * Stand-in for the popup library that the app renamed into com.ixnora.xpopup (no registry serves
 * it under that name): the cancel button of a confirm popup was pressed.
 */
package com.ixnora.xpopup.interfaces;

public interface OnCancelListener {
    void onCancel();
}
