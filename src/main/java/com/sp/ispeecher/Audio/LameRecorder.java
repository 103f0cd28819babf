package com.sp.ispeecher.Audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ixnora.ttsnote.engine.mp3.mp3Utils;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone (44.1 kHz mono) straight into an MP3 file, encoding on a worker thread.
 * Needs the RECORD_AUDIO permission.
 */
public class LameRecorder {
    private static final int SAMPLE_RATE = 44100;

    private final File mFile;
    private Thread mThread;
    private volatile boolean mRecording;
    private volatile int mVolume;

    public LameRecorder(File file) {
        mFile = file;
    }

    /** Throws IOException when the microphone or the output file cannot be opened. */
    public void start() throws IOException {
        if (mRecording) {
            return;
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minSize <= 0) {
            throw new IOException("microphone not available");
        }
        // Read about 0.1 s at a time, so the volume follows the voice closely.
        final int readSize = Math.max(minSize, SAMPLE_RATE / 10 * 2);
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, readSize * 2);
        } catch (IllegalArgumentException | SecurityException e) {
            throw new IOException("microphone not available", e);
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("microphone not available");
        }
        final mp3Utils encoder = new mp3Utils();
        if (!encoder.InitEncoder(mFile.getPath(), SAMPLE_RATE, 1)) {
            record.release();
            throw new IOException("cannot write " + mFile);
        }
        try {
            record.startRecording();
        } catch (IllegalStateException e) {
            // handled below
        }
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.release();
            encoder.CloseEncoder();
            throw new IOException("microphone busy");
        }
        mRecording = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[readSize];
                try {
                    while (mRecording) {
                        int n = record.read(buf, 0, buf.length);
                        if (n < 0) {
                            break;
                        } else if (n == 0) {
                            Thread.sleep(10);
                        } else {
                            n -= n % 2;
                            mVolume = rms(buf, n);
                            encoder.EncodePcm(buf, 0, n);
                        }
                    }
                } catch (InterruptedException e) {
                    // stop recording
                } finally {
                    mRecording = false;
                    mVolume = 0;
                    record.stop();
                    record.release();
                    encoder.CloseEncoder();
                }
            }
        }, "LameRecorder");
        mThread.start();
    }

    /** Stops recording and returns once the MP3 file is complete (at most about a second). */
    public void stop() {
        mRecording = false;
        Thread thread = mThread;
        mThread = null;
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Loudness of the latest block of about 0.1 s: the RMS of its samples (0..32767). */
    public int getVolume() {
        return mVolume;
    }

    private static int rms(byte[] pcm, int len) {
        int samples = len / 2;
        if (samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < len; i += 2) {
            int v = (pcm[i] & 0xff) | (pcm[i + 1] << 8);
            sum += (double) v * v;
        }
        return (int) Math.sqrt(sum / samples);
    }
}
