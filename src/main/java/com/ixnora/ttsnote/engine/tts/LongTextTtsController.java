/*
 * Drives Tencent Cloud TTS playback of long texts through a QCloudMediaService. init stores the
 * app id and key pair in a UserConfig, which the voice setters then adjust; setters called before
 * init do nothing. startTts checks the config, then on a new thread stops any current service and
 * starts a fresh one for the text. stop, pause and resume act on the current service under the
 * same lock as that replacement. SelectAnchor is a standalone dialog that lists the voice types.
 */
package com.ixnora.ttsnote.engine.tts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.ixnora.ttsnote.common.CommonAlert;
import com.ixnora.ttsnote.common.CommonTools;
import com.tencent.qcloudtts.VoiceErrorCode;
import com.tencent.qcloudtts.exception.TtsNotInitializedException;
import com.tencent.utils.UserConfig;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LongTextTtsController
{
    private static final String version = "v1.3.1";
    private static final Integer versionCode = 4;
    private static final String TAG = "LongTextTtsController";
    private UserConfig userConfig;
    private QCloudMediaService mediaService;
    private Context context;
    /**
     * Guards mediaService between the startTts worker thread and stop, pause and resume.
     */
    private final Lock lock = new ReentrantLock();

    public static final String getVersion()
    {
        return version;
    }
    public static final Integer getVersionCode()
    {
        return versionCode;
    }

    /**
     * Must run before startTts; until then userConfig is null and startTts throws.
     */
    public void init(Context context, Long app, String sId,
                     String sKey )
    {
        this.context = context;
        userConfig = new UserConfig();
        userConfig.setAppId(app);
        userConfig.setSecretKey(sKey);
        userConfig.setSecretId(sId);

    }

    public void setVoiceSpeed(int speed)
    {
        if (userConfig != null)
            userConfig.setSpeed(speed);
    }

    public void setVoiceType(int voiceType)
    {
        if (userConfig != null)
            userConfig.setVoiceType(voiceType);
    }

    public void setVoiceVolume(int volume)
    {
        if (userConfig != null)
            userConfig.setVolume(volume);
    }

    public void setVoiceLanguage(int language)
    {
        if (userConfig != null)
            userConfig.setLanguage(language);
    }

    public void setProjectId(long v)
    {
        if (userConfig != null)
            userConfig.setProjectId(v);
    }

    /**
     * The config check runs on the calling thread before the worker starts, so an uninitialised or
     * invalid config throws here and nothing plays. The worker reads context and userConfig only
     * when it runs.
     */
    public void startTts(final String text, final boolean bExportMode, TtsExceptionHandler handler,
                         QCloudPlayerCallback callback) throws TtsNotInitializedException {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                lock.lock();
                // Cancels the previous service's requests and stops it before a new service
                // replaces it.
                if (mediaService != null) {
                    mediaService.cancelAllRequest();
                    mediaService.stopPlay(false, 22);
                }
                mediaService = null;
                mediaService = new QCloudMediaService(context, text, callback,
                        handler, userConfig);
                // Export mode is set before doPlayNext starts the first request.
                if (bExportMode) mediaService.SetExportMode(true);
                mediaService.doPlayNext();
                lock.unlock();
            }
        });

        if (userConfig == null || !userConfig.isValid()) {
            throw new TtsNotInitializedException(
                    VoiceErrorCode.TTS_ERROR_CODE_TTS_NOT_INITIALIZED);
        }
        thread.start();
    }

    /**
     * Delegates to the service of the latest startTts and takes no lock.
     */
    public List<String> GetExportList()
    {
        return mediaService.GetExportList();
    }


    /**
     * Clearing mediaService makes later pause and resume calls do nothing until the next startTts.
     */
    public void stop(int type)
    {
        lock.lock();
        if (mediaService != null)
            mediaService.stopPlay(true, type);
        mediaService = null;
        lock.unlock();
    }

    public void pause()
    {
        lock.lock();
        if (mediaService != null)
            mediaService.pausePlay();
        lock.unlock();
    }

    public void resume()
    {
        lock.lock();
        if (mediaService != null)
            mediaService.resumePlay();
        lock.unlock();
    }

    /**
     * Lists the long description of every VoiceType in declaration order and shows the voice count
     * in the title. checked is turned into a list position through VoiceType.getIndex.
     */
    public static void SelectAnchor(Activity activity,
                                    CommonAlert.IConfirm listener,
                                    DialogInterface.OnCancelListener cancelListener, int checked){
        String[] items = new String[VoiceType.values().length];
        int nIndex = 0;
        for (VoiceType value : VoiceType.values()
             ) {
            items[nIndex++] = value.getLongDesc();
        }

        CommonAlert alert = new CommonAlert(activity, "共" + VoiceType.values().length + "个主播",
                "朗读一个字，基础语音消耗 1 水滴，精品语音消耗 3 水滴\n" +
                        "缓存的语音不再消耗水滴。", "确定", false);
        alert.SetItems(items);
        alert.SetConfirmListener(listener);
        alert.SetCheckedItem("" + VoiceType.getIndex(checked));
        alert.SetCancelListener(cancelListener);
        CommonTools.Log("show alert");
        alert.Show();
    }

}
