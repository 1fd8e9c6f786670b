/*
 * Wraps an analytics SDK behind one lazily created instance. init stores the Context and starts
 * the SDK. After that, each event method logs its call through LogUtils and, while the static
 * enabled flag is true, forwards the event with the stored Context, so init must run before any
 * event is forwarded. onPause and onResume only log.
 */
package com.seldetor.core.analytics;

import android.content.Context;

import com.seldetor.core.utils.LogUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

public class Analytics {

    private static Analytics instance;
    /**
     * Shared by all instances and checked after logging, so calls are still logged when forwarding
     * is off; starts as true.
     */
    private static boolean enabled = true;

    private Analytics() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    private Context context;

    public void init(Context context, boolean debug) {
        this.context = context;

        UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, null);

        // 开启日志输出
        UMConfigure.setLogEnabled(debug);
    }

    public void onEvent(String event) {
        LogUtils.d("onEvent, " + event);

        if (!enabled) {
            return;
        }
        MobclickAgent.onEvent(context, event);
    }

    /**
     * params goes to the SDK as one string, while onEventWithMap sends a key-value map through
     * onEventObject.
     */
    public void onEventWithParam(String event, String params) {
        LogUtils.d("onEvent, " + event + ", params: " + params);

        if (!enabled) {
            return;
        }
        MobclickAgent.onEvent(context, event, params);
    }

    public void onEventWithMap(String event, Map<String, Object> params) {
        LogUtils.d("onEvent, " + event + ", params: " + params);

        if (!enabled) {
            return;
        }
        MobclickAgent.onEventObject(context, event, params);
    }

    public void onPause(String pageName) {
        LogUtils.d("onPause, " + pageName);

        if (!enabled) {
            return;
        }
    }

    public void onResume(String pageName) {
        LogUtils.d("onResume, " + pageName);

        if (!enabled) {
            return;
        }
    }

}
