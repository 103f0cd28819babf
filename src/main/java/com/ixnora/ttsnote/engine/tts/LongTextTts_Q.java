/*
 * Keeps one shared text-to-speech session for reading notes aloud, built around a
 * LongTextTtsController. The first getInstance(Context) call runs Init, which registers a receiver
 * for network, wired-headset and Bluetooth A2DP broadcasts, requests audio focus and configures
 * the controller. start checks storage permission and headphone mode, then hands the text to the
 * controller along with an exception handler and a player callback. Those callbacks, the focus
 * listener and the receiver update mPlayState, mLock and mHeadsetPluged, and send stop, progress
 * and export events to the single TtsCallback, always with mPosition. unInit undoes Init; the
 * playback methods need Init to have run and unInit not to have run yet.
 */
package com.ixnora.ttsnote.engine.tts;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.TtsNoteApplication;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.recorder.PermissionHelper;
import com.tencent.qcloudtts.VoiceLanguage;
import com.tencent.qcloudtts.VoiceSpeed;
import com.tencent.qcloudtts.VoiceType;
import com.tencent.qcloudtts.exception.TtsException;
import com.tencent.qcloudtts.exception.TtsNotInitializedException;
import com.tencent.utils.NetworkUtils;
import com.tencent.utils.PermissionHandler;

import java.io.File;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * Only one instance is kept in the static field, so a later getInstance(Context) call ignores the
 * context it is given.
 */
public class LongTextTts_Q {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String TAG = "LongTextTtsActivity";

    private static LongTextTts_Q instance;
    private EditText tv_test_tts;
    private OkHttpClient httpClient;
    private File cacheDir;
    private NetWorkChangReceiver netWorkChangReceiver;
    private LongTextTtsController mTtsController;
    private Context mContext;
    /**
     * Note position from the latest start call; every onTtsStop report, from any source, carries
     * this value.
     */
    private int mPosition;
    private int nStartIndex;
    private int nPlayIndex;
    private final int count = 0;
    private final int tts_speed = VoiceSpeed.VOICE_SPEED_NORMAL.getNum();
    private final int tts_voice = VoiceType.VOICE_TYPE_Zhi_Ling.getNum();
    private final int tts_language = VoiceLanguage.VOICE_LANGUAGE_CHINESE.getNum();
    private TtsCallback mCallback;
    private String TotalString;
    /**
     * Guards unInit so the receiver is unregistered only once for each registration.
     */
    private boolean isRegistered = false;
    private final boolean mUserStop = false;
    /**
     * Stays -1 until SetNextPosition is called; this class only stores it for callers.
     */
    private int mNextPosition = -1;
    /**
     * Set to true by the player callbacks just before they report a stop or an end; otherwise it
     * changes only through SetLock.
     */
    private boolean mLock = false;

    /**
     * Starts from CommonTools.isBTConnected in Init, then follows the headset-plug and A2DP
     * broadcasts; start checks it when headphone mode is on.
     */
    private boolean mHeadsetPluged = false;
    /**
     * Written as 10 by start, 11 on play start, 12 by the request-exception handler and 13 on stop
     * or end; SetPlayState can also set any value.
     */
    private int mPlayState = 0;

    private static final String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Creates the instance lazily and calls Init with the first caller's context; later calls
     * return that same object without running Init again.
     */
    public static LongTextTts_Q getInstance(Context context) {
        if (instance == null) {
            instance = new LongTextTts_Q();
            instance.Init(context);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static LongTextTts_Q getInstance() {
        return instance;
    }

    /**
     * Returns false only while mPlayState is 12, which the request-exception handler sets; every
     * other value, including the initial 0 and the stop value 13, counts as playing.
     */
    public boolean isPlaying() {
        if (mPlayState == 12)
            return false;
        return true;
    }

    public void SetLock(boolean lock) {
        mLock = lock;
    }

    /**
     * Handles two state codes from callers: 27 shows the balance_not_enough toast and hides the
     * progress dialog, 23 only hides the dialog, and any other value is ignored.
     */
    public void HandleState(Activity activity, int state) {
        if (state == 27) {
            CommonTools.showToast(TtsNoteApplication.APP_CONTEXT.getText(R.string.balance_not_enough));
            CommonTools.HideProgressDialog(activity);
        } else if (state == 23) {
            CommonTools.HideProgressDialog(activity);
        }
    }

    public boolean GetLock() {
        return mLock;
    }

    public void SetNextPosition(int pos) {
        mNextPosition = pos;
    }

    public int GetNextPosition() {
        return mNextPosition;
    }

    public int GetNotePosition() {
        return mPosition;
    }

    public void Init(Context context) {
        mContext = context;
        netWorkChangReceiver = new NetWorkChangReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        // Registered on the same context that is stored in mContext, which unInit later uses to
        // unregister it.
        context.registerReceiver(netWorkChangReceiver, filter);
        isRegistered = true;

        mTtsController = new LongTextTtsController();
        mTtsController.init(context,
                0L,
                "YOUR_SECRET_ID",
                "YOUR_SECRET_KEY");
        // Builds the focus listener and requests focus once; start and abandonAudioFocus reuse
        // this same listener.
        requestAudioFocus(mTtsController);
        if (mTtsController == null) {
            return;
        }
        mTtsController.setVoiceSpeed(tts_speed);
        mTtsController.setVoiceType(tts_voice);
        mTtsController.setVoiceLanguage(tts_language);
        mTtsController.setProjectId(0L);
        mHeadsetPluged = CommonTools.isBTConnected(mContext);

    }

    /**
     * Uses mContext from Init and ignores its context argument. The static instance is kept, so
     * getInstance(Context) will not run Init again; Init must be called directly before Pause,
     * Resume, Stop or start are used again.
     */
    public void unInit(Context context) {

        if (isRegistered) {
            mContext.unregisterReceiver(netWorkChangReceiver);
            isRegistered = false;
        }

        if (mTtsController != null) {
            // Stops with type 22, the same code the focus-loss listener passes.
            mTtsController.stop(22);
            mTtsController = null;
        }

        abandonAudioFocus();
    }

    /**
     * 暂停播放
     */
    public void Pause() {
        mTtsController.pause();
    }

    /**
     * 恢复播放
     */
    public void Resume() {
        mTtsController.resume();
    }

    /**
     * 停止播放
     */
    public void Stop(int nType) {
        mTtsController.stop(nType);
    }

    public void SetCallback(TtsCallback callback) {
        mCallback = callback;
    }

    public void SetPlayState(int nState) {
        mPlayState = nState;
    }

    public int GetPlayState() {
        return mPlayState;
    }

    /**
     * Returns false when permissionHelper.CheckAndRequest returns true, or when headphone mode
     * blocks playback. Otherwise it returns true, even if the controller throws
     * TtsNotInitializedException, which is only logged. The context is cast to Activity, so it
     * must be one.
     */
    public boolean start(Context context, String str, final int position, boolean bForceToPlay) {
        try {
            // Check permission at runtime
            PermissionHelper permissionHelper = new PermissionHelper((Activity) context);
            if (permissionHelper.CheckAndRequest(context, CommonTools.getStoragePermissionString()))
                return false;

            CommonTools.Log("start audio,position = " + position + ",ttsText =" + str, 6);
            // Headphone mode is the preference value "1"; bForceToPlay skips this check and is
            // also passed on to startTts.
            if (PrefsHelper.getInstance().GetHeadphoneMode().equals("1") && mHeadsetPluged == false && !bForceToPlay) {
                CommonTools.showToast("已选中耳机模式，但未检测到耳机，如需继续播放，请在设置中取消耳机模式");
                return false;
            }
            // Sets state 10 before startTts, so isPlaying already reports true while the first
            // audio is being fetched.
            SetPlayState(10);
            mPosition = position;
            AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Focus is requested again on every start with the listener from Init; the null check
            // covers a listener that has not been built.
            if (manager != null && listener != null)
                manager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // The callback logs the captured position but reports mPosition, which a later start
            // call may already have changed.
            mTtsController.startTts(str, bForceToPlay, mTtsExceptionHandler, new QCloudPlayerCallback() {
                @Override
                public void onTTSPlayStart(int nResult) {
                    CommonTools.Log("onPlayStart");
                    mPlayState = 11;
                }

                @Override
                public void onTTSPlayWait() {
                    CommonTools.Log("onPlayWait");
                }

                @Override
                public void onTTSPlayResume() {
                    CommonTools.Log("onPlayResume");
                }

                @Override
                public void onTTSPlayNext(int i) {
                    CommonTools.Log("onPlayNext", 2);
                }

                @Override
                public void onTTSPlayStop(int nType) {
                    CommonTools.Log("onPlayStop");
                    mPlayState = 13;
                    if (mCallback != null) {
                        // Sets the lock before calling the callback, so code run from onTtsStop
                        // already sees it as true.
                        mLock = true;
                        CommonTools.Log("stop audio,position = " + position + ",nState =" + nType);
                        mCallback.onTtsStop(nType, mPosition);
                    }

                }

                /**
                 * 播放结束
                 */
                @Override
                public void onTTSPlayEnd() {
                    CommonTools.Log("onPlayEnd");
                    mPlayState = 13;
                    if (mCallback != null) {
                        mLock = true;
                        CommonTools.Log("stop audio,position = " + position);
                        // A natural end is reported as stop type 0; onTTSPlayStop passes on
                        // whatever type the controller gives.
                        mCallback.onTtsStop(0, mPosition);
                    }
                }

                @Override
                public void onTTSExportEnd() {
                    if (mCallback != null) {
                        mCallback.onTTSExportEnd();
                    }
                }

                @Override
                public void onTTSExportProcess(String audiofilepath, int audiodata) {
                    if (mCallback != null) {
                        mCallback.onTTSExportProcess(audiofilepath, audiodata);
                    }
                }

                /**
                 * 播放进度回调
                 */
                @Override
                public void onTTSPlayProgress(String UnionID, String text, int length) {
                    CommonTools.Log("onTTSPlayProgress" + text + length, 2);
                    if (mCallback != null) {
                        mCallback.onTTSPlayProgress(UnionID, text, length);
                    }
                }
            });
        } catch (TtsNotInitializedException e) {
            CommonTools.Log("TtsNotInitializedException e:" + e.getMessage());
        }
        return true;
    }


    /**
     * On a failed request it sets state 12 (the one value for which isPlaying reports false),
     * pauses the controller instead of stopping it, and reports stop type 2. Then it shows the
     * error message with the UnionID. getErrMsg must return a non-null message, because compareTo
     * is called on it.
     */
    private final TtsExceptionHandler mTtsExceptionHandler = new TtsExceptionHandler() {
        @Override
        public void onRequestException(String UnionID, TtsException ttsException) {
            CommonTools.Log("tts onRequestException :" + ttsException.getMessage());

            mPlayState = 12;
            mTtsController.pause();
            if (mCallback != null) {
                mCallback.onTtsStop(2, mPosition);
            }
            String errmsg = ttsException.getErrMsg();
            // An exact, case-sensitive match; any other message is shown as received.
            if (errmsg.compareTo("Text too long") == 0) {
                errmsg = "以下段落太长,请编辑一下吧：\n";
            }
            CommonTools.showToast(errmsg + "\n" + UnionID);

        }
    };

    /**
     * Null until requestAudioFocus runs during Init.
     */
    private AudioManager.OnAudioFocusChangeListener listener;

    /**
     * Only a lasting AUDIOFOCUS_LOSS stops the controller (type 22) and reports stop type 3. Gain,
     * transient loss and ducking do nothing, so playback keeps going through them.
     */
    private void requestAudioFocus(final LongTextTtsController control) {
        listener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN://获得焦点
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS://失去焦点
                    {
                        mTtsController.stop(22);
                        if (mCallback != null)
                            mCallback.onTtsStop(3, mPosition);
                    }
                    break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT://短暂请求焦点
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK://短暂请求焦点，并且可以通过降低音量来发声
                        break;
                    default:
                        break;
                }
            }
        };
        AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (manager != null)
            manager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonAudioFocus() {
        AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (manager != null)
            manager.abandonAudioFocus(listener);
    }

    /**
     * Passes straight to the controller, so Init must have run.
     */
    public List<String> GetExportList() {
        return mTtsController.GetExportList();
    }

    /**
     * A CONNECTIVITY_ACTION whose NetworkInfo is not both connected and available pauses the
     * controller and reports stop type 4; a connection is only logged. Headset-plug and A2DP
     * broadcasts only update mHeadsetPluged. The two Wi-Fi actions registered in Init match no
     * branch, so only networkType is computed for them.
     */
    public class NetWorkChangReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String networkType = NetworkUtils.getNetworkTypeDesc(context);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    if (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()) {
                        //WIFI or MOBIL
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            CommonTools.Log(networkType + "连上");
                        }
                    } else {
                        if (mTtsController != null) {
                            mTtsController.pause();
                            if (mCallback != null)
                                mCallback.onTtsStop(4, mPosition);
                        }
                        CommonTools.Log(networkType + "断开");
                    }
                }

            } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // A missing "state" extra reads as 0 and counts as unplugged; values other than 0
                // and 1 leave the flag unchanged.
                if (intent.getIntExtra("state", 0) == 0) {
                    mHeadsetPluged = false;
                    CommonTools.Log("耳机被拔出", 6);
                } else if (intent.getIntExtra("state", 0) == 1) {
                    mHeadsetPluged = true;
                    CommonTools.Log("耳机被插入", 6);
                }
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
                // Only CONNECTED and DISCONNECTED change the flag; intermediate states and the -1
                // default leave it as it was.
                switch (state) {
                    case BluetoothProfile.STATE_CONNECTED:
                        mHeadsetPluged = true;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        mHeadsetPluged = false;
                        break;
                }
            }
        }
    }

    private final PermissionHandler mPermissionHandler = new PermissionHandler((Activity) mContext) {
        @Override
        protected String[] onGetPermissions() {

            return new String[] {
                CommonTools.getStoragePermissionString(),
                Manifest.permission.INTERNET,
            };
        }

        @Override
        protected void onPreRequestPermissions(String[] permission) {
        }

        @Override
        protected void onPermissionsDecline(String[] permission) {
        }


        @Override
        protected void onAllPermissionGranted() {
        }
    };


}
