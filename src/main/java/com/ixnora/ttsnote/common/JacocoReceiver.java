/*
 * Dumps JaCoCo coverage data to a file when a matching broadcast arrives, or when dumpCoverage is
 * called directly. The agent is reached through reflection, so the app runs without JaCoCo on the
 * classpath, and the method simply returns false when the agent is missing.
 */
package com.ixnora.ttsnote.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * Receives broadcasts to dump JaCoCo execution data on demand.
 */
public class JacocoReceiver extends BroadcastReceiver {

    private static final String TAG = "JacocoReceiver";
    /**
     * onReceive also accepts a second action string with an extra path segment, so either name
     * triggers a dump.
     */
    public static final String ACTION_DUMP_COVERAGE = "com.ixnora.ttsnote.DUMP_COVERAGE";

    public static boolean dumpCoverage(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        try {
            // Looking the runtime up by name avoids a compile-time dependency on JaCoCo;
            // ClassNotFoundException is caught separately below to log a hint instead of a stack
            // trace.
            Class<?> rtClass = Class.forName("org.jacoco.agent.rt.RT");
            Method getAgent = rtClass.getMethod("getAgent");
            Object agent = getAgent.invoke(null);
            if (agent == null) {
                Log.w(TAG, "JaCoCo agent is null");
                return false;
            }
            Method getExecutionData = agent.getClass().getMethod("getExecutionData", boolean.class);
            // Passing false reads the counters without resetting them, so each dump holds
            // everything executed since the agent started.
            byte[] data = (byte[]) getExecutionData.invoke(agent, false);
            if (data == null || data.length == 0) {
                Log.w(TAG, "Execution data is empty");
                return false;
            }
            // External app storage is preferred; getExternalFilesDir returns null when that
            // storage is unavailable, and internal files storage is used instead.
            File outDir = context.getExternalFilesDir(null);
            if (outDir == null) {
                outDir = context.getFilesDir();
            }
            File out = new File(outDir, "coverage.ec");
            // Append mode means repeated dumps pile up in one coverage.ec instead of replacing it.
            try (OutputStream os = new FileOutputStream(out, true)) {
                os.write(data);
                os.flush();
            }
            Log.i(TAG, "JaCoCo coverage dumped to: " + out.getAbsolutePath() + " (" + data.length + " bytes)");
            return true;
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "JaCoCo RT not found. Ensure enableAndroidTestCoverage is true in build.gradle.");
            return false;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to dump JaCoCo coverage", t);
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is treated as having no action, so nothing is dumped.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_DUMP_COVERAGE.equals(action) || "com.ixnora.ttsnote.action.DUMP_COVERAGE".equals(action)) {
            Log.i(TAG, "Received dump coverage broadcast");
            dumpCoverage(context);
        }
    }
}
