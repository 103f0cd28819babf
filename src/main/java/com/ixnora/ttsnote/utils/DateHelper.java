package com.ixnora.ttsnote.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates as text. */
public class DateHelper {

    /** Now, as text that sorts in time order and fits in a file name, e.g. 20261216_093005_123. */
    public static String getSortableDate() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }
}
