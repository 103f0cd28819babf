package com.ixnora.ttsnote.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.CommonAlert;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.models.Note;
import com.sp.ispeecher.Dictionary.Stardict;
import com.sp.ispeecher.Static.Word;
import com.sp.ispeecher.Tools.JTools;

/**
 * Shows a word of the word book: the word, its phonetic, its translation, the day it was added and
 * the example sentences the loaded dictionary has for it.
 * The word and the translation take part in the list's shared-element transition. The delete
 * button removes the word from the word book and finishes with result 1, which makes the list
 * reload its words.
 */
public class WordDetailActivity extends BaseActivity {

    private String mWord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_detail);
        Intent intent = getIntent();
        mWord = intent.getStringExtra("word");
        String trans = intent.getStringExtra("trans");
        String phonetic = intent.getStringExtra("phonetic");
        long creation = intent.getLongExtra("creation", 0L);

        mCommonTitle = new CommonTitle(this);
        mCommonTitle.SetOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.title_arrow_back) {
                    onBackPressed();
                } else if (mCommonTitle.getFunction(v) == 103) {
                    confirmDelete();
                }
            }
        });
        mCommonTitle.InitViews(findViewById(R.id.cl_title));
        mCommonTitle.SetTitle(getString(R.string.word_detail));
        mCommonTitle.SetBackVisible(true);
        mCommonTitle.SetButtonsArray(new int[]{103});
        mCommonTitle.SetButtonMenu(false);

        TextView wordView = (TextView) findViewById(R.id.word_detail_word);
        TextView phoneticView = (TextView) findViewById(R.id.word_detail_phonetic);
        TextView transView = (TextView) findViewById(R.id.word_detail_trans);
        TextView dateView = (TextView) findViewById(R.id.word_detail_date);
        // The same names as the list row's views, so the row's texts move into place.
        wordView.setTransitionName(getString(R.string.sharedelement_note_mainstring));
        transView.setTransitionName(getString(R.string.sharedelement_note_substring));
        wordView.setText(mWord);
        transView.setText(trans);
        if (phonetic != null && phonetic.length() != 0) {
            phoneticView.setText("[" + phonetic + "]");
        } else {
            phoneticView.setVisibility(View.GONE);
        }
        // Creation ids are milliseconds times 1000. The fixed ids of seeded rows (words from
        // 1e15, notes from 3e15) fall outside 2010..2065 and have no real day.
        long millis = creation / 1000;
        if (millis > 1262304000000L && millis < 3000000000000L) {
            dateView.setText(getString(R.string.word_added_on, String.format("%tF", millis)));
        } else {
            dateView.setVisibility(View.GONE);
        }
        String sentences = sentencesOf(mWord);
        TextView sentenceView = (TextView) findViewById(R.id.word_detail_sentence);
        sentenceView.setText(sentences);
        sentenceView.setVisibility(sentences.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The example sentences, each with its translation, that the loaded dictionary lists for the
     * word; "" when the dictionary does not hold it.
     */
    private String sentencesOf(String word) {
        Word entry = word == null ? null : new Stardict(this).GetWord(word);
        if (entry == null || !word.equalsIgnoreCase(entry.mWord)) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String id : entry.mSentence.split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            JTools.SetSentencePosition(Integer.parseInt(id));
            text.append(text.length() > 0 ? "\n\n" : "").append(JTools.GetSentence()).append('\n')
                    .append(JTools.GetSentenceTrans());
        }
        return text.toString();
    }

    private void confirmDelete() {
        CommonAlert alert = new CommonAlert(this, "", getString(R.string.word_delete_confirmation), getString(R.string.ok), false);
        alert.SetConfirmListener(new CommonAlert.IConfirm() {
            @Override
            public void OnConfirm(String[] items, String which, boolean bUser, boolean mCheckBox) {
                Note word = new Note();
                word.setTitle(mWord);
                DbHelper.deleteFavorWord(word);
                setResult(1);
                finish();
            }
        });
        alert.Show();
    }
}
