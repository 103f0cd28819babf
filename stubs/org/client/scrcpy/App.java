// Stand-in for the scrcpy client's App: its set-up for the on-device adb. There is no adb here,
// so there is nothing to set up.
package org.client.scrcpy;

import android.content.Context;

public final class App {
    private App() {
    }

    public static void init(Context context) {
    }
}
