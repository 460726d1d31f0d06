package com.sellalia.options.fragment;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.options.activity.OptionsCancelActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The options cancel screen: an open order picked from its list is cancelled on the server, then
 * 全撤 cancels the rest; the list is asked for again each time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderCancelFragmentTest {
    private StandInSession session;
    private ActivityController<OptionsCancelActivity> controller;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
        session.loginOptions("100001", "111111");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.stop();
    }

    private String lastOrder() {
        List<String> orders = session.orders("100001");
        return orders.isEmpty() ? "" : orders.get(orders.size() - 1);
    }

    /** a sell at the day's highest price, which rests on the book; returns its number */
    private String restingSell(String code) {
        OrderRequest order = new OrderRequest();
        order.fundAccount = session.app.qqAccountInfo.basicInfo.accountId;
        order.password = session.app.qqAccountInfo.basicInfo.tradePassword;
        order.contractCode = code;
        order.market = 1;
        order.direction = 2;
        order.offsetFlag = 1;
        order.price = session.limitUp(code);
        order.quantity = 2;
        order.priceType = 1;
        session.app.mTradeqqNet.sendOrderBean(order);
        StandInSession.waitFor(() -> lastOrder().contains(" " + code + " 2 1 0 1 ") && lastOrder().endsWith(" 2 已报"));
        return lastOrder().split(" ")[0];
    }

    @Test
    public void pickedOrderAndThenAllAreCancelledAndTheListRefreshed() {
        String number = restingSell("10005005");
        String other = restingSell("10005006");

        controller = Robolectric.buildActivity(OptionsCancelActivity.class).setup();
        OrderCancelFragment fragment = (OrderCancelFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fl_content);
        final ListView list = (ListView) fragment.getView().findViewById(R.id.lv_query);
        StandInSession.waitFor(() -> list.getAdapter() != null && rowOf(list, number) != -1 && rowOf(list, other) != -1);
        View item = list.getAdapter().getView(rowOf(list, number), null, list);
        item.findViewById(R.id.iv_right).performClick();
        StandInSession.waitFor(() -> fragment.getFragmentManager().findFragmentByTag("orderConfirmDialog") != null);
        DialogFragment confirm = (DialogFragment) fragment.getFragmentManager().findFragmentByTag("orderConfirmDialog");
        confirm.getDialog().findViewById(R.id.btn_confirm).performClick();

        StandInSession.waitFor(() -> session.orders("100001").stream().anyMatch(o -> o.startsWith(number + " ") && o.endsWith(" 已撤")));
        StandInSession.waitFor(() -> StandInSession.dialogText().contains("委托已发送"));
        // the list is asked for again and no longer holds the order
        StandInSession.waitFor(() -> rowOf(list, number) == -1);

        // 全撤: every order left is cancelled on the server, and the list shows it
        controller.get().findViewById(R.id.tv_right).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        StandInSession.waitFor(() -> lastOrder().endsWith(" 已撤"));
        assertEquals(other, lastOrder().split(" ")[0]);
        StandInSession.waitFor(() -> list.getAdapter().getCount() == 0);
    }

    /** taps the dialog's button of that text */
    private static boolean click(View view, String text) {
        if (view instanceof Button && text.equalsIgnoreCase(((Button) view).getText().toString())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static int rowOf(ListView list, String number) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((QueryRow) list.getAdapter().getItem(i)).entrustNo.equals(number)) {
                return i;
            }
        }
        return -1;
    }

}
