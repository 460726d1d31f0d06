package com.sellalia.options.fragment;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** The order page's 委托 and 成交 tabs: an order filled today is listed with its number in both. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderQueryFragmentTest {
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
    public void todaysOrderAndItsTradeAreListed() {
        // a buy at the day's highest price meets the ask at once
        String number = session.order("10005003", 1, 4);

        OrderOptionsFragment page = StandInSession.fragment(AppStart.contractPage(
                "{\"market\":18,\"code\":\"10005003\",\"name\":\"50ETF购6月2900\"}", 4).getSupportFragmentManager(), OrderOptionsFragment.class);
        RadioGroup tabs = (RadioGroup) page.getView().findViewById(R.id.rl_tab);
        // Tabs 2 and 3 are 委托 and 成交. Their pages carry query_child_type 10 and 12.
        for (int tab = 2; tab <= 3; tab++) {
            tabs.check(tab);
            final int childType = tab == 2 ? 10 : 12;
            // The page is added after check, so wait for it.
            StandInSession.waitFor(() -> shown(page, childType) != null);
            OrderQueryFragment query = shown(page, childType);
            StandInSession.waitFor(() -> query.getView() != null && rowOf((ListView) query.getView().findViewById(R.id.lv_query), number) != null);
            String[] row = rowOf((ListView) query.getView().findViewById(R.id.lv_query), number).split("\\|");
            assertEquals("50ETF购6月2900", row[0]);
            assertEquals("买入开仓", row[1]);
            // In the 委托 row, cells 3, 4 and 6 read "4 4 已成". In the 成交 row, cell 3 reads "4".
            assertEquals(tab == 2 ? "4 4 已成" : "4", tab == 2 ? row[3] + " " + row[4] + " " + row[6] : row[3]);
        }
    }

    private static OrderQueryFragment shown(OrderOptionsFragment page, int childType) {
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            // Pages of other tabs are kept but hidden, so only a shown page of the requested type
            // is returned.
            if (f instanceof OrderQueryFragment && !f.isHidden() && f.getArguments().getInt("query_child_type") == childType) {
                return (OrderQueryFragment) f;
            }
        }
        return null;
    }

    /** the row shown for the order number: its name and cells, each ended by '|' */
    private static String rowOf(ListView list, String number) {
        // The adapter is null until the first answer arrives.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            String text = StandInSession.text(view.findViewById(R.id.tv_name)) + StandInSession.text(view.findViewById(R.id.ll_group));
            // Matched with '|' on both sides, so "12" does not match a row holding "|123|".
            if (text.contains("|" + number + "|")) {
                return text;
            }
        }
        return null;
    }
}
