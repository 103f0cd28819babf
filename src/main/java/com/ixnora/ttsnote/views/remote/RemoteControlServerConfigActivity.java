/*
 * Edits one remote control server entry. onCreate binds the form, and loadItem fills it from the
 * launching intent; when the intent carries no usable entry, it fills in a default port and delay
 * choice instead. The save button runs saveItem, which trims and validates the fields and rejects
 * an address that another stored entry already uses. It then writes through
 * RemoteControlServerStore.upsertItem and returns the saved entry to the caller before finishing.
 * originalAddress, read once at load time, is the shared key that lets an edit replace its own
 * stored record.
 */
package com.ixnora.ttsnote.views.remote;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.views.BaseActivity;
import com.ixnora.ttsnote.views.CommonTitle;

public class RemoteControlServerConfigActivity extends BaseActivity {

    private EditText nameEdit;
    private EditText hostEdit;
    private EditText portEdit;
    private SwitchCompat noControlSwitch;
    private SwitchCompat showNavSwitch;
    private SwitchCompat saveTrafficSwitch;
    private Spinner resolutionSpinner;
    private Spinner bitrateSpinner;
    private Spinner delaySpinner;

    /**
     * Address the entry had when the screen opened, or null for a new entry; later edits to host
     * or port do not change it.
     */
    private String originalAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control_server_config);
        setupTitleBar();
        // bindViews must run before loadItem, which writes into the fields and spinners that
        // bindViews assigns.
        bindViews();
        loadItem(getIntent());
    }

    private void bindViews() {
        nameEdit = findViewById(R.id.et_server_name);
        hostEdit = findViewById(R.id.et_server_host);
        portEdit = findViewById(R.id.et_server_port);
        noControlSwitch = findViewById(R.id.sw_no_control);
        showNavSwitch = findViewById(R.id.sw_show_nav);
        saveTrafficSwitch = findViewById(R.id.sw_save_traffic);
        resolutionSpinner = findViewById(R.id.sp_resolution);
        bitrateSpinner = findViewById(R.id.sp_bitrate);
        delaySpinner = findViewById(R.id.sp_delay);
        // Each spinner's selected position is saved unchanged as the item's index, so reordering
        // these array resources changes what stored indexes mean.
        setupSpinner(resolutionSpinner, R.array.remote_control_resolution_items);
        setupSpinner(bitrateSpinner, R.array.remote_control_bitrate_items);
        setupSpinner(delaySpinner, R.array.remote_control_delay_items);
        findViewById(R.id.btn_save).setOnClickListener(this::onSaveClicked);
    }

    private void setupSpinner(Spinner spinner, int arrayResId) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                arrayResId,
                android.R.layout.simple_spinner_item
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private void setupTitleBar() {
        CommonTitle commonTitle = new CommonTitle(this);
        ConstraintLayout rootView = findViewById(R.id.layout);
        commonTitle.SetOnClickListener(this::onBackClicked);
        commonTitle.InitViews(rootView);
        commonTitle.SetTitle(getString(R.string.remote_control_add_server));
        commonTitle.SetBackVisible(true);
    }

    private void loadItem(Intent intent) {
        RemoteControlServerStore.RemoteServerItem item = RemoteControlServerStore.fromIntent(intent);
        // Read from the raw extra rather than item.getAddress(), so it is set whenever the extra
        // exists, even if fromIntent rejects the item for a missing name or host.
        originalAddress = intent == null ? null : intent.getStringExtra(RemoteControlServerStore.EXTRA_SERVER_ADDRESS);
        // No usable entry: prefill port 5555 and select delay position 1, the same defaults that
        // readItems and fromIntent use for missing values.
        if (item == null) {
            portEdit.setText("5555");
            delaySpinner.setSelection(1);
            return;
        }
        nameEdit.setText(item.name);
        hostEdit.setText(item.host);
        portEdit.setText(String.valueOf(item.port));
        noControlSwitch.setChecked(item.noControl);
        showNavSwitch.setChecked(item.showNav);
        saveTrafficSwitch.setChecked(item.saveTraffic);
        // fromIntent has already clamped these indexes to 0..6, 0..3 and 0..2.
        resolutionSpinner.setSelection(item.resolutionIndex);
        bitrateSpinner.setSelection(item.bitrateIndex);
        delaySpinner.setSelection(item.delayIndex);
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onSaveClicked(View view) {
        saveItem();
    }

    /**
     * Maps null to an empty string, so the isEmpty checks below also reject fields holding only
     * whitespace.
     */
    private String trimText(String value) {
        return value == null ? "" : value.trim();
    }

    private void saveItem() {
        String name = trimText(nameEdit.getText() == null ? null : nameEdit.getText().toString());
        String host = trimText(hostEdit.getText() == null ? null : hostEdit.getText().toString());
        String portText = trimText(portEdit.getText() == null ? null : portEdit.getText().toString());
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show(R.string.remote_control_server_name_invalid);
            return;
        }
        if (TextUtils.isEmpty(host)) {
            ToastUtil.show(R.string.remote_control_server_host_invalid);
            return;
        }
        int port;
        // parseInt throws on empty or non-numeric text and on values beyond int range; each case
        // gets the same message as an out-of-range port.
        try {
            port = Integer.parseInt(portText);
        } catch (Exception e) {
            ToastUtil.show(R.string.remote_control_server_port_invalid);
            return;
        }
        // Only 1 to 65535 pass; for example "0" and "70000" both parse but are rejected here.
        if (port <= 0 || port > 65535) {
            ToastUtil.show(R.string.remote_control_server_port_invalid);
            return;
        }
        // Passing originalAddress lets an edit keep its own host:port without being flagged as a
        // duplicate of itself.
        if (RemoteControlServerStore.hasDuplicate(originalAddress, host, port)) {
            ToastUtil.show(R.string.remote_control_server_duplicate);
            return;
        }
        // lastTrafficBytes stays 0 here, so upsertItem carries over the stored traffic count when
        // it replaces an entry.
        RemoteControlServerStore.RemoteServerItem item = new RemoteControlServerStore.RemoteServerItem(
                name,
                host,
                port,
                noControlSwitch.isChecked(),
                showNavSwitch.isChecked(),
                saveTrafficSwitch.isChecked(),
                resolutionSpinner.getSelectedItemPosition(),
                bitrateSpinner.getSelectedItemPosition(),
                delaySpinner.getSelectedItemPosition()
        );
        RemoteControlServerStore.upsertItem(originalAddress, item);
        Intent resultIntent = new Intent();
        RemoteControlServerStore.fillIntent(resultIntent, item);
        // The caller gets the saved fields as fillIntent's extras, together with result code 13.
        setResult(13, resultIntent);
        finish();
    }
}
