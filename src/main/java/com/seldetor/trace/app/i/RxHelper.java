/*
 * Wraps a Callable in an Observable that emits its result and completes, or reports its exception,
 * and offers a fire-and-forget runner that calls it on the io scheduler, printing any error.
 */
package com.seldetor.trace.app.i;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public class RxHelper {

    public static <T> Observable<T> fromCallable(final Callable<T> callable) {
        return Observable.create(emitter -> {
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
        fromCallable(callable).subscribeOn(Schedulers.io()).subscribe(result -> { }, Throwable::printStackTrace);
    }

}
