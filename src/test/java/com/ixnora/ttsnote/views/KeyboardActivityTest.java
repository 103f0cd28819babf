package com.ixnora.ttsnote.views;

import com.ixnora.ttsnote.Views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixnora.ttsnote.ListFragment;
import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.models.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The function editor: functions are checked as they are typed and saved to the functions list. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardActivityTest {

    private static String check(KeyboardActivity editor, String text) {
        ((EditText) editor.findViewById(R.id.input)).setText(text);
        return ((TextView) editor.findViewById(R.id.message)).getText().toString();
    }

    /** Clicks the title button that does this function (53 saves, 0 graphs). */
    static void clickTitleButton(KeyboardActivity editor, int function) {
        CommonTitle title = editor.getCommonTitle();
        for (int slot = 0; title.getButtonView(slot) != null; slot++) {
            if (title.getFunction(title.getButtonView(slot)) == function) {
                title.getButtonView(slot).performClick();
                return;
            }
        }
        throw new AssertionError("no title button " + function);
    }

    @Test
    public void typedFunctionsAreCheckedWithTheLineAndColumnOfTheFailingOne() {
        KeyboardActivity editor = Robolectric.buildActivity(KeyboardActivity.class).setup().get();

        assertEquals("函数完整，可保存。已识别 1 个函数。", check(editor, "sin(x×x+r)"));
        assertEquals("第1行第13列：语法错误 -> x+", check(editor, "sin(x×x+r); x+"));
        assertEquals("第2行第3列：语法错误 -> x+", check(editor, "sin(x×x+r)\n  x+"));
        assertEquals("第1行第1列：括号不完整 -> sin(x", check(editor, "sin(x"));
        // Only r: no x or y to draw over.
        assertEquals("第1行第1列：参数无效，请使用x或y -> sin(r)", check(editor, "sin(r)"));
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((Note) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void savedFunctionAppearsInTheFunctionsList() throws Exception {
        // The settings page, made with the other pages, asks Environment.isExternalStorageManager,
        // which reads the first external storage; Robolectric has none by default.
        ShadowEnvironment.addExternalDir("sdcard");
        // The main screen with the notes and functions tabs (list types 0 and 2).
        PrefsHelper.getInstance().SetListSettings("1010000");
        try {
            WechatActivity main = Robolectric.buildActivity(WechatActivity.class).setup().get();
            ListFragment functions = null;
            for (int i = 0; i < 300 && (functions == null || functions.getView() == null); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                    if (f instanceof ListFragment && f.getArguments().getInt("listmode") == 2) {
                        functions = (ListFragment) f;
                    }
                }
            }
            ListView list = Views.find(functions.getView(), ListView.class, null);
            assertTrue(titles(list).toString(), titles(list).contains("sin(x×x+r)"));

            // The list starts the editor with request 5 (the main screen hands the result to the
            // list's page); the editor saves with result 8.
            KeyboardActivity editor = Robolectric.buildActivity(KeyboardActivity.class,
                    new Intent(main, KeyboardActivity.class)).setup().get();
            ((EditText) editor.findViewById(R.id.input)).setText("Cos(X)÷2; x×y");
            clickTitleButton(editor, 53);
            ShadowActivity shadow = shadowOf(editor);
            assertTrue(editor.isFinishing());
            functions.onActivityResult(5, shadow.getResultCode(), shadow.getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();

            // The title is the function as typed, lower case, one function a line.
            assertTrue(titles(list).toString(), titles(list).contains("cos(x)÷2\nx×y"));
        } finally {
            PrefsHelper.getInstance().SetListSettings("11000");
        }
    }
}
