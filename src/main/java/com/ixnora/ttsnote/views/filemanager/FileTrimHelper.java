/*
 * Classifies files as audio, text or binary, then cuts a range out of each kind: audio by start
 * and end time through FFmpegKit, text by an inclusive line range, and binary by an inclusive byte
 * range. Type detection checks the lowercased name against the audio extension set, then the text
 * set, and only then sniffs the file's first bytes for NUL bytes. Each trim writes to a temporary
 * file next to the target, deletes any existing target, and moves the temporary file into its
 * place. The time helpers parse and format times and read an audio duration, so a caller can turn
 * user input into the seconds that trimAudioByTime expects.
 */
package com.ixnora.ttsnote.views.filemanager;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import util.Logger;

/**
 * 文件裁剪工具类
 * 支持文本文件按行裁剪、二进制文件按字节裁剪、音频文件按时间裁剪
 */
public class FileTrimHelper {
    
    /**
     * Entries are lowercase and include the leading dot, so they are matched with endsWith against
     * a lowercased name: "Song.MP3" matches, but a name ending in "mp3" without a dot does not.
     */
    private static final Set<String> audioExtensions = new HashSet<>(Arrays.asList(
            ".mp3", ".m4a", ".wav", ".wma", ".aac", ".flac", ".ogg", ".amr", ".opus", ".ape", ".mid"));

    /**
     * Names that match here are reported as TEXT without the file being opened.
     */
    private static final Set<String> textExtensions = new HashSet<>(Arrays.asList(
            ".txt", ".log", ".xml", ".json", ".md", ".java", ".kt", ".c", ".cpp", ".h", ".hpp",
            ".html", ".htm", ".css", ".js", ".ts", ".py", ".ini", ".conf", ".cfg", ".properties",
            ".yaml", ".yml", ".sh", ".bat", ".cmd", ".csv", ".tsv", ".sql", ".gradle", ".pro",
            ".lrc", ".srt", ".vtt", ".ass"));

    /**
     * BINARY is also the answer for a null file, a missing file or a directory.
     */
    public enum FileType {
        TEXT, BINARY, AUDIO
    }

    /** 回调接口 */
    public interface TrimProgressCallback {
        /**
         * Each call to trimAudioByTime calls this exactly once on every path when a callback is
         * given. On failure the message is the validation text, the FFmpeg output, the failure
         * stack trace, or a generic text.
         */
        void onComplete(boolean success, String message);
    }

    // ======================== 辅助方法 ========================

    private static boolean looksLikeText(File f) {
        // An empty file counts as text.
        if (f.length() == 0) return true;
        // The buffer is at most 8192 bytes, so the int cast cannot overflow.
        byte[] buf = new byte[(int) Math.min(8192L, f.length())];
        try (InputStream in = new FileInputStream(f)) {
            // One read may return fewer bytes than the buffer holds, and only the bytes actually
            // read are examined.
            int read = in.read(buf);
            if (read <= 0) return true;
            int zeros = 0;
            for (int i = 0; i < read; i++) {
                // Up to two NUL bytes are tolerated, and the third one marks the file as binary.
                // Because of short-circuit evaluation, the counter only advances on zero bytes.
                if (buf[i] == 0 && ++zeros > 2) return false;
            }
            return true;
        } catch (IOException e) { return false; }
    }

    /**
     * 统计文本文件行数
     */
    public static long countTextLines(File file) {
        // A null path, a missing path or a directory gives 0, the same as an empty file.
        if (file == null || !file.exists() || !file.isFile()) return 0;
        long lines = 0;
        // readLine also counts a final line with no terminator, so "a\nb" gives 2 and "a\n" gives
        // 1. FileReader decodes with the platform default charset.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            while (br.readLine() != null) lines++;
        } catch (IOException e) {
            // On a read error the count reached so far is returned rather than 0.
            Logger.logException(e);
        }
        return lines;
    }

    public static FileType detectFileType(File file) {
        if (file == null || !file.exists() || file.isDirectory()) return FileType.BINARY;
        String name = file.getName().toLowerCase(Locale.ROOT);
        
        for (String ext : audioExtensions) if (name.endsWith(ext)) return FileType.AUDIO;
        for (String ext : textExtensions) if (name.endsWith(ext)) return FileType.TEXT;
        
        // This is reached only when neither extension set matched, so a known extension always
        // wins over the content check.
        return looksLikeText(file) ? FileType.TEXT : FileType.BINARY;
    }
    
    /**
     * 格式化时间 (秒 -> HH:mm:ss)
     */
    public static String formatTime(long totalSeconds) {
        // Negative input is shown as zero.
        if (totalSeconds < 0) totalSeconds = 0;
        // Hours are not capped. 3725 gives 1 h, 2 min, 5 s, "01:02:05", while 125 drops the hour
        // field and gives "02:05".
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * 获取音频文件时长 (毫秒)
     * 优先使用 MediaMetadataRetriever，失败则尝试 FFmpegKit
     */
    public static long getAudioDurationMs(Context context, String filePath) {
        // The result is 0 both for a null path and when both lookups fail, so callers cannot tell
        // "unknown" from "zero length".
        if (filePath == null) return 0;
        long duration = 0;
        
        // 方法1：使用 MediaMetadataRetriever
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String time = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (time != null) {
                // The retriever reports the duration as a string of milliseconds.
                duration = Long.parseLong(time);
            }
        } catch (Throwable e) {
            // ignore
        } finally {
            // release runs in finally, so the retriever is freed even when setDataSource throws.
            try { retriever.release(); } catch (Throwable ex) {}
        }
        
        // 方法2：如果失败，尝试使用 FFmpegKit probe
        if (duration <= 0) {
            try {
                MediaInformationSession mediaInfo = FFprobeKit.getMediaInformation(filePath);
                if (mediaInfo != null && mediaInfo.getMediaInformation() != null) {
                    String durationStr = mediaInfo.getMediaInformation().getDuration();
                    if (durationStr != null) {
                        // The probe reports seconds, possibly fractional. "12.345" becomes 12345
                        // ms, and the cast truncates any remainder.
                        duration = (long) (Double.parseDouble(durationStr) * 1000); // s -> ms
                    }
                }
            } catch (Throwable e) {
                // ignore
            }
        }
        
        return duration;
    }

    /**
     * This is the same extension test that detectFileType uses, but it works on a bare name and
     * never touches the file system.
     */
    public static boolean isAudioFile(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : audioExtensions) if (lower.endsWith(ext)) return true;
        return false;
    }

    public static boolean isTextExtension(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : textExtensions) if (lower.endsWith(ext)) return true;
        return false;
    }

    /**
     * 解析时间字符串 (HH:mm:ss 或 mm:ss 或 秒数，秒可带小数) 为秒 (double)
     */
    public static double parseTimeToSeconds(String timeStr) {
        if (timeStr == null || timeStr.trim().isEmpty()) {
            throw new IllegalArgumentException("时间不能为空");
        }
        // Full-width colons are accepted as separators, so "1：30" parses like "1:30".
        String normalized = timeStr.trim().replace("：", ":");
        double totalSeconds = 0;
        
        // Examples: "90.5" gives 90.5, "1:30" gives 90, and "1:02:03.5" gives 3723.5. Only the
        // last field may be fractional, because hours and minutes go through Long.parseLong. Field
        // ranges are not checked, so "0:75" gives 75.
        String[] parts = normalized.split(":");
        try {
            if (parts.length == 1) {
                // 纯秒
                return Double.parseDouble(parts[0]);
            } else if (parts.length == 2) {
                // mm:ss
                totalSeconds = Long.parseLong(parts[0]) * 60 + Double.parseDouble(parts[1]);
            } else if (parts.length == 3) {
                // HH:mm:ss
                totalSeconds = Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Double.parseDouble(parts[2]);
            } else {
                throw new IllegalArgumentException("时间格式不正确: " + timeStr);
            }
        } catch (NumberFormatException e) {
            // Every parse failure therefore surfaces as IllegalArgumentException with the original
            // input in the message.
            throw new IllegalArgumentException("无法解析时间数字: " + timeStr);
        }
        
        return totalSeconds;
    }

    // ======================== 音频裁剪 (FFmpegKit) ========================

    /**
     * 使用 FFmpegKit 进行音频裁剪（优先使用流复制模式）
     * @param startTime 开始时间 (秒)
     * @param endTime   结束时间 (秒)
     */
    public static boolean trimAudioByTime(String sourcePath,
                                       String targetPath,
                                       double startTime,
                                       double endTime,
                                       TrimProgressCallback callback) {
        // The callback is told about the failure before false is returned.
        if (sourcePath == null || !new File(sourcePath).exists()) {
            if (callback != null) callback.onComplete(false, "源文件不存在");
            return false;
        }

        // A negative start is clamped to 0. The end time is not checked against the audio's
        // duration.
        if (startTime < 0) startTime = 0;
        // Equal start and end times are also rejected.
        if (endTime <= startTime) {
            if (callback != null) callback.onComplete(false, "结束时间必须大于开始时间");
            return false;
        }

        File target = new File(targetPath);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();

        String originalName = target.getName();
        int dotIndex = originalName.lastIndexOf('.');
        // The extension comes from the target name, not the source, and it drives both the
        // temporary file's extension and the encoder choice in the third attempt.
        String ext = (dotIndex >= 0) ? originalName.substring(dotIndex) : "";
        String baseName = (dotIndex >= 0) ? originalName.substring(0, dotIndex) : originalName;
        
        String tmpExt = ext; // 保持原始扩展名
        // The temporary file sits in the target's own directory and is a hidden name made unique
        // by the current milliseconds. For example, target "/x/a.mp3" gives
        // "/x/.trim_tmp_<millis>_a.mp3".
        String tmpName = ".trim_tmp_" + System.currentTimeMillis() + "_" + baseName + tmpExt;
        // When the target has no parent, the current directory "." is used.
        File tmpOut = new File(parent == null ? new File(".") : parent, tmpName);
        
        if (tmpOut.exists()) tmpOut.delete();

        String tmpPath = tmpOut.getAbsolutePath();
        
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale is, so 5
        // seconds becomes "5.000".
        String ssStr = String.format(java.util.Locale.ROOT, "%.3f", startTime);
        // FFmpeg is given a duration (-t), not an end time. Start 5 and end 12.25 give "7.250",
        // and the 0.001 floor keeps the duration positive.
        String tStr = String.format(java.util.Locale.ROOT, "%.3f", Math.max(0.001, endTime - startTime));

        boolean ok = false;
        FFmpegSession session;

        // 尝试 1: 快速流复制 (seek before input)
        {
            // Attempt 1 puts -ss before -i so the input is seeked, and copies the streams with -c
            // copy, so nothing is re-encoded.
            java.util.List<String> args = new java.util.ArrayList<>();
            args.add("-y");
            args.add("-ss"); args.add(ssStr);
            args.add("-i"); args.add(sourcePath);
            args.add("-t"); args.add(tStr);
            args.add("-c"); args.add("copy");
            args.add(tmpPath);
            
            Log.i("FileTrimHelper", "FFmpeg fast copy: " + String.join(" ", args));
            session = FFmpegSession.create(args.toArray(new String[0]), null, null, null);
            // The session runs on the calling thread and this call returns when FFmpeg finishes,
            // so the whole method blocks for up to three FFmpeg runs.
            FFmpegKitConfig.ffmpegExecute(session);
            // A zero-length or missing output counts as failure even when the return code reports
            // success.
            ok = ReturnCode.isSuccess(session.getReturnCode()) && tmpOut.exists() && tmpOut.length() > 0;
        }

        // 尝试 2: 精确流复制 (seek after input)
        if (!ok) {
            // Leftovers from the failed attempt are removed before the retry.
            if (tmpOut.exists()) tmpOut.delete();
            // At this point session still holds the previous attempt's result.
            Log.w("FileTrimHelper", "Fast copy failed (rc=" + session.getReturnCode() + "). Output: " + session.getOutput());
            // Attempt 2 puts -ss after -i, so FFmpeg reads from the beginning and discards input
            // up to the start, still without re-encoding.
            java.util.List<String> args = new java.util.ArrayList<>();
            args.add("-y");
            args.add("-i"); args.add(sourcePath);
            args.add("-ss"); args.add(ssStr);
            args.add("-t"); args.add(tStr);
            args.add("-c"); args.add("copy");
            args.add(tmpPath);
            
            Log.i("FileTrimHelper", "FFmpeg accurate copy: " + String.join(" ", args));
            session = FFmpegSession.create(args.toArray(new String[0]), null, null, null);
            FFmpegKitConfig.ffmpegExecute(session);
            ok = ReturnCode.isSuccess(session.getReturnCode()) && tmpOut.exists() && tmpOut.length() > 0;
        }

        // 尝试 3: 重新编码
        if (!ok) {
            if (tmpOut.exists()) tmpOut.delete();
            Log.w("FileTrimHelper", "Accurate copy failed (rc=" + session.getReturnCode() + "). Output: " + session.getOutput());
            // Attempt 3 decodes and re-encodes, using the fast input seek again.
            java.util.List<String> args = new java.util.ArrayList<>();
            args.add("-y");
            args.add("-ss"); args.add(ssStr);
            args.add("-i"); args.add(sourcePath);
            args.add("-t"); args.add(tStr);
            
            // 根据扩展名选择编码器
            String lowerExt = ext.toLowerCase(Locale.ROOT);
            if (lowerExt.equals(".mp3")) {
                args.add("-c:a"); args.add("libmp3lame");
            } else if (lowerExt.equals(".m4a") || lowerExt.equals(".aac")) {
                args.add("-c:a"); args.add("aac");
            } else if (lowerExt.equals(".wav")) {
                args.add("-c:a"); args.add("pcm_s16le");
            } else if (lowerExt.equals(".ogg")) {
                args.add("-c:a"); args.add("libvorbis");
            } else if (lowerExt.equals(".flac")) {
                args.add("-c:a"); args.add("flac");
            }
            
            args.add(tmpPath);
            Log.i("FileTrimHelper", "FFmpeg encode: " + String.join(" ", args));
            session = FFmpegSession.create(args.toArray(new String[0]), null, null, null);
            FFmpegKitConfig.ffmpegExecute(session);
            ok = ReturnCode.isSuccess(session.getReturnCode()) && tmpOut.exists() && tmpOut.length() > 0;
        }

        boolean success = false;
        String message = "";
        
        if (ok) {
            // The existing target is removed first so the rename can take its name.
            if (target.exists()) target.delete();
            // When the rename returns false, the bytes are copied instead.
            if (tmpOut.renameTo(target)) {
                success = true;
            } else {
                // 如果重命名失败，尝试复制后删除
                try (FileInputStream in = new FileInputStream(tmpOut);
                     FileOutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    success = true;
                } catch (Exception e) {
                    success = false;
                } finally {
                    // The temporary file is deleted whether the copy succeeded or not.
                    tmpOut.delete();
                }
            }
            message = success ? "裁剪成功" : "文件保存失败";
        } else {
            if (tmpOut.exists()) tmpOut.delete();
            // The failure text comes from the last attempt's session only.
            String failureMessage = session.getOutput();
            if (failureMessage == null || failureMessage.trim().isEmpty()) {
                failureMessage = session.getFailStackTrace();
            }
            message = failureMessage;
            Log.e("FileTrimHelper", "All FFmpeg attempts failed: " + failureMessage);
        }

        if (callback != null) {
            // If both output and stack trace were null, a generic failure text is sent.
            callback.onComplete(success, success ? "裁剪成功" : (message == null ? "FFmpeg 执行失败" : message));
        }
        return success;
    }

    // ======================== 二进制文件按字节裁剪 ========================

    /**
     * 按字节裁剪二进制文件
     * @param source 源文件
     * @param target 目标文件
     * @param startByte 起始字节偏移 (0-based, inclusive)
     * @param endByte 结束字节偏移 (0-based, inclusive)
     */
    public static boolean trimBinaryByBytes(File source, File target, long startByte, long endByte) throws IOException {
        if (source == null || !source.exists()) {
            throw new IOException("源文件不存在");
        }

        long fileSize = source.length();
        // An empty source replaces the target with an empty file whatever the range is, and the
        // result is that of createNewFile.
        if (fileSize == 0) {
            if (target.exists()) target.delete();
            return target.createNewFile();
        }

        if (startByte < 0) startByte = 0;
        // Clamping example: size 100 and range 90..500 become 90..99, which is 10 bytes.
        if (endByte >= fileSize) endByte = fileSize - 1;
        
        // This check runs after clamping, so a start past the end of the file also fails. Size 100
        // with 150..200 clamps the end to 99, which is less than 150, and throws.
        if (endByte < startByte) {
            throw new IllegalArgumentException("结束字节位置不能小于起始字节位置");
        }

        // Both ends are inclusive, hence the +1.
        long bytesToRead = endByte - startByte + 1;
        
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();

        // The temporary file is the target path plus ".tmp", in the same directory, and any stale
        // copy is deleted first.
        File tempFile = new File(target.getAbsolutePath() + ".tmp");
        if (tempFile.exists()) tempFile.delete();

        try (RandomAccessFile raf = new RandomAccessFile(source, "r");
             FileOutputStream fos = new FileOutputStream(tempFile)) {
            
            raf.seek(startByte);
            
            byte[] buffer = new byte[64 * 1024];
            long remaining = bytesToRead;
            
            while (remaining > 0) {
                // The int cast is safe because the value is capped at 65536.
                int read = raf.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                // Copying stops early if the source ends before the expected byte count, for
                // example because it shrank while being read.
                if (read == -1) break;
                fos.write(buffer, 0, read);
                remaining -= read;
            }
            fos.flush();
        }

        if (target.exists()) target.delete();
        // The method's result is the rename's result.
        return tempFile.renameTo(target);
    }

    // ======================== 文本文件按行裁剪 ========================

    /**
     * 文本文件按行裁剪
     * @param source 源文件
     * @param target 目标文件
     * @param startLine 起始行 (1-based)
     * @param endLine 结束行 (1-based, inclusive)
     */
    public static boolean trimTextByLines(File source, File target, long startLine, long endLine) throws IOException {
        if (source == null || !source.exists()) {
            throw new IOException("源文件不存在");
        }

        // A start line below 1 is treated as the first line.
        if (startLine < 1) startLine = 1;
        
        // endLine is not bounded by the file's length. Reading stops at end of file, and a
        // startLine past the end gives an empty target.
        if (endLine < startLine) {
            throw new IllegalArgumentException("结束行号不能小于起始行号");
        }
        
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();

        File tempFile = new File(target.getAbsolutePath() + ".tmp");
        if (tempFile.exists()) tempFile.delete();

        // readLine strips each line terminator and newLine writes the platform separator, so CRLF
        // input comes out with the platform's line endings. Both reader and writer use the default
        // charset.
        try (BufferedReader reader = new BufferedReader(new FileReader(source));
             BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile))) {
            
            String line;
            long lineNumber = 0;
            boolean firstWritten = false;
            
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                
                if (lineNumber >= startLine && lineNumber <= endLine) {
                    if (firstWritten) {
                        writer.newLine();
                    }
                    writer.write(line);
                    firstWritten = true;
                }
                
                // Reading stops once endLine is reached instead of scanning the rest of the file.
                if (lineNumber >= endLine) break;
            }
            writer.flush();
        }

        if (target.exists()) target.delete();
        // The method's result is the rename's result.
        return tempFile.renameTo(target);
    }
}
