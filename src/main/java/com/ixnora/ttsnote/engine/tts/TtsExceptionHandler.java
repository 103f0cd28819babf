package com.ixnora.ttsnote.engine.tts;

import com.tencent.qcloudtts.exception.TtsException;

/**
 * QCloudMediaService calls this only through a Handler on the main looper.
 */
public interface TtsExceptionHandler {

    /**
     * TextToSpeech 引擎 请求异常回调
     *
     * @param text      by the request
     * @param exception 返回异常信息
     */
    void onRequestException(String text, TtsException exception);
}
