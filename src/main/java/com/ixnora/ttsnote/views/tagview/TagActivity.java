package com.ixnora.ttsnote.views.tagview;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.BaseActivity;
import com.ixnora.ttsnote.views.CommonTitle;

/**
 * Writes a new record (the records list, list mode 3). The save button, and leaving the screen,
 * store a non-blank text in the records table and finish with result 10, which makes the list
 * reload its records. A blank text is not stored.
 */
public class TagActivity extends BaseActivity {

    private EditText mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);
        mTextView = (EditText) findViewById(R.id.tag_text);

        mCommonTitle = new CommonTitle(this);
        mCommonTitle.SetOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.title_arrow_back || mCommonTitle.getFunction(v) == 53) {
                    saveAndFinish();
                }
            }
        });
        mCommonTitle.InitViews(findViewById(R.id.cl_title));
        mCommonTitle.SetTitle(getString(R.string.tag_new));
        mCommonTitle.SetBackVisible(true);
        mCommonTitle.SetButtonsArray(new int[]{53});
        mCommonTitle.SetButtonMenu(false);
    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    private void saveAndFinish() {
        String text = mTextView.getText().toString().trim();
        if (text.length() != 0) {
            // A record's text is kept in the note's title; its new creation id is the record id.
            Note record = new Note();
            record.setTitle(text);
            DbHelper.updateRecord(record);
            // Like a delete, a new record moves the records stamp.
            PrefsHelper.getInstance().UpdateCreation(PrefsHelper.PREF_RECORDS_CREATION, DbHelper.getCreationID());
            setResult(10);
        }
        finish();
    }
}
