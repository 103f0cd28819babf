// Stand-in for the ByteDance ad SDK's TTAppDownloadListener (download of an advertised app).
// d, e and b are download active, paused and failed (the callers' names).
package com.bytedance.sdk.openadsdk;

public interface TTAppDownloadListener {
    void d(long totalBytes, long currBytes, String fileName, String appName);

    void e(long totalBytes, long currBytes, String fileName, String appName);

    void b(long totalBytes, long currBytes, String fileName, String appName);

    void onDownloadFinished(long totalBytes, String fileName, String appName);

    void onInstalled(String fileName, String appName);

    void onIdle();
}
