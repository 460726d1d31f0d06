/*
 * Base for tab fragments that put off work until they are both created and shown. onCreateView
 * inflates the subclass layout, then runs initBase (app, context, screen size and EventBus
 * registration), then initView. lazyLoad is called from onActivityCreated and from the first true
 * visibility hint, and only the second of those calls raises onFirstUserVisible. Later hint
 * changes, and resume or pause while the fragment is visible, map to onUserVisible and
 * onUserInvisible.
 */
package com.sellalia.options.qqtrade.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.ProgressMessageDialog;
import com.sellalia.utils.Logger;
import com.sellalia.utils.ScreenUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseLazyFragment extends Fragment {
    private static final String TAG = "BaseLazyFragment";
    /**
     * Static, so one message dialog is shared by every fragment of this type; showDialog replaces
     * whatever dialog is showing.
     */
    public static DialogUtils dialog;
    /**
     * 是否第一次可见 tab设置为true
     */
    private boolean firstVisible = true;
    /**
     * 是否第一次不可见 tab设置为true
     */
    private boolean firstInvisible = true;
    /**
     * lazyLoad 是否已调用过一次；第二次调用时才触发 onFirstUserVisible
     */
    private boolean dataLoaded;
    protected QlMobileApp app;
    protected Context context;
    protected int screenWidth;
    protected int screenHeight;
    protected View rootView;

    /**
     * True until the first onResume, which returns early so that the first show is left to
     * onFirstUserVisible and does not also fire onUserVisible.
     */
    private boolean skipFirstResume = true;
    public ProgressMessageDialog loadingDialog;
    //  是否显示
    public boolean resumed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout id of 0 skips inflation, initBase and initView, so app, context and the
        // EventBus registration stay unset and the default Fragment view is returned.
        if (getLayoutId() != 0) {
            rootView = inflater.inflate(getLayoutId(), container, false);
            initBase();
            initView();
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is one of the two lazyLoad calls; whichever of this call and the first visible hint
        // comes second fires onFirstUserVisible.
        lazyLoad();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (skipFirstResume) {
            skipFirstResume = false;
            return;
        }
        if (getUserVisibleHint()) {
            onUserVisible();
        }
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getUserVisibleHint()) {
            onUserInvisible();
        }
        resumed = false;
    }

    /**
     * 初始化视图
     */
    public abstract void initView();

    /**
     * 获得布局资源id
     */
    public abstract int getLayoutId();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(AppEvent event) {
    }

    protected void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 弹框
     */
    public void showDialog(String title, String message, boolean is_cancel) {
        try {

            // Cancel and dismiss the dialog that any fragment left showing before the shared field
            // is replaced.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }

            dialog = new DialogUtils(context, title, message, null,
                    is_cancel);
            dialog.show();

            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    dialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }
            });

        } catch (Exception ex) {
            // Any exception while building or showing the dialog is logged and swallowed.
            Logger.error(TAG, "DialogShow--->" + ex.toString());
        }
    }

    public void showMessage(String message) {
        // Null or empty messages show nothing; otherwise the message becomes the dialog title,
        // with an empty body, and the dialog can be cancelled.
        if (TextUtils.isEmpty(message))
            return;
        this.showDialog(message, "", true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The first true hint goes to lazyLoad and the first false hint to onFirstUserInvisible;
        // after that, each hint maps to onUserVisible or onUserInvisible.
        if (isVisibleToUser) {
            if (firstVisible) {
                firstVisible = false;
                lazyLoad();
            } else {
                onUserVisible();
            }
        } else {
            if (firstInvisible) {
                firstInvisible = false;
                onFirstUserInvisible();
            } else {
                onUserInvisible();
            }
        }
    }

    /**
     * 第一次加载数据
     */
    public synchronized void lazyLoad() {
        // Example: the visible hint arrives first and only sets dataLoaded; onActivityCreated then
        // calls again and onFirstUserVisible runs. Every later call runs it as well.
        if (dataLoaded) {
            onFirstUserVisible();
        } else {
            dataLoaded = true;
        }
    }

    /**
     * app基础实体
     */
    private void initBase() {
        this.app = QlMobileApp.getInstance();
        this.context = getActivity();
        this.screenWidth = ScreenUtils.getScreenWidth(getActivity());
        this.screenHeight = ScreenUtils.getScreenHeight(getActivity());

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    public void showLoading(String info) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        loadingDialog = new ProgressMessageDialog(getActivity(), info);
        loadingDialog.show();
    }

    public void hideLoading() {
        // Does nothing when no dialog is held, and clears the field so that the next showLoading
        // builds a new dialog.
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 用户首次可见
     */
    public abstract void onFirstUserVisible();

    /**
     * 用户首次不可见
     */
    public void onFirstUserInvisible() {

    }

    public abstract void onUserVisible();

    public void onUserInvisible() {

    }
}
