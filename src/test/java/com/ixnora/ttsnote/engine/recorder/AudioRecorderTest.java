/*
 * Records through the voice recorder while Robolectric's microphone is fed a fixed tone, then
 * checks the MP3 it writes. The fake source hands out the tone's bytes until they run out. The
 * test idles past the countdown and pumps until the bytes are consumed and the encoder catches up.
 * It then presses Done and decodes the file to count its samples.
 */
package com.ixnora.ttsnote.engine.recorder;

import com.ixnora.ttsnote.engine.mp3.Mp3Samples;
import com.ixnora.ttsnote.Views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.CommonTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;


/** The voice recorder: countdown, recording to MP3 from the microphone, done. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    /** 0.4 s of a tone at the recorder's 44.1 kHz; the microphone gives nothing after that. */
    private static final int FED_SAMPLES = 17640;

    @Test
    public void recordingEndsInAnMp3FileWithItsSeconds() throws Exception {
        // 16-bit little-endian PCM, low byte first; an amplitude of 8000 stays well inside a
        // short's range.
        byte[] fed = new byte[FED_SAMPLES * 2];
        for (int i = 0; i < FED_SAMPLES; i++) {
            int v = (int) (Math.sin(2 * Math.PI * 440 * i / 44100.0) * 8000);
            fed[2 * i] = (byte) v;
            fed[2 * i + 1] = (byte) (v >> 8);
        }
        // A one-element array, so the lambda can advance the read position.
        int[] read = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Once every fed byte has been read, n is 0 and nothing more is copied.
                int n = Math.min(size, fed.length - read[0]);
                System.arraycopy(fed, read[0], data, offset, n);
                read[0] += n;
                return n;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(CommonTools.getAppRecordDir(activity), "voice.mp3");
        // Sentinels the listener overwrites, so the asserts can tell that it ran.
        float[] seconds = {-1};
        String[] path = {null};
        AudioRecorder recorder = new AudioRecorder(activity);
        recorder.setAudioFinishRecorderListener((s, p) -> {
            seconds[0] = s;
            path[0] = p;
        });

        recorder.StartLameRecord(file.getPath());
        // The countdown shows 3, 2, 1 a second apart, then recording starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // At most 50 pumps, stopping early once every fed byte has been read.
        for (int i = 0; i < 50 && read[0] < fed.length; i++) {
            pump();
        }
        // Further pumps give the recording thread time to write out what it has read.
        for (int i = 0; i < 30; i++) {
            pump();
        }
        Button done = Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, activity.getString(R.string.recorder_done));
        assertTrue(done.isEnabled());
        done.performClick();
        pump();

        assertEquals(file.getPath(), path[0]);
        assertTrue("seconds " + seconds[0], seconds[0] > 0);
        int samples = Mp3Samples.count(file);
        // The count may exceed 17640 by less than three 1152-sample frames (3456 samples), so it
        // must stay below 21096.
        assertTrue("samples " + samples, samples >= FED_SAMPLES && samples < FED_SAMPLES + 3 * 1152);
    }

    private static void pump() {
        try {
            // A real sleep lets background threads run; idling then moves the main looper's clock
            // on by the same 10 ms.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
