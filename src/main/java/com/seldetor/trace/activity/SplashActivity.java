/*
 * Decides at launch whether the privacy statement must be shown. If the user agreed earlier or
 * chose never to be reminded, the splash fragment goes into the container at once. Otherwise the
 * dialog's answer is stored in Preferences before the splash is shown, or the activity finishes.
 */
package com.seldetor.trace.activity;

import com.seldetor.core.ui.BaseActivity;
import com.seldetor.trace.AppState;
import com.seldetor.trace.dialog.DialogHelper;
import com.seldetor.trace.fragment.SplashFragment2;
import com.seldetor.trace.utils.FragmentUtils;
import com.seldetor.trace.utils.Preferences;
import com.ixvomex.trace_wechat.R;

/**
 * Launcher: on first run the privacy statement asks for agreement, then the splash page runs.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_common;
    }

    @Override
    protected void initData() {
        if (Preferences.getInstance().getBoolean(Preferences.KEY_AGREE_STATEMENT, false)
                || Preferences.getInstance().getBoolean("statement_never_remind", false)) {
            showSplash();
            return;
        }
        // -1 agree, -2 cancel (leave the app), -3 never remind (go on without agreeing).
        DialogHelper.getShared().showPrivacyStatement(this, value -> {
            // Only agreement stores the agreed flag and runs the app's post-agreement setup; never
            // remind skips that setup yet still shows the splash. On later launches either stored
            // flag skips the dialog.
            if (Integer.valueOf(-1).equals(value)) {
                Preferences.getInstance().putBoolean(Preferences.KEY_AGREE_STATEMENT, true);
                AppState.getApp().initAfterAgreement();
                showSplash();
            } else if (Integer.valueOf(-3).equals(value)) {
                Preferences.getInstance().putBoolean("statement_never_remind", true);
                showSplash();
            } else {
                finish();
            }
        });
    }

    private void showSplash() {
        FragmentUtils.start(getSupportFragmentManager(), R.id.container, new SplashFragment2());
    }
}
