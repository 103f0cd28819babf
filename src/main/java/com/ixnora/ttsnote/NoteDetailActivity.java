package com.ixnora.ttsnote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.BaseActivity;
import com.ixnora.ttsnote.views.CommonTitle;

/**
 * Creates or edits a note (list mode 9) or a word of the word book (list mode 1): a title and a
 * content field. The save button, and leaving the screen, store a changed item through DbHelper
 * and finish with the result the list reads: 6 for a new note, 7 for a new word, and 5 with the
 * item's row as intent_highlight for an existing one. A new item left empty is dropped.
 */
public class NoteDetailActivity extends BaseActivity {

    private Note mNote;
    private int mPosition = -1;
    private boolean mEditMode = true;
    private boolean mWordMode = false;
    private String mOldTitle;
    private String mOldContent;
    private EditText mTitleView;
    private EditText mContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_detail);
        Intent intent = getIntent();
        mNote = intent.getParcelableExtra("note");
        if (mNote == null) {
            mNote = new Note();
        }
        mPosition = intent.getIntExtra("position", -1);
        mEditMode = intent.getBooleanExtra("intent_editmode", true);
        mWordMode = intent.getIntExtra("listmode", 9) == 1;
        if (mWordMode && !isNew()) {
            // The parcel does not carry the phonetic; it is read back so a save keeps it.
            for (Note word : DbHelper.getFavorWords()) {
                if (word.getCreation().equals(mNote.getCreation())) {
                    mNote.setThirdString(word.getThirdstring());
                    break;
                }
            }
        }
        mOldTitle = mNote.getTitle();
        mOldContent = mNote.getContent();

        mTitleView = (EditText) findViewById(R.id.note_detail_title);
        mContentView = (EditText) findViewById(R.id.note_detail_content);
        mTitleView.setText(mOldTitle);
        mContentView.setText(mOldContent);
        if (mWordMode) {
            mTitleView.setHint(R.string.word_hint);
            mContentView.setHint(R.string.trans_hint);
        }
        if (!mEditMode) {
            mTitleView.setFocusable(false);
            mContentView.setFocusable(false);
        }
        initTitleBar();
    }

    private void initTitleBar() {
        mCommonTitle = new CommonTitle(this);
        mCommonTitle.SetOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.title_arrow_back) {
                    onBackPressed();
                } else if (mCommonTitle.getFunction(v) == 53) {
                    saveAndFinish();
                }
            }
        });
        mCommonTitle.InitViews(findViewById(R.id.cl_title));
        int title;
        if (mWordMode) {
            title = isNew() ? R.string.word_new : R.string.word_edit;
        } else {
            title = isNew() ? R.string.note_new : R.string.note_edit;
        }
        mCommonTitle.SetTitle(getString(title));
        mCommonTitle.SetBackVisible(true);
        mCommonTitle.SetButtonsArray(mEditMode ? new int[]{53} : new int[]{});
        mCommonTitle.SetButtonMenu(false);
    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    private boolean isNew() {
        return mPosition == -1;
    }

    private void saveAndFinish() {
        if (mEditMode) {
            save();
        }
        if (!isNew()) {
            Intent data = new Intent();
            data.putExtra("intent_highlight", mPosition);
            setResult(5, data);
        }
        finish();
    }

    /**
     * Stores the item when it changed. A new item is stored only when it is not empty, and a new
     * word only when the word book does not hold it yet; an existing item emptied is left as it
     * was.
     */
    private void save() {
        String title = mTitleView.getText().toString().trim();
        String content = mContentView.getText().toString();
        if (title.equals(mOldTitle) && content.equals(mOldContent)) {
            return;
        }
        boolean empty = mWordMode ? title.length() == 0
                : title.length() == 0 && content.trim().length() == 0;
        if (empty) {
            if (isNew()) {
                CommonTools.showToast(getString(R.string.note_empty_dropped));
            }
            return;
        }
        if (mWordMode) {
            if (isNew() && DbHelper.getInstance().FindFavorWord(title)) {
                CommonTools.showToast(getString(R.string.word_exists));
                return;
            }
            mNote.setTitle(title);
            mNote.setContent(content);
            DbHelper.updateFavorword(mNote, DbHelper.getCreationID());
            if (isNew()) {
                setResult(7);
            }
        } else {
            if (title.length() == 0) {
                title = firstLine(content);
            }
            mNote.setTitle(DbHelper.getSuitableTitle(DbHelper.TABLE_NOTES, title, mNote.get_id()));
            mNote.setContent(content);
            DbHelper.updateNote(mNote, true);
            if (isNew()) {
                setResult(6);
            }
        }
    }

    /** The first non-blank line, cut to 20 characters: the title of a note saved without one. */
    private static String firstLine(String content) {
        for (String line : content.split("\n")) {
            String item = line.trim();
            if (item.length() != 0) {
                return item.length() > 20 ? item.substring(0, 20) : item;
            }
        }
        return "";
    }
}
