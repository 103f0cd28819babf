/*
 * Drives the website list screen through its add and edit dialog and its row buttons. Each step
 * checks both the rows shown and the list read back through readWebsiteItems. The stored list
 * persists across tests, so each test starts by writing an empty list. One test covers adding with
 * a bare host, editing with an empty name, refusing a blank URL and deleting down to the default
 * entry. The other checks that pointing an entry at another site clears its saved page and cookie.
 */
package com.ixnora.ttsnote.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ixnora.ttsnote.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The reading websites: added, edited and deleted through the list screen's edit dialog. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteListActivityTest {

    /**
     * Collects EditTexts depth-first in view order. submit relies on the first being the name
     * field and the second the URL field.
     */
    private static void editTexts(View v, List<EditText> out) {
        if (v instanceof EditText) {
            out.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                editTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Types name and URL into the dialog just opened and presses its button. */
    private static void submit(String name, String url) {
        // The looper is idled first, so the dialog opened by the last click is shown and is the
        // latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        editTexts(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText(name);
        fields.get(1).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh row view from the adapter with no view to reuse, so clicking its buttons acts
     * on that position.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Flattens the stored list as name=url| per item, in stored order, so one string compare
     * checks names, URLs and order together.
     */
    private static String stored() {
        StringBuilder sb = new StringBuilder();
        for (WebsiteListActivity.WebsiteItem item : WebsiteListActivity.readWebsiteItems()) {
            sb.append(item.name).append('=').append(item.url).append('|');
        }
        return sb.toString();
    }

    /** The stored list outlives a test; each starts with none. */
    @Before
    public void noSitesStored() {
        WebsiteListActivity.writeWebsiteItems(new ArrayList<>());
    }

    @Test
    public void addEditDeleteAndAnEmptyUrlRefused() {
        WebsiteListActivity screen = Robolectric.buildActivity(WebsiteListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.website_list);
        String handbook = WebsiteListActivity.DEFAULT_NAME + "=" + WebsiteListActivity.DEFAULT_URL + "|";
        // With nothing stored, the list read back after opening the screen holds just the default
        // entry.
        assertEquals(handbook, stored());

        screen.findViewById(R.id.website_add).performClick();
        submit("新闻", "news.example.org");
        assertEquals("新闻=https://news.example.org|" + handbook, stored());
        assertEquals(2, list.getCount());

        row(list, 0).findViewById(R.id.item_edit).performClick();
        submit("", "http://docs.example.org/a");
        // A name left empty takes the URL.
        assertEquals("http://docs.example.org/a=http://docs.example.org/a|" + handbook, stored());

        screen.findViewById(R.id.website_add).performClick();
        // A URL of spaces only counts as empty, so a toast is shown and no row is added.
        submit("空", "  ");
        assertEquals(screen.getString(R.string.website_edit_url_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getCount());

        // Row 1 is deleted first, so that row 0 still names the remaining entry.
        row(list, 1).findViewById(R.id.item_delete).performClick();
        row(list, 0).findViewById(R.id.item_delete).performClick();
        // The last one deleted brings the handbook back.
        assertEquals(handbook, stored());
        assertEquals(1, list.getCount());
    }

    @Test
    public void anEntryEditedToAnotherSiteDropsTheOldPageAndCookie() {
        // Stores selection state for the default site, including a last page under its URL and a
        // cookie.
        WebsiteListActivity.updateWebsiteSelectionState(WebsiteListActivity.DEFAULT_URL, "#text",
                WebsiteListActivity.DEFAULT_URL + "/last", "sid=1");
        WebsiteListActivity screen = Robolectric.buildActivity(WebsiteListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.website_list);

        row(list, 0).findViewById(R.id.item_edit).performClick();
        submit("新闻", "news.example.org");
        // After the URL changes, the entry opens at its own address rather than the old last page,
        // and it has no cookie.
        assertEquals("https://news.example.org", WebsiteListActivity.getWebsiteOpenUrl("https://news.example.org"));
        assertEquals("", WebsiteListActivity.getWebsiteCookie("https://news.example.org"));
    }
}
