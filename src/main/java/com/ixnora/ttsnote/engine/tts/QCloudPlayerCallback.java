package com.ixnora.ttsnote.engine.tts;

/**
 * Player events sent to QCloudMediaService. That service replaces the state of onTTSPlayStart and
 * onTTSPlayNext with doPlayNext's code.
 */
public interface QCloudPlayerCallback {
    /**
     * 停止
     */
    void onTTSPlayStop(int state);

    /**
     *  导出结束
     */
    void onTTSExportEnd();

    /**
     *  导出过程
     */
    void onTTSExportProcess(String strText, int nProcess);

    /**
     * 播放结束
     */
    void onTTSPlayEnd();

    /**
     *  Start , initiate request
     */
    void onTTSPlayStart(int state);

    /**
     *  无语音数据，等待中
     */
    void onTTSPlayWait();

    /**
     *  resume when pause
     */
    void onTTSPlayResume();

    /**
     *  文字间隔回调，initiate request
     */
    void onTTSPlayNext(int state);

    /**
     * 播放回调
     */
    void onTTSPlayProgress(String TtsText, String PlayText, int Position);
}
