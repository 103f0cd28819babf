// Stand-in for the Tencent Cloud TTS SDK's VoiceType: the API's VoiceType value.
package com.tencent.qcloudtts;

public enum VoiceType {
    /** The "Zhiling" female voice, VoiceType 1002. */
    VOICE_TYPE_Zhi_Ling(1002);

    private final int num;

    VoiceType(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }
}
