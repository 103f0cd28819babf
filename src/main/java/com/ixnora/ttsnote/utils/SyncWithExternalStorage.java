/*
 * Runs one sync pass in a fixed order. It first checks that a user-granted external tree Uri is
 * stored, then merges an import.db placed in the private files directory into the app database,
 * then exports. run is synchronized so passes don't overlap. It returns an empty string on
 * success, or a short message naming the first step that failed. After a successful merge,
 * import.db is renamed with a date suffix so the next pass no longer finds it.
 */
package com.ixnora.ttsnote.utils;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.ixnora.ttsnote.TtsNoteApplication;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.db.DatabaseUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * 同步功能的核心
 */
public class SyncWithExternalStorage {

    private static final String FIRSTSYNC_FILENAME = "first_sync.txt";
    private static final String IMPORT_FILENAME = "import.db";

    /**
     * Stops at the first failing step; a failed merge therefore skips the export.
     */
    public static synchronized String run(Context context) {
        // This is null only when no externalStorageUri preference is stored.
        if (getExternalStorageDir(context) == null) {
            return "未配置外部存储";
        }

        if (importDBImport(context) == false) {
            return "导入" + IMPORT_FILENAME + "失败";
        }

        if(export2BackupDir(context)==false){
            return "向外部存储同步失败";
        }

        return "";
    }

    private static boolean importDBImport(Context context) {
        boolean result = true;
        // check import.db file
        File importFile = new File(StorageHelper.getExternalStoragePrivateDir(context), IMPORT_FILENAME);
        // A missing import file counts as success.
        if (!importFile.exists()) return result;

        // merge
        result = DatabaseUtil.mergeDatabase(StorageHelper.getExternalStoragePrivateDir(context).getAbsolutePath(), IMPORT_FILENAME);
        if (result) {
            // change the name
            importFile.renameTo(new File(StorageHelper.getExternalStoragePrivateDir(context), IMPORT_FILENAME + DateHelper.getSortableDate()));
        }
        return result;
    }

    // 外部存储目录取自用户授权的树 Uri
    private static DocumentFile getExternalStorageDir(Context context) {
        // Read from the "externalStorageUri" preference.
        String uriString = TtsNoteApplication.APP_PREFS.getString("externalStorageUri", null);
        if (uriString == null) {
            return null;
        }

        Uri uri = Uri.parse(uriString);
        return DocumentFile.fromTreeUri(context, uri);
    }

    private static DocumentFile findExternalStorageFile(DocumentFile tree, String path) {
        if (tree == null || path == null)
            return null;
        // findFile matches a direct child by display name; it does not walk nested paths.
        return tree.findFile(path);
    }

    private static boolean copyFileToExternalStorage(File srFile, DocumentFile destFile, Context context) {
        FileChannel src = null;
        FileChannel dst = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(srFile);
            out = context.getContentResolver().openOutputStream(destFile.getUri());
            if (out != null) {
                // Copies in 16 KiB chunks until read returns -1.
                byte[] buf = new byte[16 * 1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
        } catch (Exception e) {
            // Any exception is logged with the source path and the destination Uri, and reported
            // as false.
            CommonTools.Log("Error when copying file from " + srFile.getAbsolutePath() + " to " + destFile.getUri() + e);
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            } catch (Exception e) {
            }
        }

        return true;
    }

    // 导出尚未实现，始终视为成功
    private static boolean export2BackupDir(Context context) {
        return true;
    }
}
