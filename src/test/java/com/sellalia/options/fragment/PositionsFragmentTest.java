package com.sellalia.options.fragment;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The order page's position tab: the held contract is listed, and closing it sells the whole position. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PositionsFragmentTest {
    private StandInSession session;
    private ActivityController<SubMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
        session.loginOptions("100001", "111111");
        session.app.spUtils.putString("hyinfo", "{\"market\":18,\"code\":\"10005002\",\"name\":\"50ETF购6月2800\"}");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.stop();
    }

    @Test
    public void heldContractIsListedAndClosedFromItsRow() {
        int before = session.orders("100001").size();
        controller = Robolectric.buildActivity(SubMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SubMainActivity.class).putExtra("sub_index", 4)).setup();
        OrderOptionsFragment page = (OrderOptionsFragment) findOrderPage(controller.get());
        PositionsFragment positions = (PositionsFragment) page.getChildFragmentManager().getFragments().get(0);
        ListView list = (ListView) positions.getView().findViewById(R.id.listview);
        StandInSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && positions.selectedRow == 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("50ETF购6月2800", ((TextView) row.findViewById(R.id.tv_filed1)).getText().toString());
        assertEquals("10", ((TextView) row.findViewById(R.id.tv_filed2)).getText().toString());
        assertEquals("权利", ((TextView) row.findViewById(R.id.tv_ccfx)).getText().toString());

        row.findViewById(R.id.iv_entrust).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_pc).performClick();
        StandInSession.waitFor(() -> positions.getFragmentManager().findFragmentByTag("orderConfirmDialog") != null);
        DialogFragment confirm = (DialogFragment) positions.getFragmentManager().findFragmentByTag("orderConfirmDialog");
        confirm.getDialog().findViewById(R.id.btn_confirm).performClick();

        StandInSession.waitFor(() -> session.orders("100001").size() == before + 1);
        String[] o = session.orders("100001").get(before).split(" ");
        assertEquals("10005002", o[1]);
        assertEquals("2 2 0", o[2] + " " + o[3] + " " + o[4]);   // sell, close, not covered
        assertEquals("10", o[7]);
    }

    private static android.support.v4.app.Fragment findOrderPage(SubMainActivity activity) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof OrderOptionsFragment) {
                return f;
            }
        }
        throw new AssertionError("no order page");
    }

}
