package com.ixnora.ttsnote.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixnora.ttsnote.common.CommonTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Work on the notes database as a whole. */
public class DatabaseUtil {

    /**
     * Copies the rows of dirPath/fileName (a notes database, e.g. from another device) into the
     * notes database, table by table, for the tables and columns both have. Rows whose key is
     * already there are kept as they are. Returns false when the file is missing or cannot be read.
     */
    public static boolean mergeDatabase(String dirPath, String fileName) {
        File file = new File(dirPath, fileName);
        if (!file.exists()) {
            return false;
        }
        SQLiteDatabase db = DbHelper.getInstance().getDatabase(true);
        try {
            db.execSQL("ATTACH DATABASE ? AS imported", new Object[]{file.getAbsolutePath()});
        } catch (Exception e) {
            CommonTools.Log("mergeDatabase: cannot open " + file + " " + e);
            return false;
        }
        db.beginTransaction();
        try {
            for (String table : tables(db, "imported")) {
                List<String> columns = columns(db, "main", table);
                columns.retainAll(columns(db, "imported", table));
                if (columns.isEmpty()) {
                    continue;
                }
                String list = "\"" + String.join("\",\"", columns) + "\"";
                db.execSQL("INSERT OR IGNORE INTO main.\"" + table + "\" (" + list + ") SELECT " + list
                        + " FROM imported.\"" + table + "\"");
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            CommonTools.Log("mergeDatabase: " + e);
            return false;
        } finally {
            db.endTransaction();
            db.execSQL("DETACH DATABASE imported");
        }
    }

    private static List<String> tables(SQLiteDatabase db, String schema) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT name FROM " + schema + ".sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    /** The column names of the table; none when the schema has no such table. */
    private static List<String> columns(SQLiteDatabase db, String schema, String table) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA " + schema + ".table_info(\"" + table + "\")", null);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        c.close();
        return names;
    }
}
