// Stand-in for the Tencent Cloud TTS SDK's VoiceErrorCode: the client-side errors, each with a
// code and a message.
package com.tencent.qcloudtts;

public enum VoiceErrorCode {
    TTS_ERROR_CODE_TTS_NOT_INITIALIZED(10001, "TTS is not initialized: app id, secret id and secret key are needed"),
    TTS_ERROR_CODE_GENERATE_SIGN_FAIL(10002, "Generating the request signature failed"),
    TTS_ERROR_CODE_NETWORK_FAIL(10003, "Network request failed"),
    TTS_ERROR_CODE_DECODE_FAIL(10004, "Decoding the server response failed");

    private final int code;
    private final String msg;

    VoiceErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
