/*
 * Tracks Storage Access Framework grants on external storage in a single ExStorage, held by a
 * lazily built singleton. The constructor runs queryExternalStorage, which scans persisted URI
 * permissions and passes the first external-storage-document URI to updateUri. updateUri sorts a
 * URI by its document id and fills in the root, tencent_uri or export_uri. The enable checks
 * combine the mount state, the API level, these grants and a flag in Preferences.
 */
package com.seldetor.trace.utils;

import android.annotation.TargetApi;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.AppState;
import com.seldetor.trace.model.ExStorage;

import java.util.List;

public class SafHelper {
    public static final String SCHEME = "content://com.android.externalstorage.documents";
    public static final String ANDROID_DATA_PATH = SCHEME + "/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata";
    public static final String ANDROID_DATA_PATH2 = SCHEME + "/tree/primary%3AAndroid%2Fdata%2Fcom.tencent.mm/document/primary%3AAndroid%2Fdata";
    private static SafHelper instance;
    /**
     * Null until updateUri has sorted a usable URI; it is public, so callers can read it directly.
     */
    public ExStorage mExStorage;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private SafHelper() {
        queryExternalStorage();
    }

    /**
     * Lazily created; construction runs queryExternalStorage once.
     */
    public static SafHelper getInstance() {
        if (instance == null) {
            instance = new SafHelper();
        }
        return instance;
    }

    /**
     * Returns true when the external card is not mounted. Otherwise it returns false only when all
     * three hold: API 21 or higher, no root or tencent_uri grant, and grant_storage_access_warning
     * set true in Preferences.
     */
    public boolean isDeleteExtStorageEnable() {
        if (!StorageUtils.isExternalStorageMounted()) {
            return true;
        }
        //如果不是root用户并且SDK版本大于5.0，不能直接使用外置SD卡的
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !isDeleteExtStorageFilePermissionGrant()
                && Preferences.getInstance().grantDeleteExtStorageFilePermission());
    }

    /**
     * Either a whole-volume grant (can_op_root) or a tencent_uri counts; an export_uri alone does
     * not.
     */
    public boolean isDeleteExtStorageFilePermissionGrant() {
        return mExStorage != null && (mExStorage.can_op_root || mExStorage.tencent_uri != null);
    }

    /**
     * Mirrors isDeleteExtStorageEnable, but its preference works the other way: a true
     * ignore_grant_export_ext_sd lets export go ahead without a grant.
     */
    public boolean isExportExtStorageFileEnable() {
        if (!StorageUtils.isExternalStorageMounted()) {
            return true;
        }
        //如果不是root用户并且SDK版本大于5.0，不能直接使用外置SD卡的
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !isExportExtStorageFilePermissionGrant()
                && !Preferences.getInstance().getBoolean("ignore_grant_export_ext_sd", false));
    }

    public boolean isExportExtStorageFilePermissionGrant() {
        return mExStorage != null && (mExStorage.can_op_root || mExStorage.export_uri != null);
    }

    public boolean isSafUri(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return path.startsWith("content://");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public ExStorage queryExternalStorage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return mExStorage;
        }
        if (mExStorage != null) return mExStorage;

        List<UriPermission> list = AppState.getApp().getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : list) {
            Uri uri = permission.getUri();
            LogUtils.d("permission uri: " + uri.toString());
            if (SAFUtils.isExternalStorageDocument(uri)) {
                updateUri(uri, -1);
                break;
            }
        }
        return mExStorage;
    }

    public boolean updateUri(Uri uri, int type) {
        if (uri == null) {
            return false;
        }
        // getLastPathSegment gives the decoded document id, such as "primary" or
        // "primary:trace_export".
        String docId = uri.getLastPathSegment();
        if (!TextUtils.isEmpty(docId)) {
            String[] split = docId.split(":");
            // A single part, such as "primary", means the whole volume was granted; the two child
            // URIs are then made by appending their names.
            if (split.length == 1) {
                //固定的权限路径
                mExStorage = new ExStorage(uri, SAFUtils.getExternalStorageName(uri), true);
                //默认路径
                mExStorage.tencent_uri = Uri.withAppendedPath(uri, "tencent");
                mExStorage.export_uri = Uri.withAppendedPath(uri, "trace_export");
                return true;
            } else if (split.length == 2) {
                //用户选择的路径
                String path = split[1];
                // Example: "primary:tencent" replaces mExStorage with a new object, dropping any
                // export_uri set earlier, while "primary:trace_export" keeps the existing object
                // and only sets export_uri. Any other second part returns true with nothing
                // changed.
                if ("tencent".equals(path)) {
                    mExStorage = new ExStorage(uri, SAFUtils.getExternalStorageName(uri), false);
                    mExStorage.tencent_uri = uri;
                }
                if ("trace_export".equals(path)) {
                    if (mExStorage == null) {
                        mExStorage = new ExStorage(uri, SAFUtils.getExternalStorageName(uri), false);
                    }
                    mExStorage.export_uri = uri;
                }
                return true;
            }
        }
        // Reached for an empty id or for three or more parts.
        return false;
    }
}
