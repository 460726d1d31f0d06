package com.sellalia.moni.bzj;

import android.app.Dialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 保证金计算器 on the options order page (保证金计算器=true): a tap opens it, and a price of the underlying gives the margin of the page's contract. */
@RunWith(RobolectricTestRunner.class)
public class MarginCalculatorWindowTest {
    private StandInSession session;

    @Before
    public void start() throws Exception {
        session = StandInSession.start();
        AppStart.servers();
        // the calculator finds the contract's underlying among the T-menu's, which the start loads
        AppStart.main();
        // the options account, so the order page opens logged in
        session.loginOptions("100001", "111111");
    }

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void aTapOpensTheCalculatorAndAPriceGivesTheMargin() throws Exception {
        // a call and a put, each at its underlying's price now
        marginOf("10005002");
        marginOf("10005005");
    }

    private void marginOf(String code) throws Exception {
        // the contract as the order page saves it
        View window = AppStart.contractPage("{\"market\":18,\"name\":\"" + code + "\",\"code\":\"" + code + "\"}", 4).findViewById(R.id.bzj_window);
        assertEquals(View.VISIBLE, window.getVisibility());
        long now = SystemClock.uptimeMillis();
        // the window reacts to touch events, so a down and an up inside it (at 5,5) make the tap
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        final Dialog calculator = ShadowDialog.getLatestDialog();
        assertTrue(calculator.isShowing());

        // the contract's quote and its chain, asked for by the tap
        Object presenter = field(window, "presenter");
        // the quote and the chain arrive asynchronously; the code check keeps an earlier
        // contract's quote from passing
        StandInSession.waitFor(() -> field(presenter, "selectedStock") != null && code.equals(((StockInfo) field(presenter, "selectedStock")).code)
                && field(presenter, "stockData") != null);
        StockInfo quote = (StockInfo) field(presenter, "selectedStock");
        // prices are integers scaled by 10^decimals: with decimals 4, a strike of 39000 is 3.9
        double scale = Math.pow(10, quote.decimals), strike = quote.strikePrice / scale, underlying = 0;
        for (StockInfo row : ((SelectionState) field(presenter, "stockData")).items) {
            // the underlying's price from this contract's row of the chain; it stays 0 if no row
            // matches
            underlying = row.code.equals(code) ? row.underlyingPrice / scale : underlying;
        }
        final TextView margin = calculator.findViewById(R.id.tv_bzj);
        ((EditText) calculator.findViewById(R.id.et_price)).setText(String.valueOf(underlying));
        calculator.findViewById(R.id.btn_confirm).performClick();
        // marginAmount of one contract, each parameter the contract's value it names (volatility, previous
        // settlement, underlying's price, the typed price, strike, days left, call or put, unit, limits)
        double expected = OptionMarginCalculator.marginAmount(quote.impliedVolatility / 10000.0, quote.preSettle / scale, underlying, underlying,
                strike, strike, DateUtils.daysFromToday(String.valueOf(quote.expireDate)), 1, quote.optionType, quote.contractUnit,
                quote.upLimit / scale, quote.downLimit / scale);
        // non-zero volatility and settlement, so the priced path is checked and not the fallback
        // for zeros
        assertTrue(quote.preSettle > 0 && quote.impliedVolatility > 0);
        // to the cent
        assertEquals(expected, Double.parseDouble(margin.getText().toString()), 0.01);
        // light on the dialog's dark panel
        assertEquals(Color.WHITE, margin.getCurrentTextColor());
    }

    /**
     * reads a private field by reflection; getDeclaredField finds only the class's own fields, not
     * inherited ones
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
