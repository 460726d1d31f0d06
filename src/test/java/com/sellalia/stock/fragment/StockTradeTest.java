package com.sellalia.stock.fragment;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.TradeClient;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Stock trading: the order page (SubMainActivity's order tab on a stock) asks the stock trade
 * server for the most shares the account can buy, with the stock code and shareholder account;
 * the position and order lists send the account and its session token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StockTradeTest {
    private StandInSession session;
    private ActivityController<SubMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
    }

    private void loginStock() {
        session.app.initGpTradeNet(Arrays.asList("127.0.0.1:" + session.server.stocksPort() + "|股票交易服务器|1"));
        StandInSession.waitFor(() -> ConnectionManager.getInstance().isConnected(5));
        final int[] status = {0};
        session.app.mTradegpNet.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                status[0] = msg.what * 1000 + msg.arg1;
            }
        });
        session.app.mTradegpNet.connectTrade("20090514.01");
        StandInSession.waitFor(() -> status[0] == 100000);
        LoginRequest login = new LoginRequest();
        login.account = "200001";
        login.password = "111111";
        login.fundAccount = "9999";
        login.version = "V5.2.0.217(20191223-1)";
        session.app.mTradegpNet.sendLoginRequest(login);
        StandInSession.waitFor(() -> status[0] == 100001);
        session.app.isGpLogin = true;
        session.app.spUtils.putString("hyinfo", "{\"market\":1,\"type\":1,\"name\":\"600000\",\"code\":\"600000\"}");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (session.app.mTradegpNet != null) {
            session.app.mTradegpNet.closeSession();
        }
        session.stop();
    }

    @Test
    public void buyShowsTheMostSharesTheServerAllows() {
        loginStock();
        controller = Robolectric.buildActivity(SubMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SubMainActivity.class).putExtra("sub_index", 4)).setup();
        SubMainActivity activity = controller.get();
        final EditText quantity = (EditText) activity.findViewById(R.id.ed_sub_num);
        activity.findViewById(R.id.btn_sub_mairu).performClick();

        StandInSession.waitFor(() -> quantity.getHint() != null && quantity.getHint().toString().matches("可买:[1-9][0-9]*"));
        assertTrue(Integer.parseInt(quantity.getHint().toString().substring(3)) % 100 == 0);
    }

    @Test
    public void positionAndOrderListsSendTheAccountAndItsToken() {
        final List<String> sent = new ArrayList<>();
        TradeClient link = session.app.mTradegpNet;
        session.app.gpAccountInfo.basicInfo.accountId = "200001";
        session.app.gpAccountInfo.basicInfo.tradePassword = "T0KEN";
        session.app.mTradegpNet = new TradeClient(session.app) {
            @Override
            public int handleMdbf(int mainType, int childType, RecordTable body) {
                body.seekFirst();
                sent.add(mainType + "," + childType + ":" + body.getString(1) + "," + body.getString(2));
                return 0;
            }
        };
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        for (int type : new int[]{100, 3}) {
            Bundle page = new Bundle();
            page.putInt("sub_child_type", type);
            host.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, SubPositionFragment.newInstance(null, page, 1)).commitNow();
        }

        session.app.mTradegpNet = link;
        assertEquals("[146,10:200001,T0KEN, 146,3:200001,T0KEN]", sent.toString());
    }
}
