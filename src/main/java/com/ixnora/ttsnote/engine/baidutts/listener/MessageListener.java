/*
 * Implements the synthesizer listener by turning each callback into a numeric status code, which
 * is only logged here. Subclasses override sendMessage(int, boolean) to deliver the codes
 * elsewhere, and the private helpers route through that override.
 */
package com.ixnora.ttsnote.engine.baidutts.listener;

import android.util.Log;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.ixnora.ttsnote.engine.baidutts.MainHandlerConstant;

public class MessageListener implements SpeechSynthesizerListener, MainHandlerConstant {
    private static final String TAG = "MessageListener";

    @Override
    public void onSpeechStart(final String utteranceId) {
        sendMessage(10);
    }

    @Override
    public void onSpeechProgressChanged(final String utteranceId, final int progress) {

    }

    @Override
    public void onSynthesizeStart(final String utteranceId) {
        sendMessage(15);
    }

    @Override
    public void onSynthesizeDataArrived(final String utteranceId, final byte[] audioData,
                                        final int progress, final int engineType) {
        // The engine-type argument is dropped and the call goes to the three-argument hook. That
        // hook does nothing here, but it is the one subclasses override to receive audio chunks.
        onSynthesizeDataArrived(utteranceId, audioData, progress);
    }

    @Override
    public void onSynthesizeFinish(final String utteranceId) {
        sendMessage(14);
    }

    @Override
    public void onSpeechFinish(final String utteranceId) {
        sendMessage(13);

    }

    @Override
    public void onError(final String utteranceId, final SpeechError error) {
        // The error is logged with its description, code and utterance id, then reported as code
        // 23 with the error flag set.
        sendErrorMessage("错误发生：" + error.description + "，错误编码："
                + error.code + "，序列号:" + utteranceId);
    }

    public void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress) {

    }

    private void sendErrorMessage(final String error) {
        Log.e(TAG, error);
        sendMessage(23, true);
    }

    private void sendMessage(final int msg) {
        sendMessage(msg, false);
    }

    protected void sendMessage(final int msg, final boolean error) {
        if (error) {
            Log.e(TAG, "" + msg);
        } else {
            Log.i(TAG, "" + msg);
        }
    }

}
