/*
 * Appends timestamped entries to log.md in the app's private external files directory, each
 * wrapped in a Markdown fenced block, and reads the whole file back as text or HTML. The file path
 * is fixed once when the class loads. add and addFunction format an entry and hand it to
 * appendLogContent, which opens the file in append mode on each call. getHtml reads the file
 * through getLogContent and passes the text to Convert2Html.
 */
package com.ixnora.ttsnote.utils;

import com.ixnora.ttsnote.TtsNoteApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LogHelper {
    /**
     * Static and final, so the path resolved at class load is used for the life of the process.
     */
    private static final String logFilepath;

    static {
        // TtsNoteApplication.APP_CONTEXT must already be set when this class is first used;
        // getExternalStoragePrivateDir also creates the directory if it is missing.
        logFilepath = StorageHelper.getExternalStoragePrivateDir(TtsNoteApplication.APP_CONTEXT).getAbsolutePath() + "/log.md";
    }

    public static void add(String log) {
        // The five leading newlines separate entries, and the fence keeps the message text
        // verbatim when it is rendered as Markdown.
        log = "\n\n\n\n\n" + DateUtils.getDateString("yyyy-MM-dd HH:mm:ss") + "\n```\n" + log + "\n```\n";
        appendLogContent(log);
    }

    public static void addFunction(String functionname, String log) {
        // Same layout as add, but with two labelled lines inside the fence: one for the method
        // name and one for the message.
        log = "\n\n\n\n\n" + DateUtils.getDateString("yyyy-MM-dd HH:mm:ss") + "\n```\n方法：" + functionname + "\n日志：" + log + "\n```\n";
        appendLogContent(log);
    }

    public static String getHtml() {
        File logFIle = new File(logFilepath);
        String html="";
        // Returns an empty string rather than null when nothing has been logged yet.
        if(logFIle.exists()){
            html = Convert2Html.markdown2Html(getLogContent());
        }
        return html;
    }

    public static void appendLogContent(String logContent) {
        FileOutputStream fout = null;
        try {
            // The second argument true opens the file in append mode, and the first write creates
            // the file.
            fout = new FileOutputStream(logFilepath, true);
            fout.write(logContent.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getLogContent() {
        FileInputStream fin = null;
        String content = null;
        try {
            fin = new FileInputStream(logFilepath);
            byte[] bytes = new byte[fin.available()];
            fin.read(bytes);
            // Decoded with the platform default charset, the same charset getBytes uses when
            // writing.
            content = new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns null if the file could not be opened or read.
        return content;
    }
}
