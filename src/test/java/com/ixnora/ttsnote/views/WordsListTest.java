/*
 * Stores two favourite words, opens the main screen, waits until both the second and third tab
 * buttons show, then clicks the second. It reads every ListView under the view pager and checks
 * the words appear. listTitles and wordsList rebuild this text on each poll, so the test does not
 * depend on which page or which list holds the words.
 */
package com.ixnora.ttsnote.views;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.models.Note;
import com.sp.ispeecher.WordsTestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The words tab of the main screen lists the favourite words. */
@RunWith(RobolectricTestRunner.class)
public class WordsListTest {

    /** The titles of every list of the pages, one list a line. */
    private static void listTitles(View v, StringBuilder out) {
        // A ListView is not descended into. Each adapter item is cast to Note, so a list holding
        // other item types would throw ClassCastException here.
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getCount(); i++) {
                out.append(((Note) list.getItemAtPosition(i)).getTitle()).append('|');
            }
            // The newline closes this list's line even when it has no items, which gives an empty
            // line.
            out.append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                listTitles(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Returns the first list line that contains harbour, or an empty string when none does. The
     * wait after the click keeps polling on that empty result.
     */
    private static String wordsList(WechatActivity main) {
        StringBuilder all = new StringBuilder();
        listTitles(main.findViewById(R.id.vp_content), all);
        for (String list : all.toString().split("\n")) {
            // The trailing bar stops a longer title such as harbours from matching.
            if (list.contains("harbour|")) {
                return list;
            }
        }
        return "";
    }

    @Test
    public void theWordsTabShowsTheFavourites() throws Exception {
        WordsTestData.appStarted();
        for (String[] w : new String[][] {{"harbour", "n. 港口"}, {"lantern", "n. 灯笼"}}) {
            Note word = new Note();
            word.setTitle(w[0]);
            word.setContent(w[1]);
            DbHelper.updateFavorword(word, DbHelper.getCreationID());
        }
        WechatActivity main = Robolectric.buildActivity(WechatActivity.class).setup().get();
        // idleUntil is handed a condition to poll, and the click only happens once both tab
        // buttons are visible.
        WordsTestData.idleUntil(() -> main.findViewById(R.id.llSecond).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.llThird).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.llSecond).performClick();
        // The list may not be filled right after the click, so the test polls until a line with
        // harbour appears.
        WordsTestData.idleUntil(() -> !wordsList(main).isEmpty());
        String shown = wordsList(main);
        // The found line is also the failure message, so a failed run shows what the list held.
        assertTrue(shown, shown.contains("harbour|") && shown.contains("lantern|"));
    }
}
