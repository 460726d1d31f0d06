/*
 * Sends the options query numbered 237 with the account id and trade password, after pointing the
 * options trade connection at this fragment's handler so the reply comes back here.
 */
package com.sellalia.options.fragment;

import com.sellalia.common.base.BaseMQueryFragment;
import com.sellalia.common.bean.TradeRecordBase;

/**期权中的授权委托
 */
public class QueryAuthorityEntrustedFragment extends BaseMQueryFragment {


    @Override
    protected void sendQuery()
    {
        app.mTradeqqNet.setHandler(handler);
        TradeRecordBase item = new TradeRecordBase();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequest237(item);
    }

    /**
     * Left empty: this query needs no config of its own.
     */
    @Override
    protected void prepareConfig()
    {
    }
}
