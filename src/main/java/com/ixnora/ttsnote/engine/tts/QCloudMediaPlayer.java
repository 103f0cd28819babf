/*
 * Plays a stream of MP3 chunks one after another, each paired with its sentence text. enqueue
 * stores a buffer and its text in two matching queues and starts playback when nothing is playing
 * or paused. playAudio writes the chunk to a temp file and prepares MediaPlayer synchronously with
 * the stored speed and pitch. onPrepared starts the chunk and picks a callback from the previous
 * state. onCompletion deletes the file, then plays the next buffer or enters WAIT, or COMPLETE
 * after an error. isPlaying keeps one chunk in flight at a time, pauseFlag stops the chaining, and
 * forceStop clears everything for a fresh start.
 */
package com.ixnora.ttsnote.engine.tts;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.Log;

import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.engine.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class QCloudMediaPlayer implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    // 播放状态
    static public int STATE_INIT = 0;               // 初始状态
    static public int STATE_PLAY = 1;               // 播放中
    static public int STATE_WAIT = 2;               // 等待新数据
    static public int STATE_COMPLETE = 3;           // 播放结束
    static public int STATE_RESUME = 5;              // 恢复播放

    private final String TAG = "QCloudMediaPlayer";

    private QCloudPlayerCallback callback;

    private MediaPlayer mediaPlayer;

    /**
     * Set by dequeue when a new sentence is taken and cleared after its first progress report, so
     * progress fires at most once per sentence.
     */
    private boolean newSentence = false;

    /**
     * True while a chunk is being prepared or played; the compareAndSet in enqueue lets only one
     * caller start playback from idle.
     */
    private final AtomicBoolean isPlaying = new AtomicBoolean(false);

    /**
     * Volatile because pausePlay writes it while the completion path and the timer task read it.
     */
    private volatile boolean pauseFlag = false;

    /**
     * Set by onError and cleared at the end of the next onCompletion, which then chooses COMPLETE
     * instead of WAIT when no buffer is waiting.
     */
    private boolean bError = false;

    private final AtomicInteger state = new AtomicInteger(STATE_INIT);

    private String currentSentenceString;
    private int currentTextIndex;
    /**
     * Total length of the sentences already played, added to the index inside the current
     * sentence. For example, after sentences of 5 and 7 characters, index 2 of the third is
     * reported as 14. stopAudio resets it.
     */
    private int currentTextTotalLength;

    public void setCallback(QCloudPlayerCallback callback){
        this.callback = callback;
    }


    public QCloudMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        // Capacity 10, so put in enqueue blocks the producer while ten chunks are waiting. The
        // text list is synchronized because both the producer and the completion path change it.
        this.audioQueue = new ArrayBlockingQueue<>(10);
        audioText = Collections.synchronizedList(new ArrayList<>());
        currentSentenceString = "";
        currentTextIndex = 0;
        final Timer taskTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (isPlaying.get() && mediaPlayer != null && !pauseFlag && mediaPlayer.isPlaying()) {
                        int duration = mediaPlayer.getDuration();
                        if(duration == 0)
                            return;
                        // Maps playback time to a character index. For example, a 10-character
                        // sentence at 1500 ms of 5000 ms gives 10*1500/5000 = 3.
                        int pos = currentSentenceString.length() * mediaPlayer.getCurrentPosition() / duration;
                        // The index moves forward only when it equals the computed position, so it
                        // advances one character per tick at most.
                        if(currentTextIndex == pos &&pos < currentSentenceString.length()){
                            currentTextIndex++;

                            String character = currentSentenceString.substring(pos,pos + 1);
                            if (callback != null) {
                                if (newSentence) {
                                    newSentence = false;
                                    callback.onTTSPlayProgress(currentSentenceString, character, pos + currentTextTotalLength);
                                }
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    CommonTools.Log(""+e);
                }
            }
        };
        pauseFlag = false;
    }

    // 媒体播放相关
    private final BlockingQueue<ByteBuffer> audioQueue;
    private File playingFile;

    private FileInputStream fis;
    private volatile List<String> audioText;

    /**
     * The text is added before the buffer, so dequeue keeps the two queues in step. Starting from
     * idle runs playAudio, and with it the synchronous prepare, on the caller's thread. Returns
     * false only when put is interrupted.
     */
    public boolean enqueue(ByteBuffer value, String text) {
        try {
            audioText.add(text);
            audioQueue.put(value);
            if (!pauseFlag && isPlaying.compareAndSet(false, true)) {
                ByteBuffer buffer = dequeue();
                playAudio(buffer);
            }
            return true;
        } catch (InterruptedException e) {
            CommonTools.Log("enqueue异常: " + e);
            return false;
        }
    }

    public int getPlayState(){
        return state.get();
    }


    /**
     * Adds the previous sentence's length to the running total, makes the next queued text
     * current, then waits up to 100 ms for a buffer. It returns null on timeout or interrupt; the
     * text still moves forward even when no buffer arrives.
     */
    public ByteBuffer dequeue() {
        try {
                if(audioText.size() > 0) {
                    currentTextTotalLength += currentSentenceString.length();
                    currentSentenceString = audioText.get(0);
                    newSentence = true;
                    audioText.remove(0);
                }
            return audioQueue.poll(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            CommonTools.Log("dequeue异常: " + e);
            return null;
        }
    }

    /**
     * stopAudio runs first, so it may release the player and notify before the queues are dropped.
     * The flags are then cleared so the next enqueue starts playback again.
     */
    public void forceStop(boolean keepPlayer, boolean needCallback, int nType) {
        stopAudio(keepPlayer, needCallback, nType);
        audioQueue.clear();
        audioText.clear();
        isPlaying.set(false);
        pauseFlag = false;
        audioText = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Acts only in STATE_PLAY; in INIT or WAIT nothing is paused, so a later enqueue still starts
     * playback.
     */
    public void pausePlay(){
        if(state.get() == STATE_PLAY){
            pauseFlag = true;
            mediaPlayer.pause();
        }
    }

    /**
     * Clears the pause and reports onTTSPlayResume whatever the previous state was.
     */
    public void resumePlay(){
        pauseFlag = false;
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        if(callback != null) {
            callback.onTTSPlayResume();
        }
    }

    /**
     * playAudio also calls this on failure, so a bad chunk is skipped. While paused, the chain
     * stops here with isPlaying false, and later chunks stay queued.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        deleteAudioFile();
        isPlaying.set(false);
        if(pauseFlag){
            CommonTools.Log("mediaplayer oncompletion paused" );
        } else {
            // 播放完成之后再执行另一个，实现恒定速度
            ByteBuffer buffer = dequeue();
            if (buffer != null) {
                playAudio(buffer);    // 如果下一个文件已经到了，立即执行
            } else {
                if (bError){
                    state.set(QCloudMediaPlayer.STATE_COMPLETE);
                } else {
                    state.set(QCloudMediaPlayer.STATE_WAIT);
                    if (callback != null) {
                        callback.onTTSPlayWait();
                    }
                }
            }
        }
        bError = false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        bError = true;
        if (callback != null)
            callback.onTTSPlayStop(22);
        isPlaying.set(false);
        deleteAudioFile();                          // 出错也播下一个
        state.set(QCloudMediaPlayer.STATE_COMPLETE);

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int prestate = state.get();
        isPlaying.set(true);
        mp.start();
        state.set(QCloudMediaPlayer.STATE_PLAY);

        if (callback != null) {
            if(prestate == STATE_INIT){
                callback.onTTSPlayStart(0);
            } else if(prestate == STATE_PLAY){
                callback.onTTSPlayNext(0);
            } else if (prestate == STATE_WAIT){
                callback.onTTSPlayResume();
            } else if(prestate == STATE_RESUME){
                callback.onTTSPlayResume();
            }
        }
    }

    /**
     * PlaybackParams needs API 23; on older versions, or if the player rejects the values, it
     * returns false and the chunk plays at normal speed and pitch.
     */
    private boolean setPlaySpeed()
    {
        float speed = PrefsHelper.getSpeed();
        float pitch = PrefsHelper.getPitch();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            try {
                PlaybackParams params = mediaPlayer.getPlaybackParams();
                params.setSpeed(speed);
                params.setPitch(pitch);
                mediaPlayer.setPlaybackParams(params);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "setPlaySpeed: ", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Rebuilds the player if stopAudio released it. Any exception, including a null buffer, is
     * caught and sent to onCompletion, which moves on to the next chunk. buffer.array() writes the
     * whole backing array, so the buffer must be array-backed and hold exactly one chunk.
     */
    private void playAudio(ByteBuffer buffer) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
        }

        try {
            playingFile = File.createTempFile("QCloudMediaPlayer", ".mp3");
            try (OutputStream os = new FileOutputStream(playingFile)) {
                os.write(buffer.array());
                os.flush();
            }

            // reset returns a reused player to the idle state, which setDataSource requires.
            mediaPlayer.reset();
            fis = new FileInputStream(playingFile);
            // On a freshly opened file stream, available() gives the file size, which is used as
            // the data-source length.
            int length = fis.available();
            CommonTools.Log("setDataSource length:" + length, 2);
            mediaPlayer.setDataSource(fis.getFD(), 0, length);
            setPlaySpeed();
            // Resets the index so progress tracking for the new sentence starts at its first
            // character.
            currentTextIndex = 0;
            mediaPlayer.prepare();
            fis.close();
        } catch (Exception e) {
            CommonTools.Log("playAudio Exception" + e);
            try {
                if (fis != null) fis.close();
            } catch (Exception ignored) {
            }
            onCompletion(mediaPlayer);
        }
    }

    /**
     * With keepPlayer set, the player is neither stopped nor released. In both cases the progress
     * offset and current sentence are reset, so the next text's progress counts from zero.
     */
    private void stopAudio(boolean keepPlayer, boolean callbackNotify, int nType) {
        // 在线程 A 中，可能正调用了 prepare() 等待播放
        // 在线程 B 中，调用 setDataSource 来设置新的播放文件，同时调用 stop
        // 这是一个非常糟糕的调用时机

        try {
            if (mediaPlayer != null && !keepPlayer) {
                try {
                    mediaPlayer.stop();//stop 已经 stop 过的播放会报错
                } catch (IllegalStateException e) {
                    CommonTools.Log("" + e);
                }
                mediaPlayer.release();
                // The next playAudio builds a fresh player; a kept one is reset and reused there.
                mediaPlayer = null;
            }
            currentTextTotalLength = 0;
            currentSentenceString = "";
            if (callback != null && callbackNotify) {
                callback.onTTSPlayStop(nType);
            }
        } catch (Exception e) {
            CommonTools.Log(e.getLocalizedMessage());
        }
    }
    /**
     * The reference is dropped only when the file exists; a failed delete is logged and the
     * reference is cleared anyway.
     */
    private void deleteAudioFile() {
        if (playingFile != null && playingFile.exists()) {
            if(!playingFile.delete()) {
                CommonTools.Log("remove file " + playingFile.getName() + " fail");
            }
            playingFile = null;
        }
    }
}
