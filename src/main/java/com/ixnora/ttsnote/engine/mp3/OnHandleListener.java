/*
 * Listener for a job's start, optional progress and end result.
 */
package com.ixnora.ttsnote.engine.mp3;

public interface OnHandleListener {
    void onBegin();

    default void onProgress(int progress, int duration) {

    }

    void onEnd(int resultCode, String resultMsg);
}
