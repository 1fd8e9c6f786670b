/*
 * Locale constants for language codes ug, kk and bo, each with country CN.
 */
package com.seldetor.trace.utils;

import java.util.Locale;

public class ExLocale {
    public static final Locale UYGHUR = new Locale("ug", "CN");
    public static final Locale HASAKE_CHINA = new Locale("kk", "CN");
    public static final Locale TIBET = new Locale("bo", "CN");
}
