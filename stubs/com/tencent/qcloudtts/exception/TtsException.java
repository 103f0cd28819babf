// Stand-in for the Tencent Cloud TTS SDK's TtsException: a failed synthesis request, either a
// client-side VoiceErrorCode or the error code and message the server returned.
package com.tencent.qcloudtts.exception;

import com.tencent.qcloudtts.VoiceErrorCode;

public class TtsException extends Exception {
    private final String errCode;
    private final String errMsg;

    public TtsException(VoiceErrorCode code) {
        this(String.valueOf(code.getCode()), code.getMsg());
    }

    public TtsException(String errCode, String errMsg) {
        super(errCode + ": " + errMsg);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
