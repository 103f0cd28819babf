/*
 * Shows a note's content split the way playback splits it and lets the reader choose where reading
 * starts. onCreate takes the note and its list row from the intent, builds the rows with
 * getSentences and checks the stored highlight. A tap goes to pickSentence, which saves the new
 * highlight through DbHelper and hands the row and index back to the caller. Leaving with the back
 * arrow sets no result.
 */
package com.ixnora.ttsnote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.SentenceParser;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.BaseActivity;
import com.ixnora.ttsnote.views.CommonTitle;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a note's sentences as playback counts them, with the one reading starts from checked.
 * Tapping a sentence makes it the start: it is stored as the note's highlight, and the screen
 * finishes with result 5, the note's row as intent_highlight and the sentence as
 * intent_playposition.
 */
public class NoteSentenceActivity extends BaseActivity {

    private Note mNote;
    /**
     * The note's row in the calling list, 0 when the intent has none; it is only echoed back so
     * the list can find the note.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_sentence);
        Intent intent = getIntent();
        mNote = intent.getParcelableExtra("note");
        if (mNote == null) {
            mNote = new Note();
        }
        mPosition = intent.getIntExtra("position", 0);

        mCommonTitle = new CommonTitle(this);
        mCommonTitle.SetOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.title_arrow_back) {
                    finish();
                }
            }
        });
        mCommonTitle.InitViews(findViewById(R.id.cl_title));
        mCommonTitle.SetTitle(mNote.getTitle());
        mCommonTitle.SetBackVisible(true);
        mCommonTitle.SetButtonsArray(new int[]{});
        mCommonTitle.SetButtonMenu(false);

        List<String> sentences = getSentences(mNote.getContent());
        ListView list = (ListView) findViewById(R.id.note_sentence_list);
        list.setEmptyView(findViewById(R.id.note_sentence_empty));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, sentences));
        int start = mNote.getHighlight();
        // A highlight of -1, or one past the end after the content got shorter (say 5 with three
        // sentences), checks nothing.
        if (start >= 0 && start < sentences.size()) {
            list.setItemChecked(start, true);
            list.setSelection(start);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pickSentence(position);
            }
        });
    }

    /**
     * The sentences as playback takes them: SentenceParser's non-empty lines, each shown without
     * its voice tag.
     */
    static List<String> getSentences(String content) {
        SentenceParser parser = new SentenceParser(content);
        List<String> sentences = new ArrayList<>();
        // Content is trimmed, then only fully empty lines are skipped: "A\n\nB" gives two
        // sentences, 0 and 1, while a line of spaces still counts.
        for (String line : content.trim().split("\n")) {
            if (line.length() == 0) {
                continue;
            }
            // sentences.size() is the number of lines kept so far, so the parser is asked for the
            // index this row will have; when it returns null the raw line is shown.
            String text = parser.getArrayText(sentences.size());
            sentences.add(text != null ? text : line);
        }
        return sentences;
    }

    private void pickSentence(int index) {
        mNote.setHighlight(index);
        // Stored before finishing, so the choice is kept even if the caller ignores the result.
        DbHelper.updateNote(mNote, false);
        Intent data = new Intent();
        data.putExtra("intent_highlight", mPosition);
        data.putExtra("intent_playposition", index);
        setResult(5, data);
        finish();
    }
}
