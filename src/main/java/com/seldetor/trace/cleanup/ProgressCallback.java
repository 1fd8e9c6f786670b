/*
 * Progress and result callbacks for background tasks, with typed result data.
 */
package com.seldetor.trace.cleanup;

public interface ProgressCallback<T> {

    void onProgress(int progress, int textResId);


    void onResult(int result, T data);



}
