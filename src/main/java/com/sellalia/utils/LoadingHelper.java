package com.sellalia.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 界面的消息处理: 在主线程处理, 只弱引用所属的 Activity; Activity 结束后到达的消息不再处理.
 */
public class LoadingHelper extends Handler {

    private final WeakReference<Activity> mActivity;

    public LoadingHelper(Activity activity) {
        super(Looper.getMainLooper());
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public void dispatchMessage(Message msg) {
        Activity activity = mActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        super.dispatchMessage(msg);
    }
}
