// Stand-in for the Xiaomi MiMo ad SDK's RewardVideoAd. No ad is ever loaded or shown: loads
// answer onAdLoadFailed and shows answer onAdFailed, posted to the main looper. No reward
// callback is ever made.
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Each failure callback is posted to the main looper, so it runs on the main thread only after
 * loadAd or showAd has returned; the download listener is ignored and recycle does nothing.
 */
public class RewardVideoAd {
    private static final int NO_AD = -1;

    public void setDownloadListener(RewardVideoDownloadListener listener) {
    }

    public void loadAd(String tagId, final RewardVideoLoadListener listener) {
        final String message = "no ad SDK in this build, tag " + tagId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoadFailed(NO_AD, message);
            }
        });
    }

    public void loadAd(ADParams params, RewardVideoLoadListener listener) {
        loadAd(params == null ? null : params.getUpId(), listener);
    }

    public void showAd(Activity activity, final RewardVideoInteractionListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed("no ad loaded");
            }
        });
    }

    public void recycle() {
    }

    public interface RewardVideoInteractionListener {
        void onAdClick();

        void onReward();

        void onAdDismissed();

        void onAdPresent();

        void onAdFailed(String message);

        void onVideoStart();

        void onVideoComplete();

        void onVideoPause();

        void onVideoSkip();

        void onPicAdEnd();
    }

    public interface RewardVideoLoadListener {
        void onAdLoadSuccess();

        void onAdRequestSuccess();

        void onAdLoadFailed(int errorCode, String errorMsg);
    }

    public interface RewardVideoDownloadListener {
        void onDownloadStarted();

        void onDownloadProgressUpdated(int progress);

        void onDownloadPaused();

        void onDownloadCancel();

        void onDownloadFinished();

        void onDownloadFailed(int errorCode);

        void onInstallStart();

        void onInstallSuccess();

        void onInstallFailed(int errorCode);
    }
}
