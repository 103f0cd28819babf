package com.ixnora.ttsnote.engine.mp3;

import java.util.List;

/**
 * Builds FFmpeg argument arrays for FFmpegHandler, which carries out exactly these shapes.
 */
public class FFmpegUtil {

    /** Raw 16 kHz mono 16-bit PCM (the synthesizer's output) to MP3. */
    public static String[] transformPCM(String pcmPath, String mp3Path) {
        return new String[]{"ffmpeg", "-y", "-f", "s16le", "-ar", "16000", "-ac", "1",
                "-i", pcmPath, "-acodec", "libmp3lame", mp3Path};
    }

    /** Re-encodes an audio file with the given codec, e.g. "libmp3lame". */
    public static String[] transformAudio(String srcPath, String codec, String targetPath) {
        return new String[]{"ffmpeg", "-y", "-i", srcPath, "-acodec", codec, targetPath};
    }

    /** Joins files of the same format, in order, without re-encoding ("concat:a|b|c"). */
    public static String[] concatAudio(List<String> files, String targetPath) {
        StringBuilder input = new StringBuilder("concat:");
        for (int i = 0; i < files.size(); i++) {
            if (i > 0) {
                input.append('|');
            }
            input.append(files.get(i));
        }
        return new String[]{"ffmpeg", "-y", "-i", input.toString(), "-acodec", "copy", targetPath};
    }
}
