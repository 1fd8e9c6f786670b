/*
 * Single no-argument callback run when an action is confirmed.
 */
package com.seldetor.trace.action;

/**
 * 确认处理函数
 */

public interface ConfirmListener {
    void confirm();
}
