package com.sellalia.moni.order;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 策略下单: the legs the web page sent, named from the contract query, are confirmed and reach the options trade server as orders. */
@RunWith(RobolectricTestRunner.class)
public class StrategyOrderActivityTest {
    /**
     * Each test gets its own session, created here and stopped in stop().
     */
    private StandInSession session;

    @Before
    public void start() throws Exception {
        session = StandInSession.options();
    }

    @After
    public void stop() {
        session.stop();
    }

    /** one leg of the page's link */
    private static String leg(String code, String side, String price) {
        // Every leg asks for a count of 2. The split check below depends on that: at 1 a contract,
        // each leg becomes two orders.
        return "{\"optionsCode\":\"" + code + "\",\"optionsTradeMarket\":\"1\",\"optionsBSType\":\"" + side
                + "\",\"optionsTradeCount\":\"2\",\"optionsTradePrice\":\"" + price + "\",\"optionsKPCType\":\"开仓\","
                + "\"optionsPriceType\":\"0\",\"optionsCovered\":\"0\",\"optionsFOKIndex\":0}";
    }

    @Test
    public void bothLegsAreNamedOrderedAndTheirNumbersShown() {
        // Orders placed before this test are counted, so this test's own orders are the ones from
        // index before onward.
        int before = session.orders("100001").size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StrategyOrderActivity.class);
        // Both legs are priced at the contract's limit-up price taken from the session.
        intent.putExtra("info", "hueyueinfo:{\"data\":[" + leg("10005001", "买入", session.limitUp("10005001")) + ","
                + leg("10005002", "卖出", session.limitUp("10005002")) + "]}");
        StrategyOrderActivity screen = AppStart.open(StrategyOrderActivity.class, intent);
        // the page sends no names: the contract query gives them
        StandInSession.waitFor(() -> ((TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.ll_group)).getChildAt(1))
                .getChildAt(0)).getText().toString().startsWith("50ETF购6月2800"));
        screen.findViewById(R.id.btn_order).performClick();
        // The confirm text is returned so its contract names can be checked before the orders are
        // awaited.
        assertTrue(StandInSession.confirm(screen.getSupportFragmentManager()).contains("合约名称:50ETF购6月2700"));

        StandInSession.waitFor(() -> session.orders("100001").size() == before + 2);
        List<String> orders = session.orders("100001");
        // Each assertion uses the order's own text as its message, so a failure shows the whole
        // order.
        assertTrue(orders.get(before), orders.get(before).contains(" 10005001 1 1 ") && orders.get(before).contains(" 2 "));
        assertTrue(orders.get(before + 1), orders.get(before + 1).contains(" 10005002 2 1 "));
        // one result shows both legs' numbers
        StandInSession.waitFor(() -> StandInSession.dialogText().contains("委托编号:" + orders.get(before).split(" ")[0])
                && StandInSession.dialogText().contains("委托编号:" + orders.get(before + 1).split(" ")[0]));

        // with 限价拆单 on at 1 a contract, each leg of 2 goes out as two orders of 1, each time it is confirmed
        session.app.spUtils.putBoolean("dp_is_xj_divide", true);
        // The split count is stored as a string, as the settings screen stores it.
        session.app.spUtils.putString("dp_xj_divide_number_hushi", "1");
        // The same intent opens a fresh screen, which reads the split settings now in force.
        StrategyOrderActivity split = AppStart.open(StrategyOrderActivity.class, intent);
        // Two rounds show that the split is applied on every confirm, not only the first.
        for (int round = 0; round < 2; round++) {
            int sent = session.orders("100001").size();
            split.findViewById(R.id.btn_order).performClick();
            StandInSession.confirm(split.getSupportFragmentManager());
            // the batches' interval (200 ms) passes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // 2 legs × 2 contracts ÷ 1 a contract = 4 orders per confirm.
            StandInSession.waitFor(() -> session.orders("100001").size() == sent + 4);
            for (String order : session.orders("100001").subList(sent, sent + 4)) {
                // Field 7 of an order is its count; every split order must carry 1.
                assertEquals(order, "1", order.split(" ")[7]);
            }
        }
    }
}
