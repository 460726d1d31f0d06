package com.sellalia.moni.order;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 策略下单: the legs the web page sent are confirmed and reach the options trade server as orders. */
@RunWith(RobolectricTestRunner.class)
public class StrategyOrderActivityTest {
    private StandInSession session;

    @Before
    public void start() throws Exception {
        session = StandInSession.start();
        session.loginOptions("100001", "111111");
    }

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void theConfirmedLegIsOrdered() {
        String price = session.limitUp("10005001");
        int before = session.orders("100001").size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StrategyOrderActivity.class);
        intent.putExtra("info", "hueyueinfo:{\"data\":[{\"optionsCode\":\"10005001\",\"optionsTradeMarket\":\"1\","
                + "\"optionsBSType\":\"买入\",\"optionsTradeCount\":\"2\",\"optionsTradePrice\":\"" + price + "\","
                + "\"optionsKPCType\":\"开仓\",\"optionsPriceType\":\"0\",\"optionsCovered\":\"0\",\"optionsFOKIndex\":0}]}");
        StrategyOrderActivity screen = Robolectric.buildActivity(StrategyOrderActivity.class, intent).setup().get();
        screen.findViewById(R.id.btn_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("orderConfirmDialog");
        confirm.getDialog().findViewById(R.id.btn_confirm).performClick();

        StandInSession.waitFor(() -> StandInSession.dialogText().contains("委托编号"));
        List<String> orders = session.orders("100001");
        assertEquals(before + 1, orders.size());
        String placed = orders.get(before);
        assertTrue(placed, placed.contains(" 10005001 1 1 ") && placed.contains(" 2 "));
    }
}
