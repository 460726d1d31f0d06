/*
 * Callback with separate handlers for a confirm click and a cancel click.
 */
package com.sellalia.common.app;

/**
 * 点击事件回调接口
 */

public interface IClickCallBack {
    public void onClickOk();

    public void onClickCancel();
}
