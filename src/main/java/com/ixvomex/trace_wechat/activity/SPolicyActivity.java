/*
 * Base activity that applies the themed status bar colour, reports pause and resume to the
 * analytics agent and guards resumption with a password. onPause stores the current time as the
 * last safe time. onStart compares that time with the configured interval and, when password
 * protection is on and the interval has passed, launches the password input screen.
 */
package com.ixvomex.trace_wechat.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.seldetor.trace.theme.ThemeManager;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SecurePreferences;
import com.umeng.analytics.MobclickAgent;

public abstract class SPolicyActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().applyStatusBarColor(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(SPolicyActivity.this);
        // Every pause stamps the time, so switching between activities that extend this class
        // keeps the timer fresh.
        Preferences.getInstance().setSafeTime(System.currentTimeMillis());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(SPolicyActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SecurePreferences preferences = SecurePreferences.instance(getApplicationContext());
        if (preferences.isUsingPassword()) {
            long currentTime = System.currentTimeMillis();

            long lastSafeTime = Preferences.getInstance().getSafeTime();
            long inputPasswordTime = preferences.getSecureTimeInterval();

            // For example, with an interval of 60000 ms and a last pause 90000 ms ago, 90000 >
            // 60000 opens the password screen, while a return after 30000 ms does not.
            if (currentTime - lastSafeTime > inputPasswordTime) {
                final Intent intent = new Intent("android.intent.action.CN_PASSWORD_INPUT");
                startActivity(intent);
            }

        }
    }
}
