// Stand-in for the Tencent Cloud TTS SDK's TtsRequest: the parameters of one TextToVoice API
// call (API version 2019-08-23). The timestamp, nonce and session id are fixed when the request
// is made, so toParams() gives equal maps on every call, which signing relies on.
package com.tencent.qcloudtts.LongTextTTS;

import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

public class TtsRequest {
    private final long timestamp = System.currentTimeMillis() / 1000;
    private final int nonce = new Random().nextInt(Integer.MAX_VALUE);
    private final String sessionId = UUID.randomUUID().toString();
    private String text = "";
    private String secretId = "";
    private int voiceType;
    private int volume;
    private int primaryLanguage = 1;
    private int speed;
    private long projectId;

    public void setText(String text) {
        this.text = text;
    }

    public void setVoiceType(int voiceType) {
        this.voiceType = voiceType;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setPrimaryLanguage(int primaryLanguage) {
        this.primaryLanguage = primaryLanguage;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    /** A new mutable map, sorted by key, with no null value. */
    public Map<String, Object> toParams() {
        Map<String, Object> params = new TreeMap<>();
        params.put("Action", "TextToVoice");
        params.put("Version", "2019-08-23");
        params.put("Region", "ap-guangzhou");
        params.put("Timestamp", timestamp);
        params.put("Nonce", nonce);
        params.put("SecretId", secretId == null ? "" : secretId);
        params.put("Text", text == null ? "" : text);
        params.put("SessionId", sessionId);
        params.put("ModelType", 1);
        params.put("VoiceType", voiceType);
        params.put("Volume", volume);
        params.put("Speed", speed);
        params.put("ProjectId", projectId);
        params.put("PrimaryLanguage", primaryLanguage);
        params.put("SampleRate", 16000);
        params.put("Codec", "mp3");
        return params;
    }
}
