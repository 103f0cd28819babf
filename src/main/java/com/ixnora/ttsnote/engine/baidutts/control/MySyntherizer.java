package com.ixnora.ttsnote.engine.baidutts.control;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.baidu.tts.client.SpeechSynthesizer;
import com.ixnora.ttsnote.engine.baidutts.MainHandlerConstant;

import java.util.Map;

/**
 * Drives the Baidu TTS SDK's SpeechSynthesizer. This constructor initialises the SDK on the
 * calling thread; NonBlockSyntherizer does it on a worker thread. The synthesized audio and the
 * progress reach the InitConfig's listener, not this class.
 */
public class MySyntherizer implements MainHandlerConstant {
    private static final String TAG = "MySyntherizer";
    /** Returned by synthesize() before the SDK is ready. */
    protected static final int ERROR_NOT_INITIALISED = -1;

    protected final Context context;
    protected final Handler mainHandler;
    protected final SpeechSynthesizer mSpeechSynthesizer;
    protected volatile boolean isInitied = false;

    public MySyntherizer(Context context, InitConfig initConfig, Handler mainHandler) {
        this(context, mainHandler);
        init(initConfig);
    }

    protected MySyntherizer(Context context, Handler mainHandler) {
        // The SDK keeps the context for the life of the process: never hold an Activity there.
        this.context = context.getApplicationContext();
        this.mainHandler = mainHandler;
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
    }

    /**
     * Hands the credentials, listener and parameters to the SDK and starts its engine, then posts
     * INIT_SUCCESS or INIT_FAILED (arg1: initTts's result) to the main Handler.
     */
    protected boolean init(InitConfig config) {
        mSpeechSynthesizer.setContext(context);
        mSpeechSynthesizer.setSpeechSynthesizerListener(config.getListener());
        mSpeechSynthesizer.setAppId(config.getAppId());
        mSpeechSynthesizer.setApiKey(config.getAppKey(), config.getSecretKey());
        setParams(config.getParams());
        int result = mSpeechSynthesizer.initTts(config.getTtsMode());
        isInitied = result == 0;
        if (!isInitied) {
            Log.e(TAG, "initTts failed: " + result);
        }
        if (mainHandler != null) {
            mainHandler.obtainMessage(isInitied ? INIT_SUCCESS : INIT_FAILED, result, 0).sendToTarget();
        }
        return isInitied;
    }

    /** Parameters for the next syntheses (SpeechSynthesizer.PARAM_*). */
    public void setParams(Map<String, String> params) {
        if (params == null) {
            return;
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            mSpeechSynthesizer.setParam(e.getKey(), e.getValue());
        }
    }

    /** Queues the text for synthesis: 0 when accepted, -301 when it is too long, else an error. */
    public int synthesize(String text) {
        if (!isInitied) {
            return ERROR_NOT_INITIALISED;
        }
        return mSpeechSynthesizer.synthesize(text);
    }

    public int pause() {
        return mSpeechSynthesizer.pause();
    }

    public int resume() {
        return mSpeechSynthesizer.resume();
    }

    /** Drops the current and the queued syntheses. */
    public int stop() {
        return mSpeechSynthesizer.stop();
    }
}
