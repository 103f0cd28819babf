/*
 * Callback with one method, called once a permission is granted.
 */
package com.ixnora.ttsnote.listeners;

public interface OnPermissionRequestedListener {
    void onPermissionGranted();
}
