/*
 * Base for activities. onCreate logs a profiler mark, sets the layout when getLayoutId is not -1,
 * then runs init, which calls initViews before initData. Subclasses override these hooks. Each
 * lifecycle callback logs a profiler line named by getPageName, and onPause and onResume also
 * report that page name to Analytics.
 */
package com.seldetor.core.ui;

import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.utils.LogUtils;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * 返回当前页面名称
     */
    protected String getPageName() {
        return this.getClass().getSimpleName();
    }

    /**
     * 当前页面是否仍然有效（未结束且未销毁）
     */
    protected boolean isActive() {
        if (isFinishing()) {
            return false;
        }
        // isDestroyed only exists from API 17, so below that only isFinishing decides; from 17 on,
        // a destroyed activity also counts as inactive.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed();
    }

    protected void initViews() {
    }

    protected void initData() {

    }

    /**
     * -1 is the sentinel that skips setContentView, so a subclass keeping this default must set
     * its content itself.
     */
    protected int getLayoutId() {
        return -1;
    }

    protected void init() {
        initViews();

        initData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logged before super.onCreate, so the mark comes before any work done there and before
        // the hooks run.
        LogUtils.profiler(getPageName() + "_onCreate");

        super.onCreate(savedInstanceState);

        int layoutId = getLayoutId();
        if (layoutId != -1) {
            setContentView(layoutId);
        }

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.profiler(getPageName() + "_onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.profiler(getPageName() + "_onPause");

        Analytics.getInstance().onPause(getPageName());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.profiler(getPageName() + "_onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.profiler(getPageName() + "_onResume");

        Analytics.getInstance().onResume(getPageName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.profiler(getPageName() + "_onStop");
    }
}
