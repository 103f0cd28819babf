package com.ixnora.ttsnote.engine.baidutts.control;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * MySyntherizer whose SDK initialisation runs on its own worker thread, so the caller (the main
 * thread) is not held up. A text given before the initialisation has finished is synthesized
 * right after it, on that thread; synthesize() then answers 0 at once.
 */
public class NonBlockSyntherizer extends MySyntherizer {
    private static final String TAG = "NonBlockSyntherizer";

    private final Handler mWorker;

    private final AtomicInteger mPending = new AtomicInteger();

    public NonBlockSyntherizer(Context context, final InitConfig initConfig, Handler mainHandler) {
        super(context, mainHandler);
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mWorker = new Handler(thread.getLooper());
        mWorker.post(new Runnable() {
            @Override
            public void run() {
                init(initConfig);
            }
        });
    }

    @Override
    public int synthesize(final String text) {
        if (isInitied && mPending.get() == 0) {
            return super.synthesize(text);
        }
        mPending.incrementAndGet();
        mWorker.post(new Runnable() {
            @Override
            public void run() {
                int result = NonBlockSyntherizer.super.synthesize(text);
                mPending.decrementAndGet();
                if (result != 0) {
                    Log.e(TAG, "synthesize failed: " + result);
                }
            }
        });
        return 0;
    }
}
