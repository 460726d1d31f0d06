/*
 * Presenter contract that is also a LifecycleObserver. Its annotations route the owner's ON_CREATE
 * and ON_DESTROY to onCreate and onDestroy, and onBusEvent receives dispatched bus messages.
 */
package com.sellalia.common.basenew;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;

import com.sellalia.common.message.MessageEvent;

/**
 * 绑定生命周期的 presenter
 */
public interface IPresenter<V> extends LifecycleObserver {

    void onBusEvent(MessageEvent event);

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void onCreate(LifecycleOwner owner);

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy(LifecycleOwner owner);
}
