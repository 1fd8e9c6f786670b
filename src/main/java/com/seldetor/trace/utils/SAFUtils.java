package com.seldetor.trace.utils;

import android.net.Uri;
import android.text.TextUtils;

public class SAFUtils {
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    public static boolean isExternalStorageDocument(Uri uri) {
        return EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * The volume part of the document id: "primary" for "primary:tencent", "1234-5678" for an SD
     * card.
     */
    public static String getExternalStorageName(Uri uri) {
        String docId = uri.getLastPathSegment();
        if (TextUtils.isEmpty(docId)) {
            return "";
        }
        int index = docId.indexOf(':');
        return index < 0 ? docId : docId.substring(0, index);
    }
}
