/*
 * Builds the menu-type-1 GirdViewAdapter under each value of the selected-play setting. Slot 3
 * should offer the other play mode, in both text and icon, while the count of 8 and the settings
 * slot stay put.
 */
package com.sp.ispeecher.UI;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sp.ispeecher.DataStore;
import com.sp.ispeecher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GirdViewAdapterTest {

    /**
     * Inflates a fresh row, with no recycled view and no parent, and reads its label text.
     */
    private static String label(GirdViewAdapter a, int position) {
        return ((TextView) a.getView(position, null, null).findViewById(R.id.imgbtn_text)).getText().toString();
    }

    @Test
    public void playMenuOffersWhatTheSelectedPlayFlagDoesNot() {
        Context c = RuntimeEnvironment.getApplication();

        new DataStore(c).SetSelectedPlay(false);
        GirdViewAdapter menu = new GirdViewAdapter(c, 1);
        assertEquals(8, menu.getCount());
        assertEquals(c.getString(R.string.play_selected), label(menu, 3));
        // getItem returns the slot's drawable id, which changes with the flag together with the
        // label.
        assertEquals(R.drawable.play_selected, menu.getItem(3));

        new DataStore(c).SetSelectedPlay(true);
        // A new adapter is built after the flag changes, and that adapter shows the other mode.
        menu = new GirdViewAdapter(c, 1);
        assertEquals(c.getString(R.string.play_all), label(menu, 3));
        assertEquals(R.drawable.play_all, menu.getItem(3));
        assertEquals(c.getString(R.string.settings), label(menu, 7));
    }
}
