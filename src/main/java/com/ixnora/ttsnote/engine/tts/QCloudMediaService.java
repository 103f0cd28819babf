/*
 * Reads text aloud one line at a time through a Tencent Cloud text-to-speech endpoint, or exports
 * it as a list of MP3 file paths. The constructor splits the content with AudioText, and each
 * doPlayNext call prepares one line. That line comes from a cached MP3 recorded in DbHelper, or
 * from a signed asynchronous HTTP request whose result is saved and queued on QCloudMediaPlayer.
 * The player's callbacks (start, next, resume) come back into this class and call doPlayNext
 * again, which keeps the loop going. In export mode the loop instead reposts itself on the main
 * looper. The volatile stop and pause flags are shared between the main thread and OkHttp callback
 * threads.
 */
package com.ixnora.ttsnote.engine.tts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.SentenceParser;
import com.sp.ispeecher.Tools.FileBrowse;
import com.tencent.qcloudtts.LongTextTTS.TtsAudio;
import com.tencent.qcloudtts.LongTextTTS.TtsRequest;
import com.tencent.qcloudtts.VoiceErrorCode;
import com.tencent.qcloudtts.exception.TtsException;
import com.tencent.utils.NetworkUtils;
import com.tencent.utils.UserConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class QCloudMediaService implements QCloudPlayerCallback {
    private static final String TAG = "LongTextTtsActivity";

    private final QCloudPlayerCallback playerCallback;
    private final TtsExceptionHandler ttsExceptionHandler;
    private final UserConfig userConfig;
    private final AudioText audioText;
    private final List<TtsFile> mTtsFiles;
    private OkHttpClient httpClient;
    private Context context;
    /**
     * Export progress index passed to onTTSExportProcess and post-incremented each time, so the
     * first exported line reports 0, the second 1.
     */
    private int nCount=0;
    private boolean mExportMode = false;
    /**
     * MP3 paths collected in export order, one per exported line, from either the cache or a fresh
     * download.
     */
    private final List<String> mExportStrList = new ArrayList<>();
    /**
     * Posted to the main looper in export mode so the next line starts from a fresh message
     * instead of recursing inside the current call or network callback.
     */
    Runnable rNext = new Runnable() {
        @Override
        public void run() {
            doPlayNext();
        }
    };

    // 活动状态
    private String current_text = "";
    private int monkeyState = 0;
    /**
     * Volatile because these are written on the main thread and read from OkHttp callback threads
     * in postTTSRequest and obtainAudio.
     */
    private volatile QCloudMediaPlayer qCloudMediaPlayer = null;
    private volatile boolean stopFlag = false;
    private volatile boolean pauseFlag = false;


    private static final String HMAC_SHA1 = "HmacSHA1";

    /**
     * 用于拼凑签名字符串的变量
     */
    private final String METHOD = "POST";
    private final String DOMAIN = "aai.tencentcloudapi.com";
    private final String PATH = "";
    private final String PROTOCOL = "https";
    private final String SERVER_URL = PROTOCOL + "://" + DOMAIN + "/" + PATH;

    /**
     * Builds the player with this object as its callback, so player events flow through the
     * overrides below. It also builds an HTTP client with a 5 s connect and 3 s read timeout. This
     * constructor leaves context unset; doPlayNext and onError pass context to NetworkUtils.
     */
    public QCloudMediaService(String Content, QCloudPlayerCallback callback, TtsExceptionHandler exceptionHandler,
                              UserConfig userConfig) {
        playerCallback = callback;
        ttsExceptionHandler = exceptionHandler;
        this.userConfig = userConfig;
        // Emoji are replaced with spaces before AudioText splits the content, so they never reach
        // the request text or the cache key.
        Content = filterEmoji(Content, " ");

        audioText = new AudioText(Content);

        if (qCloudMediaPlayer == null) {
            qCloudMediaPlayer = new QCloudMediaPlayer();
            qCloudMediaPlayer.setCallback(this);
        }
        if (httpClient == null) {
            httpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .readTimeout(3000, TimeUnit.MILLISECONDS)
                    .build();
        }

        stopFlag = false;
        pauseFlag = false;

        mTtsFiles = DbHelper.getTtsFiles(DbHelper.getInstance().getDatabase());
    }


    public QCloudMediaService(Context context, String Content, QCloudPlayerCallback callback, TtsExceptionHandler exceptionHandler, UserConfig userConfig) {
        // Stores the context used by the network-type check in doPlayNext and the connectivity
        // check in the request error path.
        this(Content, callback, exceptionHandler, userConfig);
        this.context = context;
        nCount = 0;
    }

    /**
     * Replaces each character outside the Basic Multilingual Plane and each stray surrogate with
     * the replacement text; null or empty input is returned unchanged.
     */
    private String filterEmoji(String source, String replace) {
        String patternString = "[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]";
        if (!TextUtils.isEmpty(source)) {
            source = source.replaceAll(patternString, replace);
        }
        return source;
    }

    /**
     * Read on each doPlayNext and in each request callback, so setting it before the first
     * doPlayNext makes the whole run an export.
     */
    public void SetExportMode(boolean mod) {
        mExportMode = mod;
    }
    /**
     * Returns the live list, not a copy, so it keeps growing while an export runs.
     */
    public List<String> GetExportList() {
        return mExportStrList;
    }

    /**
     * Prepares the next line and returns a code: 0 when stopped, paused, queued, exported or
     * requested; 1 when text runs out in play mode; 2 when the usage check fails; 23 when there is
     * no suitable network.
     */
    public int doPlayNext() {
        // start request
        if (stopFlag || pauseFlag) {
            return 0;
        }

        int nRet = 0;
        String strText = audioText.nextLine();
        if (strText == null || strText.length() ==0) {
            if(mExportMode) {
                // 导出模式下没有更多文字，结束流程
                playerCallback.onTTSExportEnd();
                return 0;
            }
            return 1; // end
        }
        // ttsContent is the text sent for synthesis and played, while FileContent is the cache key
        // for the MP3 lookup and save.
        SentenceParser sp = new SentenceParser(strText, null, true);

        String ttsContent = CommonTools.trimAll(sp.getContent(), true);
        String FileContent = CommonTools.trimAllForFile(sp.getContent());
        // A line whose file content trims to empty (only symbols or spaces) is passed over.
        if (FileContent.length() == 0 ) {
            // Skipped lines recurse, so a run of symbol-only lines adds one stack frame each.
            return doPlayNext();
        }

        CommonTools.Log("onPlay:" + strText);
        boolean bReady = false;
        TtsFile tts =null;

        // A cached file under anchor 1000 for this content takes priority; otherwise the lookup
        // uses the sentence's own anchor ID.
        if (CommonTools.hasAudioFile(1000, FileContent)) {
            tts = DbHelper.getInstance().getTtsFile(1000, FileContent);
        } else {
            tts = DbHelper.getInstance().getTtsFile(sp.getAnchorID(), FileContent);
        }
        //本地音频测试
        if(PrefsHelper.getInstance().GetLocalAudio()) {
            tts = new TtsFile(Long.valueOf(0), strText, FileBrowse.SD_APP_ROOT + "warningtone.mp3", sp.getAnchorID());
        }

        int length = 0;
        if (tts != null) {
            File file = new File(tts.getMp3File());
            // The whole file is read into memory. Only a full read counts as ready; a short read
            // or missing file deletes the record, leaves bReady false and so falls through to a
            // network request in this same call.
            try (InputStream in = new FileInputStream(file)) {
                length = in.available();
                byte[] buffer = new byte[length];
                int replaceLength = in.read(buffer);
                if (length == replaceLength) {
                    bReady = true;
                    if(mExportMode) { //Export File
                        QCloudMediaService.this.playerCallback.onTTSExportProcess(sp.getContent(), nCount++);
                        mExportStrList.add(tts.getMp3File());

                        // A cache hit in export mode continues after 10 ms, compared with 200 ms
                        // after a download.
                        new Handler(Looper.getMainLooper()).postDelayed(rNext, 10);
                        return 0;
                    }
                    // Only this one line is queued; the next line is prepared when the player
                    // calls onTTSPlayStart, onTTSPlayNext or onTTSPlayResume, which each call
                    // doPlayNext.
                    qCloudMediaPlayer.enqueue(ByteBuffer.wrap(buffer), ttsContent);
                } else {
                    CommonTools.Log("total length = " + length + ",read length = " + replaceLength);
                    DbHelper.getInstance().deleteTtsFile(tts);
                }
            } catch (FileNotFoundException e) {
                DbHelper.getInstance().deleteTtsFile(tts);
                e.printStackTrace();
            } catch (IOException e) {
                DbHelper.getInstance().deleteTtsFile(tts);
                e.printStackTrace();
            }
        }

        if (!bReady) {
            //request
            if (PrefsHelper.getInstance().CheckUsage(ttsContent.length(), true) == false) {
                DelayStopPlay(true, 27);
                return 2; // error
            }
            String nt = NetworkUtils.getNetworkTypeDesc(context);
            CommonTools.Log("networkType:" + nt);
            // Only these network type descriptions allow a request; any other result stops
            // playback with state 23.
            if ("3g".equals(nt) || "4g".equals(nt) || "5g".equals(nt) || "wifi".equals(nt)) {
                postTTSRequest(strText);
            } else {
                DelayStopPlay(true, 23);
                return 23;
            }
        }
        return nRet;
    }

    /**
     * Re-parses the line because only the raw text is passed in, then builds, signs and sends the
     * request asynchronously. Failures before sending are reported through ttsExceptionHandler on
     * the main thread.
     */
    private void postTTSRequest(String strText) {
        try {
            CommonTools.Log("onPlay:" + strText);

            TtsRequest request = new TtsRequest();
            SentenceParser sp = new SentenceParser(strText, null, true);
            final String ttsContent = CommonTools.trimAll(sp.getContent(), true);
            final String FileContent = CommonTools.trimAllForFile(sp.getContent());
            request.setText(ttsContent);

            // Kept in a field so the error handlers, which run later, can report the sentence that
            // was being requested.
            current_text = ttsContent;

            if (sp.getAnchorID() == 1000) { // switch to default id when not free voice, only use for voice without speaker
                sp.SetDefaultAnchorID();
            }
            request.setVoiceType(sp.getAnchorID());
            request.setVolume(userConfig.getVolume());
            request.setPrimaryLanguage(userConfig.getLanguage());
            request.setSpeed(userConfig.getSpeed());
            request.setProjectId(userConfig.getProjectId());
            request.setSecretId(userConfig.getSecretId());

            // Signs the same parameter map that obtainAudio rebuilds and sends, with Signature
            // added only to the sent copy.
            String signature = generateSign(request.toParams());
            if (signature == null) {
                throw new TtsException(VoiceErrorCode.TTS_ERROR_CODE_GENERATE_SIGN_FAIL);
            }

            // Both callbacks run on an OkHttp worker thread, not the main thread.
            obtainAudio(request, signature, new RequestCallback() {
                @Override
                public void onComplete(TtsAudio audio) {
                    // 请求的音频数据
                    ByteBuffer player_stream = audio.getAudioStream();
                    CommonTools.Log("obtain audio thread " + Thread.currentThread() +
                            " main thread " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                    // Usage is charged only after a successful download, by the character count of
                    // ttsContent.
                    PrefsHelper.getInstance().Consume(ttsContent.length());
                    TtsFile tts = new TtsFile(FileContent, sp.getAnchorID());
                    // Saved before playing or exporting, so the export list below can record this
                    // file's path.
                    tts.SaveBuffer(player_stream);

                    if(!mExportMode) { //play mode
                        // Checked here because stopPlay may have run while the request was in
                        // flight.
                        if (!stopFlag) {
                            qCloudMediaPlayer.enqueue(player_stream, ttsContent);
                        }
                    } else { //Export File
                        QCloudMediaService.this.playerCallback.onTTSExportProcess(sp.getContent(), nCount++);
                        mExportStrList.add(tts.getMp3File());
                        new Handler(Looper.getMainLooper()).postDelayed(rNext, 200);
                    }
                }

                @Override
                public void onError(TtsException e) {
                    // 请求错误
                    if (ttsExceptionHandler != null) {
                        // The error arrives on a network thread, so the handler is called through
                        // the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ttsExceptionHandler.onRequestException(current_text, e);
                                CommonTools.Log("nextLine --pos :" + e.getMessage(), 2);
                            }
                        });
                    }
                    // 设置pos；网络连通时继续下一句
                    if (NetworkUtils.isNetworkConnected(context)) {
                        // With a connection the loop goes on to the next line from this network
                        // thread. Without one it calls setPos and stops; nothing here calls
                        // doPlayNext again.
                        audioText.setPos();
                        doPlayNext();
                    } else {//网络中断
                        audioText.setPos();
                    }
                }
            });

        } catch (IOException exception) {
            // 网络错误，直接回调错误
            final TtsException requestException = new TtsException(VoiceErrorCode.TTS_ERROR_CODE_NETWORK_FAIL);
            // IOException from obtainAudio is reported as a network failure, with the text of the
            // current request.
            if (ttsExceptionHandler != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ttsExceptionHandler.onRequestException(current_text, requestException);
                    }
                });
            }
        } catch (final TtsException ttsException1) {
            // Covers the failed-signature case thrown above as well as TtsException thrown by
            // obtainAudio.
            if (ttsExceptionHandler != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ttsExceptionHandler.onRequestException(current_text, ttsException1);
                    }
                });
            }
        }
    }

    /**
     * 取消所有正在执行以及等待执行的请求
     */
    public void cancelAllRequest() {
        // Cancelled calls are dropped by the isCanceled checks in obtainAudio, so their
        // RequestCallback never fires.
        httpClient.dispatcher().cancelAll();
    }


    /**
     * Posts stopPlay(true, nState) 10 ms later on the main looper.
     */
    private void DelayStopPlay(final boolean bAsc, final int nState) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                stopPlay(true, nState);
            }
        }, 10);
    }
    /**
     * 停止合成
     */
    public void stopPlay(boolean bAsc, int nState) {
        // Only the constructor clears stopFlag, so after this call doPlayNext returns 0 at once
        // and resumePlay does nothing.
        stopFlag = true;
        qCloudMediaPlayer.forceStop(mExportMode, bAsc, nState);
    }

    /**
     * 暂停合成
     */
    public void pausePlay() {
        CommonTools.Log("pause stopFlag:" + stopFlag + " pauseFlag:" + pauseFlag);
        // Pausing works only from the running state; a second pause, or a pause after stop, only
        // logs.
        if (!stopFlag && !pauseFlag) {
            pauseFlag = true;
            qCloudMediaPlayer.pausePlay();
        } else {
            CommonTools.Log("pause logic error");
        }
    }

    /**
     * 恢复合成
     */
    public void resumePlay() {
        // Clears the flag so that onTTSPlayResume's doPlayNext call can prepare lines again.
        if (!stopFlag) {
            pauseFlag = false;
            qCloudMediaPlayer.resumePlay();
        }
    }

    /**
     * 生成签名
     */
    private String generateSign(Map<String, Object> parameter) {
        String plainText = String.format(Locale.CHINESE, "%s%s/%s?", METHOD, DOMAIN, PATH);
        StringBuilder sb = new StringBuilder(plainText);
        for (Map.Entry<String, Object> pair : parameter.entrySet()) {
            sb.append(String.format(Locale.CHINESE, "%s=%s", pair.getKey(), pair.getValue())).append("&");
        }
        sb.deleteCharAt(sb.lastIndexOf("&"));
        String sign = null;
        try {
            // getBytes() with no argument uses the platform default charset, which is UTF-8 on
            // Android.
            SecretKeySpec signingKey = new SecretKeySpec(userConfig.getSecretKey().getBytes(), HMAC_SHA1);
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8));
            sign = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            CommonTools.Log("generate sign fail");
        }
        return sign;
    }

    /**
     * 请求音频合成
     */
    public void obtainAudio(TtsRequest request, String signature, final RequestCallback callback) throws IOException, TtsException {

        // Each value is sent as its toString() form in a form-encoded POST, together with the
        // signature computed from the same map.
        Map<String, Object> params = request.toParams();
        params.put("Signature", signature);
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue().toString());
        }
        Request httpRequest = new Request.Builder()
                .url(SERVER_URL)
                .post(builder.build())
                .build();

        Call call = httpClient.newCall(httpRequest);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call returns without calling back, which is how cancelAllRequest
                // silences pending requests.
                if (call.isCanceled()) {
                    return;
                }
                callback.onError(new TtsException(VoiceErrorCode.TTS_ERROR_CODE_NETWORK_FAIL));
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call.isCanceled()) {
                    response.close();
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    callback.onError(new TtsException(VoiceErrorCode.TTS_ERROR_CODE_DECODE_FAIL));
                    return;
                }
                // string() reads the entire body and closes it.
                String resp = body.string();
                TtsAudio audio = toTtsAudio(resp);
                if (audio.getSuccess()) {
                    callback.onComplete(audio);
                } else {
                    // The server's code and message are used only when both are non-empty;
                    // otherwise a decode-failure code is reported.
                    if (audio.getErrMsg() != null && audio.getErrCode() != null &&
                            audio.getErrMsg().length() > 0 && audio.getErrCode().length() > 0) {
                        callback.onError(new TtsException(audio.getErrCode(), audio.getErrMsg()));
                    } else {
                        // 服务器返回错误但是并无错误值
                        callback.onError(new TtsException(VoiceErrorCode.TTS_ERROR_CODE_DECODE_FAIL));
                    }
                }
            }
        });

    }

    /**
     * Starts from success. A null or empty body returns success with no audio set. A
     * "Response.Error" object gives failure with its Message and Code. Otherwise it fills Audio,
     * RequestId and SessionId. A JSON parse error or missing key gives failure with no code, which
     * obtainAudio reports as a decode failure.
     */
    private TtsAudio toTtsAudio(String resp) {
        TtsAudio audio = new TtsAudio();
        audio.setSuccess(true);
        try {
            if (resp == null || resp.length() == 0) {
                return audio;
            }
            JSONObject json = new JSONObject(resp);
            JSONObject response = json.getJSONObject("Response");
            if (response == null) {
                return audio;
            }
            if (response.has("Error")) {
                audio.setSuccess(false);
                JSONObject error = response.getJSONObject("Error");
                String errorMsg = error.getString("Message");
                String errorCode = error.getString("Code");
                audio.setErrMsg(errorMsg);
                audio.setErrCode(errorCode);
            } else {
                String base64 = response.getString("Audio");
                String requestId = response.getString("RequestId");
                String sessionId = response.getString("SessionId");
                audio.setAudio(base64);
                audio.setRequestId(requestId);
                audio.setSessionId(sessionId);
            }
        } catch (JSONException e) {
            CommonTools.Log(e.getMessage());
            audio.setSuccess(false);
        }
        return audio;
    }

    private interface RequestCallback {

        void onComplete(TtsAudio audio);

        void onError(TtsException e);
    }

    @Override
    public void onTTSPlayStop(int nCase) {
        // 放音停止回调
        if(playerCallback != null){
            // Forwards the player's stop case unchanged.
            playerCallback.onTTSPlayStop(nCase);
            monkeyState = nCase;
        }
    }
    @Override
    public void onTTSExportEnd() {
        // 导出完成
        if(playerCallback != null){
            playerCallback.onTTSExportEnd();
        }
    }

    @Override
    public void onTTSExportProcess(String strText, int nProcess) {
        if(playerCallback != null){
            playerCallback.onTTSExportProcess(strText, nProcess);
        }
    }

    @Override
    public void onTTSPlayEnd() {
        // 放音完毕回调
        if(playerCallback != null){
            // A play-end from the player is forwarded only once AudioText reports the last line;
            // earlier play-ends are not forwarded.
            if(audioText.isLastLine()) {
                playerCallback.onTTSPlayEnd();
            }
        }
    }

    /**
     * The player's start event triggers preparation of the next line, and doPlayNext's return code
     * is forwarded in place of the player's state.
     */
    @Override
    public void onTTSPlayStart(int state) {
        // 开始播放回调
        int nRet = doPlayNext();
        if(playerCallback != null){
            playerCallback.onTTSPlayStart(nRet);
        }
    }

    @Override
    public void onTTSPlayWait() {
        if(playerCallback != null){
            // At the last line a wait becomes a stop with state 21, followed by play-end;
            // otherwise the wait is forwarded.
            if(audioText.isLastLine()) {
                // 硬停止
                stopPlay(false, 21);
                playerCallback.onTTSPlayEnd();
            }else{
                playerCallback.onTTSPlayWait();
            }
        }
    }

    @Override
    public void onTTSPlayResume() {
        // Resume 回调
        if (pauseFlag) {
            // If pausePlay ran in the meantime, the player is paused again; doPlayNext then
            // returns 0 straight away because pauseFlag is set.
            if(qCloudMediaPlayer != null)
                qCloudMediaPlayer.pausePlay();
        }
        doPlayNext();
        if(playerCallback != null){
            playerCallback.onTTSPlayResume();
        }
    }

    /**
     * Each gap between lines prepares the next one and forwards doPlayNext's return code as the
     * state.
     */
    @Override
    public void onTTSPlayNext(int state) {
        // 文字间隔回调，initiate request
        int nRet = doPlayNext();
        if(playerCallback != null){
            playerCallback.onTTSPlayNext(nRet);
        }
    }

    @Override
    public void onTTSPlayProgress(String TtsText, String PlayText, int Position) {
        // 播放进度回调
        if(playerCallback != null){
            // Progress events are forwarded unchanged to the outer callback.
            playerCallback.onTTSPlayProgress(TtsText, PlayText, Position);
        }
    }
}
