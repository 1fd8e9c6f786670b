/*
 * Static helpers for storage paths and state. The primary external storage goes through
 * Environment. Other volumes are queried by calling hidden StorageManager methods (getVolumeState,
 * getVolumePaths) through reflection. Any reflection failure is printed and turned into null,
 * which isExternalStorageMounted then reads as not mounted.
 */
package com.seldetor.trace.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.seldetor.trace.AppState;

import java.io.File;
import java.lang.reflect.Method;

public class StorageUtils {
    /**
     * Matches the root path with or without a single trailing slash: with root "/sdcard", both
     * "/sdcard" and "/sdcard/" match, but "/sdcard//" does not.
     */
    public static boolean equalsExternalStoragePath(String path) {
        String externalStoragePath = getExternalStoragePath();
        if (externalStoragePath.equals(path) || (externalStoragePath + "/").equals(path)) {
            return true;
        }
        return false;
    }

    /**
     * Any failure, including the method not existing, is printed and gives null.
     */
    public static String getStorageState(Context context, String path) {
        try {
            StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Class<?> storageVolumeClazz = StorageManager.class;
            Method getVolumeState = storageVolumeClazz.getMethod("getVolumeState", String.class);
            String executeCommand = (String) getVolumeState.invoke(mStorageManager, path);
            return executeCommand;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null when primary external storage is not mounted.
     */
    private static StatFs getFs() {
        StatFs fs = null;
        if (isMounted()) {
            fs = new StatFs(getExternalStoragePath());
        }
        return fs;
    }

    @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getAvailableBytes() {
        long bytes = 0;
        StatFs fs = getFs();
        if (fs != null) {
            bytes = fs.getAvailableBytes();
        }
        return bytes;
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Puts dirName under the external storage root when mounted, otherwise under the app's files
     * directory, and creates it first if absent.
     */
    public static String getStorageDirectory(String dirName) {
        File file = null;
        if (StorageUtils.isMounted()) {
            file = Environment.getExternalStorageDirectory();
        } else {
            // Falls back to the app's internal files directory when external storage is not mounted.
            file = AppState.getApp().getFilesDir();
        }
        File folder = new File(file, dirName);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getPath();
    }

    public static boolean isMounted() {
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the first entry of the getVolumePaths array; an empty array or a failed call is
     * caught and yields null.
     */
    public static String getPrimaryStoragePath(Context mContext) {
        try {
            StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            Method methodGetVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            Object object = methodGetVolumePaths.invoke(sm);
            String pathString = ((String[]) object)[0];
            return pathString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the second entry, or null when fewer than two volumes are reported or the call
     * fails.
     */
    public static String getSecondaryStoragePath(Context mContext) {
        try {
            StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            Method methodGetVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            String[] object = (String[]) methodGetVolumePaths.invoke(sm);
            if (object.length > 1) {
                String pathString = object[1];
                return pathString;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 判断外置SD卡是否被挂载
     */
    public static boolean isExternalStorageMounted() {
        // Only the exact state string "mounted" counts; a null state from any failure counts as
        // not mounted.
        String state = getStorageState(AppState.getApp(), getSecondaryStoragePath(AppState.getApp()));
        return "mounted".equals(state);
    }

}
