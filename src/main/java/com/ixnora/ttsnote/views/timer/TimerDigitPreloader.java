package com.ixnora.ttsnote.views.timer;

import android.content.Context;

import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.Service.SpeechService;

import prefs.MessageFormatter;

import prefetch.SpeechPrefetcher;

import java.util.ArrayList;
import java.util.List;

import util.Logger;

/**
 * 精确计时缺词预热（0~10 及往后若干秒会播报的词）。
 * <p>
 * 背景线程、忙时跳过、{@link ToastUtil} 查缓存、{@link SpeechPrefetcher#prefetch} 请求预取。
 */
public final class TimerDigitPreloader {

    /** 往后预热秒数。 */
    public static final int AHEAD_SECONDS = 20;

    public static final int MODE_COUNT_UP = 0;
    public static final int MODE_COUNT_DOWN = 1;

    /**
     * Digit preloading runs once per voice at a time. A repeat call for the pending anchor is
     * ignored, while a different voice code starts its own thread.
     */
    private static final Object digitsLock = new Object();
    private static volatile boolean digitsPending;
    private static volatile int digitsAnchor = Integer.MIN_VALUE;

    private static final Object aheadLock = new Object();
    private static volatile boolean aheadRunning;
    private static volatile AheadRequest pendingAhead;

    // ---------------------------------------------------------------------
    // 计时逻辑
    // ---------------------------------------------------------------------

    static List<String> buildSpeakList(int mode, int durationSeconds, int intervalSeconds,
                                       int currentSeconds, int maxSteps, String unit) {
        List<String> out = new ArrayList<>();
        if (mode == MODE_COUNT_UP) {
            // Count-up starts at second 1 before the timer runs. The range is inclusive, so
            // current 5 with maxSteps 20 and duration 100 checks seconds 5 to 25.
            int start = currentSeconds <= 0 ? 1 : currentSeconds;
            int end = Math.min(durationSeconds, start + maxSteps);
            for (int t = start; t <= end; t++) {
                if (isAnnouncedAt(mode, durationSeconds, intervalSeconds, t, unit)) {
                    out.add(toSpeakText(t, unit));
                }
            }
        } else {
            // Count-down starts at the full duration when current is 0 or less, and it never goes
            // below 1.
            int start = currentSeconds <= 0 ? durationSeconds : currentSeconds;
            int end = Math.max(1, start - maxSteps);
            for (int t = start; t >= end; t--) {
                if (isAnnouncedAt(mode, durationSeconds, intervalSeconds, t, unit)) {
                    out.add(toSpeakText(t, unit));
                }
            }
        }
        return out;
    }

    static List<String> buildLocalizedSpeakList(Context context, int mode, int durationSeconds,
                                                int intervalSeconds, int currentSeconds, int maxSteps) {
        // Without a context the unit falls back to 秒.
        String unit = context == null ? "秒" : context.getString(R.string.timer_speak_unit_second);
        return buildSpeakList(mode, durationSeconds, intervalSeconds, currentSeconds, maxSteps, unit);
    }

    // ---------------------------------------------------------------------
    // 缺词预热（只依赖 AppContext，不依赖 Activity）
    // ---------------------------------------------------------------------

    /** 只预热数字。 */
    public static void ensureAsync(Context activityContext, int voiceCode) {
        ensureDigitsAsync(activityContext, voiceCode);
    }

    /** 只补 0~10 中缺失的数字。 */
    public static void ensureDigitsAsync(Context activityContext, int voiceCode) {
        if (activityContext == null) {
            return;
        }
        synchronized (digitsLock) {
            if (digitsPending && digitsAnchor == voiceCode) {
                return;
            }
            digitsPending = true;
            digitsAnchor = voiceCode;
        }
        // The thread holds only the application context, so the activity is not kept alive while
        // it runs.
        final Context app = activityContext.getApplicationContext();
        new Thread(() -> {
            try {
                preloadDigits(app, voiceCode);
            } finally {
                synchronized (digitsLock) {
                    // Only the thread for the current anchor clears the flag. A thread for an
                    // earlier voice that finishes late leaves the newer request marked pending.
                    if (digitsAnchor == voiceCode) {
                        digitsPending = false;
                    }
                }
            }
        }, "TimerDigitPreload").start();
    }

    // ---------------------------------------------------------------------
    // 往后 AHEAD_SECONDS 秒内会播报的词
    // ---------------------------------------------------------------------

    public static void ensureAheadAsync(Context activityContext, int voiceCode,
                                        int mode, int durationSeconds, int intervalSeconds,
                                        int currentSeconds) {
        // An interval below 1 would make the modulo in isAnnouncedAt divide by zero. A duration
        // below 1 has nothing to announce.
        if (activityContext == null || durationSeconds < 1 || intervalSeconds < 1) {
            return;
        }
        AheadRequest req = new AheadRequest(
                activityContext.getApplicationContext(), voiceCode,
                mode, durationSeconds, intervalSeconds, currentSeconds);
        // Only the newest request is kept. Requests that arrive while the worker runs replace one
        // another, and aheadRunning allows a single worker thread.
        synchronized (aheadLock) {
            pendingAhead = req;
            if (aheadRunning) {
                return;
            }
            aheadRunning = true;
        }
        new Thread(() -> {
            try {
                while (true) {
                    AheadRequest next;
                    synchronized (aheadLock) {
                        next = pendingAhead;
                        pendingAhead = null;
                    }
                    if (next == null) {
                        break;
                    }
                    preloadAhead(next);
                }
            } finally {
                synchronized (aheadLock) {
                    aheadRunning = false;
                }
            }
        }, "TimerSpeakAhead").start();
    }

    private static void preloadDigits(Context app, int voiceCode) {
        // puddingMap stays null while every text is cached, and that null is how "nothing missing"
        // is detected below. Entries are joined with newlines.
        StringBuilder puddingMap = null;
        int missing = 0;
        for (int d = 0; d <= 10; d++) {
            String text = String.valueOf(d);
            if (ToastUtil.isCached(voiceCode, text)) {
                continue;
            }
            if (puddingMap == null) {
                puddingMap = new StringBuilder();
            }
            missing++;
            if (puddingMap.length() > 0) {
                puddingMap.append('\n');
            }
            puddingMap.append(MessageFormatter.format(text, String.valueOf(voiceCode)));
        }
        if (puddingMap == null) {
            Logger.log("[TimerSpeak] PRELOAD digits ok anchor=" + voiceCode);
            return;
        }
        // While speech is playing or preparing, the missing words are dropped for this run rather
        // than queued. A later call must request them again.
        if (deferIfBusy(missing, voiceCode, "digits")) {
            return;
        }
        Logger.log("[TimerSpeak] PRELOAD digits start missing=" + missing + " anchor=" + voiceCode);
        SpeechPrefetcher.prefetch(app, puddingMap.toString());
    }

    private static void preloadAhead(AheadRequest req) {
        List<String> texts = buildLocalizedSpeakList(req.appContext, req.mode, req.durationSeconds,
                req.intervalSeconds, req.current, AHEAD_SECONDS);
        StringBuilder puddingMap = null;
        int missing = 0;
        for (String text : texts) {
            if (ToastUtil.isCached(req.anchor, text)) {
                continue;
            }
            if (puddingMap == null) {
                puddingMap = new StringBuilder();
            }
            missing++;
            if (puddingMap.length() > 0) {
                puddingMap.append('\n');
            }
            puddingMap.append(MessageFormatter.format(text, String.valueOf(req.anchor)));
        }
        if (puddingMap == null) {
            Logger.log("[TimerSpeak] PRELOAD ahead ok anchor=" + req.anchor
                    + " mode=" + req.mode + " current=" + req.current
                    + " duration=" + req.durationSeconds + " interval=" + req.intervalSeconds);
            return;
        }
        if (deferIfBusy(missing, req.anchor, "ahead")) {
            return;
        }
        Logger.log("[TimerSpeak] PRELOAD ahead start missing=" + missing + " anchor=" + req.anchor
                + " mode=" + req.mode + " current=" + req.current
                + " order=" + (req.mode == MODE_COUNT_UP ? "asc" : "desc")
                + " texts=" + texts);
        SpeechPrefetcher.prefetch(req.appContext, puddingMap.toString());
    }

    /** 忙时跳过并记录日志。 */
    private static boolean deferIfBusy(int missing, int anchor, String kind) {
        if (!SpeechService.isPlaying() && !SpeechService.isPreparing()) {
            return false;
        }
        Logger.log("[TimerSpeak] PRELOAD " + kind + " defer busy missing=" + missing + " anchor=" + anchor);
        return true;
    }

    static String toSpeakText(int seconds, String unit) {
        // Up to 10 the text is the bare number, which is the same key the digit preload checks.
        // Longer values append the unit, so 15 becomes "15" followed by the unit.
        if (seconds <= 10) {
            return String.valueOf(seconds);
        }
        return seconds + unit;
    }

    /**
     * 秒数是否会被播报：0~10 每秒必报，其余按间隔。
     */
    static boolean isAnnouncedAt(int mode, int durationSeconds, int intervalSeconds,
                                 int t, String unit) {
        // Second 0 and seconds past the duration are never announced. The speak lists therefore
        // never contain 0, although the digit preload does.
        if (t <= 0 || t > durationSeconds) {
            return false;
        }
        // For count-up after 10, a second is announced when (t - 11) % interval == 0. An interval
        // of 5 gives 11, 16, 21. Each check loops up to t, so the cost grows with t.
        if (mode == MODE_COUNT_UP) {
            int skipped = 0;
            for (int s = 1; s <= t; s++) {
                if (s <= 10) {
                    if (s == t) {
                        return true;
                    }
                    skipped = 0;
                    continue;
                }
                if (s == t) {
                    return skipped % intervalSeconds == 0;
                }
                skipped++;
            }
            return false;
        }
        // For count-down above 10, a second is announced when (duration - t) % interval == 0.
        // Duration 30 with interval 5 gives 30, 25, 20, 15, then every second from 10 to 1.
        int skipped = 0;
        for (int s = durationSeconds; s >= t; s--) {
            if (s <= 10) {
                if (s == t) {
                    return true;
                }
                skipped = 0;
                continue;
            }
            if (s == t) {
                return skipped % intervalSeconds == 0;
            }
            skipped++;
        }
        return false;
    }

    private static final class AheadRequest {
        final Context appContext;
        final int anchor;
        final int mode;
        final int durationSeconds;
        final int intervalSeconds;
        final int current;

        AheadRequest(Context appContext, int anchor, int mode, int durationSeconds,
                     int intervalSeconds, int current) {
            this.appContext = appContext;
            this.anchor = anchor;
            this.mode = mode;
            this.durationSeconds = durationSeconds;
            this.intervalSeconds = intervalSeconds;
            this.current = current;
        }
    }
}
