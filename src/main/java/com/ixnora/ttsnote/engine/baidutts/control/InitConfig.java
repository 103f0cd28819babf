/*
 * Collects what MySyntherizer.init hands to the SDK: the app id, key and secret key, the mode for
 * initTts, the parameters applied through setParams, and the listener set on the synthesizer.
 * Every field is set once, in the constructor.
 */
package com.ixnora.ttsnote.engine.baidutts.control;

import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;

import java.util.Map;

/**
 * Everything the Baidu TTS SDK needs to start: the app's credentials (sn only for an offline
 * licence), the engine mode, the initial synthesis parameters and the listener.
 */
public class InitConfig {
    private final String appId;
    private final String appKey;
    private final String secretKey;
    private final String sn;
    private final TtsMode ttsMode;
    private final Map<String, String> params;
    private final SpeechSynthesizerListener listener;

    public InitConfig(String appId, String appKey, String secretKey, TtsMode ttsMode,
                      Map<String, String> params, SpeechSynthesizerListener listener) {
        // Used without an offline licence, so sn stays null.
        this(appId, appKey, secretKey, null, ttsMode, params, listener);
    }

    public InitConfig(String appId, String appKey, String secretKey, String sn, TtsMode ttsMode,
                      Map<String, String> params, SpeechSynthesizerListener listener) {
        this.appId = appId;
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.sn = sn;
        this.ttsMode = ttsMode;
        // The map is kept by reference, so later changes the caller makes to it show through
        // getParams.
        this.params = params;
        this.listener = listener;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /** Null without an offline licence. */
    public String getSn() {
        return sn;
    }

    public TtsMode getTtsMode() {
        return ttsMode;
    }

    public Map<String, String> getParams() {
        // MySyntherizer.setParams skips a null map, so null means no initial parameters.
        return params;
    }

    /**
     * init sets this on the synthesizer before initTts runs.
     */
    public SpeechSynthesizerListener getListener() {
        return listener;
    }
}
