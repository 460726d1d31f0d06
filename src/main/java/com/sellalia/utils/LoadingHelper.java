package com.sellalia.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * 界面的消息处理: 在主线程处理, 只弱引用所属的 Activity; Activity 结束后到达的消息不再处理.
 */
public class LoadingHelper extends Handler {

    private final WeakReference<Activity> mActivity;
    /** the fragment whose activity decides instead, for a handler made before it has one */
    private final WeakReference<Fragment> mFragment;

    public LoadingHelper(Activity activity) {
        // Messages are always handled on the main thread, whatever thread built the handler.
        super(Looper.getMainLooper());
        mActivity = new WeakReference<>(activity);
        mFragment = null;
    }

    public LoadingHelper(Fragment fragment) {
        super(Looper.getMainLooper());
        mActivity = null;
        mFragment = new WeakReference<>(fragment);
    }

    @Override
    public void dispatchMessage(Message msg) {
        Fragment fragment = mFragment == null ? null : mFragment.get();
        // For the fragment form, the activity is looked up at dispatch time. Messages are dropped
        // while the fragment has no activity or has been collected.
        Activity activity = mFragment == null ? mActivity.get() : fragment == null ? null : fragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            // A dropped message is discarded, not queued again.
            return;
        }
        super.dispatchMessage(msg);
    }
}
