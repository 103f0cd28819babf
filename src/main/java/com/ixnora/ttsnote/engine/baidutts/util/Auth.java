package com.ixnora.ttsnote.engine.baidutts.util;

import android.content.Context;

/**
 * The app's Baidu speech credentials (from the Baidu AI console). The values here are
 * placeholders to be replaced for a real build; sn is only needed for a purchased offline
 * licence and stays null for the online engine.
 */
public class Auth {
    private static final String APP_ID = "YOUR_BAIDU_TTS_APP_ID";
    private static final String APP_KEY = "YOUR_BAIDU_TTS_APP_KEY";
    private static final String SECRET_KEY = "YOUR_BAIDU_TTS_SECRET_KEY";
    private static final String SN = null;

    private static Auth instance;

    private Auth() {
    }

    public static synchronized Auth getInstance(Context context) {
        if (instance == null) {
            instance = new Auth();
        }
        return instance;
    }

    public String getAppId() {
        return APP_ID;
    }

    public String getAppKey() {
        return APP_KEY;
    }

    public String getSecretKey() {
        return SECRET_KEY;
    }

    /** Null when there is no offline licence. */
    public String getSn() {
        return SN;
    }
}
