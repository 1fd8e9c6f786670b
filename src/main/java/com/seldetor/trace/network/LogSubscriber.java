/*
 * A fire-and-forget RxJava observer that ignores values and completion. On error it only logs the
 * throwable's message through LogUtils.
 */
package com.seldetor.trace.network;

import com.seldetor.core.utils.LogUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class LogSubscriber<T> implements Observer<T> {
    @Override
    public void onComplete() {
    }

    @Override
    public void onSubscribe(Disposable disposable) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable th) {
        LogUtils.d(th.getMessage());
    }
}
