/*
 * Carries one app's fields between the package manager, the database and the screens through plain
 * getters and setters. Because identity rests on the package name alone, HashMap keys and list
 * lookups built on these entities ignore id, version, path and status.
 */
package com.seldetor.trace.app.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * An installed app as stored in the app table. Two entities are equal when they name the same
 * package. The icon is neither stored nor passed between screens.
 */
public class AppEntity implements Serializable {

    private long id;

    private String appName;

    private String packageName;

    private String versionName;

    /**
     * Path of the installed APK.
     */
    private String path;

    /**
     * An AppStatus ordinal.
     */
    private int status;

    private boolean fmEnable;

    /**
     * transient keeps the Drawable out of serialization, so an entity read back from an Intent
     * extra has a null icon until one is set again.
     */
    private transient Drawable appIcon;

    public AppEntity() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isFmEnable() {
        return fmEnable;
    }

    public void setFmEnable(boolean fmEnable) {
        this.fmEnable = fmEnable;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppEntity)) return false;
        String other = ((AppEntity) o).packageName;
        // Two entities that both have a null package name are equal, and hashCode returns 0 for
        // each, so equals and hashCode stay consistent.
        return packageName == null ? other == null : packageName.equals(other);
    }

    @Override
    public int hashCode() {
        return packageName == null ? 0 : packageName.hashCode();
    }
}
