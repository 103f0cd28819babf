package com.ixnora.ttsnote.engine.mp3;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * MP3 encoder writing to a file, on the pure-Java LAME port jump3r. PCM is 16-bit little-endian.
 * The encoder is driven through jump3r's LAME core rather than its LameEncoder front end, which
 * needs javax.sound (absent on Android). Output is plain CBR frames without ID3 or VBR tag, so
 * files made here can be joined frame by frame.
 */
public class mp3Utils {
    /** Synthesized speech from the Baidu SDK: 16 kHz mono. */
    private static final int TTS_SAMPLE_RATE = 16000;

    private Lame mLame;
    private LameGlobalFlags mFlags;
    private OutputStream mOut;
    private int mChannels;

    /** Starts a 16 kHz mono MP3 file at mp3Path. Returns false when it cannot be created. */
    public boolean InitEncoder(String mp3Path) {
        return InitEncoder(mp3Path, TTS_SAMPLE_RATE, 1);
    }

    /** Starts an MP3 file for PCM of the given rate and channel count (1 or 2). */
    public synchronized boolean InitEncoder(String mp3Path, int sampleRate, int channels) {
        CloseEncoder();
        if (channels != 1 && channels != 2) {
            return false;
        }
        try {
            File file = new File(mp3Path);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            Lame lame = newLame();
            LameGlobalFlags flags = lame.lame_init();
            flags.num_channels = channels;
            flags.in_samplerate = sampleRate;
            flags.quality = 5;
            flags.write_id3tag_automatic = false;
            flags.bWriteVbrTag = false;
            if (lame.lame_init_params(flags) < 0) {
                return false;
            }
            mOut = new BufferedOutputStream(new FileOutputStream(file));
            mLame = lame;
            mFlags = flags;
            mChannels = channels;
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Encodes samples per channel from left and right (16-bit little-endian). For a mono file
     * only left is read; the listener passes the same array twice. Returns the MP3 bytes written,
     * or -1 when no encoder is open or writing failed.
     */
    public int EncodeMp3AndWrite(byte[] left, byte[] right, int samples) {
        int[] l = new int[samples];
        int[] r = mChannels == 2 ? new int[samples] : l;
        for (int i = 0; i < samples; i++) {
            l[i] = sample(left, i * 2);
            if (r != l) {
                r[i] = sample(right, i * 2);
            }
        }
        return encode(l, r, samples);
    }

    /** Encodes interleaved 16-bit little-endian PCM (length in bytes). Returns as above. */
    public int EncodePcm(byte[] pcm, int offset, int length) {
        int samples = length / (2 * Math.max(mChannels, 1));
        int[] l = new int[samples];
        int[] r = mChannels == 2 ? new int[samples] : l;
        for (int i = 0, p = offset; i < samples; i++) {
            l[i] = sample(pcm, p);
            p += 2;
            if (r != l) {
                r[i] = sample(pcm, p);
                p += 2;
            }
        }
        return encode(l, r, samples);
    }

    /** Encodes decoded samples (one array per channel; the same array for mono). */
    int EncodeSamples(short[] left, short[] right, int samples) {
        int[] l = new int[samples];
        int[] r = mChannels == 2 ? new int[samples] : l;
        for (int i = 0; i < samples; i++) {
            l[i] = left[i] << 16;
            if (r != l) {
                r[i] = right[i] << 16;
            }
        }
        return encode(l, r, samples);
    }

    /** Flushes the last frames and closes the file. Safe to call when nothing is open. */
    public synchronized void CloseEncoder() {
        if (mLame == null) {
            return;
        }
        try {
            byte[] buf = new byte[7200];
            int n = mLame.lame_encode_flush(mFlags, buf, 0, buf.length);
            if (n > 0) {
                mOut.write(buf, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                mOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mLame.lame_close(mFlags);
            mLame = null;
            mFlags = null;
            mOut = null;
        }
    }

    private synchronized int encode(int[] left, int[] right, int samples) {
        if (mLame == null) {
            return -1;
        }
        // LAME's bound for the output of n samples: 1.25 n + 7200 bytes.
        byte[] buf = new byte[samples * 5 / 4 + 7200];
        try {
            int n = mLame.lame_encode_buffer_int(mFlags, left, right, samples, buf, 0, buf.length);
            if (n > 0) {
                mOut.write(buf, 0, n);
            }
            return n;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** A 16-bit little-endian sample scaled to LAME's 32-bit integer range. */
    private static int sample(byte[] pcm, int pos) {
        return ((pcm[pos] & 0xff) << 16) | (pcm[pos + 1] << 24);
    }

    /** A LAME core with its modules connected, as jump3r's own front ends set it up. */
    private static Lame newLame() {
        Lame lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);
        return lame;
    }

    /** An MP3 decoder (jump3r's mpglib) for FFmpegHandler. */
    static MPGLib newDecoder() {
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        VBRTag vbr = new VBRTag();
        vbr.setModules(new Lame(), new BitStream(), new Version());
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);
        return mpg;
    }
}
