/*
 * Stand-in for the popup library that the app renamed into com.ixnora.xpopup (no registry serves
 * it under that name): the direction a popup animator slides from.
 */
package com.ixnora.xpopup.enums;

public enum PopupAnimation {
    TranslateFromTop,
    TranslateFromBottom
}
