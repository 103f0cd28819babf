package com.ixnora.ttsnote.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnora.ttsnote.R;

import java.lang.ref.WeakReference;

/** The "please wait" dialog: a spinner and a message that can change while it shows. */
public class CommonProgressDialog {

    public interface DialogCallback {
        /** The dialog is built; the callback shows it. */
        void UpdateDialog(Dialog dialog);
    }

    private static WeakReference<TextView> sMessage;

    public static void createLoadingDialog(Activity activity, String message, DialogCallback callback) {
        // The dialog's own context wraps the activity, which is how a dialog is traced to it.
        Dialog dialog = new Dialog(activity, R.style.dialog);
        LinearLayout content = new LinearLayout(dialog.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int pad = CommonTools.dip2px(activity, 20);
        content.setPadding(pad, pad, pad, pad);
        content.addView(new ProgressBar(dialog.getContext()));
        TextView text = new TextView(dialog.getContext());
        text.setText(message);
        text.setPadding(0, pad / 2, 0, 0);
        content.addView(text);
        dialog.setContentView(content);
        sMessage = new WeakReference<>(text);
        callback.UpdateDialog(dialog);
    }

    /** Changes the message of the dialog shown last; call on the main thread. */
    public static void UpdateMessage(String message) {
        TextView text = sMessage != null ? sMessage.get() : null;
        if (text != null) {
            text.setText(message);
        }
    }
}
