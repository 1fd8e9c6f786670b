package com.seldetor.trace.model;

import android.graphics.drawable.Drawable;

/**
 * What an APK archive declares, and whether a package of that name is installed.
 */
public class ApkInfo {

    public Drawable icon;

    public String name;

    public String packageName;

    public String versionName;

    public boolean installed;
}
