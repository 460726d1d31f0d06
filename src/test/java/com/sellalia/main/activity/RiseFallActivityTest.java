package com.sellalia.main.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.view.RiseFallCellView;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.ui.minsheng.login.MinShengLoginForQQActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 涨跌: the home grid's entry, through the options login, shows the quote menu's first underlying
 * and its rise and fall cards (the two contracts the quote server flags), and a bet on the rise
 * card buys its contract.
 */
@RunWith(RobolectricTestRunner.class)
public class RiseFallActivityTest {
    private StandInSession session;
    private QLMainActivityNew main;

    @Before
    public void start() throws Exception {
        session = StandInSession.start();
        AppStart.servers();
        main = AppStart.open(QLMainActivityNew.class, AppStart.launch());
        // the start's risk tip is RiskTipManagerTest's subject: its first check here would spoil its state
        session.app.IsShowRiskTip = false;
        // the phone-state permission the login asks for is granted, as by the user
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stop() {
        AppStart.close();
        // the quote link outlives the screens: its late replies go to no handler, not a closed screen's
        session.app.mHqNet.setHandler(null);
        session.stop();
    }

    @Test
    public void homeGridBetBuysTheRiseCardsContract() throws Exception {
        Intent login = AppStart.tapHomeEntry(main, main.getString(R.string.txt_rise_fall));
        // no options account is logged in yet, so the entry goes to the login chooser first
        assertEquals(LoginForQQActivity.class.getName(), login.getComponent().getClassName());
        Activity chooser = Robolectric.buildActivity(LoginForQQActivity.class, login).setup().get();
        MinShengLoginForQQActivity minSheng = AppStart.login(Robolectric.buildActivity(MinShengLoginForQQActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get(), "100001", "111111");
        // the login starts the next screen only after the server answers; peek leaves it in place
        // for the next line
        AppStart.idleUntil(() -> shadowOf(minSheng).peekNextStartedActivity() != null);
        Intent next = shadowOf(minSheng).peekNextStartedActivity();

        RiseFallActivity screen = AppStart.open(RiseFallActivity.class, next);
        final TextView price = screen.findViewById(R.id.tv_nowPrice);
        TextView changePercent = screen.findViewById(R.id.tv_fd);
        final View rise = screen.findViewById(R.id.cell_rise);
        final TextView stake = rise.findViewById(R.id.txt_zjtr);
        // a price and a whole, non-zero stake mean the underlying's quote and the card's contract
        // quote have both arrived; "0元" or an empty stake keeps waiting
        AppStart.idleUntil(() -> price.getText().length() > 0 && stake.getText().toString().matches("[1-9][0-9]*元"));
        // the stake shows beside its label
        assertTrue(stake.getWidth() > 0);
        assertTrue(Double.parseDouble(price.getText().toString()) > 0);
        assertTrue(changePercent.getText().toString().endsWith("%"));
        assertTrue(((TextView) screen.findViewById(R.id.cell_fall).findViewById(R.id.txt_zjtr)).getText().toString()
                .matches("[1-9][0-9]*元"));
        // the odds come from the underlying's price, not the 50% of a zero base
        assertNotEquals("50.000%", ((TextView) rise.findViewById(R.id.txt_ylgl)).getText().toString());
        // the rise card's strike (深300ETF购6月3900), from the quote it subscribes
        assertEquals(3.9, ReflectionHelpers.<RiseFallCellView.CellData>getField(screen, "riseCellData").getRatio(), 1e-9);

        // the account's orders so far, so the new one is told apart by its index
        int before = session.orders("100001").size();
        // the stake per contract in whole 元
        String perContract = stake.getText().toString().replace("元", "");
        rise.findViewById(R.id.btn_prace_order).performClick();
        // the bet asks for confirmation in a dialog fragment before anything is sent
        StandInSession.confirm(screen.getSupportFragmentManager());
        AppStart.idleUntil(() -> session.orders("100001").size() == before + 1);
        // the first underlying's (深300ETF) call nearest the money, bought to open one contract at
        // the price the card stakes
        String[] o = session.orders("100001").get(before).split(" ");
        // orders are space-separated: o[1] the contract code, o[7] the quantity, as bet() reads it
        assertEquals("90001001 1 1 1", o[1] + " " + o[2] + " " + o[3] + " " + o[7]);
        // the order's price times 10000, rounded, is the stake the card shows: a price of 0.0512
        // gives 512元
        assertEquals(Long.parseLong(perContract), Math.round(Double.parseDouble(o[6]) * 10000));

        // with 限价拆单 on at 2 a contract, a bet of 3 goes out as 2 and then 1, once each
        session.app.spUtils.putBoolean("dp_is_xj_divide", true);
        // both split-size keys are set to 2, so the split holds whichever key the order reads
        session.app.spUtils.putString("dp_xj_divide_number_hushi", "2");
        session.app.spUtils.putString("dp_xj_divide_number_shi", "2");
        ((EditText) rise.findViewById(R.id.et_amount)).setText("3");
        assertEquals(Arrays.asList("2", "1"), bet(screen, rise));
        // with it off, the same bet is one order of 3
        session.app.spUtils.putBoolean("dp_is_xj_divide", false);
        // the amount field still holds 3 from the bet above
        assertEquals(Arrays.asList("3"), bet(screen, rise));
    }

    /** Bets on the card and confirms; returns the quantities of the orders the server got for it. */
    private List<String> bet(RiseFallActivity screen, View card) throws Exception {
        // the count before, so only this bet's orders are returned
        int before = session.orders("100001").size();
        card.findViewById(R.id.btn_prace_order).performClick();
        StandInSession.confirm(screen.getSupportFragmentManager());
        // the batches' interval (500 ms) passes, and then their orders reach the server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // this waits only for the first batch to arrive
        AppStart.idleUntil(() -> session.orders("100001").size() > before);
        // the later batches land too before the list is read
        AppStart.settle();
        List<String> quantities = new ArrayList<>();
        for (String order : session.orders("100001").subList(before, session.orders("100001").size())) {
            // field 7 is the quantity
            quantities.add(order.split(" ")[7]);
        }
        return quantities;
    }
}
