/*
 * Two popups shown in a ListDialog. In the first test, picking a start offset from a nested list
 * dialog updates only the popup's label, and CarouselConfig is written when confirm is pressed. In
 * the second, the region manager is given four selectors, one of them empty. One row is moved up
 * and another deleted. Each change reports the new selector JSON through onRegionsChanged, and
 * done reports the JSON with the previews. Rows are read after a manual layout.
 */
package com.ixnora.ttsnote.views.popup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnora.ttsnote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import config.CarouselConfig;
import dialog.ListDialog;

/** The web playback offsets popup and the page-region list popup. */
@RunWith(RobolectricTestRunner.class)
public class WebPlaybackCarouselPopupTest {

    /**
     * Returns the first TextView with exactly this text, searched depth first in child order.
     * Unlike a shown-only search, hidden views match too.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list with its rows bound to the current items. */
    private static RecyclerView layout(RecyclerView list) {
        // Each call lays the list out again, so its child rows reflect the items left after the
        // latest click.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        return list;
    }

    @Test
    public void theStartOffsetPickedIsSavedOnConfirm() {
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        WebPlaybackCarouselPopup popup = new WebPlaybackCarouselPopup(activity);
        new ListDialog.DialogBuilder(activity).asCustomView(popup).show();
        shadowOf(Looper.getMainLooper()).idle();

        popup.findViewById(R.id.carousel_start_get).performClick();
        // The offset picker is a dialog of its own, so it is reached through the latest shown
        // dialog rather than through the popup.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        withText(picker, "30 秒").performClick();
        // The list's button is labelled with dialog_cancel; it hands back the item picked.
        withText(picker, activity.getString(R.string.dialog_cancel)).performClick();
        // The label format differs from the list item: the popup shows 30秒 with no space.
        assertEquals("30秒", ((TextView) popup.findViewById(R.id.carousel_start_value)).getText().toString());
        // Picking alone does not save, so the stored start value is still 0.
        assertEquals(0, CarouselConfig.getStartValue());

        popup.findViewById(R.id.tv_confirm).performClick();
        // Confirm saves the picked 30 and leaves the untouched end value at 0.
        assertEquals(30, CarouselConfig.getStartValue());
        assertEquals(0, CarouselConfig.getEndValue());
    }

    @Test
    public void regionsMovedAndDeletedAreReportedInOrder() {
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        List<String> reported = new ArrayList<>();
        WebRegionManagerPopup popup = new WebRegionManagerPopup(activity)
                .setRegions(WebRegionManagerPopup.buildRegions("[\"div > p.lead\",\"\",\"#story\",\"h1\"]", null))
                .setCallback(new WebRegionManagerPopup.Callback() {
                    @Override
                    public void onAddRegion() {
                    }

                    @Override
                    public void onDone(String selectorsJson, List<String> previews) {
                        reported.add(selectorsJson + " " + previews);
                    }

                    @Override
                    public void onRegionsChanged(String selectorsJson) {
                        reported.add(selectorsJson);
                    }
                });
        new ListDialog.DialogBuilder(activity).asCustomView(popup).show();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = popup.findViewById(R.id.region_recycler);
        // The empty selector is dropped: three rows.
        assertEquals(3, layout(list).getChildCount());
        // Rows are div > p.lead, #story and h1. Moving h1 up gives div > p.lead, h1, #story, which
        // is the first report.
        layout(list).getChildAt(2).findViewById(R.id.move_up_btn).performClick();
        // Deleting the first row leaves h1 and #story, which is the second report.
        layout(list).getChildAt(0).findViewById(R.id.delete_btn).performClick();
        popup.findViewById(R.id.done_btn).performClick();

        // Reports arrive in order: one per change, then one from done.
        assertEquals("[\"div > p.lead\",\"h1\",\"#story\"]", reported.get(0));
        assertEquals("[\"h1\",\"#story\"]", reported.get(1));
        // done sends the final selector JSON followed by the previews list in its toString form.
        assertEquals("[\"h1\",\"#story\"] [h1, #story]", reported.get(2));
    }
}
