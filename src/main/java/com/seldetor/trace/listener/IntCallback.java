package com.seldetor.trace.listener;

/**
 * Receives one int, such as a scan result count.
 */
public interface IntCallback {

    void onResult(int result);
}
