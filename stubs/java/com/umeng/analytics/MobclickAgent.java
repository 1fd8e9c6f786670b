// Stand-in for the UMeng analytics SDK: records nothing remote; events are only logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String event) {
        Log.d(TAG, event);
    }

    public static void onEvent(Context context, String event, String label) {
        Log.d(TAG, event + ", " + label);
    }

    public static void onEvent(Context context, String event, Map<String, String> params) {
        Log.d(TAG, event + ", " + params);
    }

    public static void onEventObject(Context context, String event, Map<String, Object> params) {
        Log.d(TAG, event + ", " + params);
    }

    /**
     * Records nothing, unlike the UMeng SDK, where onResume and onPause time the user's session.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
