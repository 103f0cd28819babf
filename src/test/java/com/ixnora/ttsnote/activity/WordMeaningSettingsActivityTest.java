/*
 * Checks that the text size chosen on the settings screen is used by its preview bubble and by
 * bubbles made afterwards.
 */
package com.ixnora.ttsnote.activity;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.views.wordmeaning.WordMeaningBubble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bubbles' settings screen and the bubbles that read them. */
@RunWith(RobolectricTestRunner.class)
public class WordMeaningSettingsActivityTest {

    /**
     * Converts the first child's text size from pixels to sp by dividing by scaledDensity. The
     * default gives 14 × 0.9 = 12.6.
     */
    private static float textSp(WordMeaningBubble bubble) {
        TextView text = (TextView) bubble.getChildAt(0);
        return text.getTextSize() / text.getResources().getDisplayMetrics().scaledDensity;
    }

    @Test
    public void theSizeChosenIsTheSizeTheBubblesUse() {
        WordMeaningSettingsActivity screen = Robolectric.buildActivity(WordMeaningSettingsActivity.class).setup().get();
        FrameLayout preview = screen.findViewById(R.id.word_meaning_bubble_container);
        // 100 % is 0.9 of the 14 sp text.
        assertEquals(14f * 0.9f, textSp((WordMeaningBubble) preview.getChildAt(0)), 0.01f);

        // The 140 option gives 14 × 1.26 = 17.64 sp, which is 1.4 times the 100% size (0.9 × 1.4 =
        // 1.26).
        screen.findViewById(R.id.radio_mm_w_140).performClick();
        assertEquals(14f * 1.26f, textSp((WordMeaningBubble) preview.getChildAt(0)), 0.01f);
        // A bubble made for a page afterwards is as large.
        assertEquals(14f * 1.26f, textSp(new WordMeaningBubble(screen)), 0.01f);
    }
}
