/*
 * Robolectric tests of the main screen's tab set, kept in the list setting string. The first test
 * ticks the third box in the settings tab's chooser dialog, confirms, and checks the stored
 * string. It then destroys the screen and checks that a restart shows the added tab. The second
 * test starts with a sudoku tab, enters a digit already given in the blank cell's row, and expects
 * it in red with one error counted. collect and all walk a view tree to gather every view of one
 * type.
 */
package com.ixnora.ttsnote;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixnora.ttsnote.engine.PrefsHelper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTabsTest {

    /**
     * Pre-order walk: a parent comes before its children, so the list follows layout order.
     */
    private static <T extends View> void collect(View v, Class<T> type, ArrayList<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    private static <T extends View> ArrayList<T> all(View root, Class<T> type) {
        ArrayList<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    @Test
    public void theFunctionsTabSwitchedOnInSettingsShowsAfterARestart() throws Exception {
        MainScreen main = MainScreen.start();
        assertEquals("笔记 单词 设置", main.tabs());

        main.activity.findViewById(R.id.llThird).performClick();
        main.settle();
        main.activity.findViewById(R.id.settings_row_tabs).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        ArrayList<CheckBox> boxes = all(choose.getWindow().getDecorView(), CheckBox.class);
        // The third checkbox in layout order.
        assertEquals("函数", boxes.get(2).getText().toString());
        boxes.get(2).setChecked(true);
        for (Button b : all(choose.getWindow().getDecorView(), Button.class)) {
            if ("确定".contentEquals(b.getText())) {
                b.performClick();
            }
        }
        // Confirming writes the setting at once, before any restart.
        assertEquals("1110000", PrefsHelper.getInstance().GetListSettings());

        // Ends the whole lifecycle, so the next start rebuilds its tabs from the stored setting.
        main.controller.pause().stop().destroy();
        MainScreen again = MainScreen.start();
        assertEquals("笔记 单词 函数 设置", again.tabs());
    }

    @Test
    public void theSudokuTabMarksAWrongDigit() throws Exception {
        MainScreen.hostKnowsTheApp();
        // Set before the screen starts, because the tabs are built from this setting when the
        // screen starts.
        PrefsHelper.getInstance().SetListSettings("1100010");
        MainScreen main = MainScreen.start();
        assertEquals("笔记 单词 数独 设置", main.tabs());
        // In this tab set the third tab is the sudoku page.
        main.activity.findViewById(R.id.llThird).performClick();
        main.settle();

        View page = main.activity.findViewById(R.id.vp_content);
        ArrayList<TextView> cells = new ArrayList<>();
        for (TextView t : all(page, TextView.class)) {
            // Grid cells are non-button text views of at most one character that are shown and
            // clickable; a 9 by 9 grid gives 81.
            if (!(t instanceof Button) && t.getText().length() <= 1 && t.isShown() && t.hasOnClickListeners()) {
                cells.add(t);
            }
        }
        assertEquals(81, cells.size());
        int blank = 0;
        // Takes the first empty cell in layout order; the row arithmetic below assumes the cells
        // are collected row by row.
        while (cells.get(blank).getText().length() > 0) {
            blank++;
        }
        // A digit given elsewhere in the same row can never be right here.
        String wrong = "";
        for (int col = 0; col < 9 && wrong.isEmpty(); col++) {
            // blank / 9 * 9 is the index of the first cell in the blank's row; for blank 12, cells
            // 9 to 17 are scanned for the first given digit.
            wrong = cells.get(blank / 9 * 9 + col).getText().toString();
        }
        cells.get(blank).performClick();
        // Pressing the key labelled with that digit enters it into the selected cell.
        for (Button key : all(page, Button.class)) {
            if (wrong.contentEquals(key.getText())) {
                key.performClick();
            }
        }

        assertEquals(wrong, cells.get(blank).getText().toString());
        assertEquals(Color.RED, cells.get(blank).getCurrentTextColor());
        // The error count is read from preferences, so the mark is also persisted.
        assertEquals(1, PrefsHelper.GetInteger(PrefsHelper.PREF_SUDOKU_ERROR, 0));
    }
}
