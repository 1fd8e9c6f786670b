package com.ixvomex.trace_wechat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.b.a.b_2;
import com.ixvomex.trace_wechat.utils.Preferences;
import com.ixvomex.trace_wechat.utils.SecurePreferences;
import com.ixvomex.trace_wechat.widget.colorpicker.ColorPickerManager;

/**
 * Base activity that asks for the password when it starts again after the configured interval has
 * passed since the last pause.
 */
public abstract class SPolicyActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ColorPickerManager.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        b_2.a(SPolicyActivity.this);
        // Stamped on every pause; onStart measures the time away from this value.
        Preferences.instance().setSafeTime(System.currentTimeMillis());
    }

    @Override
    protected void onResume() {
        super.onResume();
        b_2.b(SPolicyActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SecurePreferences preferences = SecurePreferences.instance(getApplicationContext());
        if (preferences.isUsingPassword()) {
            long currentTime = System.currentTimeMillis();

            long lastSafeTime = Preferences.instance().getSafeTime();
            long inputPasswordTime = preferences.getInputPasswordTime();

            // Example: input interval 60000 ms, restart 61000 ms after the last pause, so the
            // password screen opens.
            if (currentTime - lastSafeTime > inputPasswordTime) {
                final Intent intent = new Intent("android.intent.action.CN_PASSWORD_INPUT");
                startActivity(intent);
            }

        }
    }
}
