/*
 * Stores the app's settings in one private SharedPreferences file named "settings", reached
 * through a singleton that is built lazily from AppState.getApp(). Typed getters return a default
 * when a key is absent. The put and set methods here commit synchronously, but getEditor leaves
 * committing to its caller. putConfigs flattens a fetched Configs object into flat keys, and
 * stores its nested parts as JSON strings.
 */
package com.seldetor.trace.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.seldetor.trace.AppState;
import com.seldetor.trace.api.model.Configs;

public class Preferences {
    private final SharedPreferences mSharedPreferences;
    public final static String PREFS_NAME = "settings";
    /**
     * Created lazily by getInstance under the class lock; the private constructor means this is
     * the only instance.
     */
    private static Preferences mInstance;

    public final static String PAID = "zhong";
    public final static String KEY_SAVE_FILTER_FILE_CATEGORY = "save_filter_fc";
    public final static String KEY_AGREE_STATEMENT = "agree_statement_v2";

    private Preferences(Context context) {
        this.mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; AppState.getApp() must
     * already return a usable Context by the first call.
     */
    public synchronized static Preferences getInstance() {
        if (mInstance == null) {
            mInstance = new Preferences(AppState.getApp());
        }
        return mInstance;
    }

    /**
     * Removes every key in the file, including the ad and upgrade entries written by putConfigs;
     * commit finishes the write before this returns.
     */
    public void clearPreferences() {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.clear().commit();
    }

    /**
     * Each last-scan-time getter returns 0 when its key was never written.
     */
    public long getLastVideoScanTime() {
        return mSharedPreferences.getLong("video_last_sync_time", 0);
    }

    //上次扫描时间
    public long getLastImageScanTime() {
        return mSharedPreferences.getLong("pic_last_sync_time", 0);
    }

    //上次扫描时间
    public long getLastMeScanTime() {
        return mSharedPreferences.getLong("me_last_sync_time", 0);
    }

    /**
     * Returns a fresh editor, and nothing is saved until the caller commits or applies it.
     */
    public SharedPreferences.Editor getEditor() {
        return mSharedPreferences.edit();
    }

    public long getSafeTime() {
        return mSharedPreferences.getLong("safe_time", 0);
    }

    public void setSafeTime(long time) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putLong("safe_time", time);
        edit.commit();
    }

    public boolean keepMultiSelect() {
        return mSharedPreferences.getBoolean("keep_multi_select", false);
    }


    public boolean exportTips() {
        return mSharedPreferences.getBoolean("export_warning", false);
    }

    public boolean deleteTips() {
        // Unlike the neighbouring flags, this one defaults to true when unset.
        return mSharedPreferences.getBoolean("delete_warning", true);
    }

    public boolean hideExportFiles() {
        return mSharedPreferences.getBoolean("hide_export_files", false);
    }

    public boolean grantDeleteExtStorageFilePermission() {
        return mSharedPreferences.getBoolean("grant_storage_access_warning", false);
    }


    /**
     * A true reject_statement overrides everything, so this returns false even if
     * permissions_granted is true. The stored permissions_granted value (default false) decides
     * only when reject_statement is false or absent.
     */
    public boolean isPermissionGranted() {
        if (!getInstance().getBoolean("reject_statement", false)) {
            return getInstance().getBoolean("permissions_granted", false);
        }
        return false;
    }


    /**
     * Reads the value with the given default, stores its negation and returns it. Example: key
     * absent, default false: it reads false, then writes and returns true; the next call writes
     * and returns false.
     */
    public boolean toggleBooleanValue(String key, boolean defaultValue) {
        boolean aBoolean = mSharedPreferences.getBoolean(key, defaultValue);
        aBoolean = !aBoolean;
        mSharedPreferences.edit().putBoolean(key, aBoolean).commit();
        return aBoolean;
    }

    public boolean showFileSize() {
        return getBoolean("show_file_size", false);
    }

    public boolean openFloatButtons() {
        return getBoolean("open_float_buttons", false);
    }

    /**
     * Each put helper commits a single key, so a run of them makes several separate writes, not
     * one atomic update.
     */
    public void putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value).commit();
    }

    public void putString(String key, String value) {
        getEditor().putString(key, value).commit();
    }

    public void putLong(String key, long value) {
        getEditor().putLong(key, value).commit();
    }

    public void putInt(String key, int value) {
        getEditor().putInt(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return mSharedPreferences.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return mSharedPreferences.getLong(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return mSharedPreferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mSharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Copies the ad and upgrade sections of configs into flat keys; a null section writes nothing,
     * so its earlier stored values stay in place.
     */
    public void putConfigs(Configs configs) {
        if (null != configs.ad) {
            Configs.AD ad = configs.ad;
            Log.d("ad", "put ad config ad_enable = " + ad.enable + " , interval = " + ad.interval_time + ", skip_time = " + ad.skip_time);

            putInt("ad_cp", ad.ad_cp);
            putInt("ad_skip_time", ad.skip_time);
            putInt("splash_ad_timeout", ad.splash_ad_timeout);
            putInt("native_ad_count", ad.n_ad_count);
            putInt("native_ad_start", ad.n_ad_start);
            putInt("native_ad_interval", ad.n_ad_interval);
            putString("splash_text", ad.splash_text);
            // Nested objects are stored as JSON text from GSON.get(), and readers must parse them
            // back.
            putString("splash_ad", GSON.get().toJson(ad.splash_ad));
            // ad_enable and ad_interval come from splash_ad, not from the ad-level enable and
            // interval_time values in the log line above.
            putBoolean("ad_enable", ad.splash_ad.enable);
            putLong("ad_interval", ad.splash_ad.interval_time);
            putString("interstitial_ad", GSON.get().toJson(ad.interstitial_ad));
            putString("gdt_ad_cfg", GSON.get().toJson(ad.gdt_ad));
            // A null or empty list stores an empty string rather than a JSON array, so readers
            // must treat "" as having no native ads.
            if (null != ad.native_ads && ad.native_ads.size() != 0) {
                putString("native_ads", GSON.get().toJson(ad.native_ads));
            } else {
                putString("native_ads", "");
            }

        }

        if (null != configs.upgrade) {
            // Of the upgrade section, only configs.upgrade.data.trace is kept, stored as JSON.
            putString("upgrade_string", GSON.get().toJson(configs.upgrade.data.trace));

        }
    }
}
