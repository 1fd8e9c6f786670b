/*
 * Single-method callback that receives an int request code through allow().
 */
package com.ixvomex.trace_wechat.permission;

public interface PermissionCallback {
    void allow(int request);
}
