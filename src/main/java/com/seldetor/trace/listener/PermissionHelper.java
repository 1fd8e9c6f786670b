/*
 * Checks runtime permissions with ContextCompat; hasPermissions is true only when the denied list
 * comes back empty.
 */
package com.seldetor.trace.listener;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks.
 */
public class PermissionHelper {

    public static boolean hasPermissions(Context context, String[] permissions) {
        // An empty array has nothing to deny, so it yields true.
        return getDeniedPermissions(context, permissions).length == 0;
    }

    /**
     * The permissions of the list not granted yet, in their order.
     */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }
}
