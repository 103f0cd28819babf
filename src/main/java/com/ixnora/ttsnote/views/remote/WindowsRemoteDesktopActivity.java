/*
 * Lists saved remote desktop connections and opens the tapped one in an external client app,
 * through a view intent built by WindowsRemoteDesktopStore.buildConnectionUri. The activity owns
 * the items list, loaded once in onCreate, and the adapter renders it. The add, edit and delete
 * paths each change the list in memory, write the whole list back through writeItems, and notify
 * the adapter. Adding and editing share one form dialog whose submitted text saveFromInput parses;
 * the list position passed through the dialog decides between replacing an entry and inserting one
 * at the top. When no client handles the intent, a confirmation dialog offers a download page
 * instead.
 */
package com.ixnora.ttsnote.views.remote;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ui.ConfirmDialog;
import ui.FormDialog;
import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.views.BaseActivity;
import com.ixnora.ttsnote.views.CommonTitle;

import java.util.ArrayList;
import java.util.UUID;

import util.Logger;

public class WindowsRemoteDesktopActivity extends BaseActivity {

    /**
     * In-memory copy of the stored list and the adapter's only data source; its positions are the
     * indexes used by edit and delete.
     */
    private final ArrayList<WindowsRemoteDesktopStore.ConnectionItem> items = new ArrayList<>();

    private ConnectionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_windows_remote_desktop);
        setupTitleBar();
        items.addAll(WindowsRemoteDesktopStore.readItems());
        ListView lvItems = findViewById(R.id.lvItems);
        lvItems.setEmptyView(findViewById(R.id.tvItemsEmpty));
        adapter = new ConnectionAdapter();
        lvItems.setAdapter(adapter);
        lvItems.setOnItemClickListener((parent, view, position, id) -> openInRdpClient(items.get(position)));
        // Index -1 marks a new connection, so saveFromInput gives it a random id and inserts it at
        // the top.
        findViewById(R.id.btnAddConnection).setOnClickListener(v -> showEditDialog(null, -1));
    }

    private void setupTitleBar() {
        CommonTitle commonTitle = new CommonTitle(this);
        ConstraintLayout rootView = findViewById(R.id.layout);
        commonTitle.SetOnClickListener(this::onBackClicked);
        commonTitle.InitViews(rootView);
        commonTitle.SetTitle(getString(R.string.windows_remote_desktop_title));
        commonTitle.SetBackVisible(true);
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void openInRdpClient(WindowsRemoteDesktopStore.ConnectionItem item) {
        Logger.d("open windows rdp endpoint=" + item.getDisplayAddress());
        // setPackage limits resolution to the one named client package; if that package is absent,
        // startActivity throws ActivityNotFoundException and the install prompt is shown.
        Intent intent = new Intent(Intent.ACTION_VIEW, WindowsRemoteDesktopStore.buildConnectionUri(item));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage("com.freerdp.afreerdp");
        try {
            startActivity(intent);
            Logger.d("started aFreeRDP session intent");
        } catch (ActivityNotFoundException e) {
            Logger.d("aFreeRDP client not installed");
            showInstallPrompt();
        }
    }

    private void showInstallPrompt() {
        ConfirmDialog dialog = new ConfirmDialog(
                this,
                getString(R.string.windows_remote_desktop_open_client_title),
                getString(R.string.windows_remote_desktop_open_client_message),
                getString(R.string.windows_remote_desktop_open_client_download),
                false
        );
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setOnConfirmListener((values, text, checked, extraChecked) -> openDownloadPage(values, text, checked, extraChecked));
        dialog.show();
    }

    private void openDownloadPage(String[] values, String text, boolean checked, boolean extraChecked) {
        try {
            // If no app can open the page either, a toast reports the failure instead of the
            // activity crashing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://f-droid.org/packages/com.freerdp.afreerdp/")));
        } catch (ActivityNotFoundException e) {
            ToastUtil.show(R.string.windows_remote_desktop_open_download_failed);
        }
    }

    private void showEditDialog(WindowsRemoteDesktopStore.ConnectionItem item, int index) {
        FormDialog dialog = new FormDialog(this);
        // Alternating label and value pairs, where a new connection starts with empty text and
        // port 3389; the value order must match the part order that saveFromInput reads back.
        String[] values = new String[]{
                getString(R.string.windows_remote_desktop_name), item == null ? "" : item.name,
                getString(R.string.windows_remote_desktop_host), item == null ? "" : item.host,
                getString(R.string.windows_remote_desktop_port), String.valueOf(item == null ? 3389 : item.port),
                getString(R.string.windows_remote_desktop_username), item == null ? "" : item.username,
                getString(R.string.windows_remote_desktop_domain), item == null ? "" : item.domain
        };
        dialog.setFields(values, 2);
        dialog.show(
                getString(item == null ? R.string.add : R.string.edit),
                getString(R.string.windows_remote_desktop_connect),
                msg -> handleFormMessage(item, index, msg)
        );
    }

    private boolean handleFormMessage(WindowsRemoteDesktopStore.ConnectionItem item, int index, Message msg) {
        // A null message, CLOSE and CANCEL return true without saving; any other unlisted code
        // returns false.
        if (msg == null || msg.arg1 == FormDialog.CLOSE || msg.arg1 == FormDialog.CANCEL) {
            return true;
        }
        // SUBMIT carries the submitted form text in obj
        if (msg.arg1 == FormDialog.SUBMIT) {
            Object obj = msg.obj;
            return saveFromInput(item, index, obj == null ? "" : String.valueOf(obj));
        }
        return false;
    }

    private boolean saveFromInput(WindowsRemoteDesktopStore.ConnectionItem item, int index, String msg) {
        // Form fields arrive joined by this separator: name, host, port, username, domain
        String[] parts = msg.split(FormDialog.SEPARATOR, -1);
        String name = parts.length > 0 ? parts[0].trim() : "";
        String host = parts.length > 1 ? WindowsRemoteDesktopStore.normalizeHost(parts[1]) : "";
        // A missing port part becomes -1 and is rejected below, like any negative result from
        // parsePort.
        int port = parts.length > 2 ? WindowsRemoteDesktopStore.parsePort(parts[2]) : -1;
        String username = parts.length > 3 ? parts[3].trim() : "";
        String domain = parts.length > 4 ? parts[4].trim() : "";
        // Checks run host, then port, then duplicates; each failure shows a toast and returns
        // false to the dialog callback without changing the list.
        if (!WindowsRemoteDesktopStore.isValidHost(host)) {
            ToastUtil.show(R.string.windows_remote_desktop_host_invalid);
            return false;
        }
        if (port < 0) {
            ToastUtil.show(R.string.windows_remote_desktop_port_invalid);
            return false;
        }
        if (WindowsRemoteDesktopStore.hasDuplicate(items, index, host, port, username, domain)) {
            ToastUtil.show(R.string.windows_remote_desktop_duplicate);
            return false;
        }
        // An edit keeps the existing id, so the entry's identity survives changes to host or port.
        String id = item == null ? UUID.randomUUID().toString() : item.id;
        WindowsRemoteDesktopStore.ConnectionItem updatedItem =
                new WindowsRemoteDesktopStore.ConnectionItem(id, name, host, port, username, domain);
        // An index outside the current list, including -1 for new entries, falls back to inserting
        // at the top.
        if (index >= 0 && index < items.size()) {
            items.set(index, updatedItem);
        } else {
            items.add(0, updatedItem);
        }
        WindowsRemoteDesktopStore.writeItems(items);
        adapter.notifyDataSetChanged();
        Logger.d("saved windows rdp endpoint=" + updatedItem.getDisplayAddress());
        return true;
    }

    private void showDeleteDialog(int index) {
        // Out-of-range positions show no dialog.
        if (index < 0 || index >= items.size()) {
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(
                this,
                getString(R.string.windows_remote_desktop_title),
                getString(R.string.windows_remote_desktop_delete_message),
                getString(R.string.delete),
                false
        );
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setOnConfirmListener((values, text, checked, extraChecked) -> onDeleteConfirmed(index, values, text, checked, extraChecked));
        dialog.show();
    }

    private void onDeleteConfirmed(int index, String[] values, String text, boolean checked, boolean extraChecked) {
        // Checked again because the list may have changed while the dialog was open.
        if (index < 0 || index >= items.size()) {
            return;
        }
        items.remove(index);
        WindowsRemoteDesktopStore.writeItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rows map one-to-one to items, and the position doubles as the row id.
     */
    private class ConnectionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when convertView is null; text and listeners are rebound on
            // every call, so a reused row never keeps another entry's data.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(WindowsRemoteDesktopActivity.this);
                view = inflater.inflate(R.layout.item_windows_remote_desktop, parent, false);
            }
            WindowsRemoteDesktopStore.ConnectionItem item = items.get(position);
            TextView tvName = view.findViewById(R.id.tvName);
            TextView tvAddress = view.findViewById(R.id.tvAddress);
            TextView tvAccount = view.findViewById(R.id.tvAccount);
            TextView btnEdit = view.findViewById(R.id.btnEdit);
            TextView btnDelete = view.findViewById(R.id.btnDelete);
            tvName.setText(item.name);
            tvAddress.setText(item.getDisplayAddress());
            String accountLabel = item.getAccountLabel();
            // An empty account label shows a placeholder string instead of an empty line.
            tvAccount.setText(TextUtils.isEmpty(accountLabel)
                    ? getString(R.string.windows_remote_desktop_account_empty)
                    : getString(R.string.windows_remote_desktop_account_label, accountLabel));
            // The captured position is the row's index at bind time; notifyDataSetChanged after
            // each save or delete rebinds rows, so these positions stay current.
            btnEdit.setOnClickListener(v -> showEditDialog(item, position));
            btnDelete.setOnClickListener(v -> showDeleteDialog(position));
            return view;
        }
    }
}
