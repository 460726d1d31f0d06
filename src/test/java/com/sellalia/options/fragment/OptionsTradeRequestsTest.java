package com.sellalia.options.fragment;

import android.app.Application;

import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.TradeConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * What the options trade home puts in its queries, read from the tables that it hands to the
 * options trade client: the account and its password (the session token the login answered with).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptionsTradeRequestsTest {

    @Test
    public void tradeHomeQueriesCarryTheAccountAndItsPassword() {
        QlMobileApp app = AppStart.app();
        app.qqAccountInfo.basicInfo.accountId = "100001";
        app.qqAccountInfo.basicInfo.tradePassword = "T0KEN";
        final List<String> sent = new ArrayList<>();
        TradeConnection link = app.mTradeqqNet;
        app.mTradeqqNet = new TradeConnection(app) {
            @Override
            public int handleMdbf(int mainType, int childType, RecordTable body) {
                body.seekFirst();
                sent.add(mainType + "," + childType + ":" + body.getString(1) + "," + body.getString(2));
                return 0;
            }
        };
        TradeOptionsFragment home = new TradeOptionsFragment();
        home.app = app;
        home.queryBreachInfo();
        home.queryAccountInfo(false);
        home.queryStockPositions();
        app.mTradeqqNet = link;

        assertEquals("[146,221:100001,T0KEN, 146,217:100001,T0KEN, 146,218:100001,T0KEN]", sent.toString());
    }
}
