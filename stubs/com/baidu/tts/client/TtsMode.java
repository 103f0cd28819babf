// Stand-in for the Baidu TTS SDK's TtsMode: online, offline or mixed engine. The stand-in
// synthesizer works the same in every mode.
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE,
    OFFLINE,
    MIX
}
