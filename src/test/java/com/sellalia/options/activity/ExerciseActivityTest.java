package com.sellalia.options.activity;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.options.fragment.ExerciseFragment;
import com.sellalia.options.fragment.ExercisePositionFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The exercise screen: a held call picked from the holdings tab is exercised for the typed count. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExerciseActivityTest {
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

    /** buys the contract at the day's highest price, which meets the ask at once */
    public static void buy(StandInSession session, String code, int count) {
        int before = session.orders("100001").size();
        OrderRequest order = new OrderRequest();
        order.fundAccount = session.app.qqAccountInfo.basicInfo.accountId;
        order.password = session.app.qqAccountInfo.basicInfo.tradePassword;
        order.contractCode = code;
        order.market = 1;
        order.direction = 1;
        order.offsetFlag = 1;
        order.price = session.limitUp(code);
        order.quantity = count;
        order.priceType = 1;
        session.app.mTradeqqNet.sendOrderBean(order);
        StandInSession.waitFor(() -> session.orders("100001").size() > before
                && session.orders("100001").get(before).endsWith(" 已成"));
    }

    @Test
    public void pickedHoldingIsExercised() {
        buy(session, "10005011", 3);
        int before = session.orders("100001").size();
        controller = Robolectric.buildActivity(ExerciseActivity.class).setup();
        ExerciseFragment exercise = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ExerciseFragment) {
                exercise = (ExerciseFragment) f;
            }
        }
        ExercisePositionFragment holdings = (ExercisePositionFragment) exercise.getChildFragmentManager().getFragments().get(0);
        ListView list = (ListView) holdings.getView().findViewById(R.id.lv_query);
        StandInSession.waitFor(() -> rowOf(list, "50ETF购9月2800") != -1);
        list.getAdapter().getView(rowOf(list, "50ETF购9月2800"), null, list).findViewById(R.id.ll_main).performClick();
        View page = exercise.getView();
        assertEquals("50ETF购9月2800", ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
        StandInSession.waitFor(() -> ((EditText) page.findViewById(R.id.et_num)).getHint().toString().equals("可行权3张"));

        ((EditText) page.findViewById(R.id.et_num)).setText("2");
        page.findViewById(R.id.btn_ok).performClick();
        final ExerciseFragment host = exercise;
        StandInSession.waitFor(() -> host.getFragmentManager().findFragmentByTag("orderConfirmDialog") != null);
        android.app.Dialog confirm = ((DialogFragment) exercise.getFragmentManager().findFragmentByTag("orderConfirmDialog")).getDialog();
        // the call's type and strike, from the holding and the contract
        assertTrue(text(confirm.getWindow().getDecorView()), text(confirm.getWindow().getDecorView()).contains("|行权类型：C|行权价格：2.8|"));
        confirm.findViewById(R.id.btn_confirm).performClick();

        StandInSession.waitFor(() -> session.orders("100001").size() == before + 1);
        String[] o = session.orders("100001").get(before).split(" ");
        assertEquals("10005011 2 已报", o[1] + " " + o[7] + " " + o[8]);
        StandInSession.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("委托成功！委托编号：" + o[0], ShadowToast.getTextOfLatestToast());
        // the holdings are asked for again (two seconds on) and show the one left to exercise
        StandInSession.waitFor(() -> "1".equals(firstCell(list, rowOf(list, "50ETF购9月2800"))));
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            s.append(text(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    private static String firstCell(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) ((android.view.ViewGroup) view.findViewById(R.id.ll_group)).getChildAt(0)).getText().toString();
    }

    private static int rowOf(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

}
