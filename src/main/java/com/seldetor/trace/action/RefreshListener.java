/*
 * Single no-argument callback for asking a view to refresh.
 */
package com.seldetor.trace.action;

/**
 * 刷新处理函数
 */

public interface RefreshListener {
    void refresh();
}
