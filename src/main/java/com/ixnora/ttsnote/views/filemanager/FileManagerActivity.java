package com.ixnora.ttsnote.views.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.CommonListGroup;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.BaseActivity;
import com.ixnora.ttsnote.views.CommonTitle;
import com.ixnora.ttsnote.views.remote.RemoteAdbFileBridge;
import com.sp.ispeecher.Tools.FileBrowse;

import java.io.File;
import java.util.ArrayList;

/**
 * Browses the storage from its root and hands back the path picked: a .txt file to import
 * (extras intent_path_mode and intent_import_mode) or a folder (extra intent_foldermode). The
 * list is a CommonListGroup in file mode (12): tapping a row highlights it and shows its title
 * button (105 select, or share / play for other files), tapping the highlighted folder opens it,
 * and back goes up a folder. The result carries the path in intent_file_path. Android/data and
 * Android/obb, which list empty to apps, are read through RestrictedDirHelper (adb, Shizuku, su).
 */
public class FileManagerActivity extends BaseActivity {

    public static final String EXTRA_FILE_PATH = "intent_file_path";
    private static final String IMPORT_FILTER = "*.txt";

    private CommonListGroup mListGroup;
    private FileQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager);
        Intent intent = getIntent();
        boolean folderMode = intent.getBooleanExtra("intent_foldermode", false);
        boolean importMode = intent.getBooleanExtra("intent_import_mode", false);
        // Kept without a trailing separator, like the folder paths the rows hold.
        mQueue = new FileQueue(new File(FileBrowse.SD_ROOT).getPath(), folderMode, importMode ? IMPORT_FILTER : null);

        mCommonTitle = new CommonTitle(this);
        mCommonTitle.InitViews(findViewById(R.id.cl_title));
        mCommonTitle.SetOnClickListener(v -> mListGroup.OnTitleButtonClick(v.getId()));

        mListGroup = new CommonListGroup();
        mListGroup.setListCallback(new FilesCallback());
        mListGroup.onCreate(this, 12, mCommonTitle);
        mListGroup.setFolderMode(folderMode);
        mListGroup.setImportMode(importMode);
        mListGroup.ShowBackArrow(true);
        // One path is picked, so there is no multi-select.
        mListGroup.EnableMultimode(false);
        ViewGroup container = findViewById(R.id.file_manager_list);
        container.addView(mListGroup.initView());
        mListGroup.init();
        mListGroup.initData(true, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the system's USB debugging prompt ends the wait for it.
        RestrictedDirHelper.onActivityResumed();
        mListGroup.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mListGroup.onPause();
    }

    @Override
    protected void onDestroy() {
        mListGroup.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The list goes up a folder while it can; at the root, back closes the screen.
        if (!mListGroup.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /** Lists a restricted folder at once over an authorized local adb, else after the explanation. */
    private void openRestricted(String dir) {
        if (RestrictedDirHelper.isLocalAdbAuthorized(this)) {
            listRestricted(dir);
        } else {
            RestrictedDirHelper.showUsbDebugExplanationDialog(this, () -> listRestricted(dir), null);
        }
    }

    /** The channels may wait for the device, so they run on a thread. */
    private void listRestricted(String dir) {
        FileQueue queue = new FileQueue(dir, mQueue.getFolderMode(), mQueue.getFilter());
        new Thread(() -> {
            ArrayList<Note> rows = RestrictedDirHelper.tryListRestrictedFiles(getApplicationContext(), queue, false);
            runOnUiThread(() -> showRestricted(dir, rows));
        }, "restricted-dir").start();
    }

    private void showRestricted(String dir, ArrayList<Note> rows) {
        if (isFinishing() || !dir.equals(mQueue.getJobdir())) {
            return;
        }
        if (rows == null) {
            RestrictedDirHelper.showUsbDebugFailedDialog(this);
            return;
        }
        // The helper's rows hold the path in the title; this list shows the name and opens the
        // path in the content.
        for (Note row : rows) {
            String path = RemoteAdbFileBridge.normalizeDir(row.getTitle());
            row.setContent(path);
            row.setTitle(new File(path).getName());
        }
        mListGroup.NewList(rows);
    }

    private class FilesCallback implements CommonListGroup.listCallback {

        @Override
        public void SelectFile(String sPath) {
            Intent data = new Intent();
            data.putExtra(EXTRA_FILE_PATH, sPath);
            setResult(RESULT_OK, data);
            finish();
        }

        /** The rows of the folder in the note's content, or of the current folder for null. */
        @Override
        public ArrayList<Note> updateData(Note note) {
            if (note != null) {
                mQueue.setJobdir(note.getContent());
            }
            // The list reads the current folder back from the title when going up.
            mCommonTitle.SetTitle(mQueue.getJobdir());
            ArrayList<Note> rows = FileManager.listFiles(mQueue, false);
            if (rows.isEmpty() && RestrictedDirHelper.isRestrictedDir(mQueue.getJobdir())) {
                openRestricted(mQueue.getJobdir());
            }
            return rows;
        }

        @Override
        public boolean onBackPress() {
            onBackPressed();
            return true;
        }

        @Override
        public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

        @Override
        public boolean ClickTitleButton(int id) {
            return false;
        }
    }
}
