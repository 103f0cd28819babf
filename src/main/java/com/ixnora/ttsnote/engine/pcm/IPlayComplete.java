/*
 * Callback that AudioPlayer implements to react when playback runs out of data.
 */
package com.ixnora.ttsnote.engine.pcm;

/**
 * 播放完成监听器
 */

public interface IPlayComplete {
    void onPlayComplete();
}
