package com.sellalia.options.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.OptionsStart;
import com.sellalia.options.activity.OptionsOpenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Positions closed and reversed from their rows, logged in from the launcher: 平仓 on the trade
 * home's 持仓 screen sends the row's price, 反手 on the order page (下单) the price the page shows
 * for the picked position, and the list shows the change. The servers are the test's own: it
 * closes 100001's positions.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionsFragmentTest {
    private StandInServer server;
    private ActivityController<?> screen;

    @Before
    public void setUp() throws Exception {
        // The shared servers start first; the test's own options server then takes over.
        AppStart.servers();
        // the data's 100001 holds 5 of 10005003 (50ETF购6月2900), which this test closes
        server = OptionsStart.ownServer(data -> data);
        OptionsStart.switchTo(server);
    }

    @After
    public void tearDown() throws Exception {
        // Null when the test fails before any screen is built.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        OptionsStart.stopOwn(server);
    }

    @Test
    public void closedFromTheHoldingsAndReversedFromTheOrderPage() throws Exception {
        ActivityController<TradeActivity> trade = OptionsStart.tradeScreen(server, "100001", "111111");
        View home = OptionsStart.home(trade.get());
        home.findViewById(R.id.tv_position).performClick();
        Intent holdings = shadowOf(trade.get()).getNextStartedActivity();
        trade.pause();
        screen = Robolectric.buildActivity(OptionsOpenActivity.class, holdings).setup();
        // The holdings screen's first fragment is the positions list.
        PositionsFragment positions = (PositionsFragment) ((OptionsOpenActivity) screen.get()).getSupportFragmentManager().getFragments().get(0);
        String confirm = order(positions, "50ETF购6月2900", R.id.btn_pc);
        assertTrue(confirm, confirm.matches(".*委托价格:0\\.[0-9]{4}\\|.*交易类型:卖出平仓.*"));
        // After the close, the 2900 row is gone while 2800 stays, which shows the list was read
        // again.
        AppStart.idleUntil(() -> row(positions, "50ETF购6月2800") != null && row(positions, "50ETF购6月2900") == null);

        screen.pause().stop().destroy();
        // Resumed before the tap, so the next intent comes from the trade home and not the closed
        // screen.
        trade.resume();
        home.findViewById(R.id.tv_order).performClick();
        Intent orderPage = shadowOf(trade.get()).getNextStartedActivity();
        trade.pause();
        screen = Robolectric.buildActivity(SubMainActivity.class, orderPage).setup();
        PositionsFragment reversed = (PositionsFragment) StandInSession.fragment(((SubMainActivity) screen.get()).getSupportFragmentManager(),
                OrderOptionsFragment.class).getChildFragmentManager().getFragments().get(0);
        confirm = order(reversed, "50ETF购6月2800", R.id.btn_fs);
        assertTrue(confirm, confirm.matches(".*委托价格:0\\.[0-9]{4}\\|.*交易类型:卖出开仓.*"));
        // the long call sold and sold again: held short (义务)
        AppStart.idleUntil(() -> row(reversed, "50ETF购6月2800") != null
                && "义务".equals(((TextView) row(reversed, "50ETF购6月2800").findViewById(R.id.tv_ccfx)).getText().toString()));
    }

    /** Picks the contract's row, taps its order icon and the popup's button; confirms; returns the confirm's text. */
    private static String order(PositionsFragment positions, String name, int button) throws Exception {
        AppStart.idleUntil(() -> row(positions, name) != null);
        // The first tap picks the position. The second, below, opens the popup.
        row(positions, name).findViewById(R.id.iv_entrust).performClick();
        // Null on the holdings screen, which shows no tv_cPrice; both checks then pass.
        TextView price = positions.getActivity().findViewById(R.id.tv_cPrice);
        assertTrue(price == null || !"无仓位".contentEquals(price.getText()));
        // Waits for a four-decimal price, so the order carries the picked position's price.
        AppStart.idleUntil(() -> price == null || price.getText().toString().matches("0\\.[0-9]{4}"));
        row(positions, name).findViewById(R.id.iv_entrust).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // the popup's 均价 is the row's
        assertEquals("均价:" + ((TextView) row(positions, name).findViewById(R.id.tv_filed4)).getText(),
                ((TextView) popup.getContentView().findViewById(R.id.tv_average)).getText().toString());
        popup.getContentView().findViewById(button).performClick();
        // Returns the confirm dialog's text for the caller's price and type checks.
        return StandInSession.confirm(positions.getFragmentManager());
    }

    /** the row of the contract, or null */
    private static View row(PositionsFragment positions, String name) {
        ListView list = (ListView) positions.getView().findViewById(R.id.listview);
        // The adapter is null until the first answer arrives.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_filed1)).getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
