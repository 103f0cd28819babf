package com.ixnora.ttsnote.engine.pcm;

/**
 * 播放信息接口
 */

public interface PlayState {
    /**
     * 初始化。
     */
    int MPS_UNINIT = 0x00;
    /**
     * 准备。
     */
    int MPS_PREPARE = 0x01;
    /**
     * 播放状态。
     */
    int MPS_PLAYING = 0x02;
    /**
     * 暂停状态。
     */
    int MPS_PAUSE = 0x03;
    /**
     * 错误状态。
     */
    int MPS_ERROR = 0x04;
    /**
     * 停止状态。
     */
    int MPS_STOP = 0x05;
}
