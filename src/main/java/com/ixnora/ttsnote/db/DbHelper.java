/*
 * Wraps the app's SQLite file "notes.db" as a process-wide singleton. It offers static and
 * instance helpers that read and write notes, categories, cached speech files, favourite words,
 * stocks, functions, recognize items and records, mapping each row onto a Note or another model
 * object. Most writes use insertWithOnConflict with REPLACE, so one call both inserts a new row
 * and overwrites an existing one with the same key. On first creation the schema comes from an
 * asset SQL script and seed rows are written, and every open adds a few tables if they are absent.
 * A static list of all notes is loaded on demand and then patched in place by note updates and
 * deletes, so it stays in step with the table without a full reload.
 */
package com.ixnora.ttsnote.db;

import history.NoteHistoryHelper;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.TtsNoteApplication;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.tts.TtsFile;
import com.ixnora.ttsnote.engine.web.Stock;
import com.ixnora.ttsnote.engine.web.StockManager;
import com.ixnora.ttsnote.models.Note;
import com.sp.ispeecher.Tools.FileBrowse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * KEY_ID and KEY_CREATION name the same "creation" column, which holds the time-based id from
     * getCreationID; KEY_FAVORWORDS_ID points at it as well, so one id scheme is shared by notes,
     * stocks, favourite words and recognize items.
     */
    public static final String KEY_ID = "creation";
    public static final String KEY_CREATION = "creation";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_LAST_MODIFICATION = "last_modification";
    public static final String KEY_ARCHIVED = "archived";
    public static final String KEY_PLAYLIST = "playlist";
    public static final String KEY_REMINDER = "alarm";
    public static final String KEY_CATEGORY = "category_id";
    public static final String KEY_HEADPOS = "headpos";
    public static final String KEY_HIGHLIGHT = "highlight";

    public static final String KEY_TRASHED = "trashed";

    public static final String KEY_TTSFILE_ID = "ttsfile_id";
    public static final String KEY_TTSFILE_STNTENCE = "sentence";
    public static final String KEY_TTSFILE_FILE = "file";
    public static final String KEY_TTSFILE_VOICE = "voice";

    public static final String KEY_TTSFILE_RESERVE = "reserve";

    public static final String KEY_TEXT = "text";

    public static final String KEY_FAVORWORDS_ID = "creation";
    public static final String KEY_FAVORWORDS_WORD = "word";
    public static final String KEY_FAVORWORDS_TRANS = "trans";
    public static final String KEY_FAVORWORDS_PHONETIC = "phonetic";

    public static final String KEY_RATE = "rate";
    public static final String KEY_LATEST = "latest";
    public static final String KEY_NAME = "name";
    public static final String KEY_CODE = "code";

    public static final String KEY_ATTACHMENT_ID = "attachment_id";
    public static final String KEY_ATTACHMENT_NOTE_ID = "note_id";
    public static final String KEY_ATTACHMENT_URI = "uri";
    public static final String KEY_ATTACHMENT_MIME_TYPE = "mime_type";
    public static final String KEY_ATTACHMENT_LENGTH = "length";
    public static final String KEY_ATTACHMENT_NAME = "name";
    public static final String KEY_ATTACHMENT_SIZE = "size";

    /**
     * KEY_CATEGORY_ID has the same value as KEY_CATEGORY. That shared column name is what lets
     * getNotes and getCategories join notes and categories with USING(category_id).
     */
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_CATEGORY_NAME = "name";
    public static final String KEY_CATEGORY_DESCRIPTION = "description";
    public static final String KEY_CATEGORY_COLOR = "color";

    public static final String KEY_FUNCTION_ID = "function_id";
    public static final String KEY_FUNCTION_NAME = "function_name";
    public static final String KEY_FUNCTION_PIC = "function_pic";

    public static final String KEY_RECORD_ID = "record_id";
    public static final String KEY_RECORD_ALARMCLOCK_TEXT = "record_alarmclock_text";
    public static final String KEY_RECORD_ALARMCLOCK_AUDIO = "record_alarmclock_audio";
    public static final String KEY_RECORD_TEXT = "record_text";
    public static final String KEY_RECORD_ALARMCLOCK = "record_alarmclock";

    public static final String KEY_RECORD_TIME = "record_time";
    public static final String KEY_RECORD_PERIOD = "record_period";

    public static final String KEY_RECORD_RESERVE0 = "record_reserve0";
    public static final String KEY_RECORD_RESERVE1 = "record_reserve1";
    public static final String KEY_RECORD_RESERVE2 = "record_reserve2";

    public static final String KEY_SYNCLASTMODIFIED_FILENAME = "filename";
    public static final String KEY_SYNCLASTMODIFIED_LASTMODIFIED = "lastmodified";

    public static final String KEY_RESERVE1 = "reserve1";
    public static final String KEY_RESERVE2 = "reserve2";
    public static final String KEY_RESERVE3 = "reserve3";

    /**
     * These table names are concatenated straight into SQL text throughout the class, so each must
     * stay a valid bare identifier.
     */
    public static final String TABLE_NOTES = "notes";
    public static final String TABLE_CATEGORY = "categories";
    public static final String TABLE_TTSFILE = "ttsfiles";
    public static final String TABLE_ATTACHMENTS = "attachments";
    public static final String TABLE_FAVORWORDS = "favorwords";
    public static final String TABLE_STOCKS = "stocks";
    public static final String TABLE_FUNCTIONS = "functions";
    public static final String TABLE_RECOGNIZE = "recognize";
    public static final String TABLE_RECORDS = "records";
    public static final String TABLE_SYNCLASTMODIFIED = "synclastmodified";

    private static final String CREATE_QUERY = "create.sql";
    private static final String SQL_DIR = "sql";
    /**
     * Raising this version makes SQLiteOpenHelper call onUpgrade with the stored version, and only
     * the step from 561 has a script there.
     */
    private static final int DATABASE_VERSION = 562;
    /**
     * Static cache of every note, filled by getAllNotes and patched by updateAllList and
     * DeleteInAllList. While it is null, which is its state before the first load and after
     * clearNotes, both patch methods skip it.
     */
    private static ArrayList<Note> mAllNotes;
    /**
     * Counter mixed into getCreationID so that ids made within the same millisecond still differ
     * in their last three digits.
     */
    private static long lCount = 0;
    private static DbHelper instance = null;
    private final Context mContext;
    /**
     * Set only in onCreate; getDatabase falls back to it when the helper refuses a nested open
     * during creation.
     */
    private SQLiteDatabase db;

    /**
     * With force set, builds a new helper even if one exists, reusing the old instance's context
     * when there is one and the application context otherwise. Without force it behaves like
     * getInstance(Context) with the application context.
     */
    public static synchronized DbHelper getInstance(boolean force) {
        if (instance == null || force) {
            Context context = null;
            if (instance != null && instance.mContext != null) {
                context = instance.mContext;
            } else {
                context = TtsNoteApplication.APP_CONTEXT;
            }
            instance = new DbHelper(context);
        }
        return instance;
    }

    /**
     * Shortcut for the singleton built on the application context.
     */
    public static synchronized DbHelper getInstance() {
        return getInstance(TtsNoteApplication.APP_CONTEXT);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore the argument.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context);
        }
        return instance;
    }

    /**
     * The database name is passed both here and through getDatabaseName, and the context is
     * wrapped in DatabaseContext before it reaches the helper. The constructor also prepares the
     * shared SD folder and copies bundled assets into it.
     */
    private DbHelper(Context context) {
        super(new DatabaseContext(context), "notes.db", null,
                DATABASE_VERSION);
        mContext = context;

        // The folder must exist before CopyAssetFile opens output streams inside it, or every copy
        // would fail.
        File sdRootDir = new File(FileBrowse.SD_APP_ROOT);
        if (!sdRootDir.exists()) {
            sdRootDir.mkdirs();
        }

        // Each copy is skipped when the target already exists, so files placed there earlier are
        // never overwritten on later launches.
        CopyAssetFile("zfbinfo.properties", FileBrowse.SD_APP_ROOT
                + "zfbinfo.properties");
        CopyAssetFile("warningtone.mp3", FileBrowse.SD_APP_ROOT
                + "warningtone.mp3");
        CopyAssetFile("images/word_en.jpg", FileBrowse.SD_APP_ROOT
                + "word_en.jpg");
        CopyAssetFile("images/1_note_list.gif", FileBrowse.SD_APP_ROOT
                + "1_note_list.gif");
        CopyAssetFile("images/2_note_detail.gif", FileBrowse.SD_APP_ROOT
                + "2_note_detail.gif");
        CopyAssetFile("images/ic_launcher-playstore.png", FileBrowse.SD_APP_ROOT
                + "ic_launcher-playstore.png");
    }

    /**
     * Copies one asset to an absolute path in 1 KB chunks. Failures are only logged, so callers
     * never see an exception.
     */
    private void CopyAssetFile(String strAssetFilePath, String strExportPath) {
        // An existing target counts as done; no size or content check is made.
        if ((new File(strExportPath)).exists()) {
            return;
        }

        AssetManager am = mContext.getAssets();
        InputStream is = null;
        OutputStream os = null;
        byte[] temp = new byte[1024];
        int leng = 0;
        try {
            is = am.open(strAssetFilePath);
            os = new FileOutputStream(strExportPath);
            while (true) {
                // read returns -1 at end of stream; any other value is the count of bytes to write
                // from the start of the buffer.
                if ((leng = is.read(temp)) == -1) {
                    break;
                }
                os.write(temp, 0, leng);
            }
            os.flush();
        } catch (Exception e) {
            CommonTools.Log("Exception in copyFile() of " + null);
            CommonTools.Log("Exception in copyFile() " + e);
        } finally {
            // The two streams are closed in separate try blocks, so a failure closing the input
            // still lets the output close.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                CommonTools.Log("Exception in copyFile() " + e);
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                CommonTools.Log("Exception in copyFile() " + e);
            }
        }
    }

    /**
     * Extracts every entry of a zip asset under targetDir. Directory entries become folders and
     * file entries are written through an 8 KB buffered stream. The result is true on every path,
     * because exceptions are caught and logged rather than returned.
     */
    private boolean installZipFromAssets(String zipName, File targetDir,
                                         File ZipFile) {
        // The target folder is created first so that top-level entries can be written into it.
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        try {
            ZipInputStream zipInputStream = new ZipInputStream(mContext
                    .getAssets().open(zipName));
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            while (zipEntry != null) {
                // for each entry to be extracted
                File entryFile = new File(targetDir, zipEntry.getName());

                if (zipEntry.isDirectory()) {
                    entryFile.mkdirs();
                } else {
                    long lengthZipEntry = zipEntry.getSize();

                    FileOutputStream fout = new FileOutputStream(entryFile);
                    BufferedOutputStream bufferOut = new BufferedOutputStream(
                            fout, 8192);

                    Integer lastPercent = 0;

                    int currentzip = 0;
                    int i = 0;
                    byte[] buffer = new byte[8192];
                    while ((i = zipInputStream.read(buffer, 0, 8192)) != -1) {
                        bufferOut.write(buffer, 0, i);
                        currentzip += i;
                        Integer percent = (int) (currentzip / lengthZipEntry * 100);
                        if (percent > lastPercent) {
                            lastPercent = percent;
                        }
                    }

                    bufferOut.close();
                }
                // closeEntry is called before getNextEntry so the stream moves to the next entry's
                // header.
                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }
            zipInputStream.close();
        } catch (Exception e) {
            CommonTools.Log(e.getMessage());
        }

        return true;
    }

    /**
     * The default is a readable handle; writers that need certainty ask for getDatabase(true).
     */
    public SQLiteDatabase getDatabase() {
        return getDatabase(false);
    }

    /**
     * Delegates to the helper's readable or writable open, which creates or upgrades the file on
     * first use.
     */
    public SQLiteDatabase getDatabase(boolean writable) {
        try {
            return writable ? getWritableDatabase() : getReadableDatabase();
        } catch (IllegalStateException e) {
            return db;
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Write-ahead logging is switched off on every open, so the connection keeps the classic
        // rollback journal.
        db.disableWriteAheadLogging();

        // A query on the table serves as an existence probe. Only an error message naming the
        // missing table causes creation; any other failure is swallowed and the open carries on.
        try {
            db.execSQL("select function_name from functions");
        } catch (Exception e) {
            if (e.getMessage().contains("no such table: functions")) {
                db.execSQL("Create table functions(function_id integer primary key,function_name text,function_pic text );");
                db.execSQL("select function_name from functions");
            }
        }

        try {
            db.execSQL("select record_text from records");
        } catch (Exception e) {
            if (e.getMessage().contains("no such table: records")) {
                // The records table created here has just an id and a text column, which is all
                // that getRecords and updateRecord touch.
                db.execSQL("Create table records(record_id integer primary key,record_text text );");
                db.execSQL("select record_text from records");
            }
        }

        // The recognize table uses the generic layout from CheckTable.
        CheckTable(db, TABLE_RECOGNIZE);

        // The base onOpen runs only after the tables exist, so anything it triggers already sees
        // them.
        super.onOpen(db);
    }

    /**
     * Creates strTable with the generic layout of creation id, title, content and three reserve
     * text columns when a probe on its title column reports that the table is missing. The item
     * helpers such as getItems rely on this layout.
     */
    private void CheckTable(SQLiteDatabase db, String strTable) {
        try {
            db.execSQL("select title from " + strTable);
        } catch (Exception e) {
            if (e.getMessage().contains("no such table: " + strTable)) {
                db.execSQL("Create table "
                        + strTable
                        + "(creation integer primary key,title text,content text,reserve1 text,reserve2 text,reserve3 text);");
                db.execSQL("select title from " + strTable);
            }
        }
    }

    /**
     * Appends dots until no other row in strTable holds the title. For example, if another row
     * already has "Plan" and one has "Plan.", the loop yields "Plan..". Passing the row's own
     * creation id keeps a row from clashing with itself.
     */
    public static String getSuitableTitle(String strTable, String title,
                                          long Creation) {
        while (TitleExist(strTable, title, Creation)) {
            title += ".";
        }
        return title;
    }

    /**
     * Writes the starter content: three sample notes, two favourite stocks, two dictionary words
     * and seven function formulas. Each group draws on its own fixed range of creation ids.
     */
    public void InitData() {
        // Sample notes get fixed ids counting up from this value, incremented after each use.
        Long Creation = Long.valueOf("3000000000000001");
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();

        // 笔记范例
        Note note = new Note();
        note.setTitle("笔记模式");
        note.setContent("批量修改主播" + "\n" + "长按选中");
        note.setCreation(Creation);
        Creation++;
        // Forced, so each sample gets a fresh last-modification stamp instead of keeping one.
        DbHelper.getInstance().updateNote(note, true);

        note = new Note();
        note.setTitle("英语单词");
        note.setContent("instrument： n. 仪器；工具；乐器；手段；器械 " + "\n"
                + "fair-sounding 动听的；好听的");
        note.setCreation(Creation);
        Creation++;
        DbHelper.getInstance().updateNote(note, true);

        note = new Note();
        note.setTitle("Python 基础教程");
        note.setContent("Python 是一种解释型、面向对象、动态数据类型的高级程序设计语言。" + "\n\n"
                + "Python 由 Guido van Rossum 于 1989 年底发明，第一个公开发行版发行于"
                + " 1991 年。" + "\n\n" + "像 Perl 语言一样, Python 源代码同样遵循 GPL(GNU General Public License) 协议。"
                + "\n\n" + "官方宣布，2020 年 1 月 1 日， 停止 Python 2 的更新。" + "\n\n"
                + "Python 2.7 被确定为最后一个 Python 2.x 版本。");
        note.setCreation(Creation);
        Creation++;
        DbHelper.getInstance().updateNote(note, true);

        Stock stock;
        stock = new Stock();
        stock.setName("上证指数");
        stock.setCode("sh000001");
        // These stocks carry creation 0, so updateFavorStock gives each a new id from
        // getCreationID.
        updateFavorStock(db, stock);

        stock = new Stock();
        stock.setName("深证成指");
        stock.setCode("sz399001");
        updateFavorStock(db, stock);

        // 英语字典添加
        Creation = Long.valueOf("1000000000000001");
        note = new Note();
        note.setTitle("English");
        note.setSubTitle("ˈɪŋɡlɪʃ");
        note.setCreation(Creation);
        Creation++;
        note.setContent("n.\t英语; 英文; (作为一门学科的)英语语言文学; 英语学科; 英格兰人(有时误用以指包括苏格兰、威尔士和北爱尔兰人在内的英国人);" + "\n"
                + "adj.\t英格兰的; 英格兰人的; 英语的;" + "\n");
        // The second argument is stored in preferences as a change stamp; the row id is the note's
        // own creation value.
        updateFavorword(note, getCreationID());

        // 单词模式
        note = new Note();
        note.setTitle("单词模式");
        note.setContent("从字典添加单词，或手动添加单词");
        note.setCreation(Creation);
        Creation++;
        updateFavorword(note, getCreationID());

        // After all word seeds, one more fresh id is stamped under the words preference.
        PrefsHelper.getInstance().UpdateCreation(
                PrefsHelper.PREF_WORDS_CREATION, DbHelper.getCreationID());

        // 初始化函数
        String stMul = mContext.getResources().getString(R.string.mul);
        String stDiv = mContext.getResources().getString(R.string.div);
        // Function rows use a third fixed range, so the seven formulas get ids from this value up
        // to six above it.
        Creation = Long.valueOf("2000000000000001");
        String strTitles[] = new String[]{
                "sin(x" + stMul + "x+r)",
                "sin(x+r)" + stMul + "y",
                "tan(x+r)+y",
                "sin(x" + stMul + "x+r)" + stDiv + "x+y",
                "sqrt(9-x" + stMul + "x-y" + stMul + "y)",
                "cos(sqrt(x" + stMul + "x+y" + stMul + "y))",
                "log(x" + stMul + "y)"
        };
        for (int i = 0; i < strTitles.length; i++) {
            note = new Note();
            note.setTitle(strTitles[i]);
            note.setCreation(Creation);
            Creation++;
            updateFunction(note);
        }

        // Stamps the functions preference after seeding, as updateFunction also does on each
        // write.
        PrefsHelper.getInstance().UpdateCreation(
                PrefsHelper.PREF_FUNCS_CREATION, DbHelper.getCreationID());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Kept for getDatabase, which the seeding below reaches while the database is still opening.
        this.db = db;
        // Runs every statement of create.sql. A missing or unreadable script is only printed, and
        // InitData still runs afterwards.
        try {
            execSqlFile(CREATE_QUERY, db);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        InitData();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a database at version 561 gets upgrade562.sql; other older versions are left as
        // they are and just reported as the new version.
        if (oldVersion == 561) {
            try {
                execSqlFile("upgrade562.sql", db);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Patches the cached note list after a write. Adds go to the end of the list. Otherwise the
     * entry with the same id is replaced at its current position, and nothing changes if no entry
     * matches.
     */
    private static void updateAllList(Note note, boolean isAdd) {
        ArrayList[] arrNotesLists = {mAllNotes};
        for (int j = 0; j < arrNotesLists.length; j++) {
            if (arrNotesLists[j] == null) {
                continue;
            }

            if (isAdd) {
                arrNotesLists[j].add(arrNotesLists[j].size(), note);
            } else {
                for (int i = 0; i < arrNotesLists[j].size(); i++) {
                    // Ids are compared with equals, so this works whether get_id returns a boxed
                    // or a primitive-backed value.
                    if (((Note) arrNotesLists[j].get(i)).get_id().equals(
                            note.get_id())) {
                        arrNotesLists[j].remove(i);
                        arrNotesLists[j].add(i, note);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Flips the archived flag and saves without forcing, so an existing last-modification stamp is
     * kept.
     */
    public void archiveNote(Note note, boolean archive) {
        note.setArchived(archive);
        updateNote(note, false);
    }

    /**
     * Builds an id from the current millisecond times 1000 plus the counter modulo 1000, since %
     * binds before +. For example, with millis 5 and lCount 1002 the result is 5000 + 2 = 5002,
     * and lCount then becomes 1003.
     */
    public static long getCreationID() {
        return Calendar.getInstance().getTimeInMillis() * 1000 + lCount++
                % 1000;
    }

    /**
     * Upserts a stock inside a transaction. A null db falls back to the singleton's readable
     * handle, and a stock with creation 0 gets a new id. The stock object is returned unchanged,
     * even when an id was generated for its row.
     */
    public static Stock updateFavorStock(SQLiteDatabase db, Stock stock) {
        if (db == null) {
            db = DbHelper.getInstance().getDatabase();
        }
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, stock.getCreation() != 0 ? stock.getCreation()
                : getCreationID());
        values.put(KEY_CODE, stock.getCode());
        values.put(KEY_NAME, stock.getName());
        values.put(KEY_LATEST, stock.getLatest());
        values.put(KEY_RATE, stock.getRate());
        // KEY_CODE is the null-column hack, and REPLACE overwrites any row that clashes on a
        // unique key.
        db.insertWithOnConflict(TABLE_STOCKS, KEY_CODE, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        db.setTransactionSuccessful();
        db.endTransaction();
        return stock;
    }

    /**
     * Looks up one stock by code. The result is returned as a Note: title is the name, subtitle
     * the code, content the latest price, and the third string the rate. Prices become text
     * through float concatenation, so a stored 12.5 reads as "12.5". The result is null if there
     * is no match.
     */
    public static Note getFavorStock(String StockName) {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        String SELECT_QUERY = "SELECT " + KEY_ID + "," + KEY_CODE + ","
                + KEY_NAME + "," + KEY_LATEST + "," + KEY_RATE + " FROM "
                + TABLE_STOCKS + " WHERE code = ?";
        Note note = null;
        try (Cursor cursor = db.rawQuery(SELECT_QUERY,
                new String[]{String.valueOf(StockName)});) {
            if (cursor.moveToFirst()) {
                note = new Note();
                note.setCreation(cursor.getLong(0));
                note.setTitle(cursor.getString(2));
                note.setSubTitle(cursor.getString(1));
                note.setContent(cursor.getFloat(3) + "");
                note.setThirdString(cursor.getFloat(4) + "");
            }
        }
        return note;
    }

    /**
     * Lists every stored stock with the same field mapping as getFavorStock, and adds each stock's
     * position as reported by StockManager for its code.
     */
    public static ArrayList<Note> getFavorStocks() {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        ArrayList<Note> notes = new ArrayList<Note>();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT " + KEY_ID + "," + KEY_CODE + ","
                    + KEY_NAME + "," + KEY_LATEST + "," + KEY_RATE + " FROM "
                    + TABLE_STOCKS;
            cursor = db.rawQuery(SELECT_QUERY, null);
            if (cursor.moveToFirst()) {
                do {
                    Note note = new Note();
                    note.setCreation(cursor.getLong(0));
                    note.setTitle(cursor.getString(2));
                    note.setSubTitle(cursor.getString(1));
                    note.setContent(cursor.getFloat(3) + "");
                    note.setThirdString(cursor.getFloat(4) + "");
                    note.setStockPosition(StockManager.GetStockPosition(note
                            .getSubTitle()));
                    notes.add(note);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notes;
    }

    /**
     * Deletes by the creation id stored in the Note and returns the number of rows removed.
     */
    public static long deleteFavorStock(Note note) {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        ContentValues values = new ContentValues();
        values.put("ttsfile_id", "");
        return db.delete(TABLE_STOCKS, KEY_ID + " = ?",
                new String[]{String.valueOf(note.getCreation())});
    }

    /**
     * Empties five tables in turn. Each clear closes the shared handle after its delete, and the
     * next getDatabase call opens it again through the helper.
     */
    public static void clearAlldata() {
        clearNotes();
        clearFavorwords();
        clearFunctions();
        clearRecognize();
        clearRecords();
    }

    /**
     * Besides deleting every note, this empties and then drops the cache, so the next getAllNotes
     * reloads from the table.
     */
    public static void clearNotes() {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        db.execSQL("delete from " + TABLE_NOTES);
        db.close();
        if (mAllNotes != null) {
            mAllNotes.clear();
        }
        mAllNotes = null;
    }

    /**
     * Upserts a note and returns it with its creation and last-modification fields filled in. A
     * zero creation gets a new id. The last-modification value is kept only when it is set and
     * bForece is false; otherwise a fresh id stamp is used. For example, a note with stamp 700
     * saved unforced keeps 700, while the same note saved forced gets a new stamp.
     */
    public static Note updateNote(Note note, boolean bForece) {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase(true);
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, note.getTitle());
        values.put(KEY_CONTENT, note.getContent());
        values.put(KEY_ID, note.getCreation() != 0 ? note.getCreation()
                : getCreationID());
        values.put(KEY_LAST_MODIFICATION,
                note.getLastModification() != 0 && !bForece ? note
                        .getLastModification() : getCreationID());
        values.put(KEY_ARCHIVED, note.isArchived());
        values.put(KEY_PLAYLIST, note.inPlaylist());
        values.put(KEY_HEADPOS, Integer.valueOf(note.getFirstPosition()));
        values.put(KEY_HIGHLIGHT, Integer.valueOf(note.getHighlight()));
        values.put(KEY_TRASHED, note.isTrashed());
        values.put(KEY_CATEGORY, note.getCategory() != null ? note
                .getCategory().getId() : null);
        // Existence is checked before the insert, because afterwards the row would always exist
        // and every save would look like an edit.
        boolean isNew = !NoteExist(db, note.get_id());
        db.insertWithOnConflict(TABLE_NOTES, KEY_TITLE, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        db.setTransactionSuccessful();
        db.endTransaction();
        // Copies back the id that was generated, so later saves of the same object update the same
        // row.
        note.setCreation(note.getCreation() != 0 ? note.getCreation() : values
                .getAsLong(KEY_CREATION));
        note.setLastModification(values.getAsLong(KEY_LAST_MODIFICATION));
        // Each save also records the title and content as a version in the history store.
        NoteHistoryHelper.saveVersion(note.getCreation(), note.getTitle(), note.getContent());

        // A new note is appended to the cache; an existing one is replaced in place.
        updateAllList(note, isNew);

        return note;
    }

    /**
     * Parses the named script from the sql asset folder into statements and runs them one by one.
     * A failing statement is printed and skipped, so the rest of the script still runs.
     */
    private void execSqlFile(String sqlName, SQLiteDatabase db)
            throws SQLException, IOException {

        ArrayList<String> stringStatements = SqlParser.parseSqlFile(SQL_DIR + "/"
                + sqlName, mContext.getAssets());

        for (String statement : stringStatements) {
            try {
                db.execSQL(statement);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one note through getNotes with an id filter and returns null when nothing matches.
     */
    public Note getNote(long note_id) {
        SQLiteDatabase db = getDatabase();

        List<Note> notes = getNotes(db, " WHERE " + (DbHelper.KEY_ID)
                + " = " + note_id, false);
        return notes.isEmpty() ? null : notes.get(0);
    }

    /**
     * True when any note row has this creation value. The id is embedded as a quoted literal, and
     * SQLite compares it with the integer column using type affinity.
     */
    public static boolean NoteExist(SQLiteDatabase db, long Creation) {
        String query = "SELECT " + KEY_TITLE + " FROM " + TABLE_NOTES
                + " WHERE " + KEY_ID + " = '" + Creation + "'";
        try (Cursor cursor = db.rawQuery(query, null);) {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a title is already used by a different row. Favourite words are matched on
     * their word column and every other table on title. Rows whose creation equals the passed id
     * are ignored, and query errors are logged and read as false.
     */
    public static boolean TitleExist(String strTable, String title, long Creation) {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        String KEY = KEY_TITLE;
        if (strTable.equals(TABLE_FAVORWORDS)) {
            KEY = KEY_FAVORWORDS_WORD;
        }
        boolean bExist = false;
        String SELECT_QUERY = "SELECT " + KEY_ID + " FROM " + (strTable)
                + " WHERE " + KEY + " = ?";
        try {
            Cursor cursor = db.rawQuery(SELECT_QUERY,
                    new String[]{String.valueOf(title)});
            if (cursor.moveToFirst()) {
                do {
                    long nCreation = cursor.getLong(0);
                    if (nCreation != Creation) {
                        bExist = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            CommonTools.Log("exception:" + e.getMessage());
        }
        return bExist;
    }

    /**
     * Reloads the whole notes table into the static cache and returns that same list object, so
     * later updateNote and deleteNote calls also change the list the caller holds.
     */
    public ArrayList<Note> getAllNotes(Boolean bProgress) {
        CommonTools.PerfLog("start");

        mAllNotes = getNotes(getDatabase(), "", false);

        CommonTools.PerfLog("end");

        return mAllNotes;
    }

    /**
     * Uncategorized means category_id is NULL, 0 or an empty string; the empty string is what
     * deleteCategory writes. IS NOT 1 also lets through notes whose trashed value is NULL.
     */
    public List<Note> getNotesUncategorized() {
        return getNotes(getDatabase(), " WHERE ("
                + DbHelper.KEY_CATEGORY + " IS NULL OR " + DbHelper.KEY_CATEGORY
                + " == 0 OR " + DbHelper.KEY_CATEGORY + " == '')"
                + "AND "
                + DbHelper.KEY_TRASHED + " IS NOT 1", false);
    }

    /**
     * Reads a column as text and treats NULL as 0. Text that is not a whole number throws
     * NumberFormatException, which getNotesByCategory catches.
     */
    private static int getIntFromCursor(Cursor cursor, int columnIndex) {
        String i = cursor.getString(columnIndex);
        return Integer.valueOf(i != null ? i : "0");
    }

    /**
     * Runs one joined query over notes and categories, filtered by the caller's raw WHERE
     * fragment, which must begin with a space and WHERE or be empty. Each row becomes a Note, with
     * the category attached when present.
     */
    public static ArrayList<Note> getNotes(SQLiteDatabase db, String condition, boolean isPlaylist) {

        CommonTools.PerfLog("start");

        ArrayList<Note> notes = new ArrayList<Note>();
        String mOrderColumn = TtsNoteApplication.APP_PREFS.getString(
                "sorting_column",
                DbHelper.KEY_TITLE);

        if (isPlaylist) {
            if (DbHelper.KEY_TITLE.equals(mOrderColumn)) {

            } else if (DbHelper.KEY_REMINDER.equals(mOrderColumn)) {
                mOrderColumn = DbHelper.KEY_LAST_MODIFICATION;
            }
        }
        if (DbHelper.KEY_TITLE.equals(mOrderColumn)) {
            mOrderColumn = KEY_TITLE + "||" + KEY_CONTENT;
        }
        if (DbHelper.KEY_REMINDER.equals(mOrderColumn)) {
            mOrderColumn = DbHelper.KEY_CREATION;
        }
        // The condition filters the notes; the sort column is not applied, notes come by creation.
        String SELECT_QUERY = "SELECT " + KEY_ID + "," + KEY_LAST_MODIFICATION
                + "," + KEY_TITLE + "," + KEY_CONTENT + "," + KEY_ARCHIVED
                + "," + KEY_PLAYLIST + ","

                + KEY_HEADPOS + "," + KEY_HIGHLIGHT + ","

                + KEY_TRASHED + "," + (KEY_CATEGORY)
                + "," + (KEY_CATEGORY_NAME) + ","
                + KEY_CATEGORY_DESCRIPTION + ","
                + KEY_CATEGORY_COLOR + " FROM "
                + (TABLE_NOTES) + " LEFT JOIN " + (TABLE_CATEGORY) + " USING( "
                + (KEY_CATEGORY) + ") " + condition + " ORDER BY "
                + KEY_CREATION + " ASC";
        // The cursor is opened in try-with-resources, so it closes even if mapping a row throws.
        try (Cursor cursor = db.rawQuery(SELECT_QUERY, null);) {
            if (cursor.moveToFirst()) {
                do {
                    Note note = new Note();

                    note.setCreation(cursor.getLong(0));
                    note.setLastModification(cursor.getLong(1));
                    note.setTitle(cursor.getString(2));
                    note.setContent(cursor.getString(3));
                    // Boolean columns are read as text, and only "1" means true, so NULL and 0
                    // both read as false.
                    note.setArchived("1".equals(cursor.getString(4)));
                    note.setPlaylist("1".equals(cursor.getString(5)));
                    note.setFirstPosition(getIntFromCursor(cursor, 6));
                    note.setHighlight(getIntFromCursor(cursor, 7));
                    note.setTrashed("1".equals(cursor.getString(8)));

                    // A note without a matching category reads 0 here because of the LEFT JOIN,
                    // and then no Category object is set.
                    long nCategory = cursor.getLong(9);
                    if (nCategory != 0) {
                        note.setCategory(new Category(nCategory, cursor
                                .getString(10), cursor.getString(11), cursor
                                .getString(12)));
                    }
                    notes.add(note);

                } while (cursor.moveToNext());
            }
        }

        CommonTools.PerfLog("end");

        return notes;
    }

    /**
     * Inserts the note before the first entry with a larger id, keeping an ascending list in
     * order. For example, ids 1, 5, 9 plus 6 give 1, 5, 6, 9. An equal id goes after the existing
     * entry, and a largest id is appended.
     */
    private void AddNoteToList(List<Note> notes, Note note) {
        boolean bAdd = false;
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).get_id() > note.get_id()) {
                notes.add(i, note);
                bAdd = true;
                break;
            }
        }
        if (!bAdd) {
            notes.add(note);
        }
    }

    /**
     * Flips the trashed flag and saves without forcing, keeping an existing last-modification
     * stamp.
     */
    public void trashNote(Note note, boolean trash) {
        note.setTrashed(trash);
        updateNote(note, false);
    }

    /**
     * Removes the first cached note with this id, if the cache is loaded.
     */
    private static void DeleteInAllList(long lCreation) {
        ArrayList[] arrNotesLists = {mAllNotes};
        for (int j = 0; j < arrNotesLists.length; j++) {
            if (arrNotesLists[j] == null) {
                continue;
            }

            for (int i = 0; i < arrNotesLists[j].size(); i++) {
                if (((Note) arrNotesLists[j].get(i)).get_id() == lCreation) {
                    arrNotesLists[j].remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Deletes the note row and every attachment row pointing at it, then drops it from the cache.
     * The method returns true whatever the delete counts were.
     */
    public boolean deleteNote(long id) {
        SQLiteDatabase db = getDatabase(true);

        long nStatus = db.delete(TABLE_NOTES, KEY_ID + " = ?",
                new String[]{String.valueOf(id)});
        long nStatusA = db
                .delete(TABLE_ATTACHMENTS, KEY_ATTACHMENT_NOTE_ID + " = ?",
                        new String[]{String.valueOf(id)});

        DeleteInAllList(id);

        return true;
    }

    /**
     * Whether archived notes are hidden is a per-category preference. For category 42 the key is
     * "settings_filter_archived_in_categories42". Trashed notes are always left out.
     */
    public List<Note> getNotesByCategory(Long category_id) {
        String strKey = "settings_filter_archived_in_categories"
                + category_id;
        boolean mFilterArchived = TtsNoteApplication.APP_PREFS.getBoolean(
                strKey, false);
        ArrayList<Note> mNotes;
        try {
            mNotes = getNotes(getDatabase(), " WHERE " + KEY_CATEGORY + " = "
                            + (category_id) + " AND " + KEY_TRASHED
                            + " IS NOT 1"
                            + (mFilterArchived ? " AND " + KEY_ARCHIVED
                            + " IS NOT 1" : ""),
                    false);
        } catch (NumberFormatException e) {
            mNotes = getAllNotes(false);
        }
        return mNotes;
    }

    /**
     * Returns every category with a count of its non-trashed notes. Categories with no notes still
     * appear, with a count of 0, because COUNT skips the NULLs the LEFT JOIN produces. Named
     * categories sort by name, and empty or NULL names sort last.
     */
    public static ArrayList<Category> getCategories(SQLiteDatabase db) {

        ArrayList<Category> categories = new ArrayList<Category>();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT " + KEY_CATEGORY_ID + ","
                    + KEY_CATEGORY_NAME + "," + KEY_CATEGORY_DESCRIPTION + ","
                    + KEY_CATEGORY_COLOR + ", COUNT(" + KEY_ID + ") count FROM " + TABLE_CATEGORY
                    + " LEFT JOIN ( SELECT " + KEY_ID + ", " + KEY_CATEGORY
                    + " FROM " + TABLE_NOTES + " WHERE " + KEY_TRASHED
                    + " IS NOT 1)" + " USING( " + KEY_CATEGORY_ID
                    + ") " + " GROUP BY "
                    + KEY_CATEGORY_ID + "," + KEY_CATEGORY_NAME + ","
                    + KEY_CATEGORY_DESCRIPTION + "," + KEY_CATEGORY_COLOR + " ORDER BY " + "IFNULL(NULLIF("
                    + KEY_CATEGORY_NAME + ", ''),'zzzzzzzz') " // Show empty titles last
                    ;
            cursor = db.rawQuery(SELECT_QUERY, null);
            if (cursor.moveToFirst()) {
                do {
                    categories.add(new Category(cursor.getLong(0), cursor
                            .getString(1), cursor.getString(2), cursor
                            .getString(3), cursor.getInt(4)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return categories;

    }

    /**
     * Upserts a category through the given handle. A zero id gets a new one, but only the row
     * receives it; the returned object is the same instance, still holding 0.
     */
    public static Category updateCategory(SQLiteDatabase db, Category category) {
        ContentValues values = new ContentValues();
        values.put(KEY_CATEGORY_ID,
                category.getId() != 0 ? category.getId() : getCreationID());
        values.put(KEY_CATEGORY_NAME, category.getName());
        values.put(KEY_CATEGORY_DESCRIPTION, category.getDescription());
        values.put(KEY_CATEGORY_COLOR, category.getColor());
        db.insertWithOnConflict(TABLE_CATEGORY, KEY_CATEGORY_ID, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return category;
    }

    /**
     * First sets category_id to an empty string on every note in this category, which makes them
     * match getNotesUncategorized. Then it deletes the category and returns the number of category
     * rows removed.
     */
    public long deleteCategory(Category category) {
        SQLiteDatabase db = getDatabase(true);
        ContentValues values = new ContentValues();
        values.put(DbHelper.KEY_CATEGORY, "");
        db.update(TABLE_NOTES, values, KEY_CATEGORY + " = ?",
                new String[]{String.valueOf(category.getId())});
        return db.delete(TABLE_CATEGORY, KEY_CATEGORY_ID + " = ?",
                new String[]{String.valueOf(category.getId())});
    }

    /**
     * The id is concatenated into the query. A null id produces "= null", which matches no row, so
     * the result is null.
     */
    public Category getCategory(Long id) {
        String SELECT_QUERY = "SELECT " + KEY_CATEGORY_ID + ","
                + KEY_CATEGORY_NAME + "," + KEY_CATEGORY_DESCRIPTION + ","
                + KEY_CATEGORY_COLOR + " FROM " + TABLE_CATEGORY + " WHERE "
                + KEY_CATEGORY_ID + " = " + id;
        SQLiteDatabase db = getDatabase();
        Category ret = null;
        try (Cursor cursor = db.rawQuery(SELECT_QUERY, null)) {
            if (cursor.moveToFirst()) {
                ret = new Category(cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3));
            }
        }
        return ret;
    }

    /**
     * Loads every cached speech-file row, with id, sentence, file path and voice as an int.
     */
    public static ArrayList<TtsFile> getTtsFiles(SQLiteDatabase db) {
        ArrayList<TtsFile> ttsfiles = new ArrayList<TtsFile>();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT " + KEY_TTSFILE_ID + ","
                    + KEY_TTSFILE_STNTENCE + "," + KEY_TTSFILE_FILE + ","

                    + KEY_TTSFILE_VOICE + " FROM " + TABLE_TTSFILE;
            cursor = db.rawQuery(SELECT_QUERY, null);
            if (cursor.moveToFirst()) {
                do {
                    ttsfiles.add(new TtsFile(cursor.getLong(0), cursor
                            .getString(1), cursor.getString(2), cursor
                            .getInt(3)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ttsfiles;

    }

    /**
     * Upserts a speech-file row keyed by voice and sentence. If a row already exists for that
     * pair, its id is reused so REPLACE overwrites it, and its old audio file is deleted when the
     * new path differs. The returned object is the argument as given, even when the id written
     * came from the old row.
     */
    public TtsFile updateTtsFile(SQLiteDatabase db, TtsFile ttsfile) {
        TtsFile oldfile = getTtsFile(ttsfile.getVoice(),
                ttsfile.getSentence());
        Long id = ttsfile.getId() != 0 ? ttsfile.getId() : getCreationID();
        if (oldfile != null) {
            id = oldfile.getId();
            if (!oldfile.getMp3File().equals(ttsfile.getMp3File())) {
                File f = new File(oldfile.getMp3File());
                if (f.exists()) {
                    f.delete();
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put(KEY_TTSFILE_ID, id);
        values.put(KEY_TTSFILE_STNTENCE, ttsfile.getSentence());
        values.put(KEY_TTSFILE_FILE, ttsfile.getMp3File());
        values.put(KEY_TTSFILE_VOICE, Integer.valueOf(ttsfile.getVoice()));
        db.insertWithOnConflict(TABLE_TTSFILE, KEY_TTSFILE_ID, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return ttsfile;
    }

    /**
     * Removes the audio file from disk before deleting the row by id, and returns the number of
     * rows deleted.
     */
    public long deleteTtsFile(TtsFile ttsfile) {
        File f = new File(ttsfile.getMp3File());
        if (f.exists()) {
            f.delete();
        }
        SQLiteDatabase db = getDatabase(true);
        ContentValues values = new ContentValues();
        values.put(DbHelper.KEY_TTSFILE_ID, "");

        return db.delete(TABLE_TTSFILE, KEY_TTSFILE_ID + " = ?",
                new String[]{String.valueOf(ttsfile.getId())});

    }

    /**
     * The sentence goes through CommonTools.trimAllForFile before lookup, so callers can pass raw
     * text. Voice and sentence are both bound as string arguments, and the first matching row is
     * returned, or null if none.
     */
    public TtsFile getTtsFile(int voice, String sentence) {

        sentence = CommonTools.trimAllForFile(sentence);
        String SELECT_QUERY = "SELECT " + KEY_TTSFILE_ID + ","
                + KEY_TTSFILE_STNTENCE + "," + KEY_TTSFILE_FILE + ","
                + KEY_TTSFILE_VOICE + " FROM " + TABLE_TTSFILE + " WHERE "
                + KEY_TTSFILE_STNTENCE + " = ? AND "
                + KEY_TTSFILE_VOICE + " = ?";
        SQLiteDatabase db = getDatabase();
        TtsFile ret = null;
        try (Cursor cursor = db.rawQuery(SELECT_QUERY,
                new String[]{String.valueOf(sentence), String.valueOf(voice)})) {
            if (cursor.moveToFirst()) {
                ret = new TtsFile(cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getInt(3));
            }
        }
        return ret;
    }

    private String getConnotation(String wocontent) {
        // 把每个'替换成两个''，以便放进SQL字符串
        return wocontent.replace("'", "''");
    }

    /**
     * Loads every favourite word as a Note: title is the word, content the translation, and the
     * third string the phonetic text.
     */
    public static ArrayList<Note> getFavorWords() {
        CommonTools.PerfLog("start");
        ArrayList<Note> favorWords = new ArrayList<Note>();

        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT " + KEY_FAVORWORDS_ID + "," + KEY_FAVORWORDS_WORD + ","
                    + KEY_FAVORWORDS_TRANS + "," + KEY_FAVORWORDS_PHONETIC + " FROM "
                    + TABLE_FAVORWORDS;
            cursor = db.rawQuery(SELECT_QUERY, null);
            if (cursor.moveToFirst()) {
                do {
                    Note note = new Note();
                    note.setCreation(cursor.getLong(0));
                    note.setTitle(cursor.getString(1));
                    note.setContent(cursor.getString(2));
                    note.setThirdString(cursor.getString(3));
                    favorWords.add(note);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        CommonTools.PerfLog("end");
        return favorWords;

    }

    /**
     * Upserts a word row, where a zero creation gets a new id. Then it writes creationID, not the
     * row id, under the words preference as a change stamp.
     */
    public static Note updateFavorword(Note note, Long creationID) {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FAVORWORDS_ID, note.getCreation() != 0 ? note.getCreation()
                : getCreationID());
        values.put(KEY_FAVORWORDS_WORD, note.getTitle());
        values.put(KEY_FAVORWORDS_TRANS, note.getContent());
        values.put(KEY_FAVORWORDS_PHONETIC, note.getThirdstring());
        // REPLACE overwrites any existing row that clashes with this one on a unique key.
        db.insertWithOnConflict(TABLE_FAVORWORDS, KEY_FAVORWORDS_WORD, values,
                SQLiteDatabase.CONFLICT_REPLACE);

        PrefsHelper.getInstance().UpdateCreation(
                PrefsHelper.PREF_WORDS_CREATION, creationID);
        return note;
    }

    /**
     * Deletes every row whose word equals the note's title, then stamps the words preference with
     * a fresh id. Returns the number of rows removed.
     */
    public static long deleteFavorWord(Note note) {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        String stTitle = note.getTitle();

        long lStatus = db.delete(TABLE_FAVORWORDS, KEY_FAVORWORDS_WORD + " = ?",
                new String[]{stTitle});

        PrefsHelper.getInstance().UpdateCreation(
                PrefsHelper.PREF_WORDS_CREATION, getCreationID());
        return lStatus;
    }

    public static void clearFavorwords() {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        db.execSQL("delete from " + TABLE_FAVORWORDS);
        db.close();
    }

    /**
     * Tells whether the word is already a favourite. The word is embedded in a quoted literal
     * after quote doubling. Any query error is printed and read as "not found".
     */
    public boolean FindFavorWord(String wocontent) {
        // 先处理'，再放进查询
        wocontent = getConnotation(wocontent);

        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        // Thanks to the quote doubling above, a word such as it's becomes 'it''s' in the SQL, so
        // the literal stays closed.
        String SELECT_QUERY = "SELECT " + KEY_FAVORWORDS_ID + "," + KEY_FAVORWORDS_WORD + " FROM "
                + TABLE_FAVORWORDS + " WHERE " + KEY_FAVORWORDS_WORD + " = '" + wocontent
                + "'";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(SELECT_QUERY, null);
            // Only the row count matters; the cursor is closed in finally on both paths.
            if (cursor.getCount() == 0) {
                return false;
            } else {
                cursor.close();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Creates the functions table if it does not exist, using the same layout as the probe in
     * onOpen, then closes the shared handle.
     */
    public static void CreateFunctionTable() {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        db.execSQL("create table if not exists " + TABLE_FUNCTIONS
                + "(function_id integer primary key,function_name text,function_pic text );");
        db.close();
    }

    /**
     * Loads every function row as a Note: title is the formula text and content the picture
     * column.
     */
    public static ArrayList<Note> getFunctions() {
        ArrayList<Note> favorWords = new ArrayList<Note>();

        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT " + KEY_FUNCTION_ID + ","
                    + KEY_FUNCTION_NAME + "," + KEY_FUNCTION_PIC + " FROM "
                    + TABLE_FUNCTIONS;
            cursor = db.rawQuery(SELECT_QUERY, null);
            if (cursor.moveToFirst()) {
                do {
                    Note note = new Note();
                    note.setCreation(cursor.getLong(0));
                    note.setTitle(cursor.getString(1));
                    note.setContent(cursor.getString(2));
                    favorWords.add(note);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return favorWords;

    }

    /**
     * Upserts a function row, where a zero creation gets a new id. Every write also stores a fresh
     * id under the functions preference.
     */
    public static Note updateFunction(Note note) {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FUNCTION_ID, note.getCreation() != 0 ? note
                .getCreation() : getCreationID());
        values.put(KEY_FUNCTION_NAME, note.getTitle());
        values.put(KEY_FUNCTION_PIC, note.getContent());
        long status = db.insertWithOnConflict(TABLE_FUNCTIONS, KEY_FUNCTION_NAME,
                values, SQLiteDatabase.CONFLICT_REPLACE);

        PrefsHelper.getInstance().UpdateCreation(
                PrefsHelper.PREF_FUNCS_CREATION, getCreationID());
        return note;
    }

    /**
     * Deletes by creation id, stamps the functions preference, and returns the number of rows
     * removed.
     */
    public static long deleteFunction(Note note) {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        long lStatus = db.delete(TABLE_FUNCTIONS, KEY_FUNCTION_ID + " = ?",
                new String[]{note.getCreation() + ""});

        PrefsHelper.getInstance().UpdateCreation(
                PrefsHelper.PREF_FUNCS_CREATION, getCreationID());
        return lStatus;
    }

    /**
     * Deletes all function rows and then closes the shared handle.
     */
    public static void clearFunctions() {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        db.execSQL("delete from " + TABLE_FUNCTIONS);
        db.close();
    }

    /**
     * The recognize helpers delegate to the generic item methods, which fit the creation, title
     * and content layout that CheckTable gives this table.
     */
    public static ArrayList<Note> getRecognizes() {
        return getItems(DbHelper.TABLE_RECOGNIZE);
    }

    public static Note updateRecognize(Note note) {
        return updateItem(DbHelper.TABLE_RECOGNIZE, note);
    }

    public static long deleteRecognize(Note note) {
        return deleteItem(DbHelper.TABLE_RECOGNIZE, note);
    }

    public static void clearRecognize() {
        clearItems(DbHelper.TABLE_RECOGNIZE);
    }

    /**
     * Reads id, title and content from any table with the CheckTable layout, ordered by title
     * descending. The table name is concatenated into the query, so it must come from the
     * constants above.
     */
    public static ArrayList<Note> getItems(String table) {
        ArrayList<Note> pptv = new ArrayList<Note>();
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();

        String SELECT_QUERY = "SELECT " + KEY_ID + "," + KEY_TITLE + ","
                + KEY_CONTENT + " FROM " + table + " ORDER BY " + KEY_TITLE
                + " DESC";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(SELECT_QUERY, null);
            if (cursor.moveToFirst()) {
                do {
                    Note note = new Note();
                    note.setCreation(cursor.getLong(0));
                    note.setTitle(cursor.getString(1));
                    note.setContent(cursor.getString(2));
                    pptv.add(note);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pptv;
    }

    /**
     * Returns all rows whose title equals the given one. The list is empty when none match, and
     * can hold several rows if titles repeat.
     */
    public static List<Note> getItem(String table, String title) {
        List<Note> pptv = new ArrayList<Note>();
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();

        String SELECT_QUERY = "SELECT " + KEY_ID + "," + KEY_TITLE + ","
                + KEY_CONTENT + " FROM " + table + " WHERE " + KEY_TITLE
                + " = ?";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(SELECT_QUERY, new String[]{String.valueOf(title)});
            if (cursor.moveToFirst()) {
                do {
                    Note note = new Note();
                    note.setCreation(cursor.getLong(0));
                    note.setTitle(cursor.getString(1));
                    note.setContent(cursor.getString(2));
                    pptv.add(note);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pptv;
    }

    /**
     * Upserts creation, title and content into the given table, with a zero creation getting a new
     * id. The note is returned unchanged.
     */
    public static Note updateItem(String table, Note note) {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, note.getCreation() != 0 ? note.getCreation()
                : getCreationID());
        values.put(KEY_TITLE, note.getTitle());
        values.put(KEY_CONTENT, note.getContent());
        long status = db.insertWithOnConflict(table, KEY_TITLE,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        return note;
    }

    /**
     * Deletes by creation id and returns the number of rows removed.
     */
    public static long deleteItem(String table, Note note) {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        long lStatus = db.delete(table, KEY_ID + " = ?",
                new String[]{note.getCreation() + ""});

        return lStatus;
    }

    /**
     * Deletes every row of the table, then closes the shared handle.
     */
    public static void clearItems(String table) {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        db.execSQL("delete from " + table);
        db.close();
    }

    /**
     * Lists records newest-id-first, putting the record text into each Note's title.
     */
    public static ArrayList<Note> getRecords() {
        ArrayList<Note> records = new ArrayList<Note>();
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT " + KEY_RECORD_ID + ","

                    + KEY_RECORD_TEXT + " FROM " + TABLE_RECORDS
                    + " ORDER BY " + KEY_RECORD_ID + " DESC";
            cursor = db.rawQuery(SELECT_QUERY, null);
            if (cursor.moveToFirst()) {
                do {
                    Note note = new Note();
                    note.setCreation(cursor.getLong(0));
                    note.setTitle(cursor.getString(1));
                    records.add(note);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    /**
     * Upserts a record, where a zero creation gets a new id and the text comes from the note's
     * title. Unlike deleteRecord, it stamps no preference.
     */
    public static Note updateRecord(Note note) {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_RECORD_ID, note.getCreation() != 0 ? note.getCreation()
                : getCreationID());

        values.put(KEY_RECORD_TEXT, note.getTitle());
        long status = db.insertWithOnConflict(TABLE_RECORDS, KEY_RECORD_TEXT,
                values, SQLiteDatabase.CONFLICT_REPLACE);

        return note;
    }

    /**
     * Deletes by record id, stamps the records preference with a fresh id, and returns the number
     * of rows removed.
     */
    public static long deleteRecord(Note note) {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        long lStatus = db.delete(TABLE_RECORDS, KEY_RECORD_ID + " = ?",
                new String[]{note.getCreation() + ""});

        PrefsHelper.getInstance().UpdateCreation(
                PrefsHelper.PREF_RECORDS_CREATION, getCreationID());
        return lStatus;
    }

    /**
     * Deletes every record and then closes the shared handle.
     */
    public static void clearRecords() {
        SQLiteDatabase db = DbHelper.getInstance().getDatabase();
        db.execSQL("delete from " + TABLE_RECORDS);
        db.close();
    }

    public void PlaylistNote(Note note, boolean isPlaylist) {
    }

    /**
     * Returns the same name given to the constructor, so both sources agree on the database file.
     */
    @Override
    public String getDatabaseName() {
        return "notes.db";
    }

}
