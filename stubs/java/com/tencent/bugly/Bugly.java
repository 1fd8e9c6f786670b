// Stand-in for the Tencent Bugly crash-report and upgrade SDK: reports nothing and checks for no upgrade (no network).
package com.tencent.bugly;

import android.content.Context;
import android.util.Log;

public class Bugly {
    public static void init(Context context, String appId, boolean debug) {
        Log.i("Bugly", "stand-in: crash reporting and upgrade check are off, app id " + appId);
    }
}
