/*
 * Abstract base for skinnable fragments that splits setup across the fragment lifecycle. initData
 * runs in onCreate, before any view exists. onCreateView inflates getLayoutId, binds ButterKnife
 * to the root view, fills app, context and the screen size, then calls initViews and initEvents.
 * onDestroy closes the progress dialog and unbinds the views.
 */
package com.sellalia.common.basenew;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.feng.skin.manager.base.SkinBaseFragment;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.ScreenUtils;
import com.sellalia.utils.LoadingHelper;
import com.sellalia.utils.ProgressMessageDialog;

public abstract class BaseFragmentNew extends SkinBaseFragment implements DataCallback {
    private static final String TAG = "BaseFragmentNew";

    private Unbinder unbinder;//初始化ButterKnife
    protected Context context;
    protected QlMobileApp app;
    protected View rootView;
    protected int screenWidth;
    protected int screenHeight;
    protected LoadingHelper loadingHelper = null;
    public ProgressMessageDialog dialog;
    public int configMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configMode = QlMobileApp.getInstance().mConfigInfo.getQsId();
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        unbinder = ButterKnife.bind(rootView);
        // Device info is filled before initViews so view setup can use context and the screen
        // size. These fields are still unset while initData runs.
        initDeviceInfo();
        initViews();
        initEvents();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is closed before unbinding so it doesn't outlive the fragment.
        dismissDialog();
        if (null != unbinder) {
            unbinder.unbind();
        }
    }

    public abstract int getLayoutId();

    protected abstract void initData();

    public abstract void initViews();

    public abstract void initEvents();

    private void initDeviceInfo() {
        app = QlMobileApp.getInstance();
        context = getActivity();
        screenWidth = ScreenUtils.getScreenWidth(getActivity());
        screenHeight = ScreenUtils.getScreenHeight(getActivity());
    }

    public void dismissDialog() {
        // The dialog is cancelled and then dismissed, and the field is cleared so repeat calls do
        // nothing. Exceptions from a dialog whose window is already gone are only printed.
        try {
            if (null != dialog) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
