/*
 * Implements every TaskListener callback, plus extra typed callbacks, with empty bodies.
 * Subclasses then override only the callbacks they need.
 */
package com.ixvomex.trace_wechat.task;

import java.util.List;

public class SimpleTaskListener<T> implements TaskListener {
    @Override
    public void updateMessage(String message, int type) {

    }

    @Override
    public void onFinished(int code, int type) {

    }

    public void onFinished(int code, int type, List<T> list) {

    }

    public void onStartTask(T abstractTask) {

    }

    public void updateMessage(T abstractTask) {

    }
}
