package com.ixnora.ttsnote.engine.pcm;

/**
 * 音频参数
 */

public class AudioParam {
    //歌曲的采样率，注意: 采样率跟歌曲的音质有关--->44100:音质与CD相同
    public int mFrequency;
    //单声道还是立体声
    public int mChannel;
    //音频采样大小
    public int mSampBit;
}
