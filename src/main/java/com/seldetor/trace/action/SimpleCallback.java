/*
 * Callback with empty onValue, onConfirm and onSelect, so each dialog's caller overrides only the
 * method it uses.
 */
package com.seldetor.trace.action;

/**
 * 默认空实现回调
 */

public class SimpleCallback implements ValueCallback {

    @Override
    public void onValue(Object value) {

    }

    public void onConfirm() {

    }

    public void onSelect(Object... values) {

    }
}
