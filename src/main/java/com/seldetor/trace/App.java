/*
 * Sets up the process in two steps. attachBaseContext records the attach time in AppState and
 * stops the finalizer watchdog. onCreate then sets up AppState, FileConfig, the services that wait
 * for the user's agreement, the locale, the default font and a CrashHandler, in that order. The
 * CrashHandler is built just before it is set as the default, so it keeps whatever handler was the
 * default at that moment and passes crashes on to it. Glide's memory cache is cleared or trimmed
 * when the system reports memory pressure.
 */
package com.seldetor.trace;

import android.app.Application;
import android.content.Context;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.activate.ActivationManager;
import com.seldetor.trace.ads.AdManager;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.utils.BuglyHelper;
import com.seldetor.trace.utils.FontUtils;
import com.seldetor.trace.utils.LanguageUtils;
import com.seldetor.trace.utils.Preferences;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class App extends Application {

    // Stops the runtime's FinalizerWatchdogDaemon through reflection.
    private void stopFinalizerWatchdog() {
        // The watchdog's singleton is reached through its INSTANCE field, and stop() is looked up
        // on its superclass. These are hidden runtime members, so any lookup or call failure is
        // caught and only printed, and the watchdog then keeps running.
        try {
            Class daemonsC = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            Method stop = daemonsC.getSuperclass().getDeclaredMethod("stop");
            stop.setAccessible(true);
            Field instanceField = daemonsC.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            Object actualDaemon = instanceField.get(null);
            stop.invoke(actualDaemon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Crash reporting, analytics and ads start only once the stored agreement flag is true, and
     * ads are skipped for paid activations. Analytics gets the inverse of AppState's debug flag,
     * so AppState.init has to run before this.
     */
    public void initAfterAgreement() {
        if (Preferences.getInstance().getBoolean("agree_statement_v2", false)) {
            BuglyHelper.getInstance().init(this);
            Analytics.getInstance().init(this, !AppState.isDebugEnabled());
            if (!ActivationManager.getInstance().isPaid()) {
                AdManager.getInstance().init(this);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        LogUtils.profiler("#init app_attachBaseContext");
        AppState.attachTimeMillis = System.currentTimeMillis();
        super.attachBaseContext(base);
        stopFinalizerWatchdog();
    }

    @Override
    public void onCreate() {
        LogUtils.profiler("#init app_onCreate");
        long start = System.currentTimeMillis();
        super.onCreate();
        // AppState.init has to come before initAfterAgreement, which reads its debug flag.
        // FileConfig.init comes before the CrashHandler, which reads
        // FileConfig.CRASH_LOG_DIR_PATH.
        AppState.init(this);
        FileConfig.init(this);
        initAfterAgreement();
        LanguageUtils.updateLocale(this);
        FontUtils.setDefaultFontFromAsset(this, "fonts/AvenirNextLTPro-Regular.otf");
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        LogUtils.profiler("#init app_onCreated", start);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        com.bumptech.glide.Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // At TRIM_MEMORY_UI_HIDDEN the whole Glide memory cache is dropped. Every level, including
        // that one, is then also passed to Glide.trimMemory.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            com.bumptech.glide.Glide.get(this).clearMemory();
        }
        com.bumptech.glide.Glide.get(this).trimMemory(level);
    }
}
