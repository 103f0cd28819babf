/*
 * Wraps a long-text speech synthesis controller in a single shared instance that reads one note at
 * a time and reports results through a TtsCallback. The first getInstance(Context) builds it: Init
 * registers a receiver for connectivity, wired headset and Bluetooth A2DP changes, creates the
 * controller, requests audio focus and sets speed, voice and language. start checks storage
 * permission and headphone mode, then hands text to the controller with a player callback that
 * updates the play state and forwards stop reasons with the note position. The receiver, focus
 * listener and exception handler share mPlayState, mPosition, mHeadsetPluged and mCallback with
 * start. unInit undoes Init and clears the instance so the next getInstance(Context) builds a new
 * one.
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
import android.widget.Toast;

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

public class LongTextTts {
    private static final String TAG = "LongTextTtsActivity";
    private static LongTextTts instance = null;

    private LongTextTtsController mTtsController;
    private EditText tv_test_tts;
    private String TotalString;
    private int nStartIndex;

    private int nPlayIndex;
    private int count = 0;
    //合成语音语速
    private int tts_speed = VoiceSpeed.VOICE_SPEED_NORMAL.getNum();
    private int tts_voice = VoiceType.VOICE_TYPE_Zhi_Ling.getNum();
    private int tts_language = VoiceLanguage.VOICE_LANGUAGE_CHINESE.getNum();
    private NetWorkChangReceiver netWorkChangReceiver;
    private boolean isRegistered = false;  //broad receiver has been registered or not
    private OkHttpClient httpClient;
    private File cacheDir;
    private boolean mUserStop = false;
    /**
     * Any nonzero state counts here, so the stopped state 1 also returns true, not only states 2
     * and 3.
     */
    public  boolean isPlaying() {
        return mPlayState != 0;
    }

    /**
     * The player callback sets the lock to true just before it reports a stop or an end; callers
     * read it with GetLock and can release it here.
     */
    public void SetLock(boolean lock) {
        mLock = lock;
    }
    /**
     * Only codes 3 and 2 hide the progress dialog, and only code 3 also shows the low-balance
     * message; any other code does nothing.
     */
    public void HandleState(Activity activity,int nCode){
        if(nCode == 3){ //余额不足
            Toast.makeText(activity, TtsNoteApplication.APP_CONTEXT.getText(R.string.balance_not_enough), Toast.LENGTH_LONG).show();
            CommonTools.HideProgressDialog(activity);
        }else  if(nCode == 2) {
            CommonTools.HideProgressDialog(activity);
        }
    }

    public boolean GetLock() {
        return mLock;
    }

    /**
     * Starts at -1 and is only stored and returned here; no method in this class acts on it.
     */
    public void SetNextPosition(int nPosition) {
        mNextPosition = nPosition;
    }
    public int GetNextPosition(){
        return mNextPosition;
    }

    /**
     * Set by start and sent with every onTtsStop, so it names the note the stop refers to.
     */
    public int GetNotePosition() {
        return mPosition;
    }

    /**
     * Receives the actions registered in Init; it pauses playback on network loss and keeps
     * mHeadsetPluged current for the headphone-mode check in start.
     */
    public class NetWorkChangReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Computed once up front and used only in the log lines.
            String netInfoStr = NetworkUtils.getNetworkTypeDesc(context);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    // A reconnect is only logged and playback is not resumed. Any other non-null
                    // state pauses the controller and reports reason 4 when playing with no network left.
                    if (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()) {
                        if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI || networkInfo.getType()==ConnectivityManager.TYPE_MOBILE) {
                            CommonTools.Log(netInfoStr + "连上");
                        }
                    } else {
                        // States 2 and 3 cover both a start still waiting for audio and active
                        // playback. EXTRA_NO_CONNECTIVITY is true only when no network remains, so
                        // a move from Wi-Fi to mobile data does not pause.
                        if (mTtsController != null && mPlayState >= 2
                                && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                            mTtsController.pause();
                            if(mCallback!=null)
                                mCallback.onTtsStop(4,mPosition);
                        }
                        CommonTools.Log(netInfoStr + "断开");
                    }
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // On unplug the flag falls back to the Bluetooth status, so a connected A2DP
                // device still counts as headphones.
                if(intent.getIntExtra("state", 0) == 0){
                    mHeadsetPluged = CommonTools.isBTConnected();
                    CommonTools.Log("耳机被拔出",6);
                }else if(intent.getIntExtra("state", 0) == 1){
                    mHeadsetPluged = true;
                    CommonTools.Log("耳机被插入",6);
                }
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                //蓝牙连接状态的改变
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                // Connecting and disconnecting states match no case and leave the flag unchanged.
                switch (state) {
                    case BluetoothA2dp.STATE_CONNECTED:
                        mHeadsetPluged = true;
                        break;
                    case BluetoothA2dp.STATE_DISCONNECTED:
                        mHeadsetPluged = false;
                        break;
                }
            }
        }
    }
    private TtsCallback mCallback;
    private boolean mLock = false;
    private int mPosition;
    private int mNextPosition = -1;
    private Context mContext;
    private boolean mHeadsetPluged = false;

    /**
     * 0 after construction or a request error, 2 once start hands off text, 3 after the player
     * reports it has started, 1 after a stop or an end.
     */
    private int mPlayState = 0;

    public void SetPlayState(int nState) {
        mPlayState = nState;
    }
    public int GetPlayState() {
        return mPlayState;
    }

    /**
     * On a request error it resets the state to 0, pauses the controller and reports reason 2
     * before it shows a toast. The toast holds the error text, or an edit prompt when the text is
     * exactly "Text too long", followed by the request id.
     */
    private final TtsExceptionHandler mTtsExceptionHandler = new TtsExceptionHandler() {
        @Override
        public void onRequestException(String requestId, TtsException e) {
            CommonTools.Log("tts onRequestException :" + e.getMessage());
            mPlayState = 0;
            mTtsController.pause();
            if (mCallback != null) {
                mCallback.onTtsStop(2,mPosition);
            }
            String errMessage = e.getErrMsg();
            if(errMessage.compareTo("Text too long") ==0 )
                errMessage = "以下段落太长,请编辑一下吧：\n";
            Toast.makeText(mContext, errMessage + "\n" + requestId, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Lazily creates and initialises the instance; later calls return it and ignore the context
     * argument.
     */
    public static LongTextTts getInstance(Context context) {
        if(instance == null) {
            instance = new LongTextTts();
            instance.Init(context);
        }
        return instance;
    }


    /**
     * Returns null before the first getInstance(Context) call and after unInit.
     */
    public static LongTextTts getInstance() {
        return instance;
    }

    public void Init(Context context) {
        // Assigned first because requestAudioFocus below gets the audio service through mContext.
        mContext = context;
        netWorkChangReceiver = new NetWorkChangReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

        context.registerReceiver(netWorkChangReceiver, intentFilter);
        // Lets unInit unregister the receiver only once, even if it is called twice.
        isRegistered = true;

        mTtsController = new LongTextTtsController();
        long projectId = 0L;
        String secretId = "YOUR_SECRET_ID";
        String secretKey = "YOUR_SECRET_KEY";
        mTtsController.init(context,projectId, secretId, secretKey);
        // The controller must exist before this call, because a later focus loss calls stop on it.
        requestAudioFocus(mTtsController);

        if (mTtsController == null) {
            return;
        }
        mTtsController.setVoiceSpeed(tts_speed);
        mTtsController.setVoiceType(tts_voice);
        mTtsController.setVoiceLanguage(tts_language);
        mTtsController.setProjectId(0);

        // Seeds the flag from Bluetooth only; after this the receiver keeps it current.
        if(CommonTools.isBTConnected())
            mHeadsetPluged = true;
        else
            mHeadsetPluged = false;
    }

    /**
     * Releases what Init acquired in reverse order. Pause, Resume, Stop, start and GetExportList
     * dereference the controller, so they must not be called on this object after it is nulled
     * here.
     */
    public void unInit(Context context) {
        if(isRegistered) {
            context.unregisterReceiver(netWorkChangReceiver);
            isRegistered = false;
        }
        if (mTtsController != null) {
            mTtsController.stop(1);
            mTtsController = null;
        }

        abandonAudioFocus();
        // Clears the shared instance so the next getInstance(Context) builds and registers a new
        // one.
        instance = null;
    }

    /**
     * Pause, Resume and Stop pass straight to the controller and need Init to have run.
     */
    public void Pause() {
        mTtsController.pause();
    }

    public void Resume() {
        mTtsController.resume();
    }
    public void Stop(int nState) {
        mTtsController.stop(nState);
    }
    public void SetCallback(TtsCallback mTtsCallback) {
        mCallback =  mTtsCallback;
    }

    /**
     * Returns false when the permission helper reports true or headphone mode blocks playback, and
     * true otherwise. It also returns true when TtsNotInitializedException is caught and only
     * logged. The test flag skips the headphone check and is passed on to the controller.
     */
    public boolean start(Context context,String ttsText,int position,boolean test){
        try {
        PermissionHelper permissionHelper = new PermissionHelper(context);
            if (permissionHelper.RequestPermissionOnce(context, "存储权限",
                    mContext.getResources().getString(R.string.request_storage_permission_for_audio), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                return false;

            CommonTools.Log("start audio,position = " + position + ",ttsText =" + ttsText,6);
            // Headphone mode "1" with no wired or Bluetooth headset detected refuses to play,
            // unless this is a test start.
            if(PrefsHelper.getInstance().GetHeadphoneMode().equals("1") && mHeadsetPluged == false && !test){
                CommonTools.showToast("已选中耳机模式，但未检测到耳机，如需继续播放，请在设置中取消耳机模式");
                return false;
            }

            // Focus is requested again on each start because a focus loss stops playback with
            // reason 3.
            requestAudioFocus(mTtsController);
            // Set before startTts so the network receiver can already pause a start that is still
            // waiting for audio.
            SetPlayState(2);
            // Stored before the controller starts, so every callback below reports this note's
            // position.
            mPosition = position;
            mTtsController.startTts(ttsText,test,mTtsExceptionHandler, new QCloudPlayerCallback() {
                @Override
                public void onTTSPlayStart(int code) {
                   /*
                    * 开始播放状态
                    */
                    CommonTools.Log("onPlayStart");
                    // Moves from 2 to 3 once audio starts.
                    mPlayState = 3;
                }

                @Override
                public void onTTSPlayWait() {
                    /*
                     * 开始等待网络返回数据状态
                     */
                    CommonTools.Log("onPlayWait");
                }

                @Override
                public void onTTSPlayResume() {
                    /**
                     * 网络恢复，播放继续
                     */
                    CommonTools.Log("onPlayResume");
                }

                @Override
                public void onTTSPlayNext(int index) {
                    /*
                     * 准备播下一块
                     * index (int): 下一块的队列索引
                     */
                    CommonTools.Log("onPlayNext",2);
                }

                @Override
                public void onTTSPlayStop(int reason) {
                    /**
                     * 停止播放状态
                     */
                    CommonTools.Log("onPlayStop");
                    // A stop sets state 1; the lock is set only when a callback is registered, so
                    // with no callback mLock stays unchanged.
                    mPlayState = 1;
                    if(mCallback!=null ) {
                        mLock =  true;
                        // The log shows the position captured by this start, while the callback
                        // sends mPosition, which a later start may already have replaced.
                        CommonTools.Log("stop audio,position = " + position + ",nState =" + reason);
                        mCallback.onTtsStop(reason,mPosition);
                    }
                }

                @Override
                public void onTTSPlayEnd() {
                    /**
                     * 播放完成状态
                     */
                    CommonTools.Log("onPlayEnd");
                    // A finished note also moves to state 1 and is reported with reason 0.
                    mPlayState = 1;
                    if(mCallback!=null ) {
                        mLock =  true;
                        CommonTools.Log("stop audio,position = " + position);
                        mCallback.onTtsStop(0,mPosition);
                    }

                }

                @Override
                public void onTTSExportEnd() {
                    if(mCallback!=null )
                        mCallback.onTTSExportEnd();
                }
                @Override
                public void onTTSExportProcess(String filePath,int status) {
                    if(mCallback!=null )
                        mCallback.onTTSExportProcess(filePath,status);
                }

                @Override
                public void onTTSPlayProgress(String file,String strWave,int wordPos) {
                    CommonTools.Log("onTTSPlayProgress" + strWave + wordPos,2);
                    if(mCallback!=null )
                        mCallback.onTTSPlayProgress(file,strWave,wordPos);
                }
            });
        } catch (TtsNotInitializedException e) {
            CommonTools.Log("TtsNotInitializedException e:" + e.getMessage());
        }

        return true;
    }
    private AudioManager.OnAudioFocusChangeListener listener;
    private void requestAudioFocus(LongTextTtsController controller) {
        //监听焦点变化
        if (listener == null) listener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        mTtsController.stop(1);
                        if(mCallback!=null)
                            mCallback.onTtsStop(3,mPosition);
                        break;
                }
            }
        };
        // 请求获得音频焦点
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Focus is requested for the music stream with a full, non-transient gain.
            audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonAudioFocus() {
        //释放焦点监听
        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(listener);
        }
    }

    /**
     * Passes straight to the controller's list.
     */
    public List<String>  GetExportList() {
        return mTtsController.GetExportList();
    }

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private PermissionHandler mPermissionHandler = new PermissionHandler((Activity)mContext) {
        @Override
        protected String[] onGetPermissions() {
            return new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.INTERNET
            };
        }

        @Override
        protected void onAllPermissionGranted() {

        }

        @Override
        protected void onPermissionsDecline(String[] permission) {


        }
        @Override
        protected void onPreRequestPermissions(String[] permission) {
        }
    };
}
