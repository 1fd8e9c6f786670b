// Stand-in for the Tencent Bugly upgrade SDK: upgrade download callbacks (never raised).
package com.tencent.bugly.beta.download;

public interface DownloadListener {
    void onReceive(DownloadTask task);

    void onCompleted(DownloadTask task);

    void onFailed(DownloadTask task, int code, String message);
}
