// Stand-in for the WAPS offer-wall/points SDK's AppConnect. There is no points account here:
// every points request (get, award, spend) is answered at once with getUpdatePointsFailed, so no
// points are ever granted, and the offer wall is never shown.
package com.waps;

import android.content.Context;

public class AppConnect {
    private static final String NO_SERVICE = "WAPS points service is not available in this build";
    private static AppConnect instance;

    private AppConnect() {
    }

    public static synchronized AppConnect getInstance(String appId, String channel, Context context) {
        return getInstance(context);
    }

    public static synchronized AppConnect getInstance(Context context) {
        if (instance == null) {
            instance = new AppConnect();
        }
        return instance;
    }

    public void setAdViewClassName(String className) {
    }

    public void initAdInfo() {
    }

    public void getPoints(UpdatePointsNotifier notifier) {
        notifier.getUpdatePointsFailed(NO_SERVICE);
    }

    public void awardPoints(int points, UpdatePointsNotifier notifier) {
        notifier.getUpdatePointsFailed(NO_SERVICE);
    }

    public void spendPoints(int points, UpdatePointsNotifier notifier) {
        notifier.getUpdatePointsFailed(NO_SERVICE);
    }

    public void showOffers(Context context) {
    }

    /** Called directly by the app to release the connection; the next getInstance makes a new one. */
    @Override
    public void finalize() {
        synchronized (AppConnect.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
