// Stand-in for the FBReader core's ZLOption: a named setting ("group:name") kept in Config.
package org.geometerplus.zlibrary.core.options;

import android.content.SharedPreferences;

public abstract class ZLOption {
    protected final String key;

    protected ZLOption(String group, String name) {
        key = group + ":" + name;
    }

    protected SharedPreferences prefs() {
        return Config.prefs();
    }
}
