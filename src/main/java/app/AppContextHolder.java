package app;

import android.content.Context;

/** The application context, set when the application starts. */
public class AppContextHolder {
    public static Context context;
}
