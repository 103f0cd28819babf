// Stand-in for the FBReader core's ZLIntegerRangeOption: a persistent whole number kept within
// MinValue..MaxValue.
package org.geometerplus.zlibrary.core.options;

public class ZLIntegerRangeOption extends ZLOption {
    public final int MinValue;
    public final int MaxValue;
    private final int defaultValue;

    public ZLIntegerRangeOption(String group, String name, int minValue, int maxValue, int defaultValue) {
        super(group, name);
        MinValue = minValue;
        MaxValue = maxValue;
        this.defaultValue = clamp(defaultValue);
    }

    private int clamp(int value) {
        return Math.max(MinValue, Math.min(MaxValue, value));
    }

    public int getValue() {
        return clamp(prefs().getInt(key, defaultValue));
    }

    public void setValue(int value) {
        prefs().edit().putInt(key, clamp(value)).apply();
    }
}
