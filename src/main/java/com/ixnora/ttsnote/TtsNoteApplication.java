package com.ixnora.ttsnote;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.geometerplus.zlibrary.core.options.Config;

import app.AppContextHolder;

/** The application: holds the context and default preferences, and starts the start-up work. */
public class TtsNoteApplication extends Application {

    public static Context APP_CONTEXT;
    public static SharedPreferences APP_PREFS;

    @Override
    public void onCreate() {
        super.onCreate();
        APP_CONTEXT = getApplicationContext();
        APP_PREFS = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT);
        AppContextHolder.context = APP_CONTEXT;
        // The e-book reader's options are kept in this app's preferences.
        Config.init(APP_CONTEXT);
        new ProcessThread().start();
    }
}
