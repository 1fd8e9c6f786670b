/*
 * Applies the theme background to every header the base fragment creates, and offers showLoading
 * to show the base progress view with the loading string.
 */
package com.seldetor.trace.fragment;

import android.view.View;

import com.seldetor.core.ui.BaseFragment;
import com.seldetor.trace.theme.ThemeManager;
import com.ixvomex.trace_wechat.R;

public class ThemedFragment extends BaseFragment {
    @Override
    protected void onHeaderCreated(View header) {
        ThemeManager.getInstance().applyBackground(header);
    }

    public void showLoading() {
        super.showProgress(getString(R.string.loading));
    }
}
