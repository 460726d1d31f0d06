/*
 * A placeholder lazy fragment that only logs its visibility callbacks; because getLayoutId returns
 * 0, the base class skips inflation, initBase and initView.
 */
package com.sellalia.options.qqtrade.fragment;

import com.sellalia.utils.Logger;

public class BankYanTransferFragment extends BaseLazyFragment {
    private static final String TAG = "BankYanTransferFragment";

    @Override
    public void initView() {

    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void onFirstUserVisible() {
        Logger.debug(TAG, "onFirstUserVisible");
    }

    @Override
    public void onUserVisible() {
        Logger.debug(TAG, "onUserVisible");
    }

}
