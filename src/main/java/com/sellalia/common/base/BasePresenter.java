/*
 * Connects a presenter to the default EventBus. After register, each MessageEvent is delivered on
 * the main thread to onEvent, which logs it and passes its what, arg1, arg3 value and obj to the
 * subclass's handleEvent.
 */
package com.sellalia.common.base;

import com.sellalia.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BasePresenter {
    private static final String TAG = "a";

    public void register(){
        // Checked first because EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unregister(){
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent messageEvent) {
        int type = messageEvent.getWhat();
        int arg1 = messageEvent.getArg1();
        int arg2 = messageEvent.getArg3();
        Object obj = messageEvent.getObj();
        Logger.debug(TAG, "onEvent--->type:" + type + "--->[" + arg1 +","+arg2+ "]");
        handleEvent(type, arg1, arg2, obj);
    }

    public abstract void handleEvent(int type, int arg1, int arg2, Object obj);
}
