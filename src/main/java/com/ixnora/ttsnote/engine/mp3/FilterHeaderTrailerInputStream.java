package com.ixnora.ttsnote.engine.mp3;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Reads an audio file without its header and trailer, so that several files joined byte-wise in
 * a SequenceInputStream form one stream of frames. Skipped at the start: ID3v2 tags and, in an
 * MP3 file, a first frame carrying a Xing/Info/VBRI tag (its frame count describes one file
 * only). Skipped at the end: an ID3v1 tag. Other files (e.g. AAC) pass through apart from the
 * tags.
 */
public class FilterHeaderTrailerInputStream extends FilterInputStream {
    private static final int[] BITRATE_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATE_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATE_V1 = {44100, 48000, 32000};

    /** Bytes left to deliver before the trailer. */
    private long mRemaining;

    public FilterHeaderTrailerInputStream(FileInputStream in) throws IOException {
        super(in);
        FileChannel channel = in.getChannel();
        long start = channel.position();
        long end = channel.size();
        if (end - start >= 128 && "TAG".equals(ascii(channel, end - 128, 3))) {
            end -= 128;
        }
        // ID3v2: "ID3", version, flags, then a 28-bit size; a set footer flag adds 10 bytes.
        while (end - start >= 10 && "ID3".equals(ascii(channel, start, 3))) {
            ByteBuffer h = read(channel, start, 10);
            int size = (h.get(6) & 0x7f) << 21 | (h.get(7) & 0x7f) << 14 | (h.get(8) & 0x7f) << 7 | (h.get(9) & 0x7f);
            start += 10 + size + ((h.get(5) & 0x10) != 0 ? 10 : 0);
        }
        start += tagFrameLength(channel, start, end);
        start = Math.min(start, end);
        channel.position(start);
        mRemaining = end - start;
    }

    @Override
    public int read() throws IOException {
        if (mRemaining <= 0) {
            return -1;
        }
        int b = super.read();
        if (b >= 0) {
            mRemaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (mRemaining <= 0) {
            return -1;
        }
        int n = super.read(b, off, (int) Math.min(len, mRemaining));
        if (n > 0) {
            mRemaining -= n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(Math.min(n, mRemaining));
        mRemaining -= skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(super.available(), mRemaining);
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /** Length of the MP3 frame at pos if it holds a Xing, Info or VBRI tag, otherwise 0. */
    private static int tagFrameLength(FileChannel channel, long pos, long end) throws IOException {
        if (end - pos < 40) {
            return 0;
        }
        ByteBuffer buf = read(channel, pos, 40);
        int h = buf.getInt(0);
        int version = (h >>> 19) & 3;   // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
        int layer = (h >>> 17) & 3;     // 1: layer III
        int bitrateIndex = (h >>> 12) & 15;
        int rateIndex = (h >>> 10) & 3;
        if ((h & 0xffe00000) != 0xffe00000 || version == 1 || layer != 1
                || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return 0;
        }
        boolean mpeg1 = version == 3;
        boolean mono = ((h >>> 6) & 3) == 3;
        int sideInfo = mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
        String tag = ascii(buf, 4 + sideInfo);
        if (!"Xing".equals(tag) && !"Info".equals(tag) && !"VBRI".equals(ascii(buf, 36))) {
            return 0;
        }
        int sampleRate = SAMPLE_RATE_V1[rateIndex] / (mpeg1 ? 1 : version == 2 ? 2 : 4);
        int bitrate = (mpeg1 ? BITRATE_V1 : BITRATE_V2)[bitrateIndex] * 1000;
        int padding = (h >>> 9) & 1;
        return (mpeg1 ? 144 : 72) * bitrate / sampleRate + padding;
    }

    private static ByteBuffer read(FileChannel channel, long pos, int len) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(len);
        while (buf.hasRemaining() && channel.read(buf, pos + buf.position()) > 0) {
        }
        return buf;
    }

    private static String ascii(FileChannel channel, long pos, int len) throws IOException {
        return new String(read(channel, pos, len).array(), 0, len, StandardCharsets.ISO_8859_1);
    }

    private static String ascii(ByteBuffer buf, int pos) {
        return new String(buf.array(), pos, 4, StandardCharsets.ISO_8859_1);
    }
}
