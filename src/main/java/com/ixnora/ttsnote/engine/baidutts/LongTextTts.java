/*
 * Reads a text aloud sentence by sentence, or exports it to audio files, through a single shared
 * instance. start resets the state and sets mPlayRunning. The background thread mPlayThread then
 * calls doPlayNext, which takes the next sentence from a SentenceParser and either enqueues cached
 * mp3 bytes into a QCloudMediaPlayer or asks the synthesizer to produce it over the network.
 * Synthesizer messages reach handle on the main looper, which feeds PCM chunks to an AudioPlayer,
 * records exported files or raises mPlayRunning again; player callbacks do the same when a
 * sentence ends. mPlayState holds the play state, with 12 meaning idle, and stop requests go
 * through stopFlag, which only start clears.
 */
package com.ixnora.ttsnote.engine.baidutts;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.EditText;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.SentenceParser;
import com.ixnora.ttsnote.engine.baidutts.control.InitConfig;
import com.ixnora.ttsnote.engine.baidutts.control.MySyntherizer;
import com.ixnora.ttsnote.engine.baidutts.control.NonBlockSyntherizer;
import com.ixnora.ttsnote.engine.baidutts.listener.UiMessageListener;
import com.ixnora.ttsnote.engine.baidutts.util.Auth;
import com.ixnora.ttsnote.engine.baidutts.util.AutoCheck;
import com.ixnora.ttsnote.engine.baidutts.util.IOfflineResourceConst;
import com.ixnora.ttsnote.engine.baidutts.util.OfflineResource;
import com.ixnora.ttsnote.engine.pcm.AudioParam;
import com.ixnora.ttsnote.engine.pcm.AudioPlayer;
import com.ixnora.ttsnote.engine.recorder.PermissionHelper;
import com.ixnora.ttsnote.engine.tts.AudioText;
import com.ixnora.ttsnote.engine.tts.LongTextTtsController;
import com.ixnora.ttsnote.engine.tts.QCloudMediaPlayer;
import com.ixnora.ttsnote.engine.tts.QCloudPlayerCallback;
import com.ixnora.ttsnote.engine.tts.TtsCallback;
import com.ixnora.ttsnote.engine.tts.TtsExceptionHandler;
import com.ixnora.ttsnote.engine.tts.TtsFile;
import com.ixnora.ttsnote.engine.web.HttpTools;
import com.sp.ispeecher.Tools.FileBrowse;
import com.tencent.qcloudtts.VoiceLanguage;
import com.tencent.qcloudtts.VoiceSpeed;
import com.tencent.qcloudtts.VoiceType;
import com.tencent.qcloudtts.exception.TtsException;
import com.tencent.utils.NetworkUtils;
import com.tencent.utils.PermissionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import okhttp3.OkHttpClient;

/**
 * Init must run only once per instance, because it starts mPlayThread and a Java Thread can be
 * started only once; getInstance(Activity) creates and initializes the instance together for that
 * reason.
 */
public class LongTextTts {
    private final static String TAG = "LongTextTtsActivity";
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Credentials are read from Auth in Init and passed into InitConfig.
     */
    protected String appId;
    protected String appKey;
    protected String secretKey;
    protected String sn;
    protected TtsMode ttsMode = IOfflineResourceConst.DEFAULT_SDK_TTS_MODE;
    /**
     * Computed once from the initial ttsMode when the object is built; getParams uses it to decide
     * whether offline model files are added.
     */
    protected boolean isOnlineSDK = TtsMode.ONLINE.equals(ttsMode);
    private final int tts_speed = VoiceSpeed.VOICE_SPEED_NORMAL.getNum();
    private final int tts_voice = VoiceType.VOICE_TYPE_Zhi_Ling.getNum();
    private final int tts_language = VoiceLanguage.VOICE_LANGUAGE_CHINESE.getNum();
    private final boolean isRegistered = false;
    protected String offlineVoice = "M";
    protected MySyntherizer synthesizer;
    protected Handler mainHandler;
    private UiMessageListener mListener;
    private TtsCallback mCallback;
    private Handler mHandler;
    private AudioPlayer mAudioPlayer;
    private final boolean mUserStop = false;
    private int mNextPosition = -1;
    private EditText tv_test_tts;
    private Activity mActivity;
    /**
     * Play state code: isPlaying treats 12 as idle, start sets 10, the player callbacks set 11 and
     * 13, and handle sets 28.
     */
    private int mPlayState = 12;
    private int nStartIndex;
    /**
     * While true, sentences become mp3 paths collected in mExportStrList instead of being played.
     */
    private boolean mExportMode = false;
    private final List<String> mExportStrList = new ArrayList<>();
    /**
     * Progress counter passed to onTTSExportProcess and incremented once per exported sentence.
     */
    private int nCount = 0;
    private volatile QCloudMediaPlayer qCloudMediaPlayer;
    private QCloudPlayerCallback mQPlayerCallback = null;
    /**
     * Set by the player callbacks when playback ends or stops while a callback is registered;
     * callers read it through GetLock.
     */
    private boolean mLock = false;
    private File cacheDir;
    private TtsFile mTtsFile = null;
    private String TotalString;
    private String mLastAnchor = null;
    private int nPlayIndex;
    private boolean mPlayRetry = false;
    /**
     * Text of the last sentence chosen, replayed when mPlayRetry is set after a failed synthesis.
     */
    private String mPrePlayText = "";
    private AudioText mPlayText;
    /**
     * Sentence index the playback started from, taken from initSelection; -1 means from the
     * beginning. The current parser index is mTextOffset + mPlayTextPos.
     */
    private int mTextOffset = -1;
    /**
     * Count of parser sentences finished since start; it advances only after the last sub-line of
     * a sentence.
     */
    private int mPlayTextPos;
    /**
     * Request flag polled by mPlayThread; volatile because the main looper and the player
     * callbacks set it while the worker clears it.
     */
    private volatile boolean mPlayRunning = false;
    private int mListPosition;
    /**
     * Only worker that drives playback. Setting mPlayRunning to true asks it to run doPlayNext
     * once, within about 50 ms. The flag is cleared before the call, so a request raised during
     * doPlayNext causes one more pass. A runtime exception from doPlayNext is logged and the loop
     * goes on; it ends only when the thread is interrupted.
     */
    private final Thread mPlayThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                while (true) {
                    if (mPlayRunning) {
                        mPlayRunning = false;
                        try {
                            doPlayNext();
                        } catch (RuntimeException ex) {
                            CommonTools.Log("doPlayNext failed: " + ex.getMessage());
                        }
                    } else {
                        Thread.sleep(50);

                    }
                }
            } catch (Exception ex) {

            }
        }
    });
    private OkHttpClient httpClient;
    private AudioManager.OnAudioFocusChangeListener listener;
    /**
     * Running this runnable asks the worker for one more doPlayNext pass.
     */
    Runnable rNext = new Runnable() {
        @Override
        public void run() {
            mPlayRunning = true;
        }
    };
    private NetWorkChangReceiver netWorkChangReceiver;

    /**
     * The static helpers go through getInstance(), which returns null until getInstance(Activity)
     * has created the instance.
     */
    public static boolean isPlay() {
        return getInstance().isPlaying();
    }

    public static void stop(int reason) {
        getInstance().Stop(reason);
    }

    public static boolean play(Activity activity, String text, int initSelection, int nPosition, boolean bExport) {
        return getInstance().start(activity, text, initSelection, nPosition, bExport);
    }

    private static LongTextTts instance;

    public static LongTextTts getInstance() {
        return instance;
    }

    public static LongTextTts getInstance(Activity activity) {
        if (instance == null) {
            instance = new LongTextTts();
            instance.Init(activity);
        }
        return instance;
    }

    public static boolean getTitlePlay() {
        return mTitlePlayed;
    }

    public static void setTitlePlay(boolean titlePlay) {
        mTitlePlayed = titlePlay;
    }

    private SentenceParser mParser;
    /**
     * True while the current parser sentence is being read as several AudioText lines.
     */
    private boolean mSubLine = false;
    /**
     * Static so it can be read and set without the instance; start sets it when initSelection is
     * -1, and while it is set doPlayNext skips the onTtsSentence callbacks.
     */
    private static boolean mTitlePlayed = false;
    private final int count = 0;

    /**
     * On a request error, playback is set idle, the synthesizer is paused and the callback is told
     * with stop code 2.
     */
    private final TtsExceptionHandler mTtsExceptionHandler = new TtsExceptionHandler() {
        @Override
        public void onRequestException(String strText, TtsException e) {
            CommonTools.Log("tts onRequestException :" + e.getMessage());
            mPlayState = 12;
            Pause();
            if (mCallback != null) {
                CommonTools.Log("onPlayStop");
                mCallback.onTtsStop(2, mListPosition);
            }
            String errMsg = e.getErrMsg();
            // An error message equal to "Text too long" is replaced by a prompt asking the user to
            // edit the paragraph; any other message is shown as it is. Either way the failing text
            // follows it.
            CommonTools.showToast((errMsg.compareTo("Text too long") == 0
                    ? "以下段落太长,请编辑一下吧：\n" : errMsg) + "\n" + strText);
        }
    };

    public boolean isPlaying() {
        return mPlayState != 12;
    }

    public void SetLock(boolean lock) {
        mLock = lock;
    }

    /**
     * Hides the progress dialog for the three codes that doPlayNext passes to DelayStopPlay; any
     * other state does nothing.
     */
    public void HandleState(Activity activity, int state) {
        switch (state) {
            case 27:
                CommonTools.HideProgressDialog(activity);
                break;
            case 23:
            case 28:
                CommonTools.HideProgressDialog(activity);
                break;
        }
    }

    public boolean GetLock() {
        return mLock;
    }

    public void SetNextPosition(int nPos) {
        mNextPosition = nPos;
    }

    public int GetNextPosition() {
        return mNextPosition;
    }

    public int GetNotePosition() {
        return mListPosition;
    }

    /**
     * 初始化引擎，需要的参数均在InitConfig类里
     */
    public void Init(Context context) {

        // Synthesizer events are posted to this main-looper handler, so handle runs on the main
        // thread.
        mainHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handle(msg);
            }

        };

        appId = Auth.getInstance(context).getAppId();
        appKey = Auth.getInstance(context).getAppKey();
        secretKey = Auth.getInstance(context).getSecretKey();
        sn = Auth.getInstance(context).getSn();

        LoggerProxy.printable(false);
        // The listener posts synthesizer events to mainHandler; doPlayNext also hands it the
        // TtsFile for each network request.
        mListener = new UiMessageListener(mainHandler);

        InitConfig initConfig = getInitConfig(context, mListener);
        synthesizer = new NonBlockSyntherizer(context, initConfig, mainHandler);


        mQPlayerCallback = new QCloudPlayerCallback() {
            public void onTTSPlayStart(int nTotalTime) {
                CommonTools.Log("");
                mPlayState = 11;
            }

            public void onTTSPlayWait() {
                CommonTools.Log("");
                // When the player waits, the worker is asked for the next sentence.
                mPlayRunning = true;
            }

            public void onTTSPlayResume() {
                CommonTools.Log("");
            }

            public void onTTSPlayNext(int nTotalNext) {
                CommonTools.Log("");
            }

            public void onTTSPlayStop(int nStopReason) {
                // Code 13 is not 12, so isPlaying still reports true after this stop until Stop or
                // start changes it.
                mPlayState = 13;
                if (mCallback != null) {
                    mLock = true;
                    CommonTools.Log("onPlayStop");
                    mCallback.onTtsStop(nStopReason, mListPosition);
                }
            }

            public void onTTSPlayEnd() {
                // If the parser has text left at this index and no stop was requested, the worker
                // is asked for the next sentence; otherwise the lock is set and the callback gets
                // the current play state as the stop code.
                int pos = mTextOffset == -1 ? 0 : mPlayTextPos + mTextOffset;
                if (!mParser.isEnd(pos) && !stopFlag){
                    mPlayRunning = true;
                } else {
                    mLock = true;
                    if (mCallback != null) {
                        CommonTools.Log("onPlayStop");
                        mCallback.onTtsStop(mPlayState, mListPosition);
                    }
                }
            }

            public void onTTSExportEnd() {
                if (mCallback != null)
                    mCallback.onTTSExportEnd();
            }

            public void onTTSExportProcess(String strSrc, int nCount) {
                if (mCallback != null)
                    mCallback.onTTSExportProcess(strSrc, nCount);
            }

            public void onTTSPlayProgress(String strText, String strFile, int nProgressPercent) {
                if (mCallback != null)
                    mCallback.onTTSPlayProgress(strText, strFile, nProgressPercent);
            }

            ;
        };

        // Created once. The field is volatile because doPlayNext enqueues into it from
        // mPlayThread.
        if (qCloudMediaPlayer == null) {
            qCloudMediaPlayer = new QCloudMediaPlayer();
            qCloudMediaPlayer.setCallback(mQPlayerCallback);
        }
        // Starting the worker here is why a second Init on the same instance would throw
        // IllegalThreadStateException.
        mPlayThread.start();
        initPcmPlayer();
    }

    private void initPcmPlayer() {
        mHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // When the player reports state 1 or 4, the next sentence is requested from
                    // mPlayThread, but only if playback has not been set idle.
                    case 16: // PCM player state
                        if (((int) msg.obj == 1 || (int) msg.obj == 4)) {
                            if (isPlaying()) {
                                mPlayRunning = true;     //如果播放未被暂停
                            }
                        }
                        break;
                }
            }
        };

        mAudioPlayer = new AudioPlayer(mHandler);
        AudioParam param = new AudioParam();
        param.mFrequency = 16000;
        //单声道
        param.mChannel = AudioFormat.CHANNEL_OUT_MONO;
        //音频保存格式
        param.mSampBit = 2;

        mAudioPlayer.setAudioParam(param);
        // The PCM player is prepared once here; start only calls play, so this format applies to
        // every sentence.
        mAudioPlayer.prepare();
    }

    /**
     * 合成的参数，可以初始化时填写，也可以在合成前设置。
     */
    protected Map<String, String> getParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        // Defaults for engine creation: speaker from the default anchor, volume 15, speed 5 and
        // pitch 5. doPlayNext overrides speaker, volume and pitch for each sentence.
        params.put(SpeechSynthesizer.PARAM_SPEAKER, "" + PrefsHelper.getInstance().GetDefaultAnchorID());
        params.put(SpeechSynthesizer.PARAM_VOLUME, "15");
        params.put(SpeechSynthesizer.PARAM_SPEED, "5");
        params.put(SpeechSynthesizer.PARAM_PITCH, "5");

        // Model file paths are added only when the mode is not online and the resource could be
        // created; a failed asset copy leaves the params without them.
        if (!isOnlineSDK) {
            // 离线参数
            OfflineResource offlineResource = createOfflineResource(context, offlineVoice);
            if (offlineResource != null) {
                // 声学模型文件路径 (离线引擎使用)
                params.put(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, offlineResource.getTextFilename());
                params.put(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE,
                        offlineResource.getModelFilename());
            }
        }
        return params;
    }

    protected InitConfig getInitConfig(Context context, SpeechSynthesizerListener listener) {
        Map<String, String> params = getParams(context);
        InitConfig initConfig;
        // A null sn selects the InitConfig constructor that does not take it.
        if (sn == null) {
            initConfig = new InitConfig(appId, appKey, secretKey, ttsMode, params, listener);
        } else {
            initConfig = new InitConfig(appId, appKey, secretKey, sn, ttsMode, params, listener);
        }

        // The check reports back on a fresh main-looper handler, which only logs the debug text;
        // the config is returned right away without waiting.
        AutoCheck.getInstance(context).check(initConfig, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // MSG_CHECK_DONE carries the AutoCheck instance. Its debug text is read under that
                // object's lock.
                if (msg.what == AutoCheck.MSG_CHECK_DONE) {
                    AutoCheck autoCheck = (AutoCheck) msg.obj;
                    synchronized (autoCheck) {
                        CommonTools.Log(autoCheck.obtainDebugMessage());
                    }
                }
            }
        });
        return initConfig;
    }

    protected OfflineResource createOfflineResource(Context context, String voiceType) {
        OfflineResource offlineResource = null;
        try {
            // Returns null when the asset copy throws IOException, and getParams then leaves out
            // the model paths.
            offlineResource = new OfflineResource(context, voiceType);
        } catch (IOException e) {
            e.printStackTrace();
            CommonTools.Log("【error】:copy files from assets failed." + e.getMessage());
        }
        return offlineResource;
    }

    protected void handle(Message msg) {
        switch (msg.what) {
            case 26: // synthesized data complete
                // In export mode the finished file path is recorded, progress is reported with a
                // rising count, and the worker is asked for the next sentence unless playback has
                // become idle.
                if (mExportMode) {
                    mExportStrList.add(mTtsFile.getMp3File());
                    if (mCallback != null)
                        mCallback.onTTSExportProcess("正在合成：" + mTtsFile.getSentence(), nCount++);
                    CommonTools.Log("Export,TTS_PLAY_FILE_CLOSE");
                    if (mPlayState != 12)
                        mPlayRunning = true;
                }
                else
                    mAudioPlayer.setDataComplete(true);

            // Case 26 has no break, so after the data is marked complete, control continues into
            // this block.
            case 29: // synthesized data chunk
                if (!mExportMode) {
                    byte[] data = (byte[]) msg.obj;
                    // Chunks are queued only outside export mode and only when the message carries
                    // data.
                    if (data != null && msg.obj != null) {
                        mAudioPlayer.enqueue(data);
                    }
                }
                break;

            case 13: // next sentence
                mPlayRunning = true;
                break;

            case 23: // synthesis failed, retry
                // The retry flag makes the next doPlayNext replay mPrePlayText instead of moving
                // to the next sentence.
                mPlayRetry = true;
                mPlayRunning = true;
                break;

            case 28: // stopped by user
                mPlayState = 28;
                if (mCallback != null) {
                    CommonTools.Log("onPlayStop");
                    mCallback.onTtsStop(mPlayState, mListPosition);
                }
                break;
            default:
                break;
        }
    }

    public void unInit(Context context) {
        // Stops with reason 22 before giving up audio focus; abandonAudioFocus needs mActivity,
        // which start sets.
        Stop(22);
        abandonAudioFocus();
    }

    public void Pause() {
        synthesizer.pause();
    }

    public void Resume() {
        synthesizer.resume();
    }

    public void Stop(int nReason) {
        // Acts only when not idle. Setting 12 first makes isPlaying false, so the PCM handler
        // requests no more sentences; then the synthesizer, the cloud player and the PCM player
        // are stopped. stopFlag is left as it is here.
        if (isPlaying()) {
            mPlayState = 12;
            synthesizer.stop();
            qCloudMediaPlayer.forceStop(false, false, nReason);
            mAudioPlayer.stop();
        }
    }

    public void SetCallback(TtsCallback callback) {
        mCallback = callback;
    }

    public void SetPlayState(int nPlay) {
        mPlayState = nPlay;
    }

    public int GetPlayState() {
        return mPlayState;
    }

    private String filterEmoji(String source, String slipStr) {
        // Each match in the surrogate ranges (characters beyond the Basic Multilingual Plane, such
        // as most emoji, or stray surrogate units) is replaced by slipStr; null or empty input is
        // returned as it is.
        if(!TextUtils.isEmpty(source)){
            return source.replaceAll("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", slipStr);
        }else{
            return source;
        }
    }

    private void DelayStopPlay(boolean bForce, int nReason) {
        // doPlayNext calls this on mPlayThread; the stop is posted to the main looper 10 ms later,
        // and stopPlay gets true for bForce whatever value is passed.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                stopPlay(true, nReason);
            }
        }, 10);
    }


    private volatile boolean stopFlag = false;

    public void stopPlay(boolean bForce, int nReason) {
        // Once set, doPlayNext returns at once and onTTSPlayEnd stops asking for sentences, until
        // the next start clears it.
        stopFlag = true;
        qCloudMediaPlayer.forceStop(mExportMode, bForce, nReason);
        mAudioPlayer.stop();
    }

    private void testPCM() {
        // Opens the raw resource twice. The second stream goes to the player through setStream;
        // the first is read in 320-byte blocks, and each block is logged and queued on the player
        // until a read returns 0 or less or throws.
        Vector<InputStream> vector = new Vector<InputStream>();
        InputStream inputStream = null;
        inputStream = mActivity.getResources().openRawResource(R.raw.test);
        vector.add(inputStream);
        Enumeration<InputStream> elements = vector.elements();
        SequenceInputStream sis = new SequenceInputStream(elements);

        Vector<InputStream> vector2 = new Vector<InputStream>();
        InputStream inputStream2 = null;
        inputStream2 = mActivity.getResources().openRawResource(R.raw.test);
        vector2.add(inputStream2);
        Enumeration<InputStream> elements2 = vector2.elements();
        SequenceInputStream sis2 = new SequenceInputStream(elements2);

        mAudioPlayer.setStream(sis2);

        int len = 320;
        byte[] buffer = new byte[len];
        int nCount = 0;
        while (len > 0) {
            try {
                len = sis.read(buffer);
                CommonTools.Log("Write nCount = " + nCount + ",len = " + len + ",hex = " + CommonTools.getByteString(buffer));
                mAudioPlayer.enqueue(buffer);
                nCount++;
            } catch (Exception ex) {
                return;
            }
        }


    }

    /**
     * Picks the next sentence and plays it from the local cache or sends it for network synthesis.
     * It runs on mPlayThread. It returns false when
     * nothing was queued: when stopped, at the end of the text, or when a stop was scheduled.
     */
    public boolean doPlayNext() {
        String strPlayText;

        if (stopFlag) return false;
        if (mParser == null) return false;

        // Example: starting at selection 3, after two finished sentences, gives pos 3 + 2 = 5;
        // with mTextOffset -1 it is just mPlayTextPos.
        int pos = mTextOffset != -1 ? mTextOffset + mPlayTextPos : mPlayTextPos;
        if (!mPlayRetry) {
            if (!mSubLine) {
                // A parser sentence is split into AudioText lines; a sentence of more than one
                // line sets mSubLine, so later calls take its remaining lines first.
                strPlayText = mParser.getArrayText(pos);
                if (strPlayText != null) {
                    mPlayText = new AudioText(strPlayText);
                    strPlayText = mPlayText.nextLine();
                    if (mPlayText.getLines().size() > 1) {
                        mSubLine = true;
                    }
                }
            } else
                strPlayText = mPlayText.nextLine();

            // mSubLine is cleared once isLastLine reports true, and only then does mPlayTextPos
            // advance. A sentence of three lines therefore takes three calls, and the third moves
            // on to the next index.
            if (mPlayText.isLastLine()) {
                mSubLine = false;
            }

            mPrePlayText = strPlayText;
            if (strPlayText != null) {
                // Reports the index being started, except during title play or export.
                if (!mTitlePlayed && !mExportMode)
                    mCallback.onTtsSentence(mListPosition, pos);
                if (!mSubLine)
                    mPlayTextPos++;
            }
        } else {
            // Retry path: the same text is reused and the position does not move.
            strPlayText = mPrePlayText;
            mPlayRetry = false;
        }

        // No text left ends the run: export mode reports its end and goes idle; otherwise the
        // anchor is reset, the sentence marker returns to 0 (skipped during title play) and stop
        // code 21 is sent.
        if (strPlayText == null || strPlayText.length() == 0) {
            if (mExportMode) {
                mCallback.onTTSExportEnd();
                mExportMode = false;
                mPlayState = 12;
                CommonTools.Log("Export,onTTSExportEnd");
            } else {
                CommonTools.Log("onPlayStop");
                mLastAnchor = null;
                if (!mTitlePlayed)
                    mCallback.onTtsSentence(mListPosition, 0);
                mCallback.onTtsStop(21, mListPosition);
            }
            return false;
        }

        // strPlayClean is the text that is synthesized and billed; strFileName is the cache key
        // looked up together with the anchor ID.
        String strPlayClean = CommonTools.trimAll(strPlayText, true);
        String strFileName = CommonTools.trimAllForFile(strPlayText);
        mLastAnchor = mParser.getAnchor();
        // 清理后可能为空串: a sentence of only symbols is passed over.
        if (strFileName.length() == 0) {
            // The position or sub-line has already moved on, so the recursive call takes the next
            // piece of text.
            return doPlayNext();
        }

        TtsFile ttsFile = DbHelper.getInstance().getTtsFile(mParser.getAnchorID(), strFileName);
        boolean bGetLocalFile = false;

        // In local-audio or monkey mode, every sentence uses the same warning tone file in place
        // of real audio.
        if (PrefsHelper.getInstance().GetLocalAudio() || CommonTools.GetMonkeyMode()) {
            ttsFile = new TtsFile(0l, strPlayText, FileBrowse.SD_APP_ROOT + "warningtone.mp3", mParser.getAnchorID());
            CommonTools.Log("Monkey running,use warningtone.mp3 instead of " + strPlayText);
        }
        // For anchor 1000, a missing record or a zero-length file makes the parser fall back to
        // its default anchor and look the sentence up again. File.length() is 0 both for an empty
        // file and for a missing one.
        if (mParser.getAnchorID() == 1000) {
            boolean bDelete = true;
            if (ttsFile != null) {
                File fileAudio = new File(ttsFile.getMp3File());
                if (fileAudio.length() == 0)
                    fileAudio.delete();
                else
                    bDelete = false;
            }
            if (bDelete) {
                mParser.SetDefaultAnchorID();
                ttsFile = DbHelper.getInstance().getTtsFile(mParser.getAnchorID(), strFileName);
            }
        }
        if (ttsFile != null) {
            File file = new File(ttsFile.getMp3File());
            // 本地已有缓存音频则直接读取
            if (file.exists()) {
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    // available() is taken as the full file size. A short read deletes the
                    // database record and leaves bGetLocalFile false, so the sentence falls
                    // through to network synthesis.
                    int lenght = is.available();
                    byte[] buffer = new byte[lenght];
                    lenght = is.read(buffer);
                    if (lenght != buffer.length) {
                        CommonTools.Log("total length = " + buffer.length + ",read length = " + lenght);
                        DbHelper.getInstance().deleteTtsFile(ttsFile);
                    } else {
                        CommonTools.Log("Get local mp3 file");
                        bGetLocalFile = true;
                        // Export needs only the cached path; the worker is asked for the next
                        // sentence without playing this one.
                        if (mExportMode) {
                            mCallback.onTTSExportProcess(strPlayText, nCount++);
                            mExportStrList.add(ttsFile.getMp3File());
                            mPlayRunning = true;
                            is.close();
                            return true;
                        }
                        // The cloud player plays the cached mp3 bytes and tags them with the
                        // cleaned text.
                        qCloudMediaPlayer.enqueue(ByteBuffer.wrap(buffer), strPlayClean);
                    }

                    is.close();
                } catch (FileNotFoundException e) {
                    // A record whose file cannot be read is removed, and the sentence is
                    // synthesized from the network below.
                    DbHelper.getInstance().deleteTtsFile(ttsFile);
                    e.printStackTrace();
                } catch (IOException e) {
                    DbHelper.getInstance().deleteTtsFile(ttsFile);
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        }

        if (!bGetLocalFile) {
            // This TtsFile is the target of the request; in export mode handle records its mp3
            // path when case 26 arrives.
            mTtsFile = new TtsFile(strFileName, mParser.getAnchorID());
            // Anchor IDs above 4 cost three units per character: a 20-character sentence costs 20
            // with anchor 3 and 60 with anchor 5.
            int nRate = 1;
            if (mParser.getAnchorID() > 4)
                nRate = 3;

            mListener.SetTtsFile(mTtsFile);
            // The quota is checked before the request and charged only when synthesize returns 0.
            if (PrefsHelper.getInstance().CheckUsage(strPlayClean.length() * nRate, true) == false) {
                // 计费超限
                DelayStopPlay(true, 27);
                return false;
            }

            // Without a network connection the play is stopped with code 23, which HandleState
            // also handles.
            if (!HttpTools.CheckNetwork(mActivity)) {
                DelayStopPlay(true, 23);
                return false;
            }

            // Speaker, volume and pitch are replaced with the current anchor and the saved
            // settings, whose default is 5, before each request.
            Map<String, String> params = getParams(mActivity);
            params.put(SpeechSynthesizer.PARAM_SPEAKER, "" + mParser.getAnchorID());
            params.put(SpeechSynthesizer.PARAM_VOLUME, PrefsHelper.getStringSettings(PrefsHelper.PREF_AUDIO_VOLUME, "5"));
            params.put(SpeechSynthesizer.PARAM_PITCH, PrefsHelper.getStringSettings(PrefsHelper.PREF_AUDIO_PITCH, "5"));
            synthesizer.setParams(params);

            int r = synthesizer.synthesize(strPlayClean); // 合成
            CommonTools.Log("Start TTS from network,result = " + r);

            // Result -301 shows the text-too-long toast and stops with code 28; any other non-zero
            // result just returns false without scheduling a stop.
            if (r == 0) {
                PrefsHelper.getInstance().Consume(strPlayClean.length() * nRate);
                return true;
            } else if (r == -301) {
                CommonTools.showLongToast("合成文本长度过长（不要超过120个字节）\n" + strPlayClean);
                DelayStopPlay(true, 28);
            }
            return false;
        }

        return true;
    }

    public boolean start(Activity activity, String contentString, int initSelection, int nPosition, boolean bExport) {
        PermissionHelper mPermissionHelper = new PermissionHelper(activity);
        // If permission had to be requested, nothing starts and false is returned.
        if (mPermissionHelper.CheckAndRequest(activity, CommonTools.getStoragePermissionString()))
            return false;

        setTitlePlay(initSelection == -1);
        // Headphone mode set to "1" blocks normal playback when no wired headset is found; export
        // is exempt.
        if (PrefsHelper.getInstance().GetHeadphoneMode().equals("1") && !CommonTools.checkIsWired(activity) && bExport == false) {
            CommonTools.showToast("已选中耳机模式，但未检测到耳机，如需继续播放，请在设置中取消耳机模式");
            return false;
        }

        // Any state other than 12 counts as playing, so 10 lets the PCM handler and handle request
        // further sentences.
        mPlayState = 10;
        stopFlag = false;
        mSubLine = false;
        mActivity = activity;
        mListPosition = nPosition;
        // mPlayText starts from the emoji-filtered text while the parser gets the raw text;
        // doPlayNext replaces mPlayText with each parser sentence.
        mPlayText = new AudioText(filterEmoji(contentString, " "));
        mPlayTextPos = 0;
        mTextOffset = initSelection;

        mParser = new SentenceParser(contentString);

        mExportMode = bExport;
        // The same list object returned by GetExportList is emptied here for the new run.
        mExportStrList.clear();

        // Wakes mPlayThread, which picks up the first sentence within about 50 ms.
        mPlayRunning = true;
        mAudioPlayer.play();
        return true;

    }

    private void requestAudioFocus(final LongTextTtsController longTextTtsController) {
        listener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Only a permanent focus loss stops playback, with stop reason 22 and callback
                // code 3; transient losses are ignored.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    Stop(22);
                    if (mCallback != null) {
                        CommonTools.Log("onPlayStop");
                        mCallback.onTtsStop(3, mListPosition);
                    }
                }
            }
        };
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonAudioFocus() {
        // Uses mActivity, so start must have been called before this.
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(listener);
        }
    }

    public List<String> GetExportList() {
        // Returns the live list rather than a copy; its contents change during export and are
        // cleared by the next start.
        return mExportStrList;
    }

    /**
     * Declares storage and internet as the permissions to check; the response hooks do nothing.
     */
    private final PermissionHandler mPermissionHandler = new PermissionHandler(mActivity) {
        @Override
        protected void onAllPermissionGranted() {
        }

        @Override
        protected String[] onGetPermissions() {
            return new String[]{
                    CommonTools.getStoragePermissionString(),
                    Manifest.permission.INTERNET
            };
        }

        @Override
        protected void onPreRequestPermissions(String[] permissionsLacked) {
        }

        @Override
        protected void onPermissionsDecline(String[] permission) {
        }
    };

    public class NetWorkChangReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String netType = NetworkUtils.getNetworkTypeDesc(context);
            String action = intent.getAction();

            // Only the connectivity broadcast is handled. A connected Wi-Fi or mobile network is
            // just logged; any other state pauses the synthesizer and reports stop code 4.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Parcelable parcelableExtra = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                    if (isConnected && networkInfo.isAvailable()) {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            CommonTools.Log(netType + "连上");
                        }
                    } else {
                        Pause();
                        if (mCallback != null) {
                            CommonTools.Log("onPlayStop");
                            mCallback.onTtsStop(4, mListPosition);
                        }
                        CommonTools.Log(netType + "断开");
                    }
                }
            }
        }
    }
}
