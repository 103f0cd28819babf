/*
 * Stand-in for the popup library that the app renamed into com.ixnora.xpopup (no registry serves
 * it under that name): the list-selection callback.
 */
package com.ixnora.xpopup.interfaces;

public interface OnSelectListener {
    void onSelect(int position, String text);
}
