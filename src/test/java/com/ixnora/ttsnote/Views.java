package com.ixnora.ttsnote;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.Predicate;

/** Finds views in a screen's tree, for the tests. */
public final class Views {
    private Views() {
    }

    /** The first view of the type, depth first, whose text is the one given; any, when null. */
    public static <T extends View> T find(View v, Class<T> type, String text) {
        return findWhere(v, type, found -> text == null || text.contentEquals(((TextView) found).getText()));
    }

    /** The first list that is on screen. */
    public static ListView shownList(View v) {
        return findWhere(v, ListView.class, View::isShown);
    }

    /** The first view of the type, depth first, that is wanted. */
    public static <T extends View> T findWhere(View v, Class<T> type, Predicate<T> wanted) {
        if (type.isInstance(v) && wanted.test(type.cast(v))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = findWhere(((ViewGroup) v).getChildAt(i), type, wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
