/*
 * Builds a recording dialog in code and keeps it updated: showRecordingDialog creates the layout
 * and the dialog, setTimer, updateVoiceLevel, recording and wantToCancel change its views, and
 * dimissDialog tears it down. Every public method goes through runOnMain, so the view fields are
 * only touched on the main thread, whichever thread calls. The view fields are set together when
 * the dialog is built and cleared together when it is dismissed, so updates made while no dialog
 * exists do nothing. The IConfirm passed in receives the button clicks.
 */
package com.ixnora.ttsnote.engine.recorder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnora.ttsnote.R;

/**
 * The voice-recording dialog: a timer line, a voice level meter, a state line ("swipe out to
 * cancel" while recording, "release to cancel" in red while the finger is outside) and the
 * cancel/done buttons. Done is enabled once recording runs. The methods may be called from any
 * thread; the views are changed on the main thread.
 */
public class DialogManager {
    /** Levels shown by the meter; higher levels are shown full. */
    private static final int MAX_LEVEL = 7;

    private final Context mContext;
    /**
     * Bound to the main looper, so posted runnables reach the views on the UI thread whichever
     * thread created this object.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Dialog mDialog;
    private TextView mTimer;
    private TextView mState;
    private ProgressBar mLevel;
    private Button mDone;

    /**
     * OnConfirm comes from Done, OnCancel from the cancel button or a cancel of the dialog;
     * neither button dismisses the dialog, which is left to dimissDialog.
     */
    public interface IConfirm {
        void OnConfirm();

        void OnCancel();
    }

    public DialogManager(Context context) {
        mContext = context;
    }

    /** Shows the dialog in its "ready" state. Back acts as cancel. */
    public void showRecordingDialog(final IConfirm confirm) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A dialog still showing is dismissed before the field is replaced, so repeated
                // calls leave only one on screen.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // Sizes are dp turned into pixels; 20 dp pads the edges and half of it spaces the
                // meter and the state line.
                int pad = dp(20);
                LinearLayout layout = new LinearLayout(mContext);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
                layout.setPadding(pad, pad, pad, pad / 2);

                mTimer = new TextView(mContext);
                mTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                mTimer.setGravity(Gravity.CENTER);
                layout.addView(mTimer);

                mLevel = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
                // The meter runs 0..MAX_LEVEL and starts empty; updateVoiceLevel later keeps it at
                // 1 or more.
                mLevel.setMax(MAX_LEVEL);
                mLevel.setProgress(0);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(220), dp(16));
                lp.topMargin = pad / 2;
                layout.addView(mLevel, lp);

                mState = new TextView(mContext);
                mState.setGravity(Gravity.CENTER);
                mState.setPadding(0, pad / 2, 0, pad / 2);
                mState.setText(R.string.recorder_ready);
                layout.addView(mState);

                LinearLayout buttons = new LinearLayout(mContext);
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                Button cancel = new Button(mContext);
                cancel.setText(R.string.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirm.OnCancel();
                    }
                });
                buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                mDone = new Button(mContext);
                mDone.setText(R.string.recorder_done);
                // Stays disabled until showState runs, so the user cannot finish before recording
                // has started.
                mDone.setEnabled(false);
                mDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirm.OnConfirm();
                    }
                });
                buttons.addView(mDone, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                layout.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                mDialog = new Dialog(mContext);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setContentView(layout);
                // Outside touches are ignored; Back still cancels and reaches confirm.OnCancel
                // through the listener below.
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        confirm.OnCancel();
                    }
                });
                mDialog.show();
            }
        });
    }

    public void setTimer(final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mTimer != null) {
                    mTimer.setText(text);
                }
            }
        });
    }

    /** Shows a level from 1 to MAX_LEVEL; values outside are clamped. */
    public void updateVoiceLevel(final int level) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mLevel != null) {
                    // Level 0 or below shows one step; 12 shows the full bar of 7.
                    mLevel.setProgress(Math.max(1, Math.min(MAX_LEVEL, level)));
                }
            }
        });
    }

    public void recording() {
        showState(R.string.recorder_recording, false);
    }

    public void wantToCancel() {
        showState(R.string.recorder_want_to_cancel, true);
    }

    public void dimissDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    mDialog.dismiss();
                    // With every view field cleared, later updates do nothing until the next
                    // showRecordingDialog.
                    mDialog = null;
                    mTimer = null;
                    mState = null;
                    mLevel = null;
                    mDone = null;
                }
            }
        });
    }

    /** Shows a recording state; from here on Done can finish the recording. */
    private void showState(final int textId, final boolean warn) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // mTimer and mDone are set and cleared together with mState, so checking mState
                // covers them too.
                if (mState != null) {
                    mState.setText(textId);
                    // Non-warning states take the timer's colour, which undoes the red left by an
                    // earlier wantToCancel.
                    mState.setTextColor(warn ? Color.RED : mTimer.getCurrentTextColor());
                    mDone.setEnabled(true);
                }
            }
        });
    }

    private void runOnMain(Runnable r) {
        // Off the main thread the runnable is posted and runs later, in posting order; on it, it
        // runs at once and can overtake updates still queued from a worker.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mHandler.post(r);
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: dp(20) at density 2.625 is 52.5 + 0.5 = 53.0, giving 53; at
        // density 1.5 it gives 30.
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
