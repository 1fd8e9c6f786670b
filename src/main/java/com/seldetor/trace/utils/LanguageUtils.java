/*
 * Maps the stored language index to a Locale and applies it in one of two ways. updateLocale
 * changes the process default locale and the given resources in place. wrapContext instead returns
 * a new context that carries the locale. An index of 0 or one out of range leaves everything as
 * the system set it.
 */
package com.seldetor.trace.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language chosen in SecurePreferences: an index into R.array.language, where 0
 * follows the system.
 */
public class LanguageUtils {
    /**
     * Positions must line up with the entries of R.array.language; the null in slot 0 means no
     * override.
     */
    private static final Locale[] LOCALES = {
            null,
            Locale.SIMPLIFIED_CHINESE,
            Locale.TRADITIONAL_CHINESE,
            Locale.ENGLISH,
            ExLocale.UYGHUR,
            ExLocale.HASAKE_CHINA,
            ExLocale.TIBET,
    };

    private static Locale getLocale(Context context) {
        int language = SecurePreferences.instance(context).getLanguage();
        // Example: a stored 3 gives ENGLISH, while 0, negatives and anything past the last slot
        // give null.
        return language > 0 && language < LOCALES.length ? LOCALES[language] : null;
    }

    public static void updateLocale(Context context) {
        Locale locale = getLocale(context);
        if (locale == null) {
            return;
        }
        // This affects every later Locale.getDefault call in the process, not only this context.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // The configuration is copied first so the live one is changed only through
        // updateConfiguration.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static Context wrapContext(Context context) {
        Locale locale = getLocale(context);
        if (locale == null) {
            return context;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
