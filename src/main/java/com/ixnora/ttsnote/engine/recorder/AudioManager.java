package com.ixnora.ttsnote.engine.recorder;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Voice recorder on MediaRecorder (AAC in MPEG-4, one ".m4a" file per recording in the given
 * directory). One instance per process; getInstance points it at the latest directory. Needs the
 * RECORD_AUDIO permission.
 */
public class AudioManager {
    private static AudioManager mInstance;

    private String mDir;
    private MediaRecorder mRecorder;
    private String mCurrentFilePath;
    private boolean isPrepared;
    private AudioStageListener mListener;

    public interface AudioStageListener {
        void wellPrepared();

        void OnFail();
    }

    private AudioManager(String dir) {
        mDir = dir;
    }

    public static synchronized AudioManager getInstance(String dir) {
        if (mInstance == null) {
            mInstance = new AudioManager(dir);
        } else {
            mInstance.mDir = dir;
        }
        return mInstance;
    }

    public void setOnAudioStageListener(AudioStageListener listener) {
        mListener = listener;
    }

    /** Starts recording into a new file, then tells the listener wellPrepared() or OnFail(). */
    public void prepareAudio() {
        release();
        File dir = new File(mDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, System.currentTimeMillis() + ".m4a");
        mCurrentFilePath = file.getAbsolutePath();
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mCurrentFilePath);
            mRecorder.prepare();
            mRecorder.start();
            isPrepared = true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            cancel();
        }
        if (mListener != null) {
            if (isPrepared) {
                mListener.wellPrepared();
            } else {
                mListener.OnFail();
            }
        }
    }

    /** Current loudness as a level from 1 to maxLevel + 1 (1 when not recording). */
    public int getVoiceLevel(int maxLevel) {
        if (isPrepared) {
            try {
                // getMaxAmplitude() is the peak since the last call, 0..32767.
                return maxLevel * mRecorder.getMaxAmplitude() / 32768 + 1;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return 1;
    }

    /** Path of the latest recording, or null when there is none. */
    public String getCurrentFilePath() {
        return mCurrentFilePath;
    }

    /** Ends the recording and keeps the file (dropped if the recording held no audio yet). */
    public void release() {
        isPrepared = false;
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any audio was recorded (or never started): the file is unusable.
            deleteFile();
        }
        mRecorder.release();
        mRecorder = null;
    }

    /** Ends the recording and deletes its file. */
    public void cancel() {
        release();
        deleteFile();
    }

    private void deleteFile() {
        if (mCurrentFilePath != null) {
            new File(mCurrentFilePath).delete();
            mCurrentFilePath = null;
        }
    }
}
