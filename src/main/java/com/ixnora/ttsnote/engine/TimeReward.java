/*
 * Starts a background thread that, once a minute, adds a running reward in PrefsHelper while an
 * activity is running or LongTextTts is playing.
 */
package com.ixnora.ttsnote.engine;

import com.ixnora.ttsnote.engine.baidutts.LongTextTts;
import com.ixnora.ttsnote.views.BaseActivity;

public class TimeReward {
    public static void init() {
        // Each init call starts another such thread, each adding its own reward.
        RewardThread thread = new RewardThread();
        thread.start();
    }

    public static class RewardThread extends Thread {

        @Override
        public void run() {
            try {
                // Loops until interrupted; an interrupt prints the trace and ends the thread.
                while (true) {
                    if (LongTextTts.getInstance() != null) {
                        // 界面运行中或正在朗读时，每分钟累加一次奖励
                        if (BaseActivity.isActivityRun || LongTextTts.getInstance().isPlaying()) {
                            PrefsHelper.getInstance().IncreaseRunningReward();
                        }
                    }
                    Thread.sleep(1000 * 60);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
