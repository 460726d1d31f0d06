package com.sellalia.options.activity;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.bean.BankTransferBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/** 操作记录: a transfer from the bank is listed with its amount and direction. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchTransferActivityTest {
    private StandInSession session;
    private ActivityController<SearchTransferActivity> controller;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
        session.loginOptions("100001", "111111");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.stop();
    }

    @Test
    public void transferIsListed() {
        // as the transfer screen sends it: 1 银转证, the bank's password
        BankTransferBean in = new BankTransferBean();
        in.fundAccount = session.app.qqAccountInfo.basicInfo.accountId;
        in.token = session.app.qqAccountInfo.basicInfo.tradePassword;
        in.bankCode = "1";
        in.transferAmount = "321";
        in.transferType = 1;
        in.inputPwd = "123456";
        double cash = MoneyDetailActivityTest.cash(session);
        session.app.mTradeqqNet.sendRequest41(in);
        StandInSession.waitFor(() -> MoneyDetailActivityTest.cash(session) == cash + 321);

        controller = Robolectric.buildActivity(SearchTransferActivity.class,
                new Intent().putExtra("transfer_type", "transfer_type_qq")).setup();
        StandInSession.waitFor(() -> rows(controller.get()).contains("|银行转证券|321.00|成功|"));
    }

    /** the rows of the records list, each as its cells joined and ended by '|' */
    private static String rows(SearchTransferActivity screen) {
        Fragment records = screen.getSupportFragmentManager().findFragmentById(R.id.frame_content);
        StringBuilder text = new StringBuilder();
        if (records == null || records.getView() == null) {
            return "";
        }
        ListView list = (ListView) records.getView().findViewById(R.id.lv_query);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            text.append(((TextView) row.findViewById(R.id.tv_name)).getText()).append('|');
            ViewGroup cells = (ViewGroup) row.findViewById(R.id.ll_group);
            for (int c = 0; c < cells.getChildCount(); c++) {
                text.append(((TextView) cells.getChildAt(c)).getText()).append('|');
            }
            text.append('\n');
        }
        return text.toString();
    }

}
