/*
 * Thin wrappers over android.util.Log. Each level has a form with the default tag "#log", a form
 * with an explicit tag, and a class form that uses the class's simple name as the tag. Every form
 * writes only while the static DEBUG flag is true. Profiler messages go to debug level under the
 * tag "#log: #profiler".
 */
package com.seldetor.core.utils;

import android.util.Log;

public class LogUtils {

    public static final String TAG = "#log";
    /**
     * Public and read on every call, so setDebug or a direct assignment takes effect at once for
     * all callers.
     */
    public static boolean DEBUG = true;

    public static void setDebug(boolean flag) {
        DEBUG = flag;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void d(String TAG, String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void d(Class<?> clz, String msg) {
        d(clz.getSimpleName(), msg);
    }

    public static void e(String TAG, String msg) {
        if (DEBUG) {
            Log.e(TAG, msg);
        }
    }

    public static void e(Class<?> clz, String msg) {
        e(clz.getSimpleName(), msg);
    }

    public static void i(String TAG, String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public static void i(Class<?> clz, String msg) {
        i(clz.getSimpleName(), msg);
    }

    public static void w(String TAG, String msg) {
        if (DEBUG) {
            Log.w(TAG, msg);
        }
    }

    public static void w(Class<?> clz, String msg) {
        w(clz.getSimpleName(), msg);
    }

    public static void profiler(String msg) {
        d(TAG + ": #profiler", msg);
    }

    /**
     * begin is a System.currentTimeMillis value; with begin taken 250 ms earlier the line reads
     * "msg, cost = 250 ms".
     */
    public static void profiler(String msg, long begin) {
        d(TAG + ": #profiler", msg + ", cost = " + (System.currentTimeMillis() - begin) + " ms");
    }
}
