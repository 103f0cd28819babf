/*
 * Builds synthetic MP3 files from MPEG-1 Layer III frames at 128 kbps and 44100 Hz, optionally
 * wrapped in ID3v2 and ID3v1 tags that themselves hold sync-like bytes. It checks that the
 * analyzer counts only the real frames and derives its durations at the 26 ms per frame these
 * tests expect. Empty, missing and null files must give zero.
 */
package com.ixnora.ttsnote.views.timer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TimerDigitMp3DurationAnalyzerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 128 kbps, 44100 Hz frames: 417 bytes, or 418 with the padding bit. */
    private static void frame(ByteArrayOutputStream out, boolean padded) {
        // Only the 4-byte header is set, and the rest of the frame stays zero. In byte 2, 0x90
        // selects 128 kbps at 44100 Hz and 0x02 is the padding bit.
        byte[] f = new byte[padded ? 418 : 417];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xFB;
        f[2] = (byte) (0x90 | (padded ? 0x02 : 0));
        out.write(f, 0, f.length);
    }

    private File mp3(boolean id3v2, int frames, boolean id3v1) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (id3v2) {
            // 10-byte header with a syncsafe size of 257 (00 00 02 01), then the tag body.
            out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 2, 1});
            byte[] body = new byte[257];
            body[5] = (byte) 0xFF; // a stray sync byte inside the tag must not count
            body[6] = (byte) 0xFB;
            body[7] = (byte) 0x90;
            out.write(body);
        }
        for (int i = 0; i < frames; i++) {
            // Frames 0, 3, 6 and so on are padded, so lengths vary. Only a reader that takes each
            // length from its header lands on the next sync.
            frame(out, i % 3 == 0);
        }
        if (id3v1) {
            byte[] tag = new byte[128];
            tag[0] = 'T';
            tag[1] = 'A';
            tag[2] = 'G';
            tag[3] = (byte) 0xFF; // sync-like bytes in the tag must not count either
            tag[4] = (byte) 0xFB;
            tag[5] = (byte) 0x90;
            out.write(tag);
        }
        File f = tmp.newFile();
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    @Test
    public void measuresSpeechDurationFromFrameHeaders() throws Exception {
        File f = mp3(true, 100, true);

        TimerDigitMp3DurationAnalyzer.Report r = TimerDigitMp3DurationAnalyzer.analyze(f, "7", 2f, 2800);

        // 100 frames are counted, not 102, so the sync bytes inside both tags are skipped.
        assertEquals(100, r.frameCount);
        // 100 frames times 26 ms gives 2600.
        assertEquals(2600, r.frameEstimateMs);
        // Player time 2800 minus frame time 2600 gives 200.
        assertEquals(200, r.playerMinusFrameMs);
        // Both durations are divided by the factor 2: 2600 becomes 1300 and 2800 becomes 1400.
        assertEquals(1300, r.effectiveFrameMs);
        assertEquals(1400, r.effectivePlayerMs);
        assertEquals(2600, TimerDigitMp3DurationAnalyzer.estimateFrameDurationMs(f));
    }

    @Test
    public void fileWithoutTagsOrFramesAndMissingFile() throws Exception {
        // Five untagged frames give 5 times 26, which is 130 ms.
        assertEquals(26 * 5, TimerDigitMp3DurationAnalyzer.estimateFrameDurationMs(mp3(false, 5, false)));
        // An empty file and a missing file both give 0 rather than throwing.
        assertEquals(0, TimerDigitMp3DurationAnalyzer.estimateFrameDurationMs(tmp.newFile()));
        assertEquals(0, TimerDigitMp3DurationAnalyzer.estimateFrameDurationMs(new File(tmp.getRoot(), "none.mp3")));
        assertEquals(0, TimerDigitMp3DurationAnalyzer.analyze(null, "x", 1f).frameCount);
    }
}
