// Stand-in for the Tencent GDT ad SDK: initialising it only logs, since no ad SDK is present.
package com.qq.e.comm.managers;

import android.content.Context;
import android.util.Log;

public class GDTAdSdk {
    public static void init(Context context, String appId) {
        Log.i("GDTAdSdk", "stand-in: no ad SDK present, app id " + appId);
    }
}
