/*
 * Checks App start-up under the test application: the app and crash-log folders exist, and the
 * default uncaught-exception handler is a CrashHandler. The second test turns on the agreement
 * preference and then the paid preference. Log output under either of two SDK tags counts as proof
 * that the ad SDK started.
 */
package com.seldetor.trace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvomex.trace_wechat.AppTestRunner;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(AppTestRunner.class)
public class AppTest {

    @Test
    public void onCreateSetsUpFoldersAndCrashHandler() {
        assertTrue(new File(FileConfig.APP_DIR_PATH).isDirectory());
        assertTrue(new File(FileConfig.CRASH_LOG_DIR_PATH).isDirectory());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    @Test
    public void adSdkStartsOnlyAfterAgreementAndWhileUnpaid() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertFalse(adSdkStarted());

        Preferences.getInstance().putBoolean(Preferences.KEY_AGREE_STATEMENT, true);
        app.initAfterAgreement();
        assertTrue(adSdkStarted());

        // The log is cleared first, so the check after setting the paid flag sees only the output
        // of the second call.
        ShadowLog.clear();
        Preferences.getInstance().putBoolean(Preferences.PAID, true);
        app.initAfterAgreement();
        assertFalse(adSdkStarted());
    }

    private static boolean adSdkStarted() {
        return !ShadowLog.getLogsForTag("GDTAdSdk").isEmpty() || !ShadowLog.getLogsForTag("ADSuyiSdk").isEmpty();
    }
}
