/*
 * Posts synthesizer status codes and audio chunks to a main-thread Handler. When a TtsFile has
 * been set, it also encodes the audio into that file's MP3 and stores each chunk as a numbered
 * temporary PCM file. onSynthesizeStart opens the encoder and resets the chunk counter; each
 * arriving chunk is posted, saved and encoded; onSynthesizeFinish saves the TtsFile record and
 * closes the encoder. SetTtsFile must be called before start, or start returns without opening the
 * encoder.
 */
package com.ixnora.ttsnote.engine.baidutts.listener;

import android.os.Handler;
import android.os.Message;

import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.engine.mp3.mp3Utils;
import com.ixnora.ttsnote.engine.tts.TtsFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class UiMessageListener extends MessageListener {
    private static final String TAG = "UiMessageListener";
    private final Handler mainHandler;
    private TtsFile mTtsFile;
    private final mp3Utils mMp3Utils;
    /**
     * Index of the next temp PCM chunk; it is reset to 0 only when the encoder opens.
     */
    private int nIndex = 0;

    public UiMessageListener(final Handler mainHandler) {
        this.mTtsFile = null;
        this.mMp3Utils = new mp3Utils();
        this.mainHandler = mainHandler;
    }

    public void SetTtsFile(TtsFile tf)
    {
        mTtsFile = tf;
    }

    @Override
    public void onSynthesizeStart(final String utteranceId) {
        if(null == mTtsFile)
            return;
        CommonTools.Log("start encode");
        if(!mMp3Utils.InitEncoder(mTtsFile.getMp3File()))
        {
            CommonTools.Log("encode error");
            sendMessage(24);
            return;
        }
        CommonTools.Log("encode stop");
        sendMessage(25);
        nIndex = 0;
    }

    @Override
    public void onSynthesizeDataArrived(final String utteranceId, final byte[] audioData, final int progress) {

        super.onSynthesizeDataArrived(utteranceId, audioData, progress);
        sendMessage(29, audioData);
        SavePCM(audioData);
        nIndex++;
        // The same array is passed for both buffer arguments, and the sample count is half the
        // byte length, e.g. 3200 bytes give 1600.
        mMp3Utils.EncodeMp3AndWrite(audioData, audioData, (audioData.length) / 2);
    }

    private void SavePCM(byte[] data) {
        //保存pcm
        try {
            // Chunk k goes to TtsFile.getTempPcmFile(k), so a three-chunk utterance writes files
            // 0, 1 and 2. Failures are only printed.
            RandomAccessFile randomFile = new RandomAccessFile(TtsFile.getTempPcmFile(nIndex), "rw");
            try {
                randomFile.write(data, 0, data.length);
            } finally {
                randomFile.close();
            }
        } catch (FileNotFoundException enfe) {
            enfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    @Override
    public void onSynthesizeFinish(final String utteranceId) {
        CommonTools.Log("longtts close start");
        super.onSynthesizeFinish(utteranceId);
        close();
        CommonTools.Log("longtts close end");
    }


    /**
     * The TtsFile record is saved before the encoder is closed. With no TtsFile set, only the code
     * is posted and the encoder is closed.
     */
    private void close() {
        if(null != mTtsFile)
            mTtsFile.SaveDB();
        sendMessage(26);
        mMp3Utils.CloseEncoder();
    }

    @Override
    public void onSpeechProgressChanged(final String utteranceId, final int progress) {
        mainHandler.sendMessage(mainHandler.obtainMessage(1, progress, 0));
    }

    protected void sendMessage(final int what) {
        sendMessage(what, false);
    }

    protected void sendMessage(final int what, byte[] obj) {
        sendMessage(what, false, 0, obj);
    }

    @Override
    protected void sendMessage(final int what, final boolean error) {
        sendMessage(what, error, 0);
    }

    protected void sendMessage(final int what, final boolean error, final int arg1) {
        // The super call reaches MessageListener's logging directly, which avoids re-entering this
        // override. The posted Message carries only what, not error or arg1.
        super.sendMessage(what, error);
        if (mainHandler != null) {

            Message msg = Message.obtain();
            msg.what = what;
            mainHandler.sendMessage(msg);
        }
    }

    protected void sendMessage(final int what, final boolean error, final int arg1, Object obj) {
        super.sendMessage(what, error);
        if (mainHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
            mainHandler.sendMessage(msg);
        }
    }
}
