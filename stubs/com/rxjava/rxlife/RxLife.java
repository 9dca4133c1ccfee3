// Stand-in for RxLife: binds an Observable to a LifecycleOwner and delivers on the Android main thread.
package com.rxjava.rxlife;

import androidx.lifecycle.LifecycleOwner;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableConverter;

public final class RxLife {
    private RxLife() {
    }

    /** Observes on the main thread; the upstream is disposed when {@code owner} reaches ON_DESTROY. */
    public static <T> ObservableConverter<T, ObservableLife<T>> toMain(final LifecycleOwner owner) {
        return new ObservableConverter<T, ObservableLife<T>>() {
            @Override
            public ObservableLife<T> apply(Observable<T> upstream) {
                return new ObservableLife<T>(upstream, owner);
            }
        };
    }
}
