/*
 * Builds a scrolling form of label and single-line field pairs each time show runs, and reports
 * the outcome to one Handler.Callback as a Message whose arg1 tells submit, cancel or close. The
 * submit click reads the EditTexts held in mInputs, which show clears and refills. Fields, title
 * and callback must be set before show; setItems and the three-argument show only forward to
 * setFields and setPositiveButton.
 */
package ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixnora.ttsnote.common.CommonAlert;
import com.ixnora.ttsnote.common.CommonTools;

import java.util.ArrayList;

/**
 * A dialog of labelled text fields. The callback gets a message: arg1 51 with the field values
 * joined by "#ღ#" when submitted (returning false keeps the dialog open), 52 when cancelled, 31
 * when closed otherwise.
 */
public class FormDialog {

    public static final int SUBMIT = 51;
    public static final int CANCEL = 52;
    public static final int CLOSE = 31;
    public static final String SEPARATOR = "#ღ#";

    private final Activity mActivity;
    private String[] mFields = new String[0];
    /**
     * Entries per field in mFields. Only the first two of each group are read, as label and value;
     * with stride 3, {"Name","Bob","x","Age","3","y"} gives the fields Name and Age.
     */
    private int mStride = 2;
    private String mTitle;
    private String mButtonText;
    private Handler.Callback mCallback;
    private final ArrayList<EditText> mInputs = new ArrayList<>();

    public FormDialog(Activity activity) {
        mActivity = activity;
    }

    /** Label and starting value in turn, stride entries a field. */
    public void setFields(String[] labelValuePairs, int stride) {
        mFields = labelValuePairs;
        mStride = stride;
    }

    public void setItems(String[] labelValuePairs, int stride) {
        setFields(labelValuePairs, stride);
    }

    public void setPositiveButton(String buttonText, String title, Handler.Callback callback) {
        mButtonText = buttonText;
        mTitle = title;
        mCallback = callback;
    }

    public void show(String title, String buttonText, Handler.Callback callback) {
        setPositiveButton(buttonText, title, callback);
        show();
    }

    public void show() {
        LinearLayout form = new LinearLayout(mActivity);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = CommonTools.dip2px(mActivity, 16);
        form.setPadding(pad, pad / 2, pad, 0);
        // Dropping the previous show's fields makes submit read only this form's inputs.
        mInputs.clear();
        // The i + 1 bound skips a trailing label that has no value: 5 entries with stride 2 give
        // fields at 0 and 2, and entry 4 is left out.
        for (int i = 0; i + 1 < mFields.length; i += mStride) {
            TextView label = new TextView(mActivity);
            label.setText(mFields[i]);
            form.addView(label);
            EditText input = new EditText(mActivity);
            input.setSingleLine(true);
            input.setText(mFields[i + 1]);
            form.addView(input);
            mInputs.add(input);
        }
        ScrollView scroll = new ScrollView(mActivity);
        scroll.addView(form);
        // A null positive listener still creates the button; its click handler is attached in the
        // show listener below.
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(mTitle)
                .setView(scroll)
                .setPositiveButton(mButtonText, null)
                .setNegativeButton(android.R.string.cancel, (d, w) -> send(CANCEL, null))
                .setOnCancelListener(d -> send(CLOSE, null))
                .create();
        // Set after show, so that a refused submit leaves the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            ArrayList<String> values = new ArrayList<>();
            for (EditText input : mInputs) {
                values.add(input.getText().toString());
            }
            // Values join in field order with SEPARATOR, so fields "a" and "" give "a#ღ#". The
            // dialog closes only when the callback returns true or there is no callback.
            if (send(SUBMIT, TextUtils.join(SEPARATOR, values))) {
                dialog.dismiss();
            }
        }));
        dialog.show();
    }

    private boolean send(int what, String values) {
        if (mCallback == null) {
            // Without a callback every outcome counts as handled, so submit closes the dialog.
            return true;
        }
        // The outcome goes in arg1, not what, and the joined values, or null, go in obj.
        Message msg = Message.obtain();
        msg.arg1 = what;
        msg.obj = values;
        return mCallback.handleMessage(msg);
    }

    /** A plain message with one button. */
    public void showDialog(String title, String message, String okText, CommonAlert.IConfirm listener) {
        CommonAlert alert = new CommonAlert(mActivity, title, message, okText, false);
        alert.SetConfirmListener(listener);
        alert.Show();
    }
}
