// Stand-in for the FBReader core's ZLStringOption: a persistent text setting.
package org.geometerplus.zlibrary.core.options;

public class ZLStringOption extends ZLOption {
    private final String defaultValue;

    public ZLStringOption(String group, String name, String defaultValue) {
        super(group, name);
        this.defaultValue = defaultValue != null ? defaultValue : "";
    }

    public String getValue() {
        return prefs().getString(key, defaultValue);
    }

    public void setValue(String value) {
        prefs().edit().putString(key, value != null ? value : "").apply();
    }
}
