/*
 * Base presenter tied to a Lifecycle and an event bus. The constructor adds it as an observer,
 * ON_CREATE registers it with MessageDispatcher, and ON_DESTROY releases the view and removes it
 * from the dispatcher. Incoming bus events are routed by category to five overridable hooks and
 * are ignored whenever no view is set.
 */
package com.sellalia.common.basenew;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.message.MessageDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * presenter 总管理
 */
public abstract class BasePresenterNew<V> implements IPresenter<V> {
    public QlMobileApp app;
    public String className = null;
    /**
     * Holds the view under the single key "view". release sets the map to null, after which
     * getView returns null.
     */
    private Map<String, Object> viewMap = new HashMap<>();

    public BasePresenterNew(Lifecycle lifecycle) {
        bindLifecycle(lifecycle);
    }

    private void bindLifecycle(Lifecycle lifecycle) {
        className = getClass().getName();
        // With a null lifecycle nothing observes the owner, so registerEventBus and destroy must
        // be called by hand.
        if (lifecycle != null) {
            // addObserver brings the observer up to the owner's current state, so onCreate still
            // fires when the presenter is created after ON_CREATE.
            lifecycle.addObserver(this);
        }
        app = QlMobileApp.getInstance();
    }

    public void setView(V view) {
        viewMap.put("view", view);
    }

    /**
     * 释放所有的
     */
    public void release() {
        viewMap.clear();
        viewMap = null;
    }

    @SuppressWarnings("unchecked")
    public V getView() {
        if (viewMap != null) {
            return (V) viewMap.get("view");
        }
        return null;
    }

    public void registerEventBus() {
        MessageDispatcher.addPresenter(this);
    }

    /**
     * 释放并取消注册
     */
    public void destroy() {
        release();
        MessageDispatcher.removePresenter(this);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        registerEventBus();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        destroy();
    }

    @Override
    public void onBusEvent(MessageEvent event) {
        // arg2 is passed on to the hooks as childMessage.
        Object obj = event.obj;
        int childType = event.childType;
        int childMessage = event.arg2;
        int pageId = event.pageId;
        int category = event.category;
        int code = event.code;

        // Events that arrive before setView or after release are dropped here.
        if (getView() == null) {
            return;
        }

        //获取消息，然后分发
        switch (category) {
            case 1:
                onEventType1(code, childMessage, childType, pageId, obj, event);
                break;

            case 2:
                onEventType2(code, childMessage, childType, pageId, obj, event);
                break;

            case 3:
                onEventType3(code, childMessage, childType, pageId, obj, event);
                break;

            case 4:
                onEventType4(code, childMessage, childType, pageId, obj, event);
                break;

            case 5:
                onEventType5(code, childMessage, childType, pageId, obj, event);
                break;

            default:
                break;
        }
    }

    /**
     * The hooks do nothing by default; subclasses override the categories they handle.
     */
    public void onEventType1(int code, int childMessage, int childType, int pageId, Object obj,
            MessageEvent event) {
    }

    public void onEventType2(int code, int childMessage, int childType, int pageId, Object obj,
            MessageEvent event) {
    }

    public void onEventType3(int code, int childMessage, int childType, int pageId, Object obj,
            MessageEvent event) {
    }

    public void onEventType4(int code, int childMessage, int childType, int pageId, Object obj,
            MessageEvent event) {
    }

    public void onEventType5(int code, int childMessage, int childType, int pageId, Object obj,
            MessageEvent event) {
    }
}
