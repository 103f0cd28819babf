/*
 * Tests the word test in spelling mode. It saves three favourite words under the "walk/" prefix
 * and sets the mode preference to 2. It opens the config popup on a plain host activity and starts
 * the test. The test screen is built from the intent the popup launched. A wrong spelling is then
 * typed and checked against the feedback, the next button and the word's saved difficulty.
 */
package com.ixnora.ttsnote.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.popup.WordTestConfigPopupView;
import com.sp.ispeecher.WordsTestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import data.NoteRepository;
import dialog.ListDialog;
import prefs.PreferenceStore;

/** The word test, set up in its popup and taken in the spelling mode. */
@RunWith(RobolectricTestRunner.class)
public class WordTestActivityTest {

    @Test
    public void aWrongSpellingIsScoredWrongAndRaisesTheDifficulty() throws Exception {
        WordsTestData.appStarted();
        // Each title is the "walk/" prefix plus the word, the same prefix the popup is given. The
        // counter is expected to count exactly these three.
        for (String w : new String[] {"island", "meadow", "velvet"}) {
            Note word = new Note();
            word.setTitle("walk/" + w);
            word.setContent("meaning of " + w);
            DbHelper.updateFavorword(word, DbHelper.getCreationID());
        }
        PreferenceStore.putInt(WordTestConfigPopupView.PREF_WORD_TEST_MODE, 2); // full spelling

        Activity host = Robolectric.setupActivity(Activity.class);
        // Clicking the popup's start button starts an activity on the host. Its intent is captured
        // and used to build the test screen.
        new ListDialog.DialogBuilder(host).asCustomView(new WordTestConfigPopupView(host, "walk/")).show();
        host.findViewById(R.id.start_btn).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        WordTestActivity test = Robolectric.buildActivity(WordTestActivity.class, started).setup().get();

        assertEquals("单词测试 (1/3)", ((TextView) test.findViewById(R.id.word_test_counter)).getText().toString());
        // Only the meaning is shown; the word is to be spelt.
        assertEquals(View.GONE, test.findViewById(R.id.word_test_title).getVisibility());
        String meaning = ((TextView) test.findViewById(R.id.word_test_detail_text)).getText().toString();
        // Recovers the word by stripping "meaning of " from the shown meaning, since each content
        // was built as that prefix plus the word. Adding "x" makes the spelling wrong for any of
        // the three.
        String word = meaning.substring("meaning of ".length());
        ((EditText) test.findViewById(R.id.word_test_input)).setText(word + "x");
        test.findViewById(R.id.word_test_check_btn).performClick();

        TextView feedback = test.findViewById(R.id.word_test_feedback);
        // The wrong-answer message is formatted with the correct word.
        assertEquals(test.getString(R.string.word_test_wrong_msg, word), feedback.getText().toString());
        assertEquals(View.VISIBLE, test.findViewById(R.id.btn_next).getVisibility());
        // Scans all notes for the tested word. -1 stays if none is found, so a missing note fails
        // the check. One wrong answer should leave difficulty 1.
        int difficulty = -1;
        for (Note saved : NoteRepository.getAllNotes()) {
            if (saved.getTitle().equals("walk/" + word)) {
                difficulty = saved.getDifficulty();
            }
        }
        assertEquals(1, difficulty);
    }
}
