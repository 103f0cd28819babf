/*
 * Estimates the spoken length of an MP3 file by reading its frame headers rather than asking a
 * media player. scanFrames skips a leading ID3v2 tag and steps from frame to frame, adding a fixed
 * duration for each frame. It stops at the end of the file or at a trailing ID3v1 tag. The analyze
 * overloads wrap that result in a Report that can also hold a player-reported duration and a
 * playback speed, for comparison or logging.
 */
package com.ixnora.ttsnote.views.timer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * 精确计时用：不依赖 MediaPlayer 时长，读取 MP3 帧头，统计语音时长（毫秒）。
 */
public final class TimerDigitMp3DurationAnalyzer {

    /** 分析结果，供调用方做对比或日志。 */
    public static final class Report {
        public final String label;
        public final String path;
        /** 文件字节数 */
        public final long fileSizeBytes;
        /** 从首帧起连续扫到文件尾（或 ID3v1 前）的帧数 */
        public final int frameCount;
        /** 按帧头累计的时长（毫秒） */
        public final int frameEstimateMs;
        /** 播放器给出的时长，未知则为 -1。 */
        public final int mediaPlayerDurationMs;
        /** mediaPlayerDurationMs - frameEstimateMs，有播放器时长时才有意义 */
        public final int playerMinusFrameMs;
        /** 按倍速换算的播放器时长（mediaDuration/speed） */
        public final int effectivePlayerMs;
        public final int effectiveFrameMs;

        Report(String label, String path, long fileSizeBytes, int frameCount, int frameEstimateMs,
               int mediaPlayerDurationMs, float speedFactor) {
            this.label = label;
            this.path = path;
            this.fileSizeBytes = fileSizeBytes;
            this.frameCount = frameCount;
            this.frameEstimateMs = frameEstimateMs;
            this.mediaPlayerDurationMs = mediaPlayerDurationMs;
            // When the player duration is the -1 unknown marker, the delta is set to zero.
            this.playerMinusFrameMs = mediaPlayerDurationMs >= 0 ? mediaPlayerDurationMs - frameEstimateMs : 0;
            // Dividing by speed converts to wall-clock time, so 3000 ms at 1.5x becomes 2000 ms. A
            // speed of 0.01 or less leaves the value unchanged, and -1 stays -1.
            this.effectivePlayerMs = mediaPlayerDurationMs >= 0 && speedFactor > 0.01f
                    ? Math.round(mediaPlayerDurationMs / speedFactor) : mediaPlayerDurationMs;
            this.effectiveFrameMs = speedFactor > 0.01f
                    ? Math.round(frameEstimateMs / speedFactor) : frameEstimateMs;
        }

        public boolean hasPlayerDuration() {
            return mediaPlayerDurationMs >= 0;
        }

        /** 播放器时长明显大于帧累加。 */
        public boolean isPlayerMuchLongerThanFrame(int thresholdMs) {
            return hasPlayerDuration() && playerMinusFrameMs > thresholdMs;
        }

        @Override
        public String toString() {
            if (!hasPlayerDuration()) {
                return String.format(Locale.US,
                        "%s frame=%dms frames=%d bytes=%d path=%s",
                        label, frameEstimateMs, frameCount, fileSizeBytes, path);
            }
            return String.format(Locale.US,
                    "%s frame=%dms player=%dms delta=%dms effectiveFrame=%dms effectivePlayer=%dms frames=%d path=%s",
                    label, frameEstimateMs, mediaPlayerDurationMs, playerMinusFrameMs,
                    effectiveFrameMs, effectivePlayerMs, frameCount, path);
        }
    }

    /**
     * Bitrates in kbps, indexed by the top four bits of the third header byte; the zero entries at
     * index 0 and 15 make scanFrames reject those headers.
     */
    private static final int[] bitrateTableKbps = {
            0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0
    };

    /**
     * Sample rates, indexed by bits 3-2 of the third header byte; index 3 maps to zero and is
     * rejected.
     */
    private static final int[] sampleRateTable = {44100, 48000, 32000, 0};

    /** 分析文件，播放器时长未知。 */
    public static Report analyze(File file, String label, float speedFactor) {
        return analyze(file, label, speedFactor, -1);
    }

    /** 读 MP3 帧头，只返回帧累加时长 */
    public static int estimateFrameDurationMs(File file) {
        // A missing or non-regular file gives 0 without opening anything; read errors inside
        // scanFrames also end as 0.
        if (file == null || !file.isFile()) {
            return 0;
        }
        int total = scanFrames(file).totalMs;
        return total;
    }

    /**
     * 分析文件；可选传入播放器用于同一次对比的时长（传 -1 表示未知）。
     *
     * @param speedFactor 倍速；用于 effective 换算
     */
    public static Report analyze(File file, String label, float speedFactor, int mediaPlayerDurationMs) {
        // A null file still yields a Report with an empty path and zero size, frame count and
        // duration.
        if (file == null) {
            return new Report(label, "", 0L, 0, 0, mediaPlayerDurationMs, speedFactor);
        }
        FrameScan scan = scanFrames(file);
        long length = file.length();
        return new Report(label, file.getAbsolutePath(), length,
                scan.frames, scan.totalMs, mediaPlayerDurationMs, speedFactor);
    }

    static final class FrameScan {
        final int frames;
        final int totalMs;

        FrameScan(int frames, int totalMs) {
            this.frames = frames;
            this.totalMs = totalMs;
        }
    }

    private static FrameScan scanFrames(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[10];
            // 有 ID3v2 标签时跳过标签，否则从文件头开始
            if (raf.read(header) == 10 && isId3Header(header)) {
                raf.seek(readId3TagSize(header));
            } else {
                raf.seek(0);
            }
            long fileLen = raf.length();
            long pos = raf.getFilePointer();
            int frames = 0;
            int totalMs = 0;
            while (pos + 4 <= fileLen) {
                raf.seek(pos);
                byte[] fh = new byte[4];
                if (raf.read(fh) != 4) {
                    break;
                }
                // A frame start needs 0xFF followed by the top three sync bits set; otherwise the
                // scan moves one byte and retries.
                if ((fh[0] & 0xFF) != 0xFF || (fh[1] & 0xE0) != 0xE0) {
                    pos++;
                    continue;
                }
                int bitrateIndex = (fh[2] >> 4) & 0x0F;
                int samplingRateIndex = (fh[2] >> 2) & 0x03;
                int padding = (fh[2] >> 1) & 0x01;
                int bitrateKbps = bitrateTableKbps[bitrateIndex];
                int sampleRateHz = sampleRateTable[samplingRateIndex];
                if (bitrateKbps == 0 || sampleRateHz == 0) {
                    pos++;
                    continue;
                }
                // Frame length is 144 * bitrate / sample rate + padding, truncated; 128 kbps at
                // 44100 Hz gives 18432000 / 44100 = 417, or 418 with padding.
                int frameLen = (int) ((144L * bitrateKbps * 1000L) / sampleRateHz) + padding;
                if (frameLen <= 0) {
                    pos++;
                    continue;
                }
                // Each frame counts 1152 samples, so 44100 Hz adds round(26.12) = 26 ms and 48000
                // Hz adds 24 ms; rounding is done per frame.
                int durMs = Math.round((1152f * 1000f) / sampleRateHz);
                totalMs += durMs;
                frames++;
                // Jumping by the frame length skips payload bytes that could otherwise look like
                // sync words.
                pos += frameLen;
                // Within the last 128 bytes, which is the size of an ID3v1 tag, a TAG marker ends
                // the scan.
                if (pos >= fileLen - 128) {
                    raf.seek(pos);
                    byte[] tagCheck = new byte[3];
                    if (raf.read(tagCheck) == 3 && isId3v1Tag(tagCheck)) {
                        break;
                    }
                }
            }
            return new FrameScan(frames, totalMs);
        } catch (IOException ignored) {
            return new FrameScan(0, 0);
        }
    }

    private static int readId3TagSize(byte[] tagHeader) {
        // ID3v2 sizes use seven bits per byte, so the bytes 00 00 02 01 give 2*128 + 1 = 257.
        int size = ((tagHeader[6] & 0x7F) << 21) | ((tagHeader[7] & 0x7F) << 14)
                | ((tagHeader[8] & 0x7F) << 7) | (tagHeader[9] & 0x7F);
        // The ten header bytes are added so the result is the offset of the first byte after the
        // tag.
        return size + 10;
    }

    private static boolean isId3Header(byte[] h) {
        return h[0] == 'I' && h[1] == 'D' && h[2] == '3';
    }

    private static boolean isId3v1Tag(byte[] b) {
        return b[0] == 'T' && b[1] == 'A' && b[2] == 'G';
    }
}
