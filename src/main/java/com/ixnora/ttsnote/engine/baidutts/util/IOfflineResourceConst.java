package com.ixnora.ttsnote.engine.baidutts.util;

import com.baidu.tts.client.TtsMode;

public interface IOfflineResourceConst {
    /**
     * The app reads aloud with Baidu's online (cloud) engine; the offline model files
     * (OfflineResource) are only needed for the other modes.
     */
    TtsMode DEFAULT_SDK_TTS_MODE = TtsMode.ONLINE;
}
