// Stand-in for the Tencent Cloud TTS SDK's TtsNotInitializedException: synthesis was asked for
// before a valid configuration was set.
package com.tencent.qcloudtts.exception;

import com.tencent.qcloudtts.VoiceErrorCode;

public class TtsNotInitializedException extends Exception {
    public TtsNotInitializedException(VoiceErrorCode code) {
        super(code.getCode() + ": " + code.getMsg());
    }
}
