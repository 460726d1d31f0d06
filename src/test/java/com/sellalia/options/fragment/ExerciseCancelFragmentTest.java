package com.sellalia.options.fragment;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.options.activity.ExerciseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** 行权撤单: an exercise order picked from the list is cancelled on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExerciseCancelFragmentTest {
    private StandInSession session;
    private ActivityController<ExerciseActivity> controller;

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

    private String last() {
        List<String> orders = session.orders("100001");
        return orders.isEmpty() ? "" : orders.get(orders.size() - 1);
    }

    @Test
    public void pickedExerciseIsCancelled() {
        // a put bought at the day's highest price, then one of it exercised
        OrderRequest order = new OrderRequest();
        order.fundAccount = session.app.qqAccountInfo.basicInfo.accountId;
        order.password = session.app.qqAccountInfo.basicInfo.tradePassword;
        order.contractCode = "10005012";
        order.market = 1;
        order.direction = 1;
        order.offsetFlag = 1;
        order.price = session.limitUp("10005012");
        order.quantity = 2;
        order.priceType = 1;
        session.app.mTradeqqNet.sendOrderBean(order);
        StandInSession.waitFor(() -> last().startsWith(last().split(" ")[0] + " 10005012 1 1 ") && last().endsWith(" 已成"));
        OrderRequest exercise = new OrderRequest();
        exercise.fundAccount = order.fundAccount;
        exercise.password = order.password;
        exercise.contractCode = "10005012";
        exercise.market = 1;
        exercise.quantity = 1;
        session.app.mTradeqqNet.sendOrderBean(16, 3, exercise);
        StandInSession.waitFor(() -> last().contains(" 10005012 ") && last().endsWith(" 1 已报"));
        String number = last().split(" ")[0];

        controller = Robolectric.buildActivity(ExerciseActivity.class).setup();
        ((RadioButton) controller.get().findViewById(R.id.rbtn_3)).setChecked(true);
        StandInSession.waitFor(() -> cancelTab() != null && cancelTab().getView() != null);
        ExerciseCancelFragment tab = cancelTab();
        ListView list = (ListView) tab.getView().findViewById(R.id.lv_query);
        StandInSession.waitFor(() -> rowOf(list, number) != -1);
        View row = list.getAdapter().getView(rowOf(list, number), null, list);
        row.findViewById(R.id.iv_right).performClick();
        StandInSession.waitFor(() -> tab.getFragmentManager().findFragmentByTag("orderConfirmDialog") != null);
        ((DialogFragment) tab.getFragmentManager().findFragmentByTag("orderConfirmDialog")).getDialog()
                .findViewById(R.id.btn_confirm).performClick();

        StandInSession.waitFor(() -> last().endsWith(" 已撤"));
        assertEquals(number, last().split(" ")[0]);
        StandInSession.waitFor(() -> StandInSession.dialogText().contains("委托编号:" + number));
        // the list is read again and shows the order cancelled
        StandInSession.waitFor(() -> "已撤".equals(((QueryRow) list.getAdapter().getItem(rowOf(list, number))).values.get(242)));
    }

    private ExerciseCancelFragment cancelTab() {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ExerciseCancelFragment) {
                return (ExerciseCancelFragment) f;
            }
        }
        return null;
    }

    private static int rowOf(ListView list, String number) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (number.equals(((QueryRow) list.getAdapter().getItem(i)).entrustNo)) {
                return i;
            }
        }
        return -1;
    }

}
