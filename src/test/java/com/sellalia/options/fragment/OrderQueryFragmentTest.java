package com.sellalia.options.fragment;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.RadioGroup;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.bean.OrderRequest;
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

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The order page's 委托 and 成交 tabs: an order filled today is listed with its number in both. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderQueryFragmentTest {
    private StandInSession session;
    private ActivityController<SubMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
        session.loginOptions("100001", "111111");
        session.app.spUtils.putString("hyinfo", "{\"market\":18,\"code\":\"10005003\",\"name\":\"50ETF购6月2900\"}");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.stop();
    }

    @Test
    public void todaysOrderAndItsTradeAreListed() {
        int before = session.orders("100001").size();
        // a buy at the day's highest price meets the ask at once
        OrderRequest order = new OrderRequest();
        order.fundAccount = session.app.qqAccountInfo.basicInfo.accountId;
        order.password = session.app.qqAccountInfo.basicInfo.tradePassword;
        order.contractCode = "10005003";
        order.market = 1;
        order.direction = 1;
        order.offsetFlag = 1;
        order.price = session.limitUp("10005003");
        order.quantity = 4;
        order.priceType = 1;
        session.app.mTradeqqNet.sendOrderBean(order);
        StandInSession.waitFor(() -> session.orders("100001").size() > before
                && session.orders("100001").get(before).endsWith(" 4 已成"));
        String number = session.orders("100001").get(before).split(" ")[0];

        controller = Robolectric.buildActivity(SubMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SubMainActivity.class).putExtra("sub_index", 4)).setup();
        OrderOptionsFragment page = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof OrderOptionsFragment) {
                page = (OrderOptionsFragment) f;
            }
        }
        RadioGroup tabs = (RadioGroup) page.getView().findViewById(R.id.rl_tab);
        for (int tab = 2; tab <= 3; tab++) {
            tabs.check(tab);
            final OrderOptionsFragment host = page;
            final int childType = tab == 2 ? 10 : 12;
            StandInSession.waitFor(() -> shown(host, childType) != null);
            OrderQueryFragment query = shown(page, childType);
            StandInSession.waitFor(() -> query.getView() != null && rowOf((ListView) query.getView().findViewById(R.id.lv_query), number) != null);
            String[] row = rowOf((ListView) query.getView().findViewById(R.id.lv_query), number).split("\\|");
            assertEquals("50ETF购6月2900", row[0]);
            assertEquals("买入开仓", row[1]);
            assertEquals(tab == 2 ? "4 4 已成" : "4", tab == 2 ? row[3] + " " + row[4] + " " + row[6] : row[3]);
        }
    }

    private static OrderQueryFragment shown(OrderOptionsFragment page, int childType) {
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f instanceof OrderQueryFragment && !f.isHidden() && f.getArguments().getInt("query_child_type") == childType) {
                return (OrderQueryFragment) f;
            }
        }
        return null;
    }

    /** the row shown for the order number: its name and cells joined by '|' */
    private static String rowOf(ListView list, String number) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder(((TextView) view.findViewById(R.id.tv_name)).getText());
            ViewGroup cells = (ViewGroup) view.findViewById(R.id.ll_group);
            for (int c = 0; c < cells.getChildCount(); c++) {
                text.append('|').append(((TextView) cells.getChildAt(c)).getText());
            }
            if (text.toString().contains("|" + number + "|")) {
                return text.toString();
            }
        }
        return null;
    }

}
