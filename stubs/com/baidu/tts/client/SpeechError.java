// Stand-in for the Baidu TTS SDK's SpeechError: the error handed to
// SpeechSynthesizerListener.onError.
package com.baidu.tts.client;

public class SpeechError {
    public int code;
    public String description;

    @Override
    public String toString() {
        return code + ": " + description;
    }
}
