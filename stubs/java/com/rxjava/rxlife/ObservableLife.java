// Stand-in for the RxLife library: subscribes its upstream and disposes it when the owner's Lifecycle reaches
// ON_DESTROY (no subscription at all if it already has). Observes on no scheduler of its own.
package com.rxjava.rxlife;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.LambdaObserver;

public class ObservableLife<T> {
    private final Observable<T> upstream;
    private final LifecycleOwner owner;

    ObservableLife(Observable<T> upstream, LifecycleOwner owner) {
        this.upstream = upstream;
        this.owner = owner;
    }

    public Disposable subscribe() {
        return subscribe(Functions.emptyConsumer(), Functions.ON_ERROR_MISSING);
    }

    public Disposable subscribe(Consumer<? super T> onNext) {
        return subscribe(onNext, Functions.ON_ERROR_MISSING);
    }

    public Disposable subscribe(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        LambdaObserver<T> observer = new LambdaObserver<>(onNext, onError, Functions.EMPTY_ACTION, Functions.emptyConsumer());
        subscribe(observer);
        return observer;
    }

    public void subscribe(Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            observer.onSubscribe(Disposables.disposed());
            return;
        }
        upstream.subscribe(new LifeObserver<>(observer, owner.getLifecycle()));
    }

    private static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    private static final class LifeObserver<T> implements Observer<T>, Disposable, LifecycleEventObserver {
        private final Observer<? super T> downstream;
        private final Lifecycle lifecycle;
        private Disposable upstream;
        private volatile boolean disposed;

        LifeObserver(Observer<? super T> downstream, Lifecycle lifecycle) {
            this.downstream = downstream;
            this.lifecycle = lifecycle;
        }

        @Override
        public void onSubscribe(Disposable d) {
            upstream = d;
            runOnMain(() -> {
                if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                    dispose();
                } else if (!disposed) {
                    lifecycle.addObserver(this);
                }
            });
            downstream.onSubscribe(this);
        }

        @Override
        public void onNext(T t) {
            if (!disposed) downstream.onNext(t);
        }

        @Override
        public void onError(Throwable e) {
            if (!disposed) {
                stopWatching();
                downstream.onError(e);
            }
        }

        @Override
        public void onComplete() {
            if (!disposed) {
                stopWatching();
                downstream.onComplete();
            }
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_DESTROY) dispose();
        }

        @Override
        public void dispose() {
            if (!disposed) {
                upstream.dispose();
                stopWatching();
            }
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        private void stopWatching() {
            disposed = true;
            runOnMain(() -> lifecycle.removeObserver(this));
        }
    }
}
