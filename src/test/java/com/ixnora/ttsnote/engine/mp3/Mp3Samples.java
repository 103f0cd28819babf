package com.ixnora.ttsnote.engine.mp3;

import de.sciss.jump3r.mpg.MPGLib;
import de.sciss.jump3r.mp3.MP3Data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Decodes MP3 files for the tests, with the decoder jump3r gives the app. */
public final class Mp3Samples {
    private Mp3Samples() {
    }

    /** Samples per channel in an MP3 file. */
    public static int count(File mp3) throws IOException {
        MPGLib mpg = mp3Utils.newDecoder();
        MPGLib.mpstr_tag hip = mpg.hip_decode_init();
        short[] left = new short[1152];
        short[] right = new short[1152];
        MP3Data data = new MP3Data();
        int total = 0;
        try (InputStream in = new FileInputStream(mp3)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                // After a feed the decoder may answer 0 once before giving the buffered frames.
                int s = mpg.hip_decode1_headers(hip, buf, n, left, right, data);
                do {
                    total += Math.max(s, 0);
                    s = mpg.hip_decode1_headers(hip, buf, 0, left, right, data);
                } while (s > 0);
            }
        }
        return total;
    }
}
