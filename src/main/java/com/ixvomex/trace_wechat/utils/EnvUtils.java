/*
 * Static helpers for Android external storage: a mount check, the root path, path comparison,
 * directory creation and a free-space query. isMounted decides the fallbacks. getStorageDirectory
 * uses the download cache directory when storage is not mounted, and getAvailableBytes reports 0
 * in that case.
 */
package com.ixvomex.trace_wechat.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class EnvUtils {

    /**
     * 判断外部存储（SD）是否已经装载
     */
    public static boolean isMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 获得外部存储路径
     */
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * 判断和现在的外部存储路径是否相等
     */
    public static boolean equalsExternalStoragePath(final String path) {
        final String extPath = getExternalStoragePath();
        // Accepts the storage path with or without one trailing slash; a path ending in two
        // slashes does not match.
        return extPath.equals(path) || (extPath + "/").equals(path);
    }

    /**
     * 获得一个目录的路径，如果没有这个目录，则会去创建它
     *
     * @param subdir 某个子目录
     */
    public static String getStorageDirectory(String subdir) {
        final File dir;
        if (isMounted()) {
            dir = Environment.getExternalStorageDirectory();
        } else {
            dir = Environment.getDownloadCacheDirectory();
        }
        File dirFile = new File(dir, subdir);

        if (!dirFile.exists()) {
            // The result of mkdirs is not checked, so the returned path may name a directory that
            // was not created.
            dirFile.mkdirs();
        }
        return dirFile.getPath();
    }

    /**
     * 获取SD卡可用大小
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getAvailableBytes() {
        final StatFs stat = getFs();
        if (stat == null) {
            // A result of 0 can mean unmounted storage as well as a full volume.
            return 0;
        }
        // StatFs.getAvailableBytes needs API 18, which is why the method carries the TargetApi
        // annotation.
        return stat.getAvailableBytes();
    }


    private static StatFs getFs() {
        if (isMounted()) {
            return new StatFs(getExternalStoragePath());
        }
        return null;
    }
}
