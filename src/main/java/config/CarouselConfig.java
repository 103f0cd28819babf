package config;

import prefs.PreferenceStore;

/** The web playback offsets in seconds: where reading starts and how far before the end it stops. */
public class CarouselConfig {

    private static final String KEY_START = "pref_web_carousel_start";
    private static final String KEY_END = "pref_web_carousel_end";

    public static int getStartValue() {
        return PreferenceStore.getInt(KEY_START, 0);
    }

    public static int getEndValue() {
        return PreferenceStore.getInt(KEY_END, 0);
    }

    public static void setStartValue(int seconds) {
        PreferenceStore.putInt(KEY_START, seconds);
    }

    public static void setEndValue(int seconds) {
        PreferenceStore.putInt(KEY_END, seconds);
    }
}
