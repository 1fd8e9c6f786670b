/*
 * A ProgressCallback with empty bodies, plus empty onStep and onDetail hooks, so users override
 * only what they need.
 */
package com.seldetor.trace.cleanup;

public class SimpleProgressListener<T> implements ProgressCallback<T> {
    @Override
    public void onProgress(int progress, int textResId) {

    }

    @Override
    public void onResult(int result, T data) {

    }

    public void onStep(int i){}

    public void onDetail(int i,int textResId, T data){}
}
