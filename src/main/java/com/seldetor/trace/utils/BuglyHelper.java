/*
 * Sets up the Bugly SDK for crash reporting and in-app upgrades. One lazily created singleton
 * holds the context passed to init. init fills the static Beta settings: auto-init and auto-check,
 * notification icons, the download directory, and two listeners. It then calls Bugly.init with the
 * debug flag from AppState. Both listeners only write debug log lines, so download and upgrade
 * events change no app state.
 */
package com.seldetor.trace.utils;

import android.content.Context;
import android.os.Environment;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.AppState;
import com.ixvomex.trace_wechat.R;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.download.DownloadTask;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;

public class BuglyHelper {
    private static final String TAG = "BuglyHelper";

    private static BuglyHelper instance;
    private Context mContext;

    private BuglyHelper() {
    }

    /**
     * Lazily created without synchronization; the first call from any thread makes the instance.
     */
    public static BuglyHelper getInstance() {
        if (instance == null) {
            instance = new BuglyHelper();
        }
        return instance;
    }

    /**
     * The Beta fields below are all assigned before Bugly.init at the end, so they are in place
     * when the SDK starts.
     */
    public void init(Context context) {
        this.mContext = context;
        Beta.autoInit = true;//自动初始化开关
        Beta.autoCheckUpgrade = true;//自动检查更新开关
        Beta.largeIconId = R.mipmap.ic_launcher;
        Beta.smallIconId = R.mipmap.ic_launcher;
        Beta.defaultBannerId = R.mipmap.ic_launcher;
        //设置sd卡的Download为更新资源存储目录
        Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // With this false, the upgrade dialog is not shown again after an interrupted upgrade.
        Beta.showInterruptedStrategy = false;
        Beta.downloadListener = new DownloadListener() {
            @Override
            public void onReceive(DownloadTask downloadTask) {
                LogUtils.d(TAG, "downloadListener receive apk file");
            }

            @Override
            public void onCompleted(DownloadTask downloadTask) {
                LogUtils.d(TAG, "downloadListener download_right_now apk file success");
            }

            @Override
            public void onFailed(DownloadTask downloadTask, int i, String s) {
                LogUtils.d(TAG, "downloadListener download_right_now apk file fail");
            }

        };
        Beta.upgradeStateListener = new UpgradeStateListener() {
            @Override
            public void onUpgrading(boolean isManual) {
                LogUtils.d(TAG, "upgradeStateListener upgrading");
            }

            @Override
            public void onUpgradeSuccess(boolean isManual) {
                LogUtils.d(TAG, "upgradeStateListener upgrade success");
            }

            @Override
            public void onUpgradeFailed(boolean isManual) {
                LogUtils.d(TAG, "upgradeStateListener upgrade fail");
            }

            @Override
            public void onUpgradeNoVersion(boolean isManual) {
                LogUtils.d(TAG, "upgradeStateListener upgrade has no new version");
            }

            @Override
            public void onDownloadCompleted(boolean isManual) {
                LogUtils.d(TAG, "upgradeStateListener download_right_now apk file success");
            }


        };
        /*****  Bugly初始化 */
        Bugly.init(mContext, "YOUR_BUGLY_APP_ID", AppState.isDebugEnabled());
    }
}
