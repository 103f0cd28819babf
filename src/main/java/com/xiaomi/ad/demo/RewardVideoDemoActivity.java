/*
 * Activity that requests a rewarded video ad as soon as it is created and shows it once it loads,
 * then closes itself when the ad is dismissed, fails or completes. Four buttons route through
 * onClick: request and load fetch an ad in two different ways, while play and show both display
 * the current ad. Load callbacks enable the matching play or show button, and interactionListener
 * reacts to playback events, reporting a completed video to PreferenceStore before finishing. The
 * single RewardVideoAd is created in onCreate and released in onDestroy.
 */
package com.xiaomi.ad.demo;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.miui.zeus.mimo.sdk.ADParams;
import com.miui.zeus.mimo.sdk.RewardVideoAd;

import prefs.PreferenceStore;

public class RewardVideoDemoActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "RewardVideoDemoActivity";
    /**
     * A single ad object is shared by all buttons and listeners. It is assigned in onCreate,
     * before any click can be delivered.
     */
    private RewardVideoAd ad;

    private Button loadButton;
    private Button showButton;
    private Button requestButton;
    private Button playButton;

    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        if(viewID == R.id.btn_ad_request) {
            requestRewardAd();
        } else if(viewID == R.id.btn_ad_play) {
            // Play and show both display the most recently loaded ad with the same listener. Each
            // button is disabled when its request or load starts and re-enabled only on load
            // success.
            ad.showAd(RewardVideoDemoActivity.this, interactionListener);
        } else if(viewID == R.id.btn_ad_load) {
            loadRewardAd();
        } else if(viewID == R.id.btn_ad_show) {
            ad.showAd(RewardVideoDemoActivity.this, interactionListener);
        }
    }

    /**
     * This listener is shared by every showAd call. onAdDismissed, onAdFailed and onVideoComplete
     * each call finish, so the activity lasts for one ad.
     */
    private RewardVideoAd.RewardVideoInteractionListener interactionListener = new RewardVideoAd.RewardVideoInteractionListener() {
        @Override
        public void onAdClick() {
            Log.i(TAG, "onAdClick");
        }

        @Override
        public void onReward() {
            Log.i(TAG, "onReward");
        }

        @Override
        public void onAdDismissed() {
            Log.i(TAG, "onAdDismissed");
            // Both display buttons are disabled before finishing, so no further showAd call can
            // come from them.
            showButton.setEnabled(false);
            playButton.setEnabled(false);
            RewardVideoDemoActivity.this.finish();
        }

        @Override
        public void onAdPresent() {
            Log.i(TAG, "onAdPresent");
        }

        @Override
        public void onAdFailed(String s) {
            Log.i(TAG, "onAdFailed");
            RewardVideoDemoActivity.this.finish();
        }

        @Override
        public void onVideoStart() {
            Log.i(TAG, "onVideoStart");
        }

        @Override
        public void onVideoComplete() {
            Log.i(TAG, "onVideoComplete");
            // Only a fully watched video is reported to PreferenceStore; onReward and onVideoSkip
            // just log.
            PreferenceStore.getInstance().onRewardVideoCompleted();
            RewardVideoDemoActivity.this.finish();
        }

        @Override
        public void onVideoPause() {
            Log.i(TAG, "onVideoPause");
        }

        @Override
        public void onVideoSkip() {
            Log.i(TAG, "onVideoSkip");
        }

        @Override
        public void onPicAdEnd() {
            Log.i(TAG, "onPicAdEnd");
        }
    };


    /**
     * Loads by a fixed string id and enables the show button on success. Because the request and
     * failure callbacks are empty, a failed load leaves show disabled and the activity open.
     */
    private void loadRewardAd() {
        showButton.setEnabled(false);
        ad.loadAd("091a69c6d96d0bceb61dece49cdf6513", new RewardVideoAd.RewardVideoLoadListener() {
            @Override
            public void onAdLoadSuccess() {
                showButton.setEnabled(true);
            }

            @Override
            public void onAdRequestSuccess() {

            }

            @Override
            public void onAdLoadFailed(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Builds ADParams with a fixed up-id and, unlike loadRewardAd, shows the ad as soon as it
     * loads. A load failure is reported to PreferenceStore and closes the activity.
     */
    private void requestRewardAd() {
        playButton.setEnabled(false);
        ADParams adParams = new ADParams.Builder().setUpId("6919800086feb078e4a2252cfa254e9c").build();
        ad.loadAd(adParams, new RewardVideoAd.RewardVideoLoadListener() {
            @Override
            public void onAdLoadSuccess() {
                Log.i(TAG, "onAdLoadSuccess");
                playButton.setEnabled(true);
                ad.showAd(RewardVideoDemoActivity.this, interactionListener);
            }

            @Override
            public void onAdRequestSuccess() {
                Log.i(TAG, "onAdRequestSuccess");
            }

            @Override
            public void onAdLoadFailed(int errorCode, String errorMsg) {
                Log.e(TAG, "onAdLoadFailed errorCode=" + errorCode + ",errorMsg=" + errorMsg);
                PreferenceStore.onAdFailed();
                RewardVideoDemoActivity.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_ad_demo);
        loadButton = findViewById(R.id.btn_ad_load);
        showButton = findViewById(R.id.btn_ad_show);
        requestButton = findViewById(R.id.btn_ad_request);
        playButton = findViewById(R.id.btn_ad_play);
        requestButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        loadButton.setOnClickListener(this);
        showButton.setOnClickListener(this);
        // The ad object must exist before requestRewardAd runs at the end of onCreate.
        ad = new RewardVideoAd();
        // This listener only logs each download and install stage together with its progress or
        // error code.
        ad.setDownloadListener(new RewardVideoAd.RewardVideoDownloadListener() {
            @Override
            public void onDownloadStarted() {
                Log.e(TAG, "onDownloadStarted");
            }

            @Override
            public void onDownloadProgressUpdated(int progress) {
                Log.e(TAG, "onDownloadProgressUpdated " + progress + "%");
            }

            @Override
            public void onDownloadPaused() {
                Log.e(TAG, "onDownloadPaused");
            }

            @Override
            public void onDownloadCancel() {
                Log.e(TAG, "onDownloadCancel");
            }

            @Override
            public void onDownloadFinished() {
                Log.e(TAG, "onDownloadFinished");
            }

            @Override
            public void onDownloadFailed(int errorCode) {
                Log.e(TAG, "onDownloadFailed, errorCode = " + errorCode);
            }

            @Override
            public void onInstallStart() {
                Log.e(TAG, "onInstallStart");
            }

            @Override
            public void onInstallSuccess() {
                Log.e(TAG, "onInstallSuccess");
            }

            @Override
            public void onInstallFailed(int errorCode) {
                Log.e(TAG, "onInstallFailed, errorCode = " + errorCode);
            }
        });
        // Starts the request right away, so an ad appears without any click.
        requestRewardAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad object's resources when the activity goes away.
        if(ad != null) {
            ad.recycle();
        }
    }
}
