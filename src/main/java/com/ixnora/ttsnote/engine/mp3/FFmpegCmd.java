/*
 * JNI bridge to the native "media-handle" library, which runs FFmpeg-style argument arrays. The
 * execute and executeProbe methods queue work on a single-thread pool and report onBegin, then
 * onEnd with the native result. The native side reports progress through the static
 * onProgressCallback, which forwards to whichever listener is stored in the shared
 * mProgressListener field. Each execute call replaces that field and clears it when its task ends,
 * so progress reaches only the most recently registered listener. Probes return their output as a
 * string, either through the listener or synchronously.
 */
package com.ixnora.ttsnote.engine.mp3;

import android.text.TextUtils;
import android.util.Log;

import com.ixnora.ttsnote.common.CommonTools;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class FFmpegCmd {

    static {
        // Runs when the class loads; if the library cannot be found, every use of the class fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("media-handle");
    }

    /**
     * Set when a task is queued and cleared to null after it ends; executeProbe never sets it.
     */
    private static OnHandleListener mProgressListener;

    private static final int STATE_INIT = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_FINISH = 2;
    private static final int STATE_ERROR = 3;

    /**
     * Marks int parameters that carry a STATE_ value. SOURCE retention means it is gone at
     * runtime.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface FFmpegState {

    }

    /**
     * Used as onEnd codes by executeProbe. In the list variant, 0 also starts the result and
     * counts as success in the loop.
     */
    private static final int RESULT_ERROR = 0;
    private static final int RESULT_SUCCESS = 1;

    public FFmpegCmd() {
    }

    public static void execute(final String[] commands, OnHandleListener onHandleListener) {
        mProgressListener = onHandleListener;
        ThreadPoolUtil.executeSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                if (onHandleListener != null) {
                    onHandleListener.onBegin();
                }
                int result = handle(commands);
                if (onHandleListener != null) {
                    onHandleListener.onEnd(result, null);
                }
                mProgressListener = null;
            }
        });
    }


    /**
     * 执行多个ff命令，遇到失败即停止
     */
    public static void execute(List<String[]> commands, OnHandleListener onHandleListener) {
        CommonTools.Log("enter execute");
        mProgressListener = onHandleListener;

        ThreadPoolUtil.executeSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                if (onHandleListener != null) {
                    onHandleListener.onBegin();
                }
                int result = RESULT_ERROR;
                int index = 0;
                // Example with three commands where the second fails: onProgress(0,3),
                // onProgress(1,3), then a break and onEnd with the failing code. Null entries skip
                // the call but still advance index. An empty list reports onEnd(0).
                for (String[] item : commands) {
                    if (item != null) {
                        result = handle(item);
                        if (onHandleListener != null) {
                            onHandleListener.onProgress(index, commands.size());
                        }
                    }
                    if (result != 0) {
                        break;
                    }
                    index++;
                    Log.i("FFmpegCmd", index + " result=" + result);
                }
                if (onHandleListener != null) {
                    onHandleListener.onEnd(result, null);
                }
                mProgressListener = null;
            }
        });
        // Logged right after queueing, before the commands have run.
        CommonTools.Log("Exit execute");
    }

    public static void cancelTask(boolean cancel) {
        cancelTaskJni(cancel ? 1 : 0);
    }

    /**
     * Returns -1 without entering native code when either path is null or empty.
     */
    public int moveMoovAhead(final String inputFile, final String outputFile) {
        if (!TextUtils.isEmpty(inputFile) && !TextUtils.isEmpty(outputFile)) {
            return fastStart(inputFile, outputFile);
        }
        return -1;
    }


    public static void executeProbe(final String[] commands, OnHandleListener onHandleListener) {
        ThreadPoolUtil.executeSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                if (onHandleListener != null) {
                    onHandleListener.onBegin();
                }
                String result = handleProbe(commands);
                // A probe counts as successful whenever the native call returns a non-empty
                // string.
                int isSuccess = !TextUtils.isEmpty(result) ? RESULT_SUCCESS : RESULT_ERROR;
                if (onHandleListener != null) {
                    onHandleListener.onEnd(isSuccess, result);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and blocks until the native probe returns.
     */
    public static String executeProbeSynchronize(final String[] commands) {
        return handleProbe(commands);
    }

    private static native int handle(String[] commands);

    private static native void cancelTaskJni(int cancel);

    private static native int fastStart(String inputFile, String outputFile);

    private static native String handleProbe(String[] commands);

    /**
     * Called by the native code. The time is scaled to a percentage, for example time 30 of
     * totalTime 120 gives onProgress(25, 100). Values of zero or below are skipped. The listener
     * is read into a local once, so clearing the field mid-call cannot null it.
     */
    public static void onProgressCallback(int time, int totalTime, @FFmpegState int state) {
        Log.e("FFmpegCmd", "onProgress position=" + time +
                "--duration=" + totalTime + "--state=" + state);

        int progress = 0;
        OnHandleListener listener = mProgressListener;
        if (listener != null && time > 0 && totalTime > 0) {
            progress = time * 100 / totalTime;
            listener.onProgress(progress, 100);
        }
    }

}
