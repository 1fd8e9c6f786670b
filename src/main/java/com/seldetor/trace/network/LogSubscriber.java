package com.seldetor.trace.network;

import com.seldetor.core.utils.LogUtils;

import e.a.l;
import e.a.p.b_2;

public class LogSubscriber<T> implements l<T> {
    @Override
    public void onComplete() {
    }

    @Override
    public void onSubscribe(b_2 disposable) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable th) {
        LogUtils.d(th.getMessage());
    }
}
