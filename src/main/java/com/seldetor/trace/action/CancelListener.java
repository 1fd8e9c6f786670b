/*
 * Single no-argument callback for a cancel event.
 */
package com.seldetor.trace.action;

/**
 * 取消处理函数
 */

public interface CancelListener {
    void onCancel();
}
