/*
 * Opens the advanced settings screen by starting DispatcherActivity with extras for a theme, a
 * title, a fragment class name and an empty argument bundle, then logs an analytics event.
 */
package com.seldetor.trace.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.seldetor.trace.activity.DispatcherActivity;
import com.seldetor.core.analytics.Analytics;
import com.seldetor.trace.settings.AdvanceFragment;
import com.ixvomex.trace_wechat.R;

public class IntentUtils {
    public static void startAdvanceSettingsScreen(Context context) {
        final Bundle args = new Bundle();
        final Intent intent = new Intent(context, DispatcherActivity.class);
        intent.putExtra("theme", R.style.PreferenceTheme);
        intent.putExtra("title", context.getString(R.string.advance_settings));
        intent.putExtra("f_name", AdvanceFragment.class.getName());
        intent.putExtra("f_args", args);
        context.startActivity(intent);
        // The event is logged only after startActivity returns, so it is not sent if starting the
        // activity throws.
        Analytics.getInstance().onEvent("enter_advance_setting");
    }
}
