/*
 * Tracks through setUserVisibleHint whether the fragment is shown to the user; each time it
 * becomes visible, onVisible calls initViews again, so initViews can run more than once.
 */
package com.sellalia.common.base;

import android.support.v4.app.Fragment;

public abstract class LazyFragment extends Fragment {

    protected boolean visible;

    protected abstract void initViews();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            visible = true;
            onVisible();
        } else {
            visible = false;
            onInvisible();
        }

    }

    protected void onVisible() {
        initViews();
    }

    protected void onInvisible() {
    }
}
