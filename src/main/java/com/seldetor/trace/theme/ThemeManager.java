/*
 * Singleton that holds the app's theme values and applies them to views and to the window's status
 * and navigation bars. On first use it is built with the application context and reads the basic
 * theme, primary color and accent color from Preferences, using resource defaults where nothing is
 * stored. setPrimaryColor writes to Preferences and updates the in-memory value. The apply and set
 * methods read that value or a given color. On API levels below Lollipop, the status bar methods
 * call Tools.supportImmersive instead of setting a color.
 */
package com.seldetor.trace.theme;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

public class ThemeManager {
    private static ThemeManager instance;

    private final Context context;
    private int primaryColor;
    private int basicTheme;
    private int accentColor;

    private ThemeManager(Context context) {
        this.context = context;
        loadPreferences();
    }

    /**
     * Creates the instance lazily on first call, so AppState.getApp() must already return the
     * application context by then.
     */
    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager(com.seldetor.trace.AppState.getApp());
        }
        return instance;
    }

    /**
     * Resolves a color resource id to its ARGB value through the application context.
     */
    public int getColor(@ColorRes int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public void applyBackground(View v) {
        if (v != null) {
            v.setBackgroundColor(getPrimaryColor());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setNavigationBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // isNavigationBarDark returns false, so this always paints the bar black rather than
            // using the given color.
            if (isNavigationBarDark()) {
                activity.getWindow().setNavigationBarColor(color);
            } else {
                activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, android.R.color.black));
            }
        }
    }

    public void setPrimaryColor(int primaryColor) {
        // Persists the color before updating the field, so the next loadPreferences reads back the
        // same value.
        Preferences.getInstance().putInt("primary_color", primaryColor);
        this.primaryColor = primaryColor;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyStatusBarColor(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(getPrimaryColor());
        } else {
            Tools.supportImmersive(activity);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // isStatusBarDark returns false, so the given color is used unchanged and
            // ColorHelper.toStatusBarColor is not reached.
            if (isStatusBarDark()) {
                activity.getWindow().setStatusBarColor(ColorHelper.toStatusBarColor(color));
            } else {
                activity.getWindow().setStatusBarColor(color);
            }
        } else {
            Tools.supportImmersive(activity);
        }
    }

    /**
     * Re-reads all three values from Preferences. The accent color falls back to color_primary as
     * well, so with nothing stored it equals the primary color.
     */
    public void loadPreferences() {
        basicTheme = Preferences.getInstance().getInt("basic_theme", R.style.CommonTheme);
        primaryColor = Preferences.getInstance().getInt("primary_color", getColor(R.color.color_primary));
        accentColor = Preferences.getInstance().getInt("accent_color", getColor(R.color.color_primary));
    }

    private boolean isNavigationBarDark() {
        return false;
    }

    private boolean isStatusBarDark() {
        return false;
    }
}
