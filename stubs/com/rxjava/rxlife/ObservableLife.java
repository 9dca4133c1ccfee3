// Stand-in for RxLife's ObservableLife: subscribes with main-thread delivery and ON_DESTROY disposal.
package com.rxjava.rxlife;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.CompositeException;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public final class ObservableLife<T> {
    private final Observable<T> upstream;
    private final LifecycleOwner owner;

    ObservableLife(Observable<T> upstream, LifecycleOwner owner) {
        this.upstream = upstream;
        this.owner = owner;
    }

    public Disposable subscribe(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        ConsumerObserver<T> observer = new ConsumerObserver<T>(onNext, onError);
        subscribe(observer);
        return observer;
    }

    public void subscribe(Observer<? super T> observer) {
        if (isMainThread() && owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            observer.onSubscribe(Disposable.disposed()); // already destroyed: nothing is requested or delivered
            return;
        }
        upstream.observeOn(AndroidSchedulers.mainThread()).subscribe(new LifeObserver<T>(observer, owner));
    }

    static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    static void runOnMain(Runnable r) {
        if (isMainThread()) r.run();
        else AndroidSchedulers.mainThread().scheduleDirect(r);
    }

    /** Forwards events (already on the main thread) until disposed; disposes itself on ON_DESTROY. */
    static final class LifeObserver<T> extends AtomicReference<Disposable>
            implements Observer<T>, Disposable, LifecycleEventObserver {
        private static final Disposable DISPOSED = Disposable.empty();
        static {
            DISPOSED.dispose();
        }

        private final Observer<? super T> downstream;
        private final LifecycleOwner owner;
        private boolean registered; // main thread only

        LifeObserver(Observer<? super T> downstream, LifecycleOwner owner) {
            this.downstream = downstream;
            this.owner = owner;
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (!compareAndSet(null, d)) {
                d.dispose();
                return;
            }
            downstream.onSubscribe(this);
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (isDisposed()) return;
                    Lifecycle lifecycle = owner.getLifecycle();
                    if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                        dispose();
                    } else {
                        lifecycle.addObserver(LifeObserver.this);
                        registered = true;
                    }
                }
            });
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_DESTROY) dispose();
        }

        @Override
        public void onNext(T t) {
            if (!isDisposed()) downstream.onNext(t);
        }

        @Override
        public void onError(Throwable e) {
            if (finish()) downstream.onError(e); // after disposal (e.g. ON_DESTROY) errors are dropped
        }

        @Override
        public void onComplete() {
            if (finish()) downstream.onComplete();
        }

        @Override
        public void dispose() {
            Disposable d = getAndSet(DISPOSED);
            if (d != DISPOSED) {
                if (d != null) d.dispose();
                unregister();
            }
        }

        @Override
        public boolean isDisposed() {
            return get() == DISPOSED;
        }

        /** Terminal event: marks disposed without disposing upstream; true if the event may be delivered. */
        private boolean finish() {
            if (getAndSet(DISPOSED) == DISPOSED) return false;
            unregister();
            return true;
        }

        private void unregister() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (registered) {
                        registered = false;
                        owner.getLifecycle().removeObserver(LifeObserver.this);
                    }
                }
            });
        }
    }

    /** Calls the consumers; reports disposed once the lifecycle-bound upstream is disposed or terminated. */
    static final class ConsumerObserver<T> extends AtomicReference<Disposable> implements Observer<T>, Disposable {
        private final Consumer<? super T> onNext;
        private final Consumer<? super Throwable> onError;
        private boolean done;

        ConsumerObserver(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
            this.onNext = onNext;
            this.onError = onError;
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (!compareAndSet(null, d)) d.dispose();
        }

        @Override
        public void onNext(T t) {
            if (done || isDisposed()) return;
            try {
                onNext.accept(t);
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                get().dispose();
                onError(e);
            }
        }

        @Override
        public void onError(Throwable e) {
            if (done) return;
            done = true;
            if (onError == null) {
                RxJavaPlugins.onError(e);
                return;
            }
            try {
                onError.accept(e);
            } catch (Throwable inner) {
                Exceptions.throwIfFatal(inner);
                RxJavaPlugins.onError(new CompositeException(e, inner));
            }
        }

        @Override
        public void onComplete() {
            done = true;
        }

        @Override
        public void dispose() {
            Disposable d = get();
            if (d != null) d.dispose();
        }

        @Override
        public boolean isDisposed() {
            Disposable d = get();
            return d != null && d.isDisposed();
        }
    }
}
