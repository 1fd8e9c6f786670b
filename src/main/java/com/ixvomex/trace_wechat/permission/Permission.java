/*
 * Holds the request code named for reading external storage.
 */
package com.ixvomex.trace_wechat.permission;

public class Permission {
    public static final int REQUEST_READ_EXTERNAL_STORAGE = 1;
}
