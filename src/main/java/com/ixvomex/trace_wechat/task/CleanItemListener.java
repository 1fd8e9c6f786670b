/*
 * Notified with the item before a task runs and after it finishes.
 */
package com.ixvomex.trace_wechat.task;

public interface CleanItemListener<T> {
    void onTaskStarted(T item);
    void onTaskFinished(T item);
}
