/*
 * Maps the current section, stored as a string under the "navigation" preference, to one of six
 * int constants. The first five preference values come from the navigation_list_codes string
 * array, which is indexed by those constants. Any other stored value is treated as a category id.
 * getNavigation underlies getCategory and both checkNavigation overloads. skippable reads
 * NavigationUpdate counts to decide whether a section can be left out.
 */
package com.ixnora.ttsnote.utils;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.TtsNoteApplication;
import com.ixnora.ttsnote.db.Category;
import com.ixnora.ttsnote.models.NavigationUpdate;

import java.util.ArrayList;
import java.util.Arrays;

public class NavigationHelper {

    // Navigation section
    public static final int NOTES = 0;
    /**
     * These values double as indexes into navigation_list_codes, so the order of the first five
     * must match that array.
     */
    public static final int ARCHIVE = 1;
    public static final int TRASH = 2;
    public static final int UNCATEGORIZED = 3;
    public static final int PLAYLIST = 4;
    /**
     * CATEGORY has no entry in the array; it is the fallback for any stored value that matches
     * none of the five codes.
     */
    public static final int CATEGORY = 5;

    /**
     * Private constructor: the class only holds static helpers and is never instantiated.
     */
    private NavigationHelper() {
    }

    public static int getNavigation() {
        String[] navigationKeys = TtsNoteApplication.APP_CONTEXT.getResources()
                .getStringArray(R.array.navigation_list_codes);
        // Reads through getNavigationText, so a missing preference resolves to the first code and
        // therefore NOTES.
        String navigation = getNavigationText();
        if (navigationKeys[NOTES].equals(navigation)) {
            return NOTES;
        } else if (navigationKeys[ARCHIVE].equals(navigation)) {
            return ARCHIVE;
        } else if (navigationKeys[TRASH].equals(navigation)) {
            return TRASH;
        } else if (navigationKeys[UNCATEGORIZED].equals(navigation)) {
            return UNCATEGORIZED;
        } else if (navigationKeys[PLAYLIST].equals(navigation)) {
            return PLAYLIST;
        } else {
            // For example, a stored "17" matches none of the five codes and lands here;
            // getCategory then parses it as id 17.
            return CATEGORY;
        }
    }

    public static String getNavigationText() {
        String[] navigationKeys = TtsNoteApplication.APP_CONTEXT.getResources()
                .getStringArray(R.array.navigation_list_codes);
        // The default is the first code in the array, so with no preference set the result is
        // NOTES.
        return TtsNoteApplication.APP_PREFS.getString("navigation", navigationKeys[0]);
    }

    public static Long getCategory() {
        if (getNavigation() == CATEGORY) {
            // Only reached when the stored value matched none of the five codes; the raw text is
            // parsed as the category id.
            return Long.valueOf(TtsNoteApplication.APP_PREFS.getString("navigation", ""));
        }
        // null for every built-in section.
        return null;
    }

    public static boolean checkNavigation(int navigation) {
        // Wraps the single value so both overloads share one loop.
        return checkNavigation(new Integer[]{navigation});
    }

    public static boolean checkNavigation(Integer[] navigation) {
        int currentNavigation = getNavigation();
        // Returns true if the current section equals any element; an empty array gives false.
        ArrayList<Integer> someNavigations = new ArrayList<Integer>(Arrays.asList(navigation));
        for (Integer nav : someNavigations) {
            if (currentNavigation == nav) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkNavigationCategory(Category category) {
        String[] navigationKeys = TtsNoteApplication.APP_CONTEXT.getResources()
                .getStringArray(R.array.navigation_list_codes);
        // 注意，如果不存在navigation键值，这getString就会返回默认值
        String currentNavigationText = TtsNoteApplication.APP_PREFS.getString("navigation", navigationKeys[0]);

        // Compares the stored text with the category id as a decimal string, so "17" matches only
        // the category whose id is 17; a null category gives false.
        return category != null && currentNavigationText.equals(String.valueOf(category.getId()));
    }

    /**
     * 对于单条件都没有内容，不显示
     */
    public static boolean skippable(int navigation) {
        // Counts come from the NavigationUpdate instance.
        NavigationUpdate count = NavigationUpdate.getInstance(true);
        switch (navigation) {
            case ARCHIVE:
                // Archive and trash are skippable only when their count is zero.
                if (count.getArchived() == 0) {
                    return true;
                }
                break;
            case TRASH:
                if (count.getTrashed() == 0) {
                    return true;
                }
                break;
            case PLAYLIST:
                // 留着后面再检查
                count.getTrashed();
                break;
            case UNCATEGORIZED:
                // 留着后面再检查
                count.getUncategorized();
                return true;
        }
        // Sections not skipped above end here and stay visible.
        return false;
    }

    public static int getCount( int navigation){
        return 0;
    }

}
