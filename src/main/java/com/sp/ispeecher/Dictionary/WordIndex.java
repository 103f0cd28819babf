/*
 * Works over two CSV assets under dictionaries/. words.csv is searched for a word's numeric ID and
 * is also scanned to write a per-word audio availability file. words_voice.csv is scanned for
 * English and American MP3 URLs, which are fetched with DownloadManager when the local file is
 * missing. Each asset is read once into a String field and reused by later calls. Downloads run
 * one at a time: downloadFile enqueues a request, registers a completion receiver, polls
 * mDownloading until checkDownloadStatus clears it, and then unregisters the receiver.
 */
package com.sp.ispeecher.Dictionary;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.sp.ispeecher.Tools.FileBrowse;
import com.sp.ispeecher.Tools.JTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WordIndex {

    private static final String PATH = "dictionaries/";
    /**
     * GetWordID and VoiceStatistics cache words.csv here; GetVoiceAddr and GetNewIndex cache
     * words_voice.csv in sVoiceIndex.
     */
    private String sIndex = null;
    private String sVoiceIndex = null;
    /**
     * ID of the download being waited on; checkDownloadStatus queries only this task.
     */
    private long mTaskId = 0;
    /**
     * Set before waiting and cleared from the receiver. It is volatile so that the polling loop in
     * WaitResult sees a change made on the receiver's thread.
     */
    private volatile boolean mDownloading = false;
    private DownloadManager downloadManager;
    /**
     * Registered only for the duration of one downloadFile call.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus(); // Check the download completion status when
            // the download is complete
        }
    };
    private AssetFileDescriptor mWordFD;

    /**
     * Finds the ID of sWord in words.csv by searching for ';word;'. If that is absent, it retries
     * with the last character dropped, so 'books' becomes 'book'. It returns -1 if both searches
     * fail or on an IO error.
     */
    public int GetWordID(Context context, String sWord) {
        AssetManager am = context.getAssets();
        try {
            if (sIndex == null) {
                InputStream is = am.open(PATH + "words.csv");
                int nLen = is.available();
                byte[] bBuffer = new byte[nLen];
                is.read(bBuffer);
                is.close();
                sIndex = new String(bBuffer);
            }
            int nIndex = sIndex.indexOf(";" + sWord + ";");
            if (nIndex == -1) {
                String sPlural = sWord.substring(0, sWord.length() - 1);
                nIndex = sIndex.indexOf(";" + sPlural + ";");
                if (nIndex == -1)
                    return -1;
            }
            // The ID runs from the start of the matched line to two characters before the ';'
            // match, so the character directly before the match is not part of it. For text
            // "5\n17;;cat;" and sWord "cat", the match is at 5, the scan starts at 3 and stops at
            // the newline at 1, and sID is "17".
            int nStart = nIndex - 2;
            int nEnd = nIndex - 1;
            while (sIndex.charAt(nStart) != '\n' && nStart != 0) {
                nStart--;
            }
            // Step past the newline that was found. Position 0 means the match is on the first
            // line, which has no newline to skip.
            if (nStart != 0)
                nStart++;
            String sID = sIndex.substring(nStart, nEnd);
            // Integer.valueOf throws NumberFormatException on non-digit text, and the IOException
            // handler below does not catch that.
            int Ret = Integer.valueOf(sID);
            JTools.FullLog("index = " + Ret);
            return Ret;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Runs from the receiver on each download-complete broadcast and looks up the status of
     * mTaskId. Success or failure clears mDownloading, which ends WaitResult. Paused, pending and
     * running leave the flag set so the wait continues, and an empty cursor changes nothing.
     */
    private void checkDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        // Set filter condition: only filter for the download task just started
        query.setFilterById(mTaskId);
        // Query download tasks
        Cursor cursor = downloadManager.query(query);
        // cursor can move to the first line and cannot be empty!
        if (cursor.moveToFirst()) {
            // Get download status field
            int status = cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    break;
                case DownloadManager.STATUS_PENDING:
                    break;
                case DownloadManager.STATUS_RUNNING:
                    // File is downloading...
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    mDownloading = false;
                    // Download complete
                    break;
                case DownloadManager.STATUS_FAILED:
                    mDownloading = false;
                    // File download failed...
                    break;
                default:
                    break;
            }
        }
        cursor.close();
    }

    /**
     * Blocks the calling thread, checking every 50 ms, until mDownloading is cleared. An interrupt
     * ends the wait early and leaves the flag set.
     */
    private void WaitResult() {
        try {

            while (mDownloading) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads url to the file at sFile and returns only after the task succeeds or fails.
     * registerReceiver without a Handler delivers onReceive on the main thread, so this must be
     * called off the main thread for the wait to end.
     */
    private void downloadFile(String url, String sFile, Context context) {
        // Create download task
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        // Disallow downloading while roaming
        request.setAllowedOverRoaming(false);// Roaming
        // Set file type
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The MIME type comes from the URL's file extension; getMimeTypeFromExtension returns null
        // for an unknown extension.
        String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap
                .getFileExtensionFromUrl(url));
        request.setMimeType(mimeString);
        // Set notification bar visibility during download
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);
        // Set the destination file path for download
        File df = new File(sFile);
        Uri pURI = Uri.fromFile(df);
        request.setDestinationUri(pURI);
        // Get download management service and add the task to the download
        // queue
        JTools.FullLog(sFile);
        downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the task ID that checkDownloadStatus filters on.
        mTaskId = downloadManager.enqueue(request);
        // Register download completion listener receiver
        context.registerReceiver(receiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Pause here until the download is complete
        mDownloading = true;
        WaitResult();
        // Each call registers and then removes its own receiver once the wait ends.
        context.unregisterReceiver(receiver);
    }

    /**
     * Writes index.txt under FileBrowse.AUDIO_PATH_WORD with one line 'ID;word;flags' for each
     * words.csv line. flags adds 1 if the 'en' audio file exists and 2 if the 'am' one does, so 3
     * means both. Lines are split at '\n', so text after the last newline is not processed.
     */
    public void VoiceStatistics(Context context) {
        AssetManager am = context.getAssets();
        try {
            if (sIndex == null) {
                InputStream is = am.open(PATH + "words.csv");
                int nLen = is.available();
                byte[] bBuffer = new byte[nLen];
                is.read(bBuffer);
                is.close();
                JTools.FullLog("nLen = " + nLen);
                sIndex = new String(bBuffer);
                JTools.FullLog("String len = " + sIndex.length());
            }
            int nIndex = 0;
            int nLine = 0;
            int nStart = 0;
            String sPath = FileBrowse.AUDIO_PATH_WORD + "index.txt";
            File df = new File(sPath);
            FileOutputStream fos = new FileOutputStream(df);
            try {
            while ((nIndex = sIndex.indexOf("\n", nStart)) != -1) {
                String sLine = sIndex.substring(nStart, nIndex);
                // The ID is everything before the first ';' and the word is everything after it,
                // so '17;cat' gives '17' and 'cat'.
                int n = sLine.indexOf(";");
                String sID = sLine.substring(0, n);
                String sWord = sLine.substring(n + 1);
                int nVoice = 0;
                String sPathEN = FileBrowse.GetAudioPath(sWord, "en");
                if (FileBrowse.CheckFile(sPathEN))
                    nVoice++;
                String sPathAM = FileBrowse.GetAudioPath(sWord, "am");
                if (FileBrowse.CheckFile(sPathAM))
                    nVoice += 2;
                String sWriteLine = sID + ";" + sWord + ";" + nVoice + "\n";
                fos.write(sWriteLine.getBytes());
                nStart = nIndex + 1;
                nLine++;
                if (nLine % 10 == 0) {
                    int nCount = 0;
                    JTools.FullLog("nCount = " + nCount + ",nLine = " + nLine);
                }
            }
            } finally {
                // The output stream is closed even if writing fails partway through.
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks words_voice.csv and downloads each English and American pronunciation whose local
     * file, from FileBrowse.GetAudioPath, is missing, one blocking download at a time. The word is
     * the second ';' field. It returns 0 when the scan finishes and -1 if the asset cannot be
     * read. A failure on one file is printed and the scan goes on.
     */
    public int GetVoiceAddr(Context context) {
        int Ret = 0;
        AssetManager am = context.getAssets();
        try {
            if (sVoiceIndex == null) {
                InputStream is = am.open(PATH + "words_voice.csv");
                int nLen = is.available();
                byte[] bBuffer = new byte[nLen];
                is.read(bBuffer);
                is.close();
                JTools.FullLog("nLen = " + nLen);
                sVoiceIndex = new String(bBuffer);
                JTools.FullLog("String len = " + sVoiceIndex.length());
            }
            // This local hides the sIndex field and holds the words_voice.csv text.
            String sIndex = sVoiceIndex;
            int nIndex = 0;
            int nLine = 0;
            int nStart = 0;
            int nCount = 0;
            while ((nIndex = sIndex.indexOf("\n", nStart)) != -1) {
                String sLine = sIndex.substring(nStart, nIndex);
                int n = sLine.indexOf(";") + 1;
                int m = sLine.indexOf(";", n);
                String sWord = sLine.substring(n, m);
                // The URL starts 13 characters after the start of 'ph_en_mp3', skipping the
                // 9-character key and the 4 characters after it, and ends at the next double
                // quote. If the key is absent, indexOf gives -1 and the cut starts at character
                // 12.
                String sLineEN = sLine.substring(sLine.indexOf("ph_en_mp3")
                        + 13);
                n = sLineEN.indexOf("\"");
                // A value of 4 characters or fewer is treated as no URL.
                if (n > 4) {
                    String sURL_EN = sLineEN.substring(0, n);
                    try {
                        String sPath = FileBrowse.GetAudioPath(sWord, "en");
                        if (!FileBrowse.CheckFile(sPath)) {
                            downloadFile(sURL_EN, sPath, context);
                            nCount++;
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
                // The American key is searched only in the text from the English URL onward, so it
                // must come after 'ph_en_mp3' on the line.
                String sLineAM = sLineEN.substring(sLineEN.indexOf("ph_am_mp3")
                        + 13);
                n = sLineAM.indexOf("\"");
                if (n > 4) {
                    String sURL_AM = sLineAM.substring(0, n);
                    try {
                        String sPath = FileBrowse.GetAudioPath(sWord, "am");
                        if (!FileBrowse.CheckFile(sPath)) {
                            downloadFile(sURL_AM, sPath, context);
                            nCount++;
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
                nStart = nIndex + 1;
                nLine++;
                // Logs progress every 10 lines with the number of downloads started so far.
                if (nLine % 10 == 0) {
                    JTools.FullLog("nCount = " + nCount + ",nLine = " + nLine);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return Ret;
    }

    /**
     * Runs the same scan as GetVoiceAddr, but here the word is the first ';' field, and only the
     * American URL leads to a download when its file is missing. It returns 0 after the scan and
     * -1 if the asset cannot be read.
     */
    public int GetNewIndex(Context context) {
        int Ret = 0;
        AssetManager am = context.getAssets();
        try {
            if (sVoiceIndex == null) {
                InputStream is = am.open(PATH + "words_voice.csv");
                int nLen = is.available();
                byte[] bBuffer = new byte[nLen];
                is.read(bBuffer);
                is.close();
                JTools.FullLog("nLen = " + nLen);
                sVoiceIndex = new String(bBuffer);
                JTools.FullLog("String len = " + sVoiceIndex.length());
            }
            String sIndex = sVoiceIndex;
            int nIndex = 0;
            int nLine = 0;
            int nStart = 0;
            int nCount = 0;
            while ((nIndex = sIndex.indexOf("\n", nStart)) != -1) {
                String sLine = sIndex.substring(nStart, nIndex);
                // The word is the text before the first ';', so 'cat;...' gives 'cat'.
                int n = sLine.indexOf(";");
                String sWord = sLine.substring(0, n);
                String sLineEN = sLine.substring(sLine.indexOf("ph_en_mp3")
                        + 13);
                n = sLineEN.indexOf("\"");
                if (n > 4) {
                    String sURL_EN = sLineEN.substring(0, n);
                    try {
                        String sPath = FileBrowse.GetAudioPath(sWord, "en");
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
                String sLineAM = sLineEN.substring(sLineEN.indexOf("ph_am_mp3")
                        + 13);
                n = sLineAM.indexOf("\"");
                if (n > 4) {
                    String sURL_AM = sLineAM.substring(0, n);
                    try {
                        String sPath = FileBrowse.GetAudioPath(sWord, "am");
                        if (!FileBrowse.CheckFile(sPath)) {
                            downloadFile(sURL_AM, sPath, context);
                            nCount++;
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
                nStart = nIndex + 1;
                nLine++;
                if (nLine % 10 == 0) {
                    JTools.FullLog("nCount = " + nCount + ",nLine = " + nLine);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return Ret;
    }

}
