package com.sellalia.options.activity;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.BankTransferBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** 操作记录: a transfer from the bank is listed with its amount and direction. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchTransferActivityTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.options();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void transferIsListed() {
        // as the transfer screen sends it: 1 银转证, the bank's password
        BankTransferBean in = new BankTransferBean();
        // Built from the logged-in account and password, as the transfer screen sends it.
        in.fundAccount = session.app.qqAccountInfo.basicInfo.accountId;
        in.token = session.app.qqAccountInfo.basicInfo.tradePassword;
        in.bankCode = "1";
        in.transferAmount = "321";
        in.transferType = 1;
        in.inputPwd = "123456";
        double cash = session.cash("100001");
        session.app.mTradeqqNet.sendRequest41(in);
        // The cash must have risen by exactly 321 before the records screen is opened, so the
        // record exists on the server.
        StandInSession.waitFor(() -> session.cash("100001") == cash + 321);

        SearchTransferActivity screen = AppStart.open(SearchTransferActivity.class, new Intent().putExtra("transfer_type", "transfer_type_qq"));
        // A substring match, so the row's other cells around these do not matter; the amount reads
        // with two decimals.
        StandInSession.waitFor(() -> rows(screen).contains("|银行转证券|321.00|成功|"));
    }

    /** the rows of the records list, each as its cells joined and ended by '|' */
    private static String rows(SearchTransferActivity screen) {
        Fragment records = screen.getSupportFragmentManager().findFragmentById(R.id.frame_content);
        StringBuilder text = new StringBuilder();
        // Empty until the fragment's view exists, so the waitFor keeps polling.
        if (records == null || records.getView() == null) {
            return "";
        }
        ListView list = (ListView) records.getView().findViewById(R.id.lv_query);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            text.append(StandInSession.text(row.findViewById(R.id.tv_name))).append(StandInSession.text(row.findViewById(R.id.ll_group))).append('\n');
        }
        return text.toString();
    }
}
