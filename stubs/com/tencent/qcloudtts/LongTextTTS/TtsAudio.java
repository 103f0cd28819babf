// Stand-in for the Tencent Cloud TTS SDK's TtsAudio: the parsed answer of a TextToVoice request.
package com.tencent.qcloudtts.LongTextTTS;

import android.util.Base64;

import java.nio.ByteBuffer;

public class TtsAudio {
    private boolean success;
    private String errMsg;
    private String errCode;
    private ByteBuffer audioStream;
    private String requestId;
    private String sessionId;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    /** Decodes the Base64 audio into a heap buffer holding exactly the decoded bytes. */
    public void setAudio(String base64) {
        audioStream = ByteBuffer.wrap(Base64.decode(base64, Base64.DEFAULT));
    }

    public ByteBuffer getAudioStream() {
        return audioStream;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
