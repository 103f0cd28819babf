/*
 * Edits an XML file whose path arrives in EXTRA_PATH. It shows the file's name and directory,
 * loads the text into the editor and places the cursor at the end. Save checks that the text is
 * well-formed by parsing it to the end, then writes it as UTF-8, sets RESULT_OK and finishes.
 * Malformed text or a write error shows a toast and keeps the editor open.
 */
package com.ixnora.ttsnote.views;

import android.app.Activity;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.IconTextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.xmlpull.v1.XmlPullParser;

import util.SpeechFilter;

public class VectorXmlEditorActivity extends BaseActivity {
    public static final String EXTRA_PATH = "path";

    private String filePath = "";

    private EditText editor;

    /**
     * Any exception from the pull parser means the text is not well-formed.
     */
    private boolean isWellFormedXml(String text) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "utf-8");
            int event = parser.getEventType();
            // The parser reports errors only when it reaches them, so the whole document has to be
            // read to END_DOCUMENT.
            while (event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null on any read error, which leaves the editor empty instead of closing the screen.
     */
    private String readFileText(String path) {
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The file on disk is left unchanged unless the text parses, and the write replaces the whole
     * file.
     */
    private void saveXml() {
        String text = editor.getText().toString();
        if (!isWellFormedXml(text)) {
            ToastUtil.showToast("XML格式非法");
            return;
        }
        try {
            Files.write(new File(filePath).toPath(), text.getBytes(StandardCharsets.UTF_8));
            setResult(Activity.RESULT_OK);
            finish();
        } catch (Exception e) {
            ToastUtil.showToastRes(2131953313);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492980);

        // The same path is used for the header labels, the initial read and the save.
        filePath = getIntent().getStringExtra(EXTRA_PATH);

        TextView tvName = findViewById(R.id.tv_task);
        TextView tvPath = findViewById(R.id.tv_path);
        editor = findViewById(R.id.et_xml);
        ImageButton btnCancel = findViewById(R.id.btn_action_cancel);
        IconTextView btnSave = findViewById(R.id.btn_action_save);

        tvName.setText(SpeechFilter.getFileName(filePath));
        tvPath.setText(SpeechFilter.getDirectory(filePath));

        btnCancel.setImageDrawable(ToastUtil.getTintedDrawable(this, 2131232076, 2131099698));
        btnSave.setContainerBackgroundColor(0);
        btnSave.setTextColor(0xFF000000);
        btnSave.setIconWithDefaultTint(2131232103);
        btnSave.setText(getString(2131953311));

        String content = readFileText(filePath);
        if (content != null) {
            editor.setText(content);
            // Puts the cursor after the last character so editing starts at the end of the loaded
            // text.
            editor.setSelection(content.length());
        }

        btnCancel.setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> saveXml());
    }
}
