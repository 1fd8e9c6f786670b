/*
 * Generic single-method callback that hands one value of type T to its receiver.
 */
package com.seldetor.trace.action;

/**
 * 通用回调接口
 */

public interface ValueCallback<T> {
    void onValue(T value);
}
