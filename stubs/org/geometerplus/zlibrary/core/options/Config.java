// Stand-in for the FBReader core's option storage: every ZL option lives in the app's
// SharedPreferences file "fbreader_options", so values persist between runs. The app hands over
// its context once, with Config.init(Context) from Application.onCreate, before any option is
// read.
package org.geometerplus.zlibrary.core.options;

import android.content.Context;
import android.content.SharedPreferences;

public final class Config {
    private static Context context;
    private static SharedPreferences prefs;

    private Config() {
    }

    public static synchronized void init(Context context) {
        Config.context = context.getApplicationContext();
        prefs = Config.context.getSharedPreferences("fbreader_options", Context.MODE_PRIVATE);
    }

    public static synchronized Context context() {
        if (context == null) {
            throw new IllegalStateException("Config.init(Context) has not been called");
        }
        return context;
    }

    static synchronized SharedPreferences prefs() {
        context();
        return prefs;
    }
}
