package prefs;

import android.content.Context;

import com.ixnora.ttsnote.engine.PrefsHelper;

import skin.support.SkinCompatManager;

/**
 * Typed settings over PrefsHelper, which keeps every value as a string in one preferences file.
 * A value that a settings screen writes and a view reads shares one key here.
 */
public class PreferenceStore {

    public static final String KEY_WORD_MEANING_SIZE = "pref_word_meaning_size";
    public static final String KEY_WORD_MEANING_ALPHA = "pref_word_meaning_alpha";
    public static final String KEY_WORD_MEANING_INDEX_POSITION = "pref_word_meaning_index_position";
    public static final String KEY_WORD_MEANING_BG_COLOR = "pref_word_meaning_bg_color";
    public static final String KEY_WORD_MEANING_TEXT_COLOR = "pref_word_meaning_text_color";
    public static final String KEY_WORD_MEANING_WINDOW_MODE = "pref_word_meaning_window_mode";
    public static final String KEY_WORD_MEANING_SHOW_BUBBLE = "pref_word_meaning_show_bubble";
    public static final String KEY_WORD_MEANING_SPEAK = "pref_word_meaning_speak";
    public static final String KEY_WORD_MEANING_IGNORE_CASE = "pref_word_meaning_ignore_case";
    /** The bubbles read what the word-meaning settings write. */
    public static final String KEY_WEB_WORD_MEANING_ENABLED = KEY_WORD_MEANING_SHOW_BUBBLE;
    public static final String KEY_BUBBLE_SCALE = KEY_WORD_MEANING_SIZE;
    public static final String KEY_BUBBLE_ALPHA = KEY_WORD_MEANING_ALPHA;
    public static final String KEY_BUBBLE_BG_COLOR = KEY_WORD_MEANING_BG_COLOR;
    public static final String KEY_BUBBLE_TEXT_COLOR = KEY_WORD_MEANING_TEXT_COLOR;
    public static final String MIN_STARS = "pref_word_meaning_min_stars";

    public static final String KEY_TIMER_LIMIT = "pref_timer_limit";
    public static final String KEY_TIMER_INTERVAL = "pref_timer_interval";
    public static final String KEY_TIMER_MODE = "pref_timer_mode";
    public static final String KEY_TIMER_VOICE = "pref_timer_voice";
    public static final String KEY_COMMON_TOOLS_TAB = "pref_common_tools_tab";
    public static final String STROKE_COLOR_KEY = "pref_annotation_stroke_color";
    /** How often the splash ad was opened; the ad reward is halved until it is at least 1. */
    public static final String SPLASH_CLICK_COUNT = PrefsHelper.PREF_AD_TIMES;

    private static PreferenceStore instance;

    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    public static int getInt(String key, int defaultValue) {
        return PrefsHelper.GetInteger(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        PrefsHelper.SetInteger(key, value);
    }

    public static String getString(String key, String defaultValue) {
        return PrefsHelper.getStringSettings(key, defaultValue);
    }

    public static void putString(String key, String value) {
        PrefsHelper.setStringSettings(key, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getString(key, Boolean.toString(defaultValue)));
    }

    public static void putBoolean(String key, boolean value) {
        putString(key, Boolean.toString(value));
    }

    public static float getSpeechSpeed() {
        return PrefsHelper.getSpeed();
    }

    public static boolean isWordMeaningSpeakEnabled() {
        return !"0".equals(getString(KEY_WORD_MEANING_SPEAK, "1"));
    }

    public static void setWordMeaningSpeakEnabled(boolean enabled) {
        putString(KEY_WORD_MEANING_SPEAK, enabled ? "1" : "0");
    }

    /** The dark ("black") skin is in use. */
    public static boolean isNightMode(Context context) {
        return "black".equals(SkinCompatManager.getInstance().getCurSkinName());
    }

    public static boolean isDarkMode(Context context) {
        return isNightMode(context);
    }

    public static boolean isDarkTheme(Context context) {
        return isNightMode(context);
    }

    public static void onAdFailed() {
        util.Logger.d("ad failed, no reward");
    }

    /** Whether the credits cover this amount; tells the user when they do not. */
    public boolean isEnabled(int amount, boolean showTip) {
        return PrefsHelper.getInstance().CheckUsage(amount, showTip);
    }

    public boolean isSplashAdEnabled() {
        return PrefsHelper.getInstance().ShowAD();
    }

    /** Adds the reward of a watched ad to the credits. */
    public void grantReward() {
        PrefsHelper.getInstance().RewardTotal();
    }

    public void onRewardVideoCompleted() {
        grantReward();
    }
}
