package com.seldetor.trace.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.seldetor.trace.activity.DispatcherActivity;
import com.seldetor.trace.f.a_2;
import com.seldetor.trace.settings.AdvanceSettingsFragment;
import com.ixvomex.trace_wechat.R;

public class IntentUtils {
    public static void startAdvanceSettingsScreen(Context context) {
        final Bundle args = new Bundle();
        final Intent intent = new Intent(context, DispatcherActivity.class);
        // The fragment is passed by class name with an empty Bundle as its arguments, and the
        // title is resolved from resources before the start.
        intent.putExtra("theme", R.style.PreferenceTheme);
        intent.putExtra("title", context.getString(R.string.advance_settings));
        intent.putExtra("f_name", AdvanceSettingsFragment.class.getName());
        intent.putExtra("f_args", args);
        context.startActivity(intent);
        // Reached only if startActivity returns without throwing.
        a_2.a().a("enter_advance_setting");
    }
}
