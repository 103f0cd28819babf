// Stand-in for the Baidu TTS SDK's SpeechSynthesizerListener. The synthesizer calls it on its
// worker thread, never on the main thread.
package com.baidu.tts.client;

public interface SpeechSynthesizerListener {
    void onSynthesizeStart(String utteranceId);

    /** A chunk of 16 kHz mono 16-bit PCM; progress is the number of text characters done. */
    void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress, int engineType);

    void onSynthesizeFinish(String utteranceId);

    void onSpeechStart(String utteranceId);

    void onSpeechProgressChanged(String utteranceId, int progress);

    void onSpeechFinish(String utteranceId);

    void onError(String utteranceId, SpeechError error);
}
