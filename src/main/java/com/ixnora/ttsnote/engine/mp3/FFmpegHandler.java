package com.ixnora.ttsnote.engine.mp3;

import android.os.Handler;

import com.ixnora.ttsnote.common.CommonTools;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Runs FFmpeg command lines one after another on a worker thread and reports to the Handler:
 * Mp3Manager.MSG_PROGRESS after each command (arg1 commands done, arg2 commands in all) and
 * Mp3Manager.MSG_FINISH at the end (arg1 0 on success, otherwise 1; the first failing command
 * stops the list).
 * The native FFmpeg library is not part of the app, so the commands are carried out in Java, and
 * only the shapes FFmpegUtil builds are understood: raw PCM to MP3, an MP3 re-encoded with
 * libmp3lame, and "concat:" joining with "-acodec copy". Anything else (e.g. an AAC input) fails.
 */
public class FFmpegHandler {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;

    private final Handler mHandler;

    public FFmpegHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Results go only to the Handler. The callback is not called: Mp3Manager's handler already
     * forwards them to its own callback, and calling both would report every result twice.
     */
    public void executeFFmpegCmds(final List<String[]> commands, Mp3Manager.Callback callback) {
        ThreadPoolUtil.executeSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                int result = RESULT_OK;
                for (int i = 0; i < commands.size(); i++) {
                    result = execute(commands.get(i));
                    if (result != RESULT_OK) {
                        CommonTools.Log("ffmpeg failed: " + Arrays.toString(commands.get(i)));
                        break;
                    }
                    mHandler.obtainMessage(Mp3Manager.MSG_PROGRESS, i + 1, commands.size()).sendToTarget();
                }
                mHandler.obtainMessage(Mp3Manager.MSG_FINISH, result, 0).sendToTarget();
            }
        }).shutdown();
    }

    /** Carries out one command; returns 0 on success. A failed command leaves no output file. */
    static int execute(String[] cmd) {
        String format = null, codec = null, input = null, output = null;
        int rate = 0, channels = 0;
        try {
            for (int i = 1; i < cmd.length; i++) {
                String arg = cmd[i];
                if (arg.equals("-y")) {
                    continue;
                } else if (arg.equals("-f")) {
                    format = cmd[++i];
                } else if (arg.equals("-ar")) {
                    rate = Integer.parseInt(cmd[++i]);
                } else if (arg.equals("-ac")) {
                    channels = Integer.parseInt(cmd[++i]);
                } else if (arg.equals("-i")) {
                    input = cmd[++i];
                } else if (arg.equals("-acodec")) {
                    codec = cmd[++i];
                } else if (!arg.startsWith("-") && i == cmd.length - 1) {
                    output = arg;
                } else {
                    return RESULT_ERROR;
                }
            }
        } catch (RuntimeException e) {
            return RESULT_ERROR;
        }
        if (input == null || output == null) {
            return RESULT_ERROR;
        }
        File out = new File(output);
        File dir = out.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        boolean ok;
        if ("s16le".equals(format) && "libmp3lame".equals(codec) && rate > 0 && channels > 0) {
            ok = encodePcm(input, output, rate, channels);
        } else if (format == null && input.startsWith("concat:") && "copy".equals(codec)) {
            ok = concat(input.substring("concat:".length()).split("\\|"), out);
        } else if (format == null && "libmp3lame".equals(codec)) {
            ok = transcodeMp3(input, output);
        } else {
            ok = false;
        }
        if (!ok) {
            out.delete();
        }
        return ok ? RESULT_OK : RESULT_ERROR;
    }

    private static boolean encodePcm(String pcmPath, String mp3Path, int rate, int channels) {
        mp3Utils encoder = new mp3Utils();
        if (!encoder.InitEncoder(mp3Path, rate, channels)) {
            return false;
        }
        boolean ok = true;
        try (InputStream in = new BufferedInputStream(new FileInputStream(pcmPath))) {
            byte[] buf = new byte[8192];
            int len = 0;
            int n;
            // Encode whole sample frames only; an odd tail byte is carried to the next read.
            while ((n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
                int frame = 2 * channels;
                int whole = len - len % frame;
                if (encoder.EncodePcm(buf, 0, whole) < 0) {
                    ok = false;
                    break;
                }
                System.arraycopy(buf, whole, buf, 0, len - whole);
                len -= whole;
            }
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        }
        encoder.CloseEncoder();
        return ok;
    }

    /** Decodes an MP3 file and encodes it again with the same rate and channels. */
    private static boolean transcodeMp3(String srcPath, String mp3Path) {
        MPGLib mpg = mp3Utils.newDecoder();
        MPGLib.mpstr_tag hip = mpg.hip_decode_init();
        MP3Data data = new MP3Data();
        short[] left = new short[1152];
        short[] right = new short[1152];
        mp3Utils encoder = null;
        boolean ok = true;
        try (InputStream in = new FilterHeaderTrailerInputStream(new FileInputStream(srcPath))) {
            byte[] buf = new byte[4096];
            int n;
            while (ok && (n = in.read(buf)) > 0) {
                // Feeding returns at most one frame (0 while the first header is parsed); the
                // frames still buffered are then taken with empty calls until none is left.
                int samples = mpg.hip_decode1_headers(hip, buf, n, left, right, data);
                while (ok && samples >= 0) {
                    if (samples > 0) {
                        if (encoder == null) {
                            encoder = new mp3Utils();
                            ok = encoder.InitEncoder(mp3Path, data.samplerate, data.stereo);
                        }
                        ok = ok && encoder.EncodeSamples(left, right, samples) >= 0;
                    }
                    samples = mpg.hip_decode1_headers(hip, buf, 0, left, right, data);
                    if (samples == 0) {
                        break;
                    }
                }
                ok = ok && samples >= 0;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            ok = false;
        } finally {
            mpg.hip_decode_exit(hip);
        }
        if (encoder == null) {
            return false;   // not an MP3 file, or no audio in it
        }
        encoder.CloseEncoder();
        return ok;
    }

    /** Joins the frames of the files, leaving out each file's tags. */
    private static boolean concat(String[] files, File out) {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            byte[] buf = new byte[8192];
            for (String file : files) {
                try (InputStream in = new FilterHeaderTrailerInputStream(new FileInputStream(file))) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
