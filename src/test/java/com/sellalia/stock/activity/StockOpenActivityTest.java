package com.sellalia.stock.activity;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.stock.fragment.SubjectFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stock positions: a position's 买入 opens the stock order page on that stock. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StockOpenActivityTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.stock();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void aPositionsBuyOpensTheOrderPageOnItsStock() {
        StockOpenActivity screen = AppStart.open(StockOpenActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.lv_stock_grid);
        StandInSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.tv_stock_p_mr).performClick();

        SubMainActivity order = AppStart.open(SubMainActivity.class, shadowOf(screen).getNextStartedActivity());
        assertTrue(SubMainActivity.currentFragment instanceof SubjectFragment);
        EditText contract = (EditText) order.findViewById(R.id.tv_contract);
        assertTrue(contract.getText().toString(), contract.getText().toString().startsWith("600000 "));
        StandInSession.waitFor(() -> "600000 浦发银行".equals(contract.getText().toString()));
    }
}
