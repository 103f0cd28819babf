/*
 * Writes each synthesized utterance's raw audio bytes to a .pcm file in a given directory, using
 * UiMessageListener to post status codes to the main-thread Handler. onSynthesizeStart opens the
 * file streams, arriving chunks are appended through the buffered stream, and close runs on finish
 * or on error. Start must therefore come before any data. Here code 24 marks a failed open, 25 a
 * successful open, and 26 a close.
 */
package com.ixnora.ttsnote.engine.baidutts.listener;

import android.os.Handler;
import android.util.Log;

import com.baidu.tts.client.SpeechError;
import com.ixnora.ttsnote.common.CommonTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSaveListener extends UiMessageListener {

    private static final String TAG = "FileSaveListener";

    private final String baseName;
    private final String destDir;
    /**
     * Both stream fields wrap the same file: the buffered one receives the data, and the raw one
     * is kept so it can be closed as well.
     */
    private FileOutputStream ttsFileOutputStream;
    private BufferedOutputStream ttsFileBufferedOutputStream;
    private File ttsFile;

    public FileSaveListener(final Handler mainHandler, final String destDir) {
        super(mainHandler);
        this.baseName = "output-";

        this.destDir = destDir;
    }

    @Override
    public void onSynthesizeStart(final String utteranceId) {
        // For utteranceId "3" this gives output-3.pcm inside destDir.
        final String fileName = baseName + utteranceId + ".pcm";
        CommonTools.PrepareDir(fileName);
        ttsFile = new File(destDir, fileName);
        Log.i(TAG, "try to write audio file to " + ttsFile.getAbsolutePath());
        try {
            if (ttsFile.exists()) {
                ttsFile.delete();
            }
            ttsFile.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(ttsFile);
            ttsFileOutputStream = fileOutputStream;
            ttsFileBufferedOutputStream = new BufferedOutputStream(
                    fileOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
            sendMessage(24);
            // The failure is posted as code 24 and then rethrown unchecked, so code 25 is never
            // sent for it.
            throw new RuntimeException(e);
        }

        sendMessage(25);
    }

    @Override
    public void onSynthesizeDataArrived(final String utteranceId, final byte[] audioData, final int progress,
                                        final int engineType) {
        CommonTools.Log("longtts arrived,start");
        // The super call lands in MessageListener, which forwards to the three-argument form that
        // UiMessageListener overrides. Each chunk is therefore also posted as code 29 and saved as
        // a numbered temp PCM file.
        super.onSynthesizeDataArrived(utteranceId, audioData, progress, engineType);
        try {
            ttsFileBufferedOutputStream.write(audioData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        CommonTools.Log("longtts arrived,end");
    }

    @Override
    public void onSynthesizeFinish(final String utteranceId) {

        // UiMessageListener's finish runs first, posting 14 and running its own private close,
        // before this class closes its streams.
        super.onSynthesizeFinish(utteranceId);
        CommonTools.Log("longtts close start");
        close();
        CommonTools.Log("longtts close end");
    }

    @Override
    public void onError(final String uttId, final SpeechError error) {
        close();
        super.onError(uttId, error);
    }

    /**
     * 关闭文件流
     */
    private void close() {
        if (ttsFileBufferedOutputStream != null) {
            try {
                // Flush and close are nested so that the stream is closed even if flush throws.
                // The field is cleared only when both succeed.
                try {
                    ttsFileBufferedOutputStream.flush();
                } finally {
                    ttsFileBufferedOutputStream.close();
                }
                ttsFileBufferedOutputStream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (ttsFileOutputStream != null) {
            try {
                ttsFileOutputStream.close();
                ttsFileOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sendMessage(26);
    }

}
