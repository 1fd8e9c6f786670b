package com.ixvomex.trace_wechat.task;

/**
 * Callbacks for export, delete and scan tasks. The type values are the TYPE_TASK_* constants and
 * the status values are the STATUS_* ones.
 */
public interface TaskListener {
    int TYPE_TASK_EXPORT = 0;

    int TYPE_TASK_DELETE = 1;

    int TYPE_TASK_SCAN = 2;

    int STATUS_OK = 0;

    int STATUS_ERROR = 1;

    /**
     * 处理任务消息回调
     *
     * @param taskMessage
     * 任务消息
     */
    void updateMessage(final String taskMessage, int type);

    /**
     * 处理完成回调
     * @param status
     * @param type
     */
    void onFinished(int status, int type);
}
