/*
 * Singleton that gives access to shared app data: a Database set from outside, a hashed device id,
 * and ad configurations stored as JSON in Preferences. The instance is created by the Holder class
 * when getInstance is first called, using AppState's application context. Each ad getter reads one
 * preference key and parses it with Gson. It returns null when the key is empty or parsing throws.
 * getLanguages turns a string-array resource into selectable filter items, with the stored
 * language index marked as checked.
 */
package com.seldetor.trace.utils;

import android.content.Context;
import android.text.TextUtils;

import com.seldetor.trace.AppState;
import com.seldetor.trace.api.model.Configs;
import com.seldetor.trace.model.Filters;
import com.google.gson.reflect.TypeToken;
import com.ixvomex.trace_wechat.R;

import com.ixvomex.trace_wechat.utils.MD5Utils;
import data.store.db.Database;

import java.util.ArrayList;
import java.util.List;

public class DataManager {
    /**
     * Static cache, so the hash is computed once per process and shared by all callers.
     */
    private static String deviceId;

    private final Context mContext;
    /**
     * Stays null until setDatabase is called; getDatabase returns whatever was last set.
     */
    private Database mDatabase;

    private DataManager() {
        mContext = AppState.getApp();
        upgrade();
    }

    public static DataManager getInstance() {
        return Holder.sInstance;
    }

    public Database getDatabase() {
        return mDatabase;
    }

    public String getDeviceId() {
        if (deviceId == null) {
            // Hashes the UUID string from DeviceUtils.getDeviceId, so the result depends only on
            // ANDROID_ID.
            deviceId = MD5Utils.getMD5Hex(DeviceUtils.getDeviceId(mContext));
        }
        return deviceId;
    }

    public Configs.GDTADConfig getGDTADConfig() {
        String json = Preferences.getInstance().getString("gdt_ad_cfg", "");
        if (!TextUtils.isEmpty(json)) {
            try {
                // A malformed stored JSON string is caught below and yields null, the same as an
                // absent key.
                return GSON.get().fromJson(json, Configs.GDTADConfig.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public Configs.InterstitialAD getInterstitialAD() {
        String json = Preferences.getInstance().getString("interstitial_ad", "");
        if (!TextUtils.isEmpty(json)) {
            try {
                return GSON.get().fromJson(json, Configs.InterstitialAD.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }

    public List<Filters.FilterItem> getLanguages() {
        String[] languages = mContext.getResources().getStringArray(R.array.language);
        List<Filters.FilterItem> list = new ArrayList<>();
        Filters.FilterItem item;
        // Each entry's id is its array index. For example, with three languages and a stored
        // language of 1, only the second item has check set to true.
        for (int i = 0, length = languages.length; i < length; i++) {
            item = new Filters.FilterItem();
            item.id = i;
            item.text = languages[i];
            item.check = i == SecurePreferences.instance().getLanguage();
            list.add(item);
        }
        return list;
    }

    public List<Configs.NativeAD> getNativeADs() {
        String json = Preferences.getInstance().getString("native_ads", "");
        if (!TextUtils.isEmpty(json)) {
            try {
                // The anonymous TypeToken subclass keeps the generic List element type, so Gson
                // builds NativeAD objects rather than generic maps.
                return GSON.get().fromJson(json, new TypeToken<List<Configs.NativeAD>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }

    public Configs.SplashAD getSplashAD() {
        String json = Preferences.getInstance().getString("splash_ad", "");

        if (!TextUtils.isEmpty(json)) {
            try {
                return GSON.get().fromJson(json, Configs.SplashAD.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }

    public void setDatabase(Database mDatabase) {
        this.mDatabase = mDatabase;
    }

    private void upgrade() {

    }

    private static class Holder {
        /**
         * Built when Holder is first loaded, which happens on the first getInstance call; JVM
         * class initialization makes this creation happen only once.
         */
        private static final DataManager sInstance = new DataManager();
    }
}
