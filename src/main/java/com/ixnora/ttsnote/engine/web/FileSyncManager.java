/*
 * Synchronises the app's local notes, favourite words and functions with a remote file list, using
 * file names of the form creation + "_" + last-modification (+ "_" + a five-digit item count for
 * the words and functions files). CheckAllNotes starts a background thread that runs
 * ScanFileState. That method lists the web files and builds the local list, including one
 * synthetic note each for words and functions. It then downloads the web-newer files into the
 * database through HandleWebFile and uploads the local-newer notes after deleting the web copies
 * with the same creation. The GetWordString/GetFuncString writers and the
 * ParseWordsTxt/ParseFunctionsTxt/ParseNoteTxt readers share an eight-digit length-prefix text
 * format. The net counts are shared fields filled during the scan and read by SelectSyncType's
 * summary dialog.
 */
package com.ixnora.ttsnote.engine.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.ixnora.ttsnote.common.CommonAlert;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.models.Note;
import com.sp.ispeecher.Tools.FileBrowse;
import com.sp.ispeecher.Tools.ZipManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FileSyncManager {
  private Activity mActivity;
  /**
   * True while a scan thread is running; CheckAllNotes reads it to refuse a second start, and the
   * dialog listeners also clear it.
   */
  private boolean mExportRunning = false;
  private Thread gExportThread;
  private final int mSyncType = 0;
  /**
   * Item counts parsed from the words and functions web file names by GetWebNewerFiles; they stay
   * 0 when no such file is listed or its name lacks the count suffix.
   */
  private int mNetWordsCount = 0;
  private int mNetNotesCount = 0;
  private int mNetFuncsCount = 0;

  /**
   * Written on the scan thread and read inside the Runnable posted to the UI thread, so it must be
   * set before runOnUiThread is called.
   */
  private boolean mSyncSuccess = false;

  public FileSyncManager(Activity activity) {
    gExportThread = null;
    mActivity = activity;
  }

  private void HandlePermission(String fileDateString) {
    String oldPermis = PrefsHelper.getInstance().GetPermissions();
    // Everything after the first 17 characters is taken as the new value, i.e. the part after a
    // 16-digit prefix and its underscore.
    String permis = fileDateString.substring(17);

    if (!oldPermis.equals(permis)) {
      Long iOld = Long.valueOf(oldPermis);
      Long iNew = Long.valueOf(permis);
      // The two values are parsed as decimal longs and OR-ed as integers, then re-padded to 16
      // digits: for example "0000000000000001" (1) and "0000000000000010" (10) give 1|10 = 11,
      // stored as "0000000000000011".
      Long iMerge = iOld | iNew;
      permis = String.format("%016d", iMerge);
      PrefsHelper.getInstance().SetPermissions(permis);

      String sUpload = "4000000000000001_"+permis;
      HttpTools.uploadFile(sUpload);
    }
  }

  private Long GetCreation(String fileDateString) {
    int t = fileDateString.indexOf("_");
    // Everything before the first underscore is the creation id; Long.valueOf throws
    // NumberFormatException when the name has no underscore or a non-numeric prefix.
    Long i = Long.valueOf(fileDateString.substring(0, t));
    return i;
  }

  private Long GetLastCreation(String fileDateString) {
    int t = fileDateString.indexOf("_");
    // The end index is fixed at 33, so with a 16-digit creation (underscore at 16) this reads the
    // 16 digits at 17..32; a name shorter than 33 characters throws
    // StringIndexOutOfBoundsException.
    Long i = Long.valueOf(fileDateString.substring(t + 1, 33));
    return i;
  }

  private int GetNetFilesCount(String fileDateString) {
    int fix = fileDateString.lastIndexOf("_");
    // Only names whose last underscore sits at index 33 carry a count; e.g. "…_…_00042" yields 42
    // from characters 34..38, and plain note names yield 0.
    if (fix != 33){
        return 0;
    }
    Integer i = Integer.valueOf(fileDateString.substring(34, 39));
    return i;
  }

  private List<Note> GetAllLocalFiles() {
    List<Note> fileList = new ArrayList<Note>();
    // The words and functions notes are added only when their tables are non-empty, so an empty
    // table never counts as local-newer and is never uploaded.
    fileList.addAll(DbHelper.getInstance().getAllNotes(false));
    if (0 != DbHelper.getFavorWords().size()){
        fileList.add(CollectWordsNote());
    }
    if (0 != DbHelper.getFunctions().size()){
        fileList.add(CollectFuncsNote());
    }
    return fileList;
  }



  private List<String> GetWebNewerFiles(List<Note> localFileList, JSONArray webFileList) {
    List<String> ret = new ArrayList<String>();
    try {
      for (int i = 0; i < webFileList.length(); i++) {
        String fileName = webFileList.getString(i);
        Long lastCreatin = GetLastCreation(fileName);
        // Besides picking files to download, this loop records the words and functions counts as a
        // side effect, which SelectSyncType later shows.
        if (fileName.contains("1000000000000001_")){
          mNetWordsCount = GetNetFilesCount(fileName);
        }
        if (fileName.contains("2000000000000001_")){
          mNetFuncsCount = GetNetFilesCount(fileName);
        }

        // find it in localFileList
        boolean find = false;
        for (Note noteData : localFileList) {
          // A match is any web name containing the local creation followed by "_"; the first
          // matching local note decides, and the web file is taken only if its last-modification
          // is strictly greater.
          if (fileName.contains(noteData.getCreation() + "_")) {
            if (lastCreatin > noteData.getLastModification()) {
              ret.add(fileName);
            }
            find = true;
            break;
          }
        }
        if (!find) {
          ret.add(fileName);
        }
      }
    } catch (Exception e) {
      CommonTools.Log(e.getMessage());
    }
    return ret;
  }

  private List<Note> GetLocalNewerFiles(List<Note> localFileList, JSONArray webFileList) {
    List<Note> ret = new ArrayList<Note>();
    try {
      for (Note localFile : localFileList) {
        boolean find = false;
        for (int i = 0; i < webFileList.length(); i++) {
          String fileName = webFileList.getString(i);

          // Mirror of GetWebNewerFiles: a local note is chosen when no web name carries its
          // creation or the first matching web copy is strictly older; equal timestamps transfer
          // in neither direction.
          if (fileName.contains(localFile.getCreation() + "_")) {
            Long webLastCreation = GetLastCreation(fileName);
            if (webLastCreation < localFile.getLastModification()) {
              ret.add(localFile);
            }
            find = true;
            break;
          }
        }
        if (!find) {
          ret.add(localFile);
        }
      }
    } catch (Exception e) {
      CommonTools.Log(e.getMessage());
    }
    return ret;
  }

  private void DownloadFiles(List<String> files) {
    int i = 0;
    for (String fileName : files) {
      // The counter grows only for plain notes (HandleWebFile returns 0); words and functions
      // downloads broadcast their own sync actions, and failed downloads (-1) are skipped
      // silently.
      if (0 == HandleWebFile(fileName)){
          CommonTools.SetDialogMessage(mActivity, "正在下载第 "+(++i) + " 个文档", 1000);
      }
    }

    // The notes-sync broadcast is sent once, after all downloads, and only if at least one plain
    // note was stored.
    if (i != 0) {
      Intent intent = new Intent();
      intent.setAction("tts_action_notes_sync");
      mActivity.sendBroadcast(intent);
    }
  }

  private void DeleteSameCreation(Note note, JSONArray webFileList) {
    JSONArray deleteArray = new JSONArray();
    try {
      for (int i = 0; i < webFileList.length(); i++) {
        String fileName = webFileList.getString(i);
        // Collects every listed web name for this creation, whatever its timestamp, so the upload
        // that follows leaves a single copy per creation.
        if (fileName.contains(note.getCreation() + "_")) {
          deleteArray.put(fileName);
        }
      }
      if (deleteArray.length()!=0) {
        HttpTools.DeleteFiles(mActivity, deleteArray);
      }
    } catch (Exception e) {
      CommonTools.Log(e.getMessage());
    }
  }

  private void UploadFiles(List<Note> files, JSONArray webFileList) {
    int i = 0;
    for (Note note : files) {
      String fileName = note.getUploadFile();
      // Words and functions files get an "_" plus a five-digit count of all rows in their table
      // appended, which GetNetFilesCount reads back on the next scan.
      if (fileName.contains("1000000000000001_")) {
        fileName = fileName+"_"+ String.format("%05d", DbHelper.getFavorWords().size());
      }else if (fileName.contains("2000000000000001_")) {
        fileName = fileName+"_"+ String.format("%05d", DbHelper.getFunctions().size());
      }
      int titleLen = note.getTitle().length();
      // Written as an eight-digit title length, a space, the title, a space and the content; e.g.
      // title "abc" and content "x" give "00000003 abc x", the layout ParseNoteTxt expects.
      String content = String.format("%08d", titleLen) + " " + note.getTitle()+" "+note.getContent();

      if (content.length() > 100000) {
        content = content.substring(0, 100000);
      }

      // Deletion uses the web list fetched at the start of the scan, so it only removes files that
      // existed before this sync began.
      DeleteSameCreation(note, webFileList);

      String updateFileName = FileBrowse.SaveFile(mActivity, fileName, content);
      HttpTools.uploadFile(updateFileName);

      CommonTools.SetDialogMessage(mActivity, "正在上传第 "+(++i) + " 个文档", 1000);
    }
  }

  private boolean ScanFileState() {
    // check Network
    boolean canConnect = HttpTools.CheckNetwork(mActivity);
    if (!canConnect) {
      return false;
    }

    //all web list json array
    JSONArray webFileList = HttpTools.ListFiles();

    // scan local file list
    List<Note> localFileList = GetAllLocalFiles();

    // got newly file from web
    List<String> downloadFiles = GetWebNewerFiles(localFileList, webFileList);

    // got newly file from local
    List<Note> updateFiles = GetLocalNewerFiles(localFileList, webFileList);

    // download all files
    if (downloadFiles.size() != 0) {
      DownloadFiles(downloadFiles);
    }

    // upload all files
    if (updateFiles.size() != 0) {
      UploadFiles(updateFiles, webFileList);
    }

    return true;
  }

  private void SelectSyncType() {
    String[] items = {"云端覆盖本地", "本地覆盖云端", "合并云端和本地数据"};
    // The notes count starts at zero and only goes down by one for each of words and functions
    // present, so the dialog shows the counts as computed here.
    mNetNotesCount = 0;
    if (mNetWordsCount != 0) {
      --mNetNotesCount;
    }
    if (mNetFuncsCount != 0) {
      --mNetNotesCount;
    }

    String msg = null;
    msg= "云端笔记数:"+mNetNotesCount;
    msg+=", 单词数:"+mNetWordsCount;
    msg+=", 函数数:"+mNetFuncsCount;
    msg+="\n本地笔记数:"+DbHelper.getInstance().getAllNotes(false).size();
    msg+=", 单词数:"+DbHelper.getFavorWords().size();
    msg+=", 函数数:"+DbHelper.getFunctions().size();


    CommonAlert alert = new CommonAlert(mActivity, "请选择同步方式", msg, "确定", false);
    alert.SetItems(items);
    alert.SetConfirmListener(new CommonAlert.IConfirm() {
      @Override
      public void OnConfirm(String[] _items, String _text, boolean hasChecked, boolean isSuccess) {
        mExportRunning = false;
        boolean isConnect = HttpTools.CheckNetwork(mActivity);
        if (!isConnect) {
          CommonTools.HideProgressDialog(mActivity);
          return;
        }
      }
    });
    alert.SetCheckedItem("0");
    alert.SetCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        mExportRunning = false;
        CommonTools.HideProgressDialog(mActivity);
      }
    });
    alert.Show();
  }

  /**
   * A new thread is built on every call but started only while no earlier scan has mExportRunning
   * set. That flag is set before start() and cleared when the thread ends.
   */
  public void CheckAllNotes(Activity activity, boolean checkMsg) {
    // check Network
    mActivity = activity;

    boolean canConnect = HttpTools.CheckNetwork(mActivity);
    if (!canConnect) {
      return;
    }

    CommonTools.ShowProgressDialog(activity, 100, null);

    gExportThread = new Thread(new Runnable() {
      @Override
      public void run() {
        mExportRunning = true;
        // Runs the whole network and database work off the UI thread; only the toast and dialog
        // dismissal are posted back.
        mSyncSuccess = ScanFileState();
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (mSyncSuccess) {
              CommonTools.showToast("同步完成");
            } else {
              CommonTools.showToast("同步失败");
            };
            CommonTools.HideProgressDialog(mActivity);
          }
        });

        // Cleared on the scan thread right after posting, possibly before the posted toast has
        // run.
        mExportRunning = false;
      }
    });
    if (!mExportRunning) {
      mExportRunning = true;
      gExportThread.start();
    }
  }

  private List<Note> ParseWordsTxt(String name) {
    List<Note> ret = new ArrayList<Note>();
    File file = new File(name);
    try {
      InputStream instream = new FileInputStream(file);
      char content[] = new char[8];
      char content15[] = new char[15];
      if (instream != null) {
        int count_line = 0;
        Note note = null;
        InputStreamReader inputreader = new InputStreamReader(instream);
        BufferedReader buffreader = new BufferedReader(inputreader);

        // read version
        buffreader.read(content15, 0, 15);

        int len = 0;
        // Each record is an eight-character decimal length followed by that many characters;
        // reading stops at end of file, a non-numeric prefix, or a length outside 0..file size.
        while ((len = buffreader.read(content, 0, 8)) == 8) {
          try {
            len = Integer.valueOf(new String(content));
          } catch (NumberFormatException e) {
            break;
          }
          if (len < 0 || len > file.length()) {
            break;
          }
          char content1[] = new char[len];
          buffreader.read(content1, 0, len);
          // Records are grouped in threes (title, content, third string), and a note is added only
          // when its third record arrives, so an incomplete final group is dropped.
          if (count_line == 0) {
            note = new Note();
            note.setTitle(new String(content1));
          } else if (count_line == 1) {
            note.setContent(new String(content1));
          } else if (count_line == 2) {
            note.setThirdString(new String(content1));
            ret.add(note);
          }
          count_line++;
          count_line = count_line % 3;
        }
        instream.close();
      }
    } catch (java.io.FileNotFoundException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  private List<Note> ParseFunctionsTxt(String name) {
    List<Note> ret = new ArrayList<Note>();
    File file = new File(name);
    try {
      InputStream instream = new FileInputStream(file);
      char content[] = new char[8];
      char content15[] = new char[15];
      if (instream != null) {
        Note note = null;
        InputStreamReader inputreader = new InputStreamReader(instream);
        BufferedReader buffreader = new BufferedReader(inputreader);

        // read version
        buffreader.read(content15, 0, 15);

        int len = 0;
        // Same length-prefixed records as ParseWordsTxt, after the same 15-character header, but
        // each record becomes one note holding only a title.
        while ((len = buffreader.read(content, 0, 8)) == 8) {
          try {
            len = Integer.valueOf(new String(content));
          } catch (NumberFormatException e) {
            break;
          }
          if (len < 0 || len > file.length()) {
            break;
          }
          char content1[] = new char[len];
          buffreader.read(content1, 0, len);
          note = new Note();
          note.setTitle(new String(content1));
          ret.add(note);
        }
        instream.close();
      }
    } catch (java.io.FileNotFoundException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  private Note ParseNoteTxt(String name, boolean needCreation) {
    File file = new File(name);
    try {
      InputStream instream = new FileInputStream(file);
      InputStreamReader inputreader = new InputStreamReader(instream);
      BufferedReader buffreader = new BufferedReader(inputreader);

      String line = "";
      String content = "";

      // read file
      while ((line = buffreader.readLine()) != null) {
        // readLine drops line breaks, so every line, the last included, gets "\n" appended; the
        // parsed content therefore ends with a newline.
        content += line + "\n";
      }
      instream.close();

      if (content.length() < 8) {
        return null;
      }

      Note note = new Note();
      // For "00000003 abc body" the length is 3, the title is characters 9..11 ("abc") and the
      // content starts at 13 ("body\n"); a non-numeric prefix or too short a text is caught and
      // yields null.
      int len = Integer.valueOf(content.substring(0, 8));
      final String title = content.substring(9, len + 9);
      final String content1 = content.substring(9 + len + 1);

      note.setTitle(title);
      note.setContent(content1);
      if(needCreation){
        String fileName = FileBrowse.getFileName(name);
        // Creation and last-modification come from the downloaded file's name, so the database row
        // keeps the web timestamps and the next scan sees them as equal.
        note.setCreation(GetCreation(fileName));
        note.setLastModification(GetLastCreation(fileName));
      }
      return note;
    } catch (java.io.FileNotFoundException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public void UpdateWords(String name) {
    List<Note> notes = ParseWordsTxt(name);
    // The table is cleared before inserting, so a file that fails to parse still leaves the
    // favourite words empty.
    DbHelper.clearFavorwords();
    for (Note n : notes) {
      long modification = GetLastCreation(FileBrowse.getFileName(name));
      DbHelper.updateFavorword(n, modification);
    }
    // Storing the file's timestamp makes the synthetic words note built by CollectWordsNote
    // compare as equal to this web file on the next scan.
    PrefsHelper.getInstance()
        .UpdateCreation(PrefsHelper.PREF_WORDS_CREATION, GetLastCreation(FileBrowse.getFileName(name)));

    if (notes.size() != 0) {
      Intent intent = new Intent();
      intent.setAction("tts_action_words_sync");
      mActivity.sendBroadcast(intent);
    }
  }

  public void UpdateFunctions(String name) {
    List<Note> notes = ParseFunctionsTxt(name);
    // As with words, the functions table is emptied even when the parsed list is empty, and the
    // stored timestamp is updated regardless.
    DbHelper.clearFunctions();
    for (Note n : notes) {
      DbHelper.updateFunction(n);
    }
    PrefsHelper.getInstance()
        .UpdateCreation(PrefsHelper.PREF_FUNCS_CREATION, GetLastCreation(FileBrowse.getFileName(name)));

    if (notes.size() != 0) {
      Intent intent = new Intent();
      intent.setAction("tts_action_funcs_sync");
      mActivity.sendBroadcast(intent);
    }
  }

  public int HandleWebFile(String fileName) {
    String ret = HttpTools.GetFile(mActivity, fileName);
    if (ret != null) {
      // The kind is chosen by searching the returned local path for the words or functions
      // creation id; anything else is treated as a note.
      if (ret.contains("1000000000000001")) {
        UpdateWords(ret);
        return 1;
      } else if (ret.contains("2000000000000001")) {
        UpdateFunctions(ret);
        return 2;
      }else {
        UpdateNote(ret);
        return 0;
      }
    }
    // Returns -1 when GetFile gives null, 1 for words, 2 for functions and 0 for a plain note.
    return -1;
  }

  public void UpdateNote(String name) {
    Note note = ParseNoteTxt(name, true);
    if (note != null) {
      note.setTitle(note.getTitle());
      note.setContent(note.getContent());
      note.setLastModification(note.getLastModification());

      DbHelper.updateNote(note, false);
    }
  }

  private JSONArray GetDeleteWebFiles(JSONArray webFileList, String merged) {
    JSONArray deleteArray = new JSONArray();
    try {
      // The first 17 characters (a 16-digit creation plus underscore) are the match prefix; a
      // shorter string throws, is logged, and an empty array is returned.
      String creation = merged.substring(0, 17);
      for (int i = 0; i < webFileList.length(); i++) {
        String fileName = webFileList.get(i).toString();
        if (fileName.contains(creation)) {
          deleteArray.put(fileName);
        }
      }
    } catch (Exception e) {
      CommonTools.Log(e.getMessage());
    }
    return deleteArray;
  }

  public String GetWordString(Note note) {
    String title = note.getTitle();
    // Each field is written as an eight-digit length and its text; e.g. title "cat", content "dog"
    // and a null third string give "00000003cat00000003dog00000000".
    String ret = String.format("%08d", title.length())+title;

    String content = note.getContent();
    ret +=String.format("%08d", content!=null?content.length():0)+(content!=null?content:"");

    String thirdstring = note.getThirdstring();
    ret +=String.format("%08d", thirdstring!=null?thirdstring.length():0)+(thirdstring!=null?thirdstring:"");
    return ret;
  }

  public String GetFuncString(Note note) {
    String title = note.getTitle();
    // Functions carry only a title, so the record is a single length-prefixed field.
    String ret = String.format("%08d", title.length())+title;
    return ret;
  }

  /**
   * A bare note with only the words creation id and the stored words timestamp, without title or
   * content.
   */
  public Note GetWordsFile(){
    Note note = new Note();
    note.setCreation("1000000000000001");
    note.setLastModification(PrefsHelper.getInstance().GetCreation(PrefsHelper.PREF_WORDS_CREATION));
    return note;
  }

  public Note GetFuncsFile(){
    Note note = new Note();
    note.setCreation("2000000000000001");
    note.setLastModification(PrefsHelper.getInstance().GetCreation(PrefsHelper.PREF_FUNCS_CREATION));
    return note;
  }

  public Note CollectWordsNote() {
    int limite_count = PrefsHelper.getInstance().GetWordsUploadLimit();
    Note ret = new Note();
    List<Note> words = DbHelper.getFavorWords();
    String words_string = "";
    for (int i = 0; i < words.size(); i++) {
        // Only the first limite_count words are serialised; a limit of zero or less gives empty
        // content, although the note is still built.
        if (i<limite_count){
          words_string += GetWordString(words.get(i));
        }
    }
    ret.setTitle("words");
    ret.setCreation("1000000000000001");
    // The last-modification is the stored words timestamp, not the time of any word row, so local
    // edits compare as newer only after that preference is updated.
    ret.setLastModification(PrefsHelper.getInstance().GetCreation(PrefsHelper.PREF_WORDS_CREATION));
    ret.setContent(words_string);
    return ret;
  }

  public Note CollectFuncsNote() {
    int limite_count = PrefsHelper.getInstance().GetFuncsUploadLimit();
    Note ret = new Note();
    List<Note> words = DbHelper.getFunctions();
    String words_string = "";
    for (int i = 0; i < words.size(); i++) {
      if (i<limite_count){
        words_string += GetFuncString(words.get(i));
      }
    }
    ret.setTitle("funcs");
    ret.setCreation("2000000000000001");
    ret.setLastModification(PrefsHelper.getInstance().GetCreation(PrefsHelper.PREF_FUNCS_CREATION));
    ret.setContent(words_string);
    return ret;
  }

  public String CollectWords() {
    File dir = new File(FileBrowse.upload_path);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    // The file name joins the words creation id and the stored words timestamp; an existing text
    // file of that name is removed first so the write starts from empty.
    String fileName = "1000000000000001_" + PrefsHelper.getInstance().GetCreation(PrefsHelper.PREF_WORDS_CREATION);
    String txt = FileBrowse.upload_path + fileName + ".txt";
    String zip = FileBrowse.upload_path + fileName + ".zip";

    File fileEmpty = new File(txt);
    if (fileEmpty.exists()) {
      fileEmpty.delete();
    }

    try {
      File file = new File(txt);
      FileOutputStream outputStream = new FileOutputStream(file);// 获得文件输出流
      List<Note> words = DbHelper.getFavorWords();
      for (int i = 0; i < words.size(); i++) {
        // Unlike CollectWordsNote, every word is written with no limit, and getBytes uses the
        // platform default charset.
        outputStream.write(GetWordString(words.get(i)).getBytes());
      }
      outputStream.flush();
      outputStream.close();
    } catch (IOException e) {
      Log.d("Dom", "outputStream err:" + e.getMessage());
    }

    // The zip is attempted even when writing failed, and the intermediate text file is deleted
    // afterwards, leaving only the returned zip path.
    ZipManager.zipOneFile(txt, zip);

    File fileTxt = new File(txt);
    if (fileTxt.exists()) {
      fileTxt.delete();
    }
    return zip;
  }
}
