/*
 * Builds device identifiers from the Android ANDROID_ID setting. getAndroidID returns an empty
 * string instead of null. getDeviceId turns the ID's hashCode into a UUID string, so the same ID
 * always gives the same result.
 */
package com.seldetor.trace.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class DeviceUtils {
    /**
     * Concatenates the builder's text, the Android ID and the package name; if that throws, only
     * the builder's text is returned.
     */
    private static String anonymousId(Context context, StringBuilder sb) {
        try {
            return sb.toString() + getAndroidID(context) + context.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
            return sb.toString();
        }
    }

    public static String getAndroidID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    public static String getDeviceId(Context context) {
        String androidId = getAndroidID(context);
        try {
            // Both halves come from the same 32-bit hashCode: the high half is the value
            // sign-extended, and the low half is the value shifted left 32, which leaves its low
            // 32 bits zero. Two IDs with equal hashCodes therefore give the same UUID.
            UUID uuid = new UUID(androidId.hashCode(), ((long) androidId.hashCode()) << 32);
            return uuid.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return androidId;
        }
    }
}
