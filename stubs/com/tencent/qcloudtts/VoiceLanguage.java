// Stand-in for the Tencent Cloud TTS SDK's VoiceLanguage: the API's PrimaryLanguage value.
package com.tencent.qcloudtts;

public enum VoiceLanguage {
    VOICE_LANGUAGE_CHINESE(1);

    private final int num;

    VoiceLanguage(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }
}
