/*
 * Lets the user edit a text diagram on a TextDiagramCanvasView and returns the result as plain
 * text and JSON. The intent supplies an optional picture path, the text size, a replace range and
 * optional initial text. With a picture path, a JSON file next to the picture is loaded; without
 * one, the initial text is imported. Tool buttons switch the canvas tool and restyle the whole
 * group so that only the chosen button looks selected. Confirm exports both formats, writes the
 * JSON file when a path is known, and returns everything together with the unchanged replace
 * range.
 */
package com.ixnora.ttsnote.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.IconTextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import util.Logger;

public class TextDiagramEditorActivity extends Activity {
    private TextDiagramCanvasView canvas;
    private String picturePath;
    private int targetWidth;
    private float textSizePx;
    /**
     * Range in the caller's text that the diagram should replace. It is read from the intent,
     * defaults to -1, and is passed back untouched in the result.
     */
    private int replaceStart = -1;
    private int replaceEnd = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492978);
        canvas = findViewById(R.id.diagram_canvas);
        ImageButton cancel = findViewById(R.id.btn_diagram_cancel);
        ImageView tRect = findViewById(R.id.tool_rect);
        ImageView tLine = findViewById(R.id.tool_line);
        ImageView tAngle = findViewById(R.id.tool_angle);
        ImageView tText = findViewById(R.id.tool_text);
        ImageView tDel = findViewById(R.id.tool_delete);
        final ImageView[] tools = new ImageView[]{tRect, tLine, tAngle, tText, tDel};
        IconTextView btnUndo = (IconTextView) findViewById(R.id.btn_diagram_undo);
        IconTextView btnRedo = (IconTextView) findViewById(R.id.btn_diagram_redo);
        IconTextView btnConfirm = (IconTextView) findViewById(R.id.btn_diagram_confirm);
        setupIconButton(btnUndo, 2131232110);
        setupIconButton(btnRedo, 2131232101);
        setupIconButton(btnConfirm, 2131232103);
        tintButtonIcon(cancel, 2131232076);
        // picturePath decides the startup path: when it is present, any initial_text is ignored.
        picturePath = getIntent().getStringExtra("picture_path");
        targetWidth = getIntent().getIntExtra("target_width", 960);
        textSizePx = getIntent().getFloatExtra("text_size_px", 34);
        replaceStart = getIntent().getIntExtra("replace_start", -1);
        replaceEnd = getIntent().getIntExtra("replace_end", -1);
        String initialText = getIntent().getStringExtra("initial_text");

        // Configure fixed 25-column grid based on current text size
        canvas.configureFixedColumns(textSizePx, 25);

        // Cancel finishes without calling setResult, so the caller receives RESULT_CANCELED.
        cancel.setOnClickListener(v -> cancelEditing(v));

        bindToolButton(tRect, TextDiagramCanvasView.Tool.RECT, tools);
        bindToolButton(tLine, TextDiagramCanvasView.Tool.LINE, tools);
        bindToolButton(tAngle, TextDiagramCanvasView.Tool.ANGLE, tools);
        bindToolButton(tText, TextDiagramCanvasView.Tool.TEXT, tools);
        bindToolButton(tDel, TextDiagramCanvasView.Tool.DELETE, tools);
        // Only the look of the rectangle button is set here; the canvas keeps whatever default
        // tool it has until a tool button is tapped.
        refreshToolStates(tRect, tools);
        btnUndo.setOnClickListener(v -> undoEdit(v));
        btnRedo.setOnClickListener(v -> redoEdit(v));
        btnConfirm.setOnClickListener(v -> confirmEdit(v));

        // The initial text is imported through canvas.post, so the import runs after onCreate
        // returns instead of inside it.
        if (!TextUtils.isEmpty(picturePath)) {
            loadSavedDiagram();
        } else if (!TextUtils.isEmpty(initialText)) {
            canvas.post(() -> importText(initialText));
        }
    }

    /**
     * Applies the icon tint and the background for one state. A selected button gets a rounded
     * fill whose radius is 10 dp in pixels, for example 30 px at density 3.0; an unselected button
     * gets a transparent background.
     */
    private void styleToolButton(ImageView button, int iconRes, boolean selected, int normalTint, int selectedTint) {
        if (button == null) return;
        int tint = selected ? selectedTint : normalTint;
        Drawable d = ToastUtil.getDrawable(this, iconRes);
        if (d != null) {
            // mutate gives this button its own drawable state, so the tint does not spread to
            // other users of the same icon resource.
            d = d.mutate();
            d.setTint(tint);
            button.setImageDrawable(d);
        }
        button.setSelected(selected);
        if (selected) {
            int rPx = (int) (getResources().getDisplayMetrics().density * 10);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(ContextCompat.getColor(this, 2131100704));
            bg.setCornerRadius(rPx);
            button.setBackground(bg);
        } else {
            button.setBackgroundResource(android.R.color.transparent);
        }
    }

    private void bindToolButton(ImageView button, TextDiagramCanvasView.Tool tool, ImageView[] group) {
        if (button == null) return;
        button.setOnClickListener(v -> selectTool(tool, button, group, v));
    }

    /**
     * Maps a tool view id to its icon; any unknown id falls back to the rectangle icon.
     */
    private int toolIconResource(int id) {
        if (id == R.id.tool_rect) return 2131232019;
        if (id == R.id.tool_line) return 2131232069;
        if (id == R.id.tool_angle) return 2131232020;
        if (id == R.id.tool_text) return 2131232068;
        if (id == R.id.tool_delete) return 2131232084;
        return 2131232019;
    }

    /**
     * Replaces the extension of the file name with ".json", or appends it when there is none.
     * "/a/pic.png" becomes "/a/pic.json". "/a/b.dir/pic" becomes "/a/b.dir/pic.json", because a
     * dot before the last slash is ignored. "/a/.hidden" becomes "/a/.hidden.json", because a
     * leading dot does not count as an extension.
     */
    private String jsonPathFor(String imgPath) {
        if (TextUtils.isEmpty(imgPath)) return "";
        int dot = imgPath.lastIndexOf('.');
        int slash = imgPath.lastIndexOf('/');
        if (dot > slash + 1) {
            return imgPath.substring(0, dot) + ".json";
        } else {
            return imgPath + ".json";
        }
    }

    private void selectTool(TextDiagramCanvasView.Tool tool, ImageView button, ImageView[] group, View v) {
        canvas.setTool(tool);
        refreshToolStates(button, group);
    }

    private void cancelEditing(View v) {
        finish();
    }

    private void undoEdit(View v) {
        canvas.undo();
    }

    private void redoEdit(View v) {
        canvas.redo();
    }

    private void confirmEdit(View v) {
        saveAndReturn();
    }

    private void importText(String text) {
        canvas.importPlainText(text);
    }

    private void loadSavedDiagram() {
        try {
            File jf = new File(jsonPathFor(picturePath));
            // A missing JSON file leaves the canvas empty, which is what happens for a picture
            // that has no saved diagram yet.
            if (jf.exists()) {
                String json = readFileText(jf);
                try {
                    // Content that fails to import as JSON is shown as plain text instead of being
                    // dropped.
                    canvas.importJson(json);
                } catch (Exception e) {
                    Logger.logError(e);
                    canvas.importPlainText(json);
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Reads the file as UTF-8, one line at a time. readLine strips '\r' and '\n', and a '\n' is
     * appended after every line, so the result always ends with a newline and uses only '\n'.
     */
    private String readFileText(File f) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
        } finally {
            br.close();
        }
        return sb.toString();
    }

    /**
     * Text that is empty or only whitespace keeps the editor open and shows a message. Any failure
     * while exporting or writing is logged and shown as a toast, and the activity stays open
     * without setting a result. The JSON file is overwritten in full, and missing parent
     * directories are created first.
     */
    private void saveAndReturn() {
        try {
            String ascii = canvas.exportPlainText();
            if (TextUtils.isEmpty(ascii.trim())) {
                ToastUtil.showToast(getString(2131953286));
                return;
            }
            String json = canvas.exportJson();
            // The file is written before the result intent is built, so a write error stops the
            // return.
            if (!TextUtils.isEmpty(picturePath)) {
                File jf = new File(jsonPathFor(picturePath));
                File parent = jf.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                FileOutputStream fos = new FileOutputStream(jf);
                try {
                    fos.write(json.getBytes(StandardCharsets.UTF_8));
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
            // The result also carries the JSON in the intent, so a caller can use it even when no
            // picture path was given.
            Intent data = new Intent();
            data.putExtra("ascii_text", ascii);
            data.putExtra("diagram_json", json);
            if (!TextUtils.isEmpty(picturePath)) data.putExtra("picture_path", picturePath);
            data.putExtra("replace_start", replaceStart);
            data.putExtra("replace_end", replaceEnd);
            setResult(Activity.RESULT_OK, data);
            finish();
        } catch (Exception e) {
            Logger.logError(e);
            ToastUtil.showToast(getString(2131953313));
        }
    }

    /**
     * resetIcon runs before applyIcon, so the icon is set from a reset state.
     */
    private void setupIconButton(IconTextView btn, int iconRes) {
        if (btn == null) return;
        btn.resetIcon();
        ToastUtil.applyIcon(btn, iconRes, this, false);
    }

    private void tintButtonIcon(ImageButton btn, int iconRes) {
        if (btn == null) return;
        int color = ToastUtil.resolveColor(this, 2131099733);
        Drawable d = ToastUtil.getDrawable(this, iconRes);
        if (d != null) {
            d = d.mutate();
            d.setTint(color);
            btn.setImageDrawable(d);
        }
    }

    /**
     * Both tints are resolved once per call. Buttons are compared by reference, so exactly the one
     * matching activeButton gets the selected style, and null entries are skipped.
     */
    private void refreshToolStates(ImageView activeButton, ImageView[] buttons) {
        if (buttons == null) return;
        int iconTint = ToastUtil.resolveColor(this, 2131099733);
        int selTint = ToastUtil.getAccentColor(this);
        for (ImageView btn : buttons) {
            if (btn == null) continue;
            boolean selected = btn == activeButton;
            styleToolButton(btn, toolIconResource(btn.getId()), selected, iconTint, selTint);
        }
    }
}
