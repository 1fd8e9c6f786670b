package com.seldetor.trace.app.i;

import e.a.f_2;
import e.a.v.a;

import java.util.concurrent.Callable;

public class RxHelper {

    /**
     * Emits the callable's result and completes, or passes on its exception.
     */
    public static <T> f_2<T> fromCallable(final Callable<T> callable) {
        return f_2.j(emitter -> {
            try {
                T result = callable.call();

                emitter.onNext(result);
            } catch (Exception E) {
                emitter.onError(E);
            }

            emitter.onComplete();
        });
    }

    public static <T> void runInBackground(Callable<T> callable) {
        fromCallable(callable).J(a.b()).F();
    }

}
