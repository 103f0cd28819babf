package com.ixnora.ttsnote.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The current date as text. */
public class DateUtils {

    /** Now, in the given SimpleDateFormat pattern, e.g. "yyyy-MM-dd hh:mm:ss". */
    public static String getDateString(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }
}
