/*
 * Builds an OrderRequest from a holding's LoginInfo and the app's stored account id and trade
 * password, then sends it through mTradeqqNet. The two methods fill the same fields except
 * offsetFlag, which submitOrder fixes at 2 and submitOrderWithMode takes from its caller.
 */
package com.sellalia.options.qqtrade.logic;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.OrderRequest;

public class OrderSubmitter {
    public void submitOrder(LoginInfo holding, String text) {
        QlMobileApp app = QlMobileApp.getInstance();
        app.mTradeqqNet.setHandler(null);
        OrderRequest order = new OrderRequest();
        order.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        order.password = app.qqAccountInfo.basicInfo.tradePassword;
        order.account = holding.salt;
        order.contractCode = holding.accountName;
        order.market = holding.version;
        order.offsetFlag = 2;
        // Direction is 1 for any nonzero retryCount, the side value parseHoldings read, and 2 for
        // zero.
        order.direction = holding.retryCount != 0 ? 1 : 2;
        order.price = (text);
        order.priceType = (1);
        // A decimal quantity such as "3.0" is parsed as a float and truncated to 3; any other text
        // goes through Integer.parseInt, which throws on non-numeric input.
        if (holding.channel.contains(".")) {
            order.quantity = ((int) Float.parseFloat(holding.channel));
        } else {
            order.quantity = (Integer.parseInt(holding.channel));
        }
        app.mTradeqqNet.sendOrderBean(order);
    }

    public void submitOrderWithMode(LoginInfo holding, String text, int mode) {
        QlMobileApp app = QlMobileApp.getInstance();
        app.mTradeqqNet.setHandler(null);
        OrderRequest order = new OrderRequest();
        order.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        order.password = app.qqAccountInfo.basicInfo.tradePassword;
        order.account = holding.salt;
        order.contractCode = holding.accountName;
        order.market = holding.version;
        order.offsetFlag = mode;
        order.direction = holding.retryCount != 0 ? 1 : 2;
        order.price = (text);
        order.priceType = (1);
        if (holding.channel.contains(".")) {
            order.quantity = ((int) Float.parseFloat(holding.channel));
        } else {
            order.quantity = (Integer.parseInt(holding.channel));
        }
        app.mTradeqqNet.sendOrderBean(order);
    }
}
