/*
 * Shows a centered dialog that displays a download folder path and lets the user ask for a new
 * folder or confirm the current one through Listener. The path is kept in a field and copied into
 * a text view, formatted by TextHelper.formatPath, whenever that view exists, so setDownloadPath
 * works both before creation and while the popup is open. In this class only Cancel dismisses the
 * popup; picking and confirming leave it open.
 */
package com.ixnora.ttsnote.views.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import util.TextHelper;

import com.ixnora.ttsnote.R;
import com.ixnora.xpopup.core.CenterPopupView;

public class RemoteAdbDownloadPathPopup extends CenterPopupView implements View.OnClickListener {

    public interface Listener {
        /**
         * Receives the path currently held, which is an empty string when none was set.
         */
        void onPickFolder(String currentInitialPath);

        /**
         * Receives only a non-empty path.
         */
        void onConfirm(String downloadPath);
    }

    /**
     * Never null, because setDownloadPath turns null into an empty string.
     */
    private String downloadPath = "";
    private TextView pathText;
    private Listener listener;

    public RemoteAdbDownloadPathPopup(Context context) {
        super(context);
    }

    /**
     * May run before the views exist. refreshPathText then does nothing, and onCreate() shows the
     * path later.
     */
    public RemoteAdbDownloadPathPopup setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath == null ? "" : downloadPath;
        refreshPathText();
        return this;
    }

    public RemoteAdbDownloadPathPopup setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    private void refreshPathText() {
        if (pathText != null) {
            pathText.setText(TextHelper.formatPath(downloadPath));
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_remote_adb_download_path;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initPopupStyle();
        pathText = findViewById(R.id.remote_adb_download_path_value);
        View cancel = findViewById(R.id.text_cancel);
        View ok = findViewById(R.id.text_ok);
        View btnPick = findViewById(R.id.btn_pick_download_folder);
        refreshPathText();
        if (btnPick != null) {
            btnPick.setOnClickListener(this);
        }
        if (cancel != null) {
            cancel.setOnClickListener(this);
        }
        if (ok != null) {
            ok.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.text_cancel) {
            dismiss();
            return;
        }
        // With an empty path, confirming does not call the listener.
        if (id == R.id.btn_pick_download_folder) {
            if (listener != null) {
                // Passes the current path so the folder choice can start from it; the popup stays
                // open, and a new path can be shown through setDownloadPath.
                listener.onPickFolder(downloadPath);
            }
        } else if (id == R.id.text_ok) {
            if (listener != null && !TextUtils.isEmpty(downloadPath)) {
                listener.onConfirm(downloadPath);
            }
        }
    }
}
