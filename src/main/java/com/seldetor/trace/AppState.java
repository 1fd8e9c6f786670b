/*
 * Holds static state for the whole process: the application context, the debug flag read from
 * preferences in init, and timing fields and an extras map that other code fills in.
 */
package com.seldetor.trace;

import android.content.Context;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.utils.Preferences;

import java.util.HashMap;
import java.util.Map;

public class AppState {

    public static boolean fileLogEnabled = true;
    private static boolean debugEnabled;
    public static boolean inForeground;
    public static long attachTimeMillis;
    public static long pauseTimeMillis;
    public static long resumeTimeMillis;
    public static Map<String, Object> extras = new HashMap<>();
    private static Context appContext;

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Casts the stored application context to App, and returns null if init has not run yet.
     */
    public static App getApp() {
        return (App) appContext;
    }

    public static void init(Context app) {
        appContext = app.getApplicationContext();
        debugEnabled = Preferences.getInstance().getBoolean("open_debug", false);
        LogUtils.setDebug(debugEnabled);
    }
}
