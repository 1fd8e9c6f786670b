/*
 * Keeps password state, lock timing and language in a private SharedPreferences file named
 * "secure", apart from the general settings. Two synchronized accessors share one lazily built
 * instance. Each setter commits a single key synchronously.
 */
package com.seldetor.trace.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldetor.trace.AppState;

public class SecurePreferences {
    private final SharedPreferences mSharedPreferences;

    private static SecurePreferences mInstance;

    private SecurePreferences(Context context) {
        this.mSharedPreferences = context.getSharedPreferences("secure", Context.MODE_PRIVATE);
    }

    /**
     * Both accessors share mInstance, so whichever runs first fixes the Context; this one takes
     * the application context of the given one.
     */
    public synchronized static SecurePreferences instance(Context context) {
        if (mInstance == null) {
            mInstance = new SecurePreferences(context.getApplicationContext());
        }
        return mInstance;
    }

    public synchronized static SecurePreferences instance() {
        if (mInstance == null) {
            mInstance = new SecurePreferences(AppState.getApp());
        }
        return mInstance;
    }

    /**
     * Writes false and "" instead of removing the keys, so getNumPassword returns "" after a clear
     * but null if a password was never set.
     */
    public void clearPassword() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("password_used", false);
        editor.putString("password_num_md5", "");
        editor.commit();
    }


    public String getNumPassword() {
        return mSharedPreferences.getString("password_num_md5", null);
    }

    public void setNumPassword(String secure) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("password_num_md5", secure);
        editor.commit();
    }

    public boolean isUsingPassword() {
        return mSharedPreferences.getBoolean("password_used", false);
    }

    public void setUsingPassword(boolean secure) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("password_used", secure);
        editor.commit();
    }


    public void setLockStartTime(long secure) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong("lock_start_time", secure);
        editor.commit();
    }

    /**
     * Returns 0 when no start time has been stored.
     */
    public long getLockStartTime() {
        return mSharedPreferences.getLong("lock_start_time", 0);
    }

    /**
     * Defaults to 60000 (60 * 1000) when unset.
     */
    public int getSecureTimeInterval() {
        return mSharedPreferences.getInt("need_password_time_type", 60 * 1000);
    }

    public void setSecureTimeInterval(int secure) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("need_password_time_type", secure);
        editor.commit();
    }

    public void setLanguage(int language) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("language", language);
        editor.commit();
    }

    /**
     * Returns 0 when no language has been stored.
     */
    public int getLanguage() {
        return mSharedPreferences.getInt("language", 0);
    }

}
