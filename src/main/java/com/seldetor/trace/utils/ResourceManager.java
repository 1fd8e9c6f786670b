/*
 * A lazily created singleton that holds an application context and forwards resource and
 * display-metric lookups to it. It also gives scale ratios of the current screen against a
 * 720x1280 reference. instance(Context) must run before instance(), which returns null until then.
 */
package com.seldetor.trace.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceManager {

    public static final int STANDARD_SCREEN_WIDTH = 720;
    public static final int STANDARD_SCREEN_HEIGHT = 1280;

    private Context mContext;

    private static ResourceManager instance;

    public static ResourceManager instance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the static instance holds
            // no reference to an activity.
            instance = new ResourceManager(context.getApplicationContext());
        }
        return instance;
    }

    public static ResourceManager instance() {
        // Null if instance(Context) has not been called yet.
        return instance;
    }

    private ResourceManager(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public String getString(int resId) {
        return mContext.getString(resId);
    }

    public boolean getBoolean(int resId) {
        return mContext.getResources().getBoolean(resId);
    }

    public int getInt(int resId) {
        return mContext.getResources().getInteger(resId);
    }

    public float getDimension(int resId) {
        return mContext.getResources().getDimension(resId);
    }

    public Drawable getDrawable(int resId) {
        return mContext.getResources().getDrawable(resId);
    }

    public int getScreenWidth() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return mContext.getResources().getDisplayMetrics().heightPixels;
    }

    public float getDensity() {
        return mContext.getResources().getDisplayMetrics().density;
    }

    public float getWidthRatio() {
        // Example: a 1080px-wide screen gives 1080 / 720 = 1.5.
        return (float) getScreenWidth() / STANDARD_SCREEN_WIDTH;
    }

    public float getHeightRatio() {
        // Example: 1920px of height gives 1920 / 1280 = 1.5.
        return (float) getScreenHeight() / STANDARD_SCREEN_HEIGHT;
    }

    public float getWHRatio() {
        // Example: 1080x1920 gives 0.5625.
        return (float) getScreenWidth() / getScreenHeight();
    }

}
