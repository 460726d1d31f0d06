package com.sellalia.ui.zhongshan.sdx;

import android.app.Application;
import android.content.Intent;

import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The risk questionnaire on the options link asks for its exam with the account, its token and the exam type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZhongShanRiskCheckActivityTest {

    @Test
    public void examIsRequestedWithItsTypeAndTheAccount() {
        QlMobileApp app = AppStart.app();
        app.qqAccountInfo.basicInfo.accountId = "100001";
        app.qqAccountInfo.basicInfo.tradePassword = "T0KEN";
        final List<String> sent = new ArrayList<>();
        TradeConnection link = app.mTradeqqNet;
        // Stands in for the options link, so the request the screen sends is captured rather than
        // sent.
        app.mTradeqqNet = new TradeConnection(app) {
            @Override
            public int handlePacket(int mainType, int childType, RecordTable2 body) {
                // Reads from the body's first record.
                body.first();
                sent.add(mainType + "," + childType + ":" + body.getString(148) + "," + body.getString(2) + "," + body.getString(553));
                // Nothing goes out on the network.
                return 0;
            }
        };

        // The exam is asked for while the screen is being set up.
        Robolectric.buildActivity(ZhongShanRiskCheckActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ZhongShanRiskCheckActivity.class).putExtra("from_where", 1)).setup();
        // Puts back the app's own link.
        app.mTradeqqNet = link;

        // Main type 1 and child type 36, then the account, the token and the exam type, in that
        // order.
        assertEquals("[1,36:100001,T0KEN,1]", sent.toString());
    }
}
