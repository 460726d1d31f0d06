package com.sellalia.futures.trade.activity;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.futures.trade.bean.FuturesRecord;
import com.sellalia.hq.callback.QuoteCallback;
import com.sellalia.hq.handler.HqMessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;

import static com.lz.zs.stub.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Futures trade screen after the futures login: the account's funds and positions, and an order for a contract found by its code, then listed under 撤单, 委托 and 成交. */
@RunWith(RobolectricTestRunner.class)
public class QLFuturesMainActivityTest {
    private StandInSession session;
    private ActivityController<QLFuturesLoginActivity> login;
    private ActivityController<QLFuturesMainActivity> main;

    @Before
    public void start() throws Exception {
        session = QLFuturesLoginActivityTest.session();
    }

    @After
    public void stop() {
        // Every test logs in first, so login is never null. Pausing it makes its presenter leave
        // the event bus.
        login.pause();
        if (main != null) {
            main.pause();
        }
        // The login succeeded in every test, so the futures trade link exists and needs no null
        // check.
        session.app.mTradeqhNet.closeConnect();
        session.stop();
    }

    /** logs in on the futures login screen; returns the screen it opens, the futures trade screen */
    private Intent loginFutures() {
        login = QLFuturesLoginActivityTest.login("300001", "111111");
        // The array lets the lambda keep the intent it takes. getNextStartedActivity removes the
        // intent from the queue, so it can be read only once.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login.get()).getNextStartedActivity()) != null);
        assertEquals(QLFuturesMainActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void fundsAndPositionsOfTheAccountAreShown() {
        // The trade screen is built from the intent the login started, so it gets what the login
        // passes.
        main = Robolectric.buildActivity(QLFuturesMainActivity.class, loginFutures()).setup();
        final QLFuturesMainActivity screen = main.get();
        // the positions tab asks at once: no 重试 before its first answer
        assertFalse(screen.findViewById(R.id.btn_retry).isShown());
        final TextView funds = screen.findViewById(R.id.tv_money1);
        // The wait is on the prefix alone. The match afterwards requires that the rest of the text
        // is only a number.
        waitFor(() -> funds.getText().toString().startsWith("动态权益"));
        assertTrue(funds.getText().toString(), funds.getText().toString().matches("动态权益[0-9.]+"));

        final ListView positions = screen.findViewById(R.id.listview);
        waitFor(() -> positions.getAdapter() != null && positions.getAdapter().getCount() > 0);
        FuturesRecord first = (FuturesRecord) positions.getAdapter().getItem(0);
        assertEquals("IF2706", first.code);
        // The second value of a position row is its direction, and 多 means long.
        assertEquals("多", first.values.get(1));
    }

    @Test
    public void aContractFoundByItsCodeIsBoughtOnMargin() {
        main = Robolectric.buildActivity(QLFuturesMainActivity.class, loginFutures()).setup();
        QLFuturesMainActivity screen = main.get();
        ((EditText) screen.findViewById(R.id.et_code)).setText("IF27");
        final ListView codes = screen.findViewById(R.id.lv_code);
        waitFor(() -> codes.getAdapter().getCount() > 0);
        assertEquals("IF2706", ((StockInfo) codes.getAdapter().getItem(0)).code);
        // the latest quote, and the first, whose last price fills the price field
        final StockInfo[] quote = new StockInfo[2];
        // quote[0] takes every answer, so it holds the latest. quote[1] takes only non-update
        // answers, so it holds the full first quote.
        new HqMessageHandler<>((QuoteCallback) (update, info) -> quote[0] = quote[update ? 0 : 1] = info).register();
        codes.performItemClick(null, 0, 0);
        final EditText price = screen.findViewById(R.id.et_price);
        // Both the price field and the first quote must arrive before the fields can be compared.
        waitFor(() -> price.getText().length() > 0 && quote[1] != null);
        // 买/卖 sizes are the book's 买一/卖一 volumes, in contracts; 买/卖 prices and the price field carry the contract's decimals (3951.4, not 3951)
        assertEquals(quote[0].bidVolumes[0] + " " + quote[0].askVolumes[0], ((TextView) screen.findViewById(R.id.tv_buy_num)).getText() + " " + ((TextView) screen.findViewById(R.id.tv_sell_num)).getText());
        // BigDecimal.valueOf(unscaled, decimals) places the point. For example, 39514 with one
        // decimal gives 3951.4.
        assertEquals(BigDecimal.valueOf(quote[0].bidPrice, quote[0].decimals) + " " + BigDecimal.valueOf(quote[0].askPrice, quote[0].decimals), ((TextView) screen.findViewById(R.id.tv_buy_price)).getText() + " " + ((TextView) screen.findViewById(R.id.tv_sell_price)).getText());
        assertEquals(BigDecimal.valueOf(quote[1].lastPrice, quote[1].decimals).toString(), price.getText().toString());
        // one lot is worth more than the account's cash; its margin is not
        price.setText(session.limitUp("IF2706"));
        ((EditText) screen.findViewById(R.id.et_hand)).setText("1");
        // The count before the order is taken so that the new order is the one at this index.
        final int before = session.orders("300001").size();
        screen.findViewById(R.id.btn_buyOpen).performClick();

        waitFor(() -> session.orders("300001").size() > before);
        // An order record is space-separated, with the order number first and the state in the
        // ninth field.
        String[] placed = session.orders("300001").get(before).split(" ");
        assertEquals("IF2706 1 1", placed[1] + " " + placed[2] + " " + placed[3]);
        assertEquals("已成", placed[8]);
        // the order number the server gave is shown
        waitFor(() -> StandInSession.dialogText().contains(placed[0]));

        // a sell at the same price rests on the book: 撤单 lists it, 委托 and 成交 the filled buy
        screen.findViewById(R.id.btn_SellOpen).performClick();
        waitFor(() -> session.orders("300001").size() > before + 1);
        // Tab 1 (撤单) should list the resting sell, and tabs 2 and 3 should list the filled buy,
        // each found by its order number.
        String[] listedByTab = {session.orders("300001").get(before + 1).split(" ")[0], placed[0], placed[0]};
        for (int tab = 1; tab <= 3; tab++) {
            ((ViewGroup) screen.findViewById(R.id.rl_tab)).getChildAt(tab).performClick();
            // tab changes in the loop, so the number is copied into a local the lambda can
            // capture.
            String no = listedByTab[tab - 1];
            waitFor(() -> listed(screen, no));
        }
    }

    /** A position picked and then closed in full: back on 持仓, the shorter list still takes a pick. */
    @Test
    public void aPickedPositionClosedInFullLeavesTheListUsable() {
        main = Robolectric.buildActivity(QLFuturesMainActivity.class, loginFutures()).setup();
        QLFuturesMainActivity screen = main.get();
        final ListView positions = screen.findViewById(R.id.listview);
        waitFor(() -> positions.getAdapter() != null && positions.getAdapter().getCount() > 0);
        // The count is taken before the buy, so the new IH2706 position will be the row at index
        // held.
        final int held = positions.getAdapter().getCount();
        ((EditText) screen.findViewById(R.id.et_code)).setText("IH27");
        final ListView codes = screen.findViewById(R.id.lv_code);
        waitFor(() -> codes.getAdapter().getCount() > 0);
        codes.performItemClick(null, 0, 0);
        order(screen, session.limitUp("IH2706"), R.id.btn_buyOpen);
        // The wait relies on the pause and resume making the screen ask for its positions again.
        main.pause().resume();
        waitFor(() -> positions.getAdapter().getCount() == held + 1);

        // the new position, the last row, picked and sold at the bid
        positions.performItemClick(null, held, held);
        assertEquals("IH2706", ((FuturesRecord) positions.getAdapter().getItem(held)).code);
        // Selling at the book's bid price lets the close fill.
        order(screen, ((TextView) screen.findViewById(R.id.tv_buy_price)).getText().toString(), R.id.btn_sellFlat);
        main.pause().resume();
        // After the close the list is one row shorter, so the row that was picked at index held no
        // longer exists.
        waitFor(() -> positions.getAdapter().getCount() == held);
        positions.performItemClick(null, 0, 0);
        assertTrue(((FuturesRecord) positions.getAdapter().getItem(0)).selected);
    }

    /** places one lot of the contract picked at the price with the button, and waits until it fills */
    private void order(QLFuturesMainActivity screen, String price, int button) {
        final EditText priceField = screen.findViewById(R.id.et_price);
        // The pick fills the price field from the quote. Waiting for that first stops it from
        // overwriting the price set next.
        waitFor(() -> priceField.getText().length() > 0);
        priceField.setText(price);
        ((EditText) screen.findViewById(R.id.et_hand)).setText("1");
        final int before = session.orders("300001").size();
        screen.findViewById(button).performClick();
        // A new order alone is not enough; the last one must also show 已成 before the next step.
        waitFor(() -> session.orders("300001").size() > before && session.last("300001").endsWith("已成"));
    }

    /** whether the query tab on show lists a row carrying the text */
    private static boolean listed(QLFuturesMainActivity screen, String text) {
        ViewGroup tabs = screen.findViewById(R.id.fl_query);
        for (int t = 0; t < tabs.getChildCount(); t++) {
            ListView rows = tabs.getChildAt(t).findViewById(R.id.lv_query);
            // Tabs without lv_query give null. isShown limits the search to the tab on show.
            for (int i = 0; rows != null && rows.isShown() && i < rows.getAdapter().getCount(); i++) {
                if (((FuturesRecord) rows.getAdapter().getItem(i)).values.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
