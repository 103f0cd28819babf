/*
 * Shows a radio-type AlertPopupView with three choices, the first preselected, inside a
 * ListDialog. It clicks the third option and then confirm. The callback must receive the picked
 * index as a string, "2", not the option's label, and onCancel must not run.
 */
package com.ixnora.ttsnote.views.popup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RadioGroup;

import com.ixnora.ttsnote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dialog.ListDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertPopupViewTest {

    @Test
    public void singleChoiceHandsBackTheItemPicked() {
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        // One-element arrays let the anonymous callback write results, since inner classes can
        // only capture effectively final locals.
        String[] picked = new String[1];
        boolean[] cancelled = new boolean[1];
        AlertPopupView popup = new AlertPopupView(activity, AlertPopupView.RADIO_TYPE);
        popup.setTitleText("语速");
        popup.setSingleChoiceItems(new CharSequence[] {"慢", "中", "快"}, 0);
        popup.setActionCallback(new AlertPopupView.ActionCallback() {
            @Override
            public boolean onConfirm(String value, boolean checkboxMode) {
                picked[0] = value;
                return true;
            }

            @Override
            public void onCancel() {
                cancelled[0] = true;
            }

            @Override
            public void onDismiss() {
            }
        });
        new ListDialog.DialogBuilder(activity).asCustomView(popup).show();
        // Runs the work posted by showing the dialog before its views are looked up and clicked.
        shadowOf(Looper.getMainLooper()).idle();

        RadioGroup group = popup.findViewById(R.id.radioOptionsGroup);
        // Index 2 is the third option, so the "2" checked below is the index.
        group.getChildAt(2).performClick();
        popup.findViewById(R.id.confirm_button).performClick();

        assertEquals("2", picked[0]);
        assertEquals(false, cancelled[0]);
    }
}
