package com.seldetor.trace;

import android.os.Environment;

import com.seldetor.trace.config.FileConfig;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric builds this test version of App (named "Test" + App) for every test. Robolectric gives
 * each test a new application but keeps the app's static singletons, which still hold the last
 * test's context and state: they are cleared here before App.onCreate runs, as are FileConfig's
 * folder lists, which App.onCreate fills again.
 */
public class TestApp extends App {
    private static final String[] SINGLETONS = {
            "com.seldetor.trace.utils.Preferences", "com.seldetor.trace.utils.SecurePreferences",
            "com.seldetor.trace.network.ApiClient", "com.seldetor.trace.theme.ThemeManager",
            "com.seldetor.trace.action.AliasManager", "com.seldetor.trace.action.FileActions",
            "com.seldetor.trace.activate.ActivationManager", "com.seldetor.trace.utils.ResourceManager",
            "com.seldetor.trace.utils.SafHelper", "com.seldetor.trace.utils.BuglyHelper",
            "com.seldetor.core.analytics.Analytics", "com.seldetor.trace.app.AppQuery",
            "com.seldetor.trace.dialog.DialogHelper",
    };

    @Override
    public void onCreate() {
        for (String name : SINGLETONS) {
            try {
                Class<?> c = Class.forName(name);
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // the test device has its shared storage mounted, as a phone does
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as its user's external storage (Environment.isExternalStorageManager asks for it)
        ShadowEnvironment.addExternalDir("storage");
        FileConfig.reset();
        super.onCreate();
    }
}
