/*
 * Listener for engine events: stop with a state and reason, start, sentence position as now of
 * all, playback progress text, and export progress and completion.
 */
package com.ixnora.ttsnote.engine.tts;

public interface TtsCallback {
    /**
     * 停止
     */
    void onTtsStop(int state, int reason);

    /**
     *  导出结束
     */
    void onTTSExportEnd();

    /**
     *  导出过程
     */
    void onTTSExportProcess(String strText, int nProcess);

    /**
     * 开始播放
     */
    void onTtsStart(int state);

    /**
     * 播放回调
     */
    void onTtsSentence(int now, int all);


    /**
     * 播放回调
     */
    void onTTSPlayProgress(String TtsText, String PlayText, int Position);
}
