// Stand-in for the FBReader core's ZLColorOption: a persistent colour setting. Setting null
// restores the default.
package org.geometerplus.zlibrary.core.options;

import org.geometerplus.zlibrary.core.util.ZLColor;

public class ZLColorOption extends ZLOption {
    private final ZLColor defaultValue;

    public ZLColorOption(String group, String name, ZLColor defaultValue) {
        super(group, name);
        this.defaultValue = defaultValue;
    }

    public ZLColor getValue() {
        if (!prefs().contains(key)) {
            return defaultValue;
        }
        return new ZLColor(prefs().getInt(key, 0));
    }

    public void setValue(ZLColor value) {
        if (value == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putInt(key, value.intValue()).apply();
        }
    }
}
