// Stand-in for the Tencent Cloud TTS SDK's UserConfig: the account and the voice settings of
// the synthesis requests.
package com.tencent.utils;

public class UserConfig {
    private Long appId;
    private String secretId;
    private String secretKey;
    private int speed;
    private int voiceType = 1002;
    private int volume;
    private int language = 1;
    private long projectId;

    /** Valid once the app id, secret id and secret key are all set. */
    public boolean isValid() {
        return appId != null && secretId != null && !secretId.isEmpty()
                && secretKey != null && !secretKey.isEmpty();
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setVoiceType(int voiceType) {
        this.voiceType = voiceType;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }
}
