package com.sellalia.main.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.CodeMessage;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.main.fragment.SyFragment;
import com.sellalia.ui.minsheng.login.MinShengLoginForQQActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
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
    private StandInServer server;
    private ActivityController<QLMainActivityNew> main;
    private ActivityController<RiseFallActivity> controller;

    @Before
    public void start() throws Exception {
        session = StandInSession.start();
        server = AppStart.servers();
        main = Robolectric.buildActivity(QLMainActivityNew.class, AppStart.launch()).setup();
        // the start turns the risk tip on for the rest of the run (the flag is the app's, not the
        // test's); it is RiskTipManagerTest's subject, and its first check here would spoil its state
        QlMobileApp.getInstance().IsShowRiskTip = false;
        // the phone-state permission the login asks for is granted, as by the user
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
            // the quote link outlives the screen: its late replies go to no handler, not the closed screen's
            QlMobileApp.getInstance().mHqNet.setHandler(null);
        }
        main.pause().stop().destroy();
        session.stop();
        AppStart.stop(server);
    }

    @Test
    public void homeGridBetBuysTheRiseCardsContract() throws Exception {
        tapHomeGrid(getString(R.string.txt_rise_fall));
        Intent login = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginForQQActivity.class.getName(), login.getComponent().getClassName());
        Activity chooser = Robolectric.buildActivity(LoginForQQActivity.class, login).setup().get();
        final MinShengLoginForQQActivity minSheng = Robolectric.buildActivity(MinShengLoginForQQActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        ((EditText) minSheng.findViewById(R.id.et_user)).setText("100001");
        ((EditText) minSheng.findViewById(R.id.et_pwd)).setText("111111");
        minSheng.findViewById(R.id.btn_login_trade).performClick();
        AppStart.idleUntil(() -> shadowOf(minSheng).peekNextStartedActivity() != null);
        Intent next = shadowOf(minSheng).peekNextStartedActivity();

        RiseFallActivity screen = (controller = Robolectric.buildActivity(RiseFallActivity.class, next)).setup().get();
        final TextView price = screen.findViewById(R.id.tv_nowPrice);
        TextView changePercent = screen.findViewById(R.id.tv_fd);
        final View rise = screen.findViewById(R.id.cell_rise);
        final TextView stake = rise.findViewById(R.id.txt_zjtr);
        AppStart.idleUntil(() -> price.getText().length() > 0 && stake.getText().toString().matches("[1-9][0-9]*元"));
        assertTrue(Double.parseDouble(price.getText().toString()) > 0);
        assertTrue(changePercent.getText().toString().endsWith("%"));
        assertTrue(((TextView) screen.findViewById(R.id.cell_fall).findViewById(R.id.txt_zjtr)).getText().toString()
                .matches("[1-9][0-9]*元"));

        int before = session.orders("100001").size();
        String perContract = stake.getText().toString().replace("元", "");
        rise.findViewById(R.id.btn_prace_order).performClick();
        AppStart.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("orderConfirmDialog") != null);
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("orderConfirmDialog")).getDialog()
                .findViewById(R.id.btn_confirm).performClick();
        AppStart.idleUntil(() -> session.orders("100001").size() == before + 1);
        // the first underlying's (深300ETF) call nearest the money, bought to open one contract at
        // the price the card stakes
        String[] o = session.orders("100001").get(before).split(" ");
        assertEquals("90001001 1 1 1", o[1] + " " + o[2] + " " + o[3] + " " + o[7]);
        assertEquals(Long.parseLong(perContract), Math.round(Double.parseDouble(o[6]) * 10000));
    }

    private String getString(int id) {
        return main.get().getString(id);
    }

    /** taps the home grid's entry of that label, on whichever page of the grid it is */
    private void tapHomeGrid(String label) {
        SyFragment home = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            home = f instanceof SyFragment ? (SyFragment) f : home;
        }
        List<GridView> grids = new java.util.ArrayList<>();
        collect(home.getView(), grids);
        for (GridView grid : grids) {
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                if (label.equals(((CodeMessage) grid.getAdapter().getItem(i)).message)) {
                    grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                    return;
                }
            }
        }
        throw new AssertionError("no home grid entry " + label);
    }

    private static void collect(View view, List<GridView> grids) {
        if (view instanceof GridView) {
            grids.add((GridView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), grids);
            }
        }
    }
}
