/*
 * Plays 16 kHz mono 16-bit PCM through a streaming AudioTrack and can change tempo and pitch with
 * SoundTouch. Producers call enqueue, which puts buffers in audioQueue or feeds 320-byte frames to
 * SoundTouch, depending on mAudioQueue. PlayAudioThread drains that source into the track. prepare
 * must succeed before play, pause or stop do anything. Each state change is posted to the handler,
 * and setDataComplete(true) lets the thread report completion once no data is left.
 */
package com.ixnora.ttsnote.engine.pcm;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.sp.ispeecher.Tools.SoundTouch;

import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * 音频解码播放类。
 *
 */
public class AudioPlayer implements IPlayComplete {

    private static final String TAG = "AudioPlayer";

    /**
     * The what of messages sent by setPlayState; obj carries the new PlayState value.
     */
    public static final int STATE_MSG_ID = 0x0010;
    /**
     * 音频参数
     */
    private AudioParam mAudioParam;
    /**
     * 音轨
     */
    private AudioTrack mAudioTrack;
    /**
     * 是否准备好
     */
    private boolean mBReady = false;
    /**
     * 数据源
     */
    private byte[] mData;
    /**
     * 结束线程
     */
    private volatile boolean mThreadExitFlag = false;
    /**
     * 播放状态
     */
    private int mPlayState = PlayState.MPS_UNINIT;
    /**
     * 音频取出线程
     */
    private PlayAudioThread mPlayAudioThread;
    /**
     * 播放状态消息处理。
     */
    private Handler mHandler;
    // 音调调整
    private SoundTouch mSoundTouch = null;
    private BlockingQueue<ByteBuffer> audioQueue = null;
    /**
     * Selects the data path: true uses audioQueue, whose buffers are written as is; false uses
     * SoundTouch.
     */
    private boolean mAudioQueue = false;
    /**
     * Frames fed to SoundTouch since the last play.
     */
    private int mWriteCount = 0;
    private int mReadCount = 0;

    private SequenceInputStream mSeqInput = null;
    /**
     * Set by setDataComplete; the thread clears it after reporting completion once input has run
     * dry.
     */
    private boolean mDataComplete = false;

    public AudioPlayer(Handler handler) {
        this.mHandler = handler;

    }

    /**
     * 音频播放器类。
     *
     * @param handler 播放信息回调处理
     * @param params  音频参数
     */
    public AudioPlayer(Handler handler, AudioParam params) {
        this.mHandler = handler;
        setAudioParam(params);

    }

    public void setStream(SequenceInputStream nInput) {
        this.mSeqInput = nInput;
    }

    public void enqueue(byte[] buf) {
        if (mAudioQueue) {
            try {
                // Buffers that arrive outside PLAYING are dropped; put blocks while the queue has
                // no room.
                if (mPlayState == PlayState.MPS_PLAYING) {
                    audioQueue.put(ByteBuffer.wrap(buf));
                }
            } catch (InterruptedException ie) {
                CommonTools.Log("enqueue异常: " + ie);
            }
        } else {
            // Without a SoundTouch, before play or after the thread has exited, input is
            // discarded.
            if (mSoundTouch == null) return;
            int len = buf.length;
            // Each 320-byte frame holds 160 16-bit samples. buf length should be a multiple of
            // 320: a 640-byte buf yields frames i=0 and i=1.
            byte[] obufs = new byte[320];
            int i = 0;
            while (len > 0) {
                for (int j = 0; j < 320; j++) obufs[j] = buf[i * 320 + j];
                mSoundTouch.putSamples(obufs, 160);
                // run() waits for 100 frames, which at 16 kHz is one second of input, or for
                // completion or exit, before reading when speed is above 1.
                mWriteCount++;
                len -= 320;
                i++;
            }
        }
    }

    /**
     * 设置音频参数
     *
     * @param params
     */
    public void setAudioParam(AudioParam params) {
        this.mAudioParam = params;
    }

    /**
     * 设置数据源
     *
     * @param data
     */
    public void setDataSource(byte[] data) {
        this.mData = data;
    }

    /**
     * 准备播放解码器
     */
    public boolean prepare() {
        // The track uses fixed 16000 Hz mono settings; mAudioParam only has to be set for
        // preparation to go ahead.
        if (mAudioParam == null) {
            return false;
        }
        if (mBReady) {
            return true;
        }
        createAudioTrack();
        mBReady = true;
        mPlayState = PlayState.MPS_PREPARE;
        return true;
    }

    /**
     * 释放相关资源。
     *
     * @return
     */
    public boolean release() {
        //先调用stop方法，保证其他资源的释放
        stop();
        // Runs after stop has joined the thread, so nothing is writing to the track when it is
        // released.
        releaseAudioTrack();
        mBReady = false;
        setPlayState(PlayState.MPS_UNINIT);
        return true;
    }

    /**
     * 开始播放。
     *
     * @return
     */
    public boolean play() {
        if (!mBReady) {
            return false;
        }
        // Counters start fresh, so the wait in run counts only new input.
        mDataComplete = false;
        mWriteCount = 0;
        mReadCount = 0;
        switch (mPlayState) {
            case PlayState.MPS_PREPARE:
                // After a completion in SoundTouch mode the thread may still be running in
                // PREPARE, so it is joined first. PLAYING is set before the thread starts, so
                // enqueue accepts input.
                stopThread();
                setPlayState(PlayState.MPS_PLAYING);
                //初始化sound
                initSoundTool();
                startThread();
                break;
            // Resuming builds a new SoundTouch, because the thread released the old one on exit.
            case PlayState.MPS_PAUSE:
                setPlayState(PlayState.MPS_PLAYING);
                initSoundTool();
                startThread();
                break;
        }
        return true;
    }

    /**
     * 暂停播放。
     *
     * @return
     */
    public boolean pause() {
        if (!mBReady) {
            return false;
        }
        if (mPlayState == PlayState.MPS_PLAYING) {
            // The state changes before the join, so an onPlayComplete during the wind-down keeps
            // PAUSE.
            setPlayState(PlayState.MPS_PAUSE);
            stopThread();
        }
        return true;
    }

    /**
     * 停止播放。
     *
     * @return
     */
    public boolean stop() {
        if (!mBReady) {
            return false;
        }
        // Returning to PREPARE lets play start again without another prepare.
        setPlayState(PlayState.MPS_PREPARE);
        stopThread();
        return true;
    }

    /**
     * 开始循环线程
     */
    private void startThread() {
        if (mPlayAudioThread == null) {
            mThreadExitFlag = false;
            mPlayAudioThread = new PlayAudioThread();
            mPlayAudioThread.start();
        }
    }

    /**
     * 停止循环线程
     */
    private void stopThread() {
        // The thread is joined; it exits at its next check of mThreadExitFlag, then flushes
        // and stops the track.
        if (mPlayAudioThread != null) {
            PlayAudioThread thread = mPlayAudioThread;
            mThreadExitFlag = true;
            mPlayAudioThread = null;
            // The join is skipped when called on the playback thread, which cannot wait on itself;
            // an interrupt during the join is restored on the caller.
            if (thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * 释放AudioTrack
     */
    private void releaseAudioTrack() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * 设置播放状态
     *
     * @param playState
     */
    private synchronized void setPlayState(int playState) {
        // Synchronized, so callers on different threads set the field and post in the same order.
        mPlayState = playState;
        if (null != mHandler) {
            Message msg = mHandler.obtainMessage(STATE_MSG_ID);
            msg.obj = mPlayState;
            msg.sendToTarget();
        }
    }

    /**
     * 初始化AudioTrack。
     */
    private void createAudioTrack() {
        final int SAMPLE_RATE = 16000;
        // 获得构建对象的最小缓冲区大小
        int minBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Small minimum buffers are doubled, for example 4000 bytes becomes 8000; 6000 or more is
        // used as is.
        if (minBufSize < 6000) {
            minBufSize = minBufSize * 2;
        }
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufSize,
                AudioTrack.MODE_STREAM);
    }

    private void initSoundTool() {
        mSoundTouch = new SoundTouch();
        mSoundTouch.setSampleRate(16000);
        mSoundTouch.setChannels(1);
        mSoundTouch.setSetting(2, 0);
        mSoundTouch.setSetting(0, 0);
        // Speed and pitch are multipliers around 1: speed 1.5 gives a 50 percent tempo change,
        // pitch 1.5 gives 6 semitones, and 1.0 leaves either unchanged.
        mSoundTouch.setTempoChange(PrefsHelper.getSpeed() * 100.0f - 100.0f);
        mSoundTouch.setPitchSemiTones(PrefsHelper.getPitch() * 12.0f - 12.0f);
        mSoundTouch.setRateChange(0.0f);
    }

    private void unInitSoundTool() {
        // Setting the field to null makes enqueue discard input until initSoundTool runs again.
        if (mSoundTouch != null) {
            mSoundTouch.clear();
            mSoundTouch.close();
            mSoundTouch = null;
        }
    }

    /**
     * 循环播放线程
     */
    class PlayAudioThread extends Thread {
        @Override
        public void run() {
            // The track starts on each thread start and is stopped when the thread leaves.
            mAudioTrack.play();
            byte[] obufs = new byte[320];
            int count = 0;
            CommonTools.Log("PlayAudioThread,Start AudioTrack");
            if (PrefsHelper.getSpeed() > 1.0f) {
                while (mWriteCount < 100 && !mThreadExitFlag && !mDataComplete) {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            while (!mThreadExitFlag) {
                try {
                    if (!mAudioQueue) {
                        // Takes up to 160 samples. nb counts samples, so nb*2 bytes are written:
                        // 160 samples give 320 bytes.
                        int nb = mSoundTouch.receivedSamples(obufs, 160);
                        boolean hasData = true;
                        if (nb > 0 && !mThreadExitFlag) {
                            mAudioTrack.write(obufs, 0, nb * 2);
                            count++;
                            mReadCount++;
                        } else hasData = false;

                        if (!mThreadExitFlag && !hasData) {
                            sleep(5);
                        }
                        if (!hasData) {
                            // On completion the track is flushed and SoundTouch emptied, but the
                            // loop keeps running and waits for new input until stopThread sets the
                            // exit flag.
                            if (mDataComplete) {
                                mDataComplete = false;
                                onPlayComplete();
                                mAudioTrack.flush();
                                mSoundTouch.clear();
                            }

                            sleep(5);
                            continue;
                        }
                    } else {
                        boolean hasData = true;
                        ByteBuffer bytebuffer = audioQueue.poll();
                        // A buffer polled after the exit request is discarded.
                        if (bytebuffer == null || mThreadExitFlag) {
                            hasData = false;
                        } else {
                            byte[] buf = bytebuffer.array();
                            CommonTools.Log("soundtouch,nCount = " + count + ",size = " + 320
                                    + "," + CommonTools.getByteString(obufs));
                            mAudioTrack.write(buf, 0, buf.length);
                            count++;
                        }
                        if (!hasData) {
                            // In queue mode completion ends the thread, unlike the SoundTouch
                            // path.
                            if (mDataComplete) {
                                mDataComplete = false;
                                onPlayComplete();
                                break;
                            }
                            sleep(5);
                        }
                    }
                } catch (Exception e) {
                    // Any failure is treated as the end of playback and ends the loop.
                    e.printStackTrace();
                    mDataComplete = false;
                    onPlayComplete();
                    break;
                }
            }
            mAudioTrack.flush();
            mAudioTrack.stop();
            // In queue mode leftover buffers are cleared; otherwise SoundTouch is released.
            if (mAudioQueue) audioQueue.clear();
            else unInitSoundTool();
            Log.d(TAG, "PlayAudioThread    complete....");
        }

    }

    private boolean CheckBuffer(byte[] bufdata, byte[] buf) {
        // True when each byte of bufdata equals the byte of buf at the same index; buf must be at
        // least as long as bufdata.
        for (int i = 0; i < bufdata.length; i++)
            if (bufdata[i] != buf[i]) return false;
        return true;
    }

    public void setDataComplete(boolean flag) {
        mDataComplete = flag;
    }

    @Override
    public void onPlayComplete() {
        // A pause in force is kept; otherwise completion returns the player to PREPARE, ready for
        // play.
        if (mPlayState != PlayState.MPS_PAUSE) {
            setPlayState(PlayState.MPS_PREPARE);
        }
    }

}
