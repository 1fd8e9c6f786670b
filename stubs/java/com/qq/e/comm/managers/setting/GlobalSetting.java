// Stand-in for the Tencent GDT ad SDK's global settings: the channel is only logged.
package com.qq.e.comm.managers.setting;

import android.util.Log;

public class GlobalSetting {
    public static void setChannel(int channel) {
        Log.i("GDTAdSdk", "stand-in: channel " + channel);
    }
}
