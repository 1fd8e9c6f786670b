// Stand-in for the ADSuyi ad SDK: initialising it only logs, since no ad SDK is present.
package cn.admobiletop.adsuyi;

import android.content.Context;
import android.util.Log;

import cn.admobiletop.adsuyi.config.ADSuyiInitConfig;

public class ADSuyiSdk {
    private static final ADSuyiSdk instance = new ADSuyiSdk();

    public static ADSuyiSdk getInstance() {
        return instance;
    }

    public void init(Context context, ADSuyiInitConfig config) {
        Log.i("ADSuyiSdk", "stand-in: no ad SDK present, app id " + config.appId);
    }
}
