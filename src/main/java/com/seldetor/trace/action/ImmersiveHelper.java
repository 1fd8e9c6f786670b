/*
 * Tints the status and navigation bars by setting the window's translucent flag for a bar and
 * laying a plain view of that bar's height over the decor view at the top or bottom edge. Both
 * public setters go through setTintEnabled, which creates each tint view the first time its bar is
 * enabled and afterwards only shows or hides it. setTintColor paints only views that already
 * exist, so a colour set before a bar is first enabled is not applied to that bar.
 */
package com.seldetor.trace.action;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * System bar tinting for KitKat, which has translucent bars but no bar colours: the bars are
 * made translucent and a view of the bar's size, in the tint colour, is laid under each.
 */
public class ImmersiveHelper {
    private final Activity activity;
    private View statusBarView;
    private View navigationBarView;

    public ImmersiveHelper(Activity activity) {
        this.activity = activity;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        statusBarView = setTintEnabled(statusBarView, enabled,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, "status_bar_height", Gravity.TOP);
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        navigationBarView = setTintEnabled(navigationBarView, enabled,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, "navigation_bar_height", Gravity.BOTTOM);
    }

    public void setTintColor(int color) {
        if (statusBarView != null) {
            statusBarView.setBackgroundColor(color);
        }
        if (navigationBarView != null) {
            navigationBarView.setBackgroundColor(color);
        }
    }

    /**
     * Returns the view the caller must store back in its field: null while the bar has never been
     * enabled, otherwise the same view. Disabling clears the flag and hides the view with GONE
     * rather than removing it, so a later enable reuses it.
     */
    private View setTintEnabled(View view, boolean enabled, int flag, String heightName, int gravity) {
        Window window = activity.getWindow();
        if (enabled) {
            window.addFlags(flag);
        } else {
            window.clearFlags(flag);
        }
        if (view == null && enabled) {
            Resources res = activity.getResources();
            int id = res.getIdentifier(heightName, "dimen", "android");
            // The height is looked up by name among the platform's dimensions; if the name is not
            // found the id is 0, and the view is still added but with height 0, so it covers
            // nothing.
            int height = id != 0 ? res.getDimensionPixelSize(id) : 0;
            view = new View(activity);
            ((ViewGroup) window.getDecorView()).addView(view,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, gravity));
        }
        if (view != null) {
            view.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        return view;
    }
}
