/*
 * Shows short Material Snackbars on a given view. One variant has a theme-coloured background and
 * an optional action; the other has a white, resource-styled look, a caller-chosen length and an
 * action that is always set.
 */
package com.seldetor.trace.utils;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.seldetor.trace.theme.ThemeManager;
import com.google.android.material.snackbar.Snackbar;
import com.ixvomex.trace_wechat.R;

public class SnackBarUtils {
    /**
     * Skips styling if the Snackbar has no view; the message is found by the Material
     * snackbar_text id and cast to TextView.
     */
    public static void setSnackBarStyle(Snackbar snackbar, int backGroundColor, int tvColor) {
        View view = snackbar.getView();
        if (view != null) {
            view.setBackgroundColor(backGroundColor);
            ((TextView) view.findViewById(R.id.snackbar_text)).setTextColor(tvColor);
        }
    }

    public static void show(View parent, String text) {
        show(parent, text, null, null);
    }

    /**
     * The action, and so the listener, is attached only when okStr is non-empty; otherwise the
     * listener is ignored.
     */
    public static void show(View parent, String text, String okStr, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(parent, text, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(ThemeManager.getInstance().getPrimaryColor());
        if (!TextUtils.isEmpty(okStr)) {
            snackbar.setActionTextColor(Color.parseColor("#ffebcd"));
            snackbar.setAction(okStr, listener);
        }
        snackbar.show();
    }

    /**
     * msg1 and msg2 are string resource ids; the text colour comes from
     * R.color.text_color_primary, resolved against the view's context.
     */
    public static void show(View activity, int msg1, int msg2,
                            int length, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(activity, msg1, length);
        setSnackBarStyle(snackbar, Color.parseColor("#ffffff"),
                ContextCompat.getColor(activity.getContext(), R.color.text_color_primary));
        snackbar.setAction(msg2, listener).show();
    }

}
