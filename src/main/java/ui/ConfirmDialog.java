/*
 * Gives CommonAlert lower-case method names; each method forwards to one CommonAlert call.
 */
package ui;

import android.content.Context;

import com.ixnora.ttsnote.common.CommonAlert;

/** CommonAlert under the names the newer screens use. */
public class ConfirmDialog extends CommonAlert {

    public ConfirmDialog(Context context, String title, String message, String buttonText, boolean showSuccess) {
        super(context, title, message, buttonText, showSuccess);
    }

    /** A one-choice list; no checked item means the first. */
    public void setItems(String[] items, String checkedItem) {
        SetItems(items);
        // A null checked item is handed to CommonAlert as the string "0".
        SetCheckedItem(checkedItem == null ? "0" : checkedItem);
    }

    public void setCancelText(String text) {
        SetCancelText(text);
    }

    public void setOnConfirmListener(IConfirm listener) {
        SetConfirmListener(listener);
    }

    /**
     * This uses the same SetConfirmListener call as setOnConfirmListener, so a list pick comes
     * back through IConfirm.
     */
    public void setOnSelectListener(IConfirm listener) {
        SetConfirmListener(listener);
    }

    public void show() {
        Show();
    }
}
