// Stand-in for the Tencent Cloud TTS SDK's PermissionHandler: the callbacks of a runtime
// permission request. The app only declares subclasses of it and never starts a request.
package com.tencent.utils;

import android.app.Activity;

public abstract class PermissionHandler {
    public PermissionHandler(Activity activity) {
    }

    protected abstract String[] onGetPermissions();

    protected abstract void onAllPermissionGranted();

    protected abstract void onPreRequestPermissions(String[] permissionsLacked);

    protected abstract void onPermissionsDecline(String[] permissions);
}
