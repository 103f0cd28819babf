/*
 * Drives a countdown-then-record session: StartLameRecord shows a dialog and counts down three
 * seconds on the main-thread handler before starting a LameRecorder that writes to the given path.
 * Once recording is prepared, a background thread adds 0.1 s to mTime every 100 ms and posts level
 * updates back to the handler until the time limit passes or isRecording is cleared. Every state
 * change (prepared, level tick, stop, dismiss) funnels through mStateHandler, so the dialog and
 * the recorders are touched from the main looper. Confirming in the dialog, or running past the
 * limit, reports the elapsed seconds and file path to the listener. Cancelling discards the
 * session, and reset() returns all flags to their idle values.
 */
package com.ixnora.ttsnote.engine.recorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.utils.ScreenUtils;
import com.sp.ispeecher.Audio.LameRecorder;

import java.io.File;
import java.io.IOException;

public class AudioRecorder implements AudioManager.AudioStageListener{
	Context mContext;
	private static final int DISTANCE_Y_CANCEL = 50;
	
	private static final int STATE_NORMAL = 1;
	private static final int STATE_RECORDING = 2;
	
	private final DialogManager mDialogManager;
	private final AudioManager mAudioManager;
	/**
	 * With the value 0, the check in showRemainedTime passes only once the truncated remaining
	 * time is negative.
	 */
	private final int mRemainedTime = 0;//剩余时间低于该值时震动提醒

	private int mCurrentState = STATE_NORMAL;
	private static final int STATE_WANT_TO_CANCEL = 3;
	
	/**
	 * Set after the first vibration so doShock runs at most once per session; reset() clears it.
	 */
	boolean isShcok;

	private boolean isRecording = false;
	private float mTime = 0;
	private boolean isOverTime = false;
	private int mMaxRecordTime = 60;

	private boolean mLame = false;

	

	private AudioFinishRecorderListener mListener;

	private boolean mHasRecordPromission = true;

	/**
	 * Cleared when a recorder starts and set again by a helper thread one second later, so a
	 * second start within that second is skipped.
	 */
	private boolean canRecord = true;
	public boolean isHasRecordPromission() {
		return mHasRecordPromission;
	}

	public void setHasRecordPromission(boolean mHasRecordPromission) {
		this.mHasRecordPromission = mHasRecordPromission;
	}

	private LameRecorder mLameRec = null;
	private boolean mReady;
	private String mAudioPath = null;
	
	public AudioRecorder(Context context) {
		this(context, null);
	}

	public AudioRecorder(Context context, AttributeSet attrs) {

		mContext = context;
		mDialogManager = new DialogManager(context);
		// The shared AudioManager is bound to the app's record directory, and this object is
		// registered for its prepared and failure callbacks.
		mAudioManager = AudioManager.getInstance(CommonTools.getAppRecordDir(this.mContext).toString());
		mAudioManager.setOnAudioStageListener(this);
	}

	public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
		mListener = listener;
	}

	public boolean isInEditMode() {
		return true;
	}

	private static final int MSG_AUDIO_PREPARED = 0x110;
	private static final int MSG_VOICE_CHANGE = 0x111;
	private static final int MSG_DIALOG_DIMISS = 0x112;
	private static final int MSG_VOICE_STOP = 4;
	/*
	 * 主线程Handler初始化： 注意这里的参数，必须指定一个Looper。
	 */
	private final Handler mStateHandler = new Handler(Looper.getMainLooper()) { // 设定了主线程的消息循环对象为参数
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUDIO_PREPARED:
				isRecording = true;
				new Thread(mGetVoiceLevelRunnable).start();
				break;
			case MSG_VOICE_CHANGE:
				showRemainedTime();
				int voicelevel = 0;
				if (mLame) {
					// Scales the LAME volume onto the 1–7 range the dialog shows: a volume of 1000
					// gives 7000/2000 = 3, plus 1, so level 4.
					voicelevel = (int)((mLameRec.getVolume() * 7) / 2000) + 1;
				} else {
					voicelevel = mAudioManager.getVoiceLevel(7);
				}
				mDialogManager.updateVoiceLevel(voicelevel);

				break;
			case MSG_VOICE_STOP:
				isOverTime = true;
				mDialogManager.dimissDialog();
				if (mLame) {
					mLameRec.stop();
				} else {
					// The path is read before release(), and the listener receives it together
					// with mTime.
					mAudioPath = mAudioManager.getCurrentFilePath();
					mAudioManager.release();
				}
				if (mListener != null) {
					mListener.onFinished(mTime, mAudioPath);
				}
				reset();//正常录制结束
				break;
			case MSG_DIALOG_DIMISS:
				mDialogManager.dimissDialog();
				reset();//有取消事件引发的
				break;
			}
		};
	};

	/**
	 * 提醒剩余时间
	 */
	private void showRemainedTime() {
		// The cast truncates toward zero: mTime 59.95 with a limit of 60 gives 0.
		int remain = (int) (mMaxRecordTime - mTime);
		if(remain<mRemainedTime&&!isShcok){
			
			isShcok=true;
			doShock();
		}
	}
	private Vibrator vibrator;
    /**
     * 震动提醒剩余的录音时间
     */
    private void doShock() {
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // The array alternates wait and vibrate durations in milliseconds, starting with a wait.
        long[] pattern = {100, 400, 100, 400}; // 停止 开启 停止 开启
        vibrator.vibrate(pattern, -1);           //-1 表示不重复
    }
	@Override
	public void wellPrepared() {
		mStateHandler.sendEmptyMessage(MSG_AUDIO_PREPARED);
	}

	public interface AudioFinishRecorderListener {
		void onFinished(float seconds, String filePath);
	}

	private final Runnable mGetVoiceLevelRunnable = new Runnable() {
		@Override
		public void run() {
			// Loops until reset() or OnFail clears isRecording. mTime is written here and read on
			// the main thread.
			while (isRecording) {
				try {
					// The limit is checked before sleeping, so the stop message is sent on the
					// first pass after mTime exceeds mMaxRecordTime.
					if (mTime>mMaxRecordTime) {
						mStateHandler.sendEmptyMessage(MSG_VOICE_STOP);
						return;
					}
					Thread.sleep(100);
					mTime += 0.1f;
					mStateHandler.sendEmptyMessage(MSG_VOICE_CHANGE);
					mDialogManager.setTimer((int) mTime + "/" + mMaxRecordTime + " 秒");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// isRecording 置为 false 后，这个线程也就结束了
	};

	public void StartLameRecord(String PcmFile) {
		mAudioPath = PcmFile;
		// The path and the countdown are overwritten before the isRecording guard below, even when
		// the call then returns early.
		mCountDownValue = 3;
		if (isRecording)
			return;
		mDialogManager.showRecordingDialog(mConfirm);
		mDialogManager.setTimer("马上开始 : " + mCountDownValue);
		// 倒计时结束后开始录音
		mStateHandler.postDelayed(mCountDownR, 1000);

	}

	/**
	 * Only ACTION_MOVE during recording is handled; the method returns true for every event.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			if (isRecording) {
				// 根据x，y的坐标判断是否想要取消
				if (wantToCancel(x, y)) {
					// 一会承认滑动，记住此时的想法是想取消的
					changeState(STATE_WANT_TO_CANCEL);
				} else if(!isOverTime) {
					// 未超时则恢复录音状态
					changeState(STATE_RECORDING);
				}
			}
			break;
		default:
			break;
		}

		return true;
	}

	private int mCountDownValue = 0;
	private Runnable mCountDownR = new Runnable() {
		@Override
		public void run() {
			// Starting from 3, this shows 2 after one second and 1 after two; at three seconds the
			// value reaches 0 and recording begins.
			mCountDownValue--;

			if (mCountDownValue > 0) {
				mDialogManager.setTimer("马上开始 : " + mCountDownValue);
				mStateHandler.postDelayed(this, 1000);
			} else {
				

				// Set before the permission check, so the state change below still updates the
				// dialog when no recorder is started.
				isRecording = true;
				CommonTools.PrepareDir(mAudioPath);
				if (isHasRecordPromission() && isCanRecord()) {
					setCanRecord(false);
					mReady = true;
					mLameRec = new LameRecorder(new File(mAudioPath));
					try {
						mLameRec.start();
						mLame = true;
						// mLame is set only after start() succeeds, so the stop paths pick the
						// LAME recorder only when it is actually running.
						mStateHandler.sendEmptyMessage(MSG_AUDIO_PREPARED);
					} catch (IOException e) {
						e.printStackTrace();
						mStateHandler.sendEmptyMessage(MSG_DIALOG_DIMISS);
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							setCanRecord(true);
						}
					}).start();
				}
				changeState(STATE_RECORDING);
			}
		}
	};

	/*
	 * 重置录音状态
	 */
	private void reset() {
		isRecording = false;
		changeState(STATE_NORMAL);
		mReady = false;
		mTime = 0;
		isOverTime = false;
		isShcok=false;
		mLame = false;
	}
	
	private boolean wantToCancel(int x, int y) {
		// 手指移出屏幕宽度范围
		if (x < 0 || x > ScreenUtils.getScreenWidth(mContext)) {
			return true;
		}
		// 手指移出屏幕高度范围
		if (y < -DISTANCE_Y_CANCEL || y > ScreenUtils.getScreenHeight(mContext) + DISTANCE_Y_CANCEL) {
			return true;
		}
		return false;
	}

	private void changeState(int state) {
		// Repeated requests for the current state are ignored, and STATE_NORMAL only records the
		// state without touching the dialog.
		if (mCurrentState != state) {
			mCurrentState = state;
			switch (state) {
			case STATE_RECORDING:
				// 如果可以录音
				if (isRecording) {
					mDialogManager.recording();
				}
				break;
			case STATE_WANT_TO_CANCEL:
				mDialogManager.wantToCancel();
				break;
			}
		}
	}

	public boolean isCanRecord() {
		return canRecord;
	}
	public void setCanRecord(boolean canRecord) {
		this.canRecord = canRecord;
	}
	
	private final DialogManager.IConfirm mConfirm = new DialogManager.IConfirm() {
		@Override
		public void OnConfirm() {
			mStateHandler.sendEmptyMessage(MSG_VOICE_STOP);
		}

		@Override
		public void OnCancel() {
			// Removes a pending countdown step so recording cannot start after the dialog is
			// cancelled.
			if (mCountDownValue != 0)
				mStateHandler.removeCallbacks(mCountDownR);
			if (mLame) {
				mLameRec.stop();
			} else {
				mAudioManager.cancel();
			}
			mStateHandler.sendEmptyMessage(MSG_DIALOG_DIMISS);

		}
	};

	@Override
	public void OnFail() {
		// Clearing the flag ends the level-polling loop on its next check.
		isRecording = false;
	}

}
