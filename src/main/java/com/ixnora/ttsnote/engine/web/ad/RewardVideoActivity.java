/*
 * Shows a rewarded-video ad. On create it reads two slot IDs and an express flag from the
 * launching intent, then requests the vertical slot's ad at once. Each load stores the returned ad
 * and attaches interaction and download listeners to it. When the video is reported cached it is
 * shown straight away, and the show button shows a held, cached ad once and then drops it. A
 * verified reward is recorded in PreferenceStore, and closing the ad finishes the activity. The
 * fields rewardVideoAd, videoCached and downloading are shared between the button handlers and the
 * SDK callbacks.
 */
package com.ixnora.ttsnote.engine.web.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import adsupport.AdManagerHolder;
import common.ToastUtil;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.views.BaseActivity;

import util.Logger;
import prefs.PreferenceStore;

public class RewardVideoActivity extends BaseActivity {
    /**
     * Holds this activity so the ad-close callback can finish it.
     */
    private Context context;
    private TTAdNative adNative;

    /**
     * Both IDs come from intent extras and stay null when an extra is missing or there is no
     * intent.
     */
    private String horizontalRit;
    private String verticalRit;
    private boolean isExpress = false; //是否请求模板广告
    /**
     * Written by the load callback and set back to null by the show button, so it holds at most
     * one ad at a time.
     */
    private TTRewardVideoAd rewardVideoAd;
    /**
     * Reset to false whenever a new ad is stored and set to true once caching is reported; the
     * show button requires it.
     */
    private boolean videoCached = false;
    /**
     * Set on the first download-progress callback and cleared by onIdle; nothing in this class
     * reads it.
     */
    private boolean downloading = false;

    private Button horizontalButton;
    private Button verticalButton;
    private Button showAdButton;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("reward view start");
        context = this;
        setContentView(R.layout.activity_reward_video_demo);
        horizontalButton = (Button) findViewById(R.id.horizontalButton);
        verticalButton = (Button) findViewById(R.id.verticalButton);
        showAdButton = (Button) findViewById(R.id.showAdButton);
        TTAdManager ttAdManager = AdManagerHolder.get();
        //step2:申请权限
        AdManagerHolder.get().requestPermissionIfNecessary(this);
        //step3:创建TTAdNative对象
        adNative = ttAdManager.createAdNative(getApplicationContext());
        //step4:读取intent透传参数
        readIntentExtras();
        //step5:绑定按钮事件
        bindClickListeners();
        // Runs after readIntentExtras and after adNative is created, because the load reads
        // verticalRit, isExpress and adNative.
        loadRewardVideoAd(verticalRit, 1);
        Logger.debug("reward view end");
    }

    /**
     * 读取intent透传参数
     */
    private void readIntentExtras(){
        // With no intent the fields keep their defaults: both IDs null and isExpress false.
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        horizontalRit = intent.getStringExtra("horizontal_rit");
        verticalRit = intent.getStringExtra("vertical_rit");
        isExpress = intent.getBooleanExtra("is_express", false);
    }

    private void bindClickListeners() {
        horizontalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadRewardVideoAd(horizontalRit, 2);
            }
        });

        verticalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadRewardVideoAd(verticalRit, 1);
            }
        });


        showAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Showing needs both a held ad and a cached video; otherwise the press does
                // nothing.
                if (rewardVideoAd == null || !videoCached) {//当不满足show的条件的时候，不展示广告
                } else {
                    rewardVideoAd.showRewardVideoAd(RewardVideoActivity.this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
                    // Dropping the reference makes later presses do nothing until another load
                    // stores a new ad.
                    rewardVideoAd = null;
                }
            }
        });
    }


    /**
     * Builds a slot for rit, adding a 500 by 500 accepted view size for express requests, then
     * loads asynchronously. Results arrive in the listener, which updates rewardVideoAd,
     * videoCached and downloading.
     */
    private void loadRewardVideoAd(String rit, final int orientation) {
        AdSlot adSlot;
        if (isExpress) {
            //个性化模板广告需要传入期望广告view的宽、高
            adSlot = new AdSlot.Builder()
                    .g(rit)
                    .setExpressViewAcceptedSize(500, 500)
                    .build();
        } else {
            adSlot = new AdSlot.Builder()
                    .g(rit)
                    .build();
        }
        //step6:请求广告
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // Failures are only logged and toasted. There is no retry, and the stored ad and
                // flags are left unchanged.
                Logger.debug("Callback --> onError: " + code + ", " + message);
                ToastUtil.showToast(message);
            }

            @Override
            public void onRewardVideoCached() {
                Logger.debug("Callback --> onRewardVideoCached");
                // The flag is set before showing so the show button's check also passes. The show
                // relies on rewardVideoAd having been stored by the callback below.
                videoCached = true;
                rewardVideoAd.showRewardVideoAd(RewardVideoActivity.this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
            }

            @Override
            public void b(TTRewardVideoAd ad) {
                Logger.debug("Callback --> onRewardVideoAdLoad");

                // Stores the new ad in place of any earlier one and clears the cached flag. It
                // attaches both listeners before the ad can be shown.
                videoCached = false;
                rewardVideoAd = ad;
                rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        Logger.debug("Callback --> rewardVideoAd show");
                    }

                    @Override
                    public void onRewardArrived(boolean isShow, int source, Bundle payload) {
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Logger.debug("Callback --> rewardVideoAd bar click");
                    }

                    @Override
                    public void onVideoError() {
                        Logger.debug("Callback --> rewardVideoAd error");
                    }

                    @Override
                    public void onAdClose() {
                        // Any close, whether or not the video completed, ends this activity.
                        Logger.debug("Callback --> rewardVideoAd close");
                        ((Activity) context).finish();
                    }

                    @Override
                    public void onVideoComplete() {
                        Logger.debug("Callback --> rewardVideoAd complete");
                    }

                    @Override
                    public void onSkippedVideo() {
                        Logger.debug("Callback --> rewardVideoAd has onSkippedVideo");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                        String logString = "verify:" + rewardVerify + " amount:" + rewardAmount +
                                " name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
                        Logger.debug("Callback --> " + logString);
                        // Only a verified reward is granted; the amount and name are only logged.
                        if (rewardVerify) {
                            PreferenceStore.getInstance().grantReward();
                        }
                    }
                });

                rewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void d(long totalBytes, long currBytes, String fileName, String appName) {
                        Logger.debug(
                                "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

                        // Flips the flag only on the first progress callback of a run; onIdle
                        // clears it again.
                        if (!downloading) {
                            downloading = true;
                        }
                    }

                    @Override
                    public void e(long totalBytes, long currBytes, String fileName, String appName) {
                        Logger.debug(
                                "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes="
                                        + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                    }

                    @Override
                    public void b(long totalBytes, long currBytes, String fileName, String appName) {
                        Logger.debug(
                                "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        Logger.debug(
                                "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);

                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                        Logger.debug("onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);
                    }

                    @Override
                    public void onIdle() {
                        // Lets the next progress callback mark downloading again.
                        downloading = false;
                    }
                });
            }

            @Override
            public void c(TTRewardVideoAd ad) {
                // Logs an empty line and takes no other action.
                Logger.debug("");
            }

        });
    }
}
