// Stand-in for the Tencent Bugly upgrade SDK's settings: kept as set; no upgrade is ever checked or downloaded.
package com.tencent.bugly.beta;

import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;

import java.io.File;

public class Beta {
    public static boolean autoInit;
    public static boolean autoCheckUpgrade;
    public static int largeIconId;
    public static int smallIconId;
    public static int defaultBannerId;
    public static File storageDir;
    public static boolean showInterruptedStrategy;
    public static DownloadListener downloadListener;
    public static UpgradeStateListener upgradeStateListener;
}
