/*
 * Runs a count-up or count-down timer that speaks the seconds aloud through SpeechService. Mode,
 * limit and interval are loaded from PreferenceStore when the view is built, edited through two
 * filtered EditTexts, and saved again on each valid edit. Once started, a Runnable on the
 * main-thread Handler moves currentSeconds by one each second and calls onTick, which redraws the
 * counter, speaks and asks TimerDigitPreloader to prepare upcoming audio. While running, the mode
 * buttons and inputs are disabled and the text watchers ignore edits. onPause and onDestroyView
 * both call stopTimer(true), which halts the timer and asks SpeechService to stop speech.
 */
package com.ixnora.ttsnote.views.timer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.Service.SpeechService;
import com.ixnora.ttsnote.engine.tts.VoiceType;
import com.ixnora.ttsnote.testapp.MainActivity;
import com.ixnora.ttsnote.views.BaseActivity;
import com.ixnora.ttsnote.views.CommonTitle;
import com.ixnora.ttsnote.views.BaseFragment;
import com.ixnora.ttsnote.views.fragments.CommonToolsFragment;

import prefs.PreferenceStore;
import prefs.MessageFormatter;

import util.SpeechFilter;
import util.Logger;

/**
 * Timer 工具界面内容
 */
public class TimerFragment extends BaseFragment {

    /**
     * loadPreferences assigns this to voiceId on every load and writes it back under
     * KEY_TIMER_VOICE, so any stored voice preference is not read here.
     */
    private static final int defaultVoiceNum = VoiceType.VOICE_TYPE_SHERPA_CN_FEMALE.getNum();

    private Activity activity;
    private View rootView;

    private TextView upModeButton;
    private TextView downModeButton;
    private EditText timerInput;
    private EditText intervalInput;
    private TextView intervalHint;
    private TextView counterView;
    private TextView startStopButton;

    /**
     * Bound to the main looper, so ticks run on the UI thread and can touch the views and fields
     * without locking.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 0 = 正计时，1 = 倒计时 */
    private int mode = 0;

    /**
     * timerLimit is kept in 1..999 and intervalSeconds in 5..60 by parseInRange and clamp.
     */
    private int timerLimit = 10;
    private int intervalSeconds = 5;
    private int currentSeconds;
    private boolean running;
    private int voiceId;

    /**
     * Counts ticks while the counter is above 10; it is reset to 0 on start, on stop and on each
     * tick at 10 or below.
     */
    private int tickCount;
    /**
     * The pulse currently playing, or null when none is playing.
     */
    private AnimatorSet pulseAnimator;

    /**
     * Reschedules itself after its work, so each period is one second plus the time onTick takes.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against a run that is still queued after a stop or after onDestroyView has
            // cleared activity.
            if (!running || activity == null) {
                return;
            }

            if (mode == 1) {
                // At 1 the counter goes straight to 0 and stops without a tick. With a limit of 3:
                // start shows 3, then 2, then 1, then 0 and stop. The 0 is never spoken.
                if (currentSeconds <= 1) {
                    currentSeconds = 0;
                    updateCounterDisplay(false);
                    stopTimer(false);
                    return;
                }
                currentSeconds--;
            } else {
                // With a limit of 3, counting up shows 1, 2 and 3; one second after 3 the timer
                // stops without moving further.
                if (currentSeconds >= timerLimit) {
                    stopTimer(false);
                    return;
                }
                currentSeconds++;
            }

            onTick();
            mainHandler.postDelayed(this, 1000);
        }
    };

    private void onTick() {
        // True only for countdown values 1 through 10; these drive the pulse animation.
        boolean preMode = mode == 1 && currentSeconds > 0 && currentSeconds <= 10;
        updateCounterDisplay(preMode);
        Logger.log("[TimerSpeak] TICK sec=" + currentSeconds
                + " mode=" + (mode == 0 ? "up" : "down")
                + " playing=" + SpeechService.isPlaying()
                + " preparing=" + SpeechService.isPreparing()
                + " active=" + SpeechService.isActive()
                + " completed=" + SpeechService.isCompleted()
                + " activeAgeMs=" + SpeechService.getActiveAgeMs()
                + " uptime=" + SystemClock.uptimeMillis());
        speakTick();
        updatePreload();
    }

    @Override
    public View initView() {
        activity = getActivity();
        // Inflated with no parent, so layout params on the root element of the layout are not
        // applied.
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_timer, null, false);
        initViews();
        // Must follow initViews. The setText calls inside it fire the text watchers, which read
        // the already-loaded mode and persist the values again.
        loadPreferences();
        updateModeButtons();
        updateCounterDisplay(false);
        updateInputsEnabled();
        initTitle();
        updatePreload();
        TimerDigitPreloader.ensureDigitsAsync(activity, voiceId);
        return rootView;
    }

    private void initViews() {
        upModeButton = rootView.findViewById(R.id.timer_mode_up);
        downModeButton = rootView.findViewById(R.id.timer_mode_down);
        timerInput = rootView.findViewById(R.id.timer_time_input);
        intervalInput = rootView.findViewById(R.id.timer_interval_input);
        intervalHint = rootView.findViewById(R.id.timer_interval_hint);
        counterView = rootView.findViewById(R.id.timer_counter);
        startStopButton = rootView.findViewById(R.id.timer_start_stop);

        // The length filter caps typing at three digits and maxValueFilter rejects non-digits. A
        // value of 0 gets through the filters; the watcher ignores it because it needs v > 0.
        timerInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(3),
                maxValueFilter(999)
        });
        // The filters allow 0..60, but the watcher needs at least 5. Typing "3" on the way to "30"
        // is accepted as text but ignored until "30" is reached.
        intervalInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(2),
                maxValueFilter(60)
        });

        timerInput.addTextChangedListener(new SimpleWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (running) {
                    return;
                }
                int v = parseInRange(s.toString(), 1, 999, -1);
                if (v > 0) {
                    timerLimit = v;
                    PreferenceStore.putInt(PreferenceStore.KEY_TIMER_LIMIT, timerLimit);
                    // Resets the counter to the start value of the current mode so the display
                    // matches the new limit.
                    if (mode == 1) {
                        currentSeconds = timerLimit;
                    } else {
                        currentSeconds = 0;
                    }
                    updateCounterDisplay(false);
                    updatePreload();
                }
            }
        });

        intervalInput.addTextChangedListener(new SimpleWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs before the running check, so the hint tracks the text even while the timer
                // runs.
                updateIntervalHint();
                if (running) {
                    return;
                }
                int v = parseInRange(s.toString(), 5, 60, -1);
                if (v > 0) {
                    intervalSeconds = v;
                    PreferenceStore.putInt(PreferenceStore.KEY_TIMER_INTERVAL, intervalSeconds);
                    updatePreload();
                }
            }
        });

        // Both editor actions are always consumed and only hide the keyboard.
        timerInput.setOnEditorActionListener((v, actionId, event) -> onTimerEditorAction(v, actionId, event));
        intervalInput.setOnEditorActionListener((v, actionId, event) -> onIntervalEditorAction(v, actionId, event));
        rootView.setOnTouchListener((v, event) -> onRootTouch(v, event));
        upModeButton.setOnClickListener(v -> onUpModeClick(v));
        downModeButton.setOnClickListener(v -> onDownModeClick(v));
        startStopButton.setOnClickListener(v -> onStartStopClick(v));
        ToastUtil.applyThemeBackground(startStopButton, activity);
    }

    /** Rejects edits whose resulting text is not a number up to maxValue. */
    private static InputFilter maxValueFilter(int maxValue) {
        // Builds the text as it would read after the edit. Returning null keeps the edit;
        // returning "" drops the inserted text. With a max of 60, "6" followed by a typed "1"
        // gives "61", which is rejected. An empty result is allowed so the field can be cleared.
        return (source, start, end, dest, dstart, dend) -> {
            String candidate = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            if (candidate.isEmpty()) {
                return null;
            }
            if (!candidate.matches("\\d+")) {
                return "";
            }
            try {
                if (Integer.parseInt(candidate) <= maxValue) {
                    return null;
                }
            } catch (NumberFormatException ignored) {
            }
            return "";
        };
    }

    private boolean onTimerEditorAction(TextView v, int actionId, KeyEvent event) {
        hideKeyboard();
        return true;
    }

    private boolean onIntervalEditorAction(TextView v, int actionId, KeyEvent event) {
        hideKeyboard();
        return true;
    }

    private boolean onRootTouch(View v, MotionEvent event) {
        // Reacts only on ACTION_DOWN and returns false, so the touch is not consumed and other
        // handling still runs.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideKeyboard();
        }
        return false;
    }

    private void onUpModeClick(View v) {
        setMode(0);
    }

    private void onDownModeClick(View v) {
        setMode(1);
    }

    private void onStartStopClick(View v) {
        if (running) {
            // A stop by the user passes true, which also cuts off speech in progress.
            stopTimer(true);
        } else {
            startTimer();
        }
    }

    private void loadPreferences() {
        mode = PreferenceStore.getInt(PreferenceStore.KEY_TIMER_MODE, 0);
        // Out-of-range stored values fall back to up mode, and the numbers are clamped rather than
        // rejected. A stored interval of 3 becomes 5.
        if (mode != 0 && mode != 1) {
            mode = 0;
        }
        timerLimit = clamp(PreferenceStore.getInt(PreferenceStore.KEY_TIMER_LIMIT, 10), 1, 999);
        intervalSeconds = clamp(PreferenceStore.getInt(PreferenceStore.KEY_TIMER_INTERVAL, 5), 5, 60);
        timerInput.setText(String.valueOf(timerLimit));
        intervalInput.setText(String.valueOf(intervalSeconds));
        updateIntervalHint();

        voiceId = defaultVoiceNum;
        PreferenceStore.putInt(PreferenceStore.KEY_TIMER_VOICE, voiceId);
        // The setText watchers above have already set this; repeating it covers a stored limit
        // that the watcher would not accept.
        currentSeconds = mode == 1 ? timerLimit : 0;
    }

    private void updateModeButtons() {
        boolean isUp = mode == 0;
        TextView selected = isUp ? upModeButton : downModeButton;
        TextView other = isUp ? downModeButton : upModeButton;

        // The selected button gets the theme background and white text; the other gets the plain
        // circle drawable and dimmed text.
        ToastUtil.applyThemeBackground(selected, activity);
        selected.setTextColor(0xFFFFFFFF);
        other.setBackgroundResource(R.drawable.tool_circle_btn_bg);
        other.setTextColor(ContextCompat.getColor(activity, R.color.color_4DWhite));
    }

    private void updateIntervalHint() {
        if (intervalHint == null || activity == null) {
            return;
        }
        int value = parseInRange(intervalInput != null ? intervalInput.getText().toString() : "", 5, 60, -1);
        // When the field is empty or outside 5..60, for example while "3" is being typed, the hint
        // shows the last valid interval.
        if (value < 0) {
            value = intervalSeconds;
        }
        intervalHint.setText(activity.getString(R.string.timer_interval_hint, value));
    }

    private void updatePreload() {
        if (activity == null) {
            return;
        }
        // While running, preloading starts from the live second; otherwise from the start value of
        // the mode (the limit for countdown, 0 for count-up).
        int pendingSec = running ? currentSeconds : (mode == 1 ? timerLimit : 0);
        TimerDigitPreloader.ensureAheadAsync(activity, voiceId, mode, timerLimit, intervalSeconds, pendingSec);
    }

    private void setMode(int newMode) {
        // Ignored while running, and for the mode already selected so the counter is not reset
        // needlessly.
        if (running || mode == newMode) {
            return;
        }
        mode = newMode;
        PreferenceStore.putInt(PreferenceStore.KEY_TIMER_MODE, mode);
        currentSeconds = mode == 1 ? timerLimit : 0;
        updateModeButtons();
        updateCounterDisplay(false);
        updatePreload();
    }

    /**
     * Values 1..10 are spoken as a bare number on every tick. Above 10, the number plus the suffix
     * is spoken on every intervalSeconds-th tick. A countdown from 30 with interval 5 speaks 30,
     * 25, 20 and 15, then every second from 10 to 1.
     */
    private void speakTick() {
        if (currentSeconds <= 0) {
            return;
        }

        if (currentSeconds <= 10) {
            speak(String.valueOf(currentSeconds));
            tickCount = 0;
            return;
        }

        if (tickCount % intervalSeconds == 0) {
            speak(currentSeconds + getString(R.string.timer_suffix));
        }
        tickCount++;
    }

    private void speak(String text) {
        if (activity == null || text == null || text.isEmpty()) {
            return;
        }
        // Speed is the stored speed times 1.35, capped at 2.0: a stored 1.0 gives 1.35, and 1.6
        // gives 2.0. It is set on SpeechService before each request.
        float speed = Math.min(2.0f, PreferenceStore.getSpeechSpeed() * 1.35f);
        SpeechService.setSpeechSpeed(speed);
        Logger.log("[TimerSpeak] REQUEST sec=" + currentSeconds
                + " text=" + text
                + " mode=" + (mode == 0 ? "up" : "down")
                + " playing=" + SpeechService.isPlaying()
                + " preparing=" + SpeechService.isPreparing()
                + " speed=" + speed
                + " uptime=" + SystemClock.uptimeMillis());
        // The text is formatted with the voice id as its argument; the filtered copy is passed
        // together with the formatted text.
        String voiceText = MessageFormatter.format(text, voiceId + "");
        SpeechService.speak(activity, voiceText, SpeechFilter.filter(voiceText));
    }

    private void startTimer() {
        hideKeyboard();
        // Reads the fields rather than the cached values, so text left invalid shows a toast and
        // the timer does not start.
        int limit = parseInRange(timerInput.getText().toString(), 1, 999, -1);
        if (limit < 0) {
            ToastUtil.showToast(R.string.timer_invalid_time);
            return;
        }
        int interval = parseInRange(intervalInput.getText().toString(), 5, 60, -1);
        if (interval < 0) {
            ToastUtil.showToast(R.string.timer_invalid_interval);
            return;
        }

        timerLimit = limit;
        intervalSeconds = interval;
        PreferenceStore.putInt(PreferenceStore.KEY_TIMER_LIMIT, timerLimit);
        PreferenceStore.putInt(PreferenceStore.KEY_TIMER_INTERVAL, intervalSeconds);
        // These setText calls fire the watchers while running is still false, which resets
        // currentSeconds; the assignment below must come after them.
        timerInput.setText(String.valueOf(timerLimit));
        intervalInput.setText(String.valueOf(intervalSeconds));

        // Must be set before updatePreload so that it uses the live currentSeconds.
        running = true;
        tickCount = 0;

        // Counting up starts at 1 so the first tick is spoken right away
        currentSeconds = mode == 1 ? timerLimit : 1;
        updateInputsEnabled();
        startStopButton.setText(R.string.timer_stop);
        updatePreload();
        // The first tick runs at once, so the starting value is shown and spoken right away; the
        // runnable takes over one second later.
        onTick();
        mainHandler.postDelayed(tickRunnable, 1000);
    }

    private void stopTimer(boolean stopSpeechPlayback) {
        // Safe to call repeatedly. The tick path passes false so the final utterance can finish.
        running = false;
        mainHandler.removeCallbacks(tickRunnable);
        tickCount = 0;
        resetPulse(true);

        if (stopSpeechPlayback && activity != null) {
            Logger.log("[TimerSpeak] STOP_TIMER sec=" + currentSeconds
                    + " active=" + SpeechService.isActive()
                    + " completed=" + SpeechService.isCompleted()
                    + " activeAgeMs=" + SpeechService.getActiveAgeMs());
            // Stops current playback, drops queued requests, then stops the speech service.
            SpeechService.stopPlayback();
            SpeechService.clearPending();
            SpeechService.stopSpeech(activity);
        }

        // The button can be null when this is reached during teardown, so it is checked before
        // use.
        if (startStopButton != null) {
            startStopButton.setText(R.string.timer_start);
        }
        updateInputsEnabled();
    }

    private void updateInputsEnabled() {
        boolean enabled = !running;
        upModeButton.setEnabled(enabled);
        downModeButton.setEnabled(enabled);
        timerInput.setEnabled(enabled);
        intervalInput.setEnabled(enabled);
    }

    private void updateCounterDisplay(boolean preCountdown) {
        if (counterView == null) {
            return;
        }
        counterView.setText(String.valueOf(currentSeconds));
        // Plays the pulse only in the last ten seconds of a countdown; every other update snaps
        // the scale back to 1.0.
        if (preCountdown) {
            playPulseAnimation();
        } else {
            resetPulse(true);
        }
    }

    private void playPulseAnimation() {
        // Cancels the previous pulse without resetting the scale, because the scale is set to 1.6
        // on the next lines. Each pulse shrinks from 1.6 to 1.0 over 500 ms, within one 1000 ms
        // tick.
        resetPulse(false);
        counterView.setScaleX(1.6f);
        counterView.setScaleY(1.6f);
        Animator scaleX = ObjectAnimator.ofFloat(counterView, View.SCALE_X, 1.6f, 1.0f);
        Animator scaleY = ObjectAnimator.ofFloat(counterView, View.SCALE_Y, 1.6f, 1.0f);
        DecelerateInterpolator interp = new DecelerateInterpolator();
        scaleX.setInterpolator(interp);
        scaleY.setInterpolator(interp);
        pulseAnimator = new AnimatorSet();
        pulseAnimator.setDuration(500);
        pulseAnimator.playTogether(scaleX, scaleY);
        // onAnimationEnd also runs when the set is cancelled, so an interrupted pulse leaves the
        // view at its normal size.
        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (counterView != null) {
                    counterView.setScaleX(1.0f);
                    counterView.setScaleY(1.0f);
                }
            }
        });
        pulseAnimator.start();
    }

    private void resetPulse(boolean clearScale) {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        if (clearScale && counterView != null) {
            counterView.setScaleX(1.0f);
            counterView.setScaleY(1.0f);
        }
    }

    /**
     * Null, blank, non-numeric and out-of-range text all give the fallback. With a range of 5..60,
     * " 7 " gives 7 and "4" gives -1.
     */
    private static int parseInRange(String text, int min, int max, int fallback) {
        if (text == null) {
            return fallback;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return fallback;
        }
        try {
            int value = Integer.parseInt(trimmed);
            if (value < min || value > max) {
                return fallback;
            }
            return value;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * With bounds 1..999, 0 becomes 1 and 1200 becomes 999.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void hideKeyboard() {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        // The soft keyboard is hidden only when an EditText holds focus. Focus then moves to the
        // root so the input's cursor is released.
        if (focus instanceof EditText) {
            focus.clearFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
        if (rootView != null) {
            rootView.requestFocus();
        }
    }

    private void initTitle() {
        // The title is set only inside MainActivity, and only when this fragment's tab is the
        // current one of a CommonToolsFragment parent. In any other case the title is left as it
        // is.
        if (!(activity instanceof MainActivity)) {
            return;
        }
        if (getParentFragment() instanceof CommonToolsFragment) {
            if (!((CommonToolsFragment) getParentFragment()).isCurrentTab(2)) {
                return;
            }
        }
        CommonTitle commonTitle = ((BaseActivity) activity).getCommonTitle();
        commonTitle.SetButtonsArray(new int[]{});
        commonTitle.SetButtonMenu(false);
        commonTitle.setLeftMenu(true);
        commonTitle.SetBackVisible(false);
        commonTitle.SetTitle(getString(R.string.tools_timer));
    }

    @Override
    public void onDestroyView() {
        // Stops first, since stopTimer still uses the views and activity that are cleared below.
        stopTimer(true);
        rootView = null;
        upModeButton = null;
        downModeButton = null;
        timerInput = null;
        intervalInput = null;
        intervalHint = null;
        counterView = null;
        startStopButton = null;
        activity = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The timer does not survive a pause; it must be started again after resuming.
        stopTimer(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        initTitle();
    }

    /**
     * Lets other code reapply this fragment's title, for example when its tab becomes current.
     */
    public void refreshTitleButtons() {
        initTitle();
    }

    /**
     * Empty callbacks so each watcher only overrides afterTextChanged.
     */
    private abstract static class SimpleWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
