/*
 * Base for screens that sit behind the PIN. Each pause stamps the current time as the safe time.
 * Each start opens the PIN input screen when the lock is on and more than the configured interval
 * has passed since that stamp.
 */
package com.seldetor.trace.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.seldetor.core.ui.BaseActivity;
import com.seldetor.trace.theme.ThemeManager;
import com.seldetor.trace.utils.LanguageUtils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SecurePreferences;

public abstract class LockSecretaryActivity extends BaseActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().applyStatusBarColor(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Preferences.getInstance().setSafeTime(System.currentTimeMillis());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SecurePreferences sp = SecurePreferences.instance(getApplicationContext());
        if (sp.isUsingPassword()) {
            // Both times come from System.currentTimeMillis, so the interval is compared in
            // milliseconds. For example, an interval of 60000 and 90000 ms since the last stamp
            // opens the lock.
            long delta = System.currentTimeMillis() - Preferences.getInstance().getSafeTime();

            if (delta > sp.getSecureTimeInterval()) {
                Intent intent = new Intent("android.intent.action.CN_PASSWORD_INPUT");
                startActivity(intent);
            }
        }
    }
}
