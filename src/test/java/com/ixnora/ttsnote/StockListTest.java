/*
 * Tests for the stock list of the main screen, run with LocalServerApp as the application. Before
 * the tests run, a quotes file is written with two quote lines. Each test limits the main screen
 * to the stock tab through the list settings. The first test waits until each row shows its price,
 * then checks the names and prices. The second test follows the title search button into the
 * search screen and checks its list.
 */
package com.ixnora.ttsnote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.web.LocalServerApp;
import com.ixnora.ttsnote.views.SearchUserActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The stock list (list type 6 of the main screen) fetches each row's quote and shows its price. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class StockListTest {

    @BeforeClass
    public static void quotes() throws Exception {
        // Each line is a code, '=', then comma-separated fields starting with the name. The rows
        // show the name as the title, and the fourth field as the price: 3210.55 for the first
        // line, 9755.25 for the second.
        LocalServerApp.write("quotes.txt",
                "sh000001=上证指数,3190.20,3180.00,3210.55,3220.00,3175.10,0,0,285000000,350000000000.00,2024-05-10,15:00:00\n"
                + "sz399001=深证成指,9800.00,9790.00,9755.25,9850.00,9700.00,0,0,300000000,400000000000.00,2024-05-10,15:00:00\n");
    }

    /**
     * Collects the text of each laid-out row's R.id.substring view, each followed by '|'. A
     * missing list gives an empty string.
     */
    private static String prices(MainScreen main) {
        StringBuilder shown = new StringBuilder();
        ListView list = main.list();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            shown.append(((TextView) list.getChildAt(i).findViewById(R.id.substring)).getText()).append('|');
        }
        return shown.toString();
    }

    @Test
    public void eachRowShowsThePriceOfItsQuoteLine() throws Exception {
        // Only the stock tab (and settings).
        PrefsHelper.getInstance().SetListSettings("0000001");
        MainScreen main = MainScreen.start();
        // The prices appear after the rows, so this waits for both before asserting.
        main.waitFor(() -> prices(main).equals("3210.55|9755.25|"));
        assertEquals("上证指数|深证成指|", main.rows());
        assertEquals("3210.55|9755.25|", prices(main));
    }

    @Test
    public void theStockSearchOpensOnItsEmptyList() throws Exception {
        PrefsHelper.getInstance().SetListSettings("0000001");
        MainScreen main = MainScreen.start();
        main.activity.findViewById(R.id.title_search).performClick();
        // The search is started for a result, with search_type 7 as the stock search.
        Intent search = shadowOf(main.activity).getNextStartedActivityForResult().intent;
        assertEquals(7, search.getIntExtra("search_type", -1));

        // The search screen is built from the intent the main screen sent. settle then runs the
        // main screen's pending work, and the empty search still lays out one list child.
        SearchUserActivity screen = Robolectric.buildActivity(SearchUserActivity.class, search).setup().get();
        main.settle();

        assertEquals(1, ((ListView) screen.findViewById(R.id.list)).getChildCount());
    }
}
