package com.ixnora.ttsnote.engine.baidutts.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;
import com.ixnora.ttsnote.engine.baidutts.control.InitConfig;

import java.io.File;
import java.util.Map;

/**
 * Checks a synthesizer configuration for the usual set-up mistakes (missing credentials or
 * permission, missing offline model files) and keeps a readable report. check() works on its own
 * thread and then posts what=100 with this object to the given Handler; read the report with
 * obtainDebugMessage() while holding this object's lock.
 */
public class AutoCheck {
    public static final int MSG_CHECK_DONE = 100;

    private static AutoCheck instance;

    private final Context context;
    private String debugMessage = "";

    private AutoCheck(Context context) {
        this.context = context;
    }

    public static synchronized AutoCheck getInstance(Context context) {
        if (instance == null) {
            instance = new AutoCheck(context.getApplicationContext());
        }
        return instance;
    }

    public void check(final InitConfig config, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String report = buildReport(config);
                synchronized (AutoCheck.this) {
                    debugMessage = report;
                }
                handler.obtainMessage(MSG_CHECK_DONE, AutoCheck.this).sendToTarget();
            }
        }, "AutoCheck").start();
    }

    public synchronized String obtainDebugMessage() {
        return debugMessage;
    }

    private String buildReport(InitConfig config) {
        StringBuilder sb = new StringBuilder("TTS config check (").append(config.getTtsMode()).append(")\n");
        checkKey(sb, "appId", config.getAppId());
        checkKey(sb, "appKey", config.getAppKey());
        checkKey(sb, "secretKey", config.getSecretKey());
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            sb.append("【error】permission INTERNET is not granted\n");
        }
        if (config.getListener() == null) {
            sb.append("【error】no SpeechSynthesizerListener: no audio will be delivered\n");
        }
        if (!TtsMode.ONLINE.equals(config.getTtsMode())) {
            if (config.getSn() == null) {
                sb.append("【warning】no offline licence sn\n");
            }
            Map<String, String> params = config.getParams();
            checkFile(sb, "text model", params == null ? null : params.get(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE));
            checkFile(sb, "speech model", params == null ? null : params.get(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE));
        }
        if (sb.indexOf("【") < 0) {
            sb.append("【ok】no problem found\n");
        }
        return sb.toString();
    }

    private static void checkKey(StringBuilder sb, String name, String value) {
        if (value == null || value.trim().isEmpty()) {
            sb.append("【error】").append(name).append(" is empty\n");
        } else if (value.startsWith("YOUR_")) {
            sb.append("【error】").append(name).append(" is still a placeholder (").append(value).append(")\n");
        }
    }

    private static void checkFile(StringBuilder sb, String name, String path) {
        if (path == null) {
            sb.append("【error】").append(name).append(" file is not set\n");
        } else if (!new File(path).canRead()) {
            sb.append("【error】").append(name).append(" file cannot be read: ").append(path).append('\n');
        }
    }
}
