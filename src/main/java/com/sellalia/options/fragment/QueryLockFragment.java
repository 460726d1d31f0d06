/*
 * Sends the lock query through the app's trade network object with the account id and trade
 * password, routing the reply to this fragment's handler; no config is prepared.
 */
package com.sellalia.options.fragment;

import com.sellalia.common.base.BaseMQueryFragment;
import com.sellalia.common.bean.PairItem;

/**
 * 功能：锁定查询
 */
public class QueryLockFragment extends BaseMQueryFragment {

    @Override
    protected void sendQuery() {
        app.mTradeqqNet.setHandler(handler);
        PairItem item = new PairItem();
        item.code = app.qqAccountInfo.basicInfo.accountId;
        item.name = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequest236(item);
    }

    @Override
    protected void prepareConfig() {

    }

}
