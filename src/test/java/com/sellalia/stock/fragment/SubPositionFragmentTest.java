package com.sellalia.stock.fragment;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.TradeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The stock position and order lists ask the stock trade client with the account and its trade
 * password (the login answer's field 100), read from the tables they hand it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubPositionFragmentTest {

    @Test
    public void positionAndOrderListsSendTheAccountAndItsToken() {
        QlMobileApp app = AppStart.app();
        app.gpAccountInfo.basicInfo.accountId = "200001";
        app.gpAccountInfo.basicInfo.tradePassword = "T0KEN";
        final List<String> sent = new ArrayList<>();
        // The real client is kept so it can be put back after the fragments have asked.
        TradeClient link = app.mTradegpNet;
        // Nothing is sent: each request is recorded as main,child plus fields 1 and 2 of its first
        // record, and 0 is returned.
        app.mTradegpNet = new TradeClient(app) {
            @Override
            public int handleMdbf(int mainType, int childType, RecordTable body) {
                // The table is rewound so fields 1 and 2 come from its first record.
                body.seekFirst();
                sent.add(mainType + "," + childType + ":" + body.getString(1) + "," + body.getString(2));
                return 0;
            }
        };
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Child type 100 goes out as [146,10] and 3 as [146,3]. commitNow makes each fragment ask
        // before the loop goes on.
        for (int type : new int[]{100, 3}) {
            Bundle page = new Bundle();
            page.putInt("sub_child_type", type);
            host.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, SubPositionFragment.newInstance(null, page, 1)).commitNow();
        }
        app.mTradegpNet = link;

        assertEquals("[146,10:200001,T0KEN, 146,3:200001,T0KEN]", sent.toString());
    }
}
