package com.sellalia.options.fragment;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.options.activity.ExerciseActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.lz.zs.stub.StandInSession.orderRow;
import static com.lz.zs.stub.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;

/** 行权撤单: an exercise order picked from the list is cancelled on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExerciseCancelFragmentTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.options();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void pickedExerciseIsCancelled() {
        // two puts bought at the day's highest price, then each exercised on its own
        session.order("10005012", 1, 2);
        // Exercised first and left open, so the test can show that only the picked order is
        // cancelled.
        String other = exercise();
        // The later order is the one the test cancels.
        String number = exercise();

        ExerciseActivity screen = AppStart.open(ExerciseActivity.class);
        ((RadioButton) screen.findViewById(R.id.rbtn_3)).setChecked(true);
        // The tab's fragment and its view appear later, and the list cannot be read before both
        // exist.
        waitFor(() -> cancelTab(screen) != null && cancelTab(screen).getView() != null);
        ExerciseCancelFragment tab = cancelTab(screen);
        ListView list = (ListView) tab.getView().findViewById(R.id.lv_query);
        // Both rows must be listed first: orderRow gives -1 for a missing order, and that index
        // would break getView.
        waitFor(() -> orderRow(list, number) != -1 && orderRow(list, other) != -1);
        // a tap on the order shows its cancel icon
        list.getAdapter().getView(orderRow(list, number), null, list).findViewById(R.id.tv_name).performClick();
        // The row is built again after the tap, because the view tapped above does not show the
        // new state.
        View row = list.getAdapter().getView(orderRow(list, number), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_show).getVisibility());
        row.findViewById(R.id.iv_right).performClick();
        StandInSession.confirm(tab.getFragmentManager());

        waitFor(() -> StandInSession.dialogText().contains("委托编号:" + number));
        // the two are the last orders: the picked one cancelled, the other still open
        List<String> orders = session.orders("100001");
        // The greedy " .* " removes everything from the first space to the last, so "n x y 已撤"
        // becomes "n 已撤": only number and status are compared.
        assertEquals(other + " 已报 " + number + " 已撤", orders.get(orders.size() - 2).replaceAll(" .* ", " ")
                + " " + orders.get(orders.size() - 1).replaceAll(" .* ", " "));
        // the list is read again and shows the order cancelled
        waitFor(() -> "已撤".equals(((QueryRow) list.getAdapter().getItem(orderRow(list, number))).values.get(242)));
    }

    /** Exercises one of the put held (16,3); returns the order's number once the server has it. */
    private String exercise() {
        // Counted first, so an older order that also ends in " 1 已报" cannot satisfy the wait.
        int before = session.orders("100001").size();
        OrderRequest exercise = new OrderRequest();
        exercise.fundAccount = session.app.qqAccountInfo.basicInfo.accountId;
        exercise.password = session.app.qqAccountInfo.basicInfo.tradePassword;
        exercise.contractCode = "10005012";
        exercise.market = 1;
        exercise.quantity = 1;
        session.app.mTradeqqNet.sendOrderBean(16, 3, exercise);
        // Waits until the server has a new order and the last one is reported.
        waitFor(() -> session.orders("100001").size() > before && session.last("100001").endsWith(" 1 已报"));
        // The first word of the order's line is its number.
        return session.last("100001").split(" ")[0];
    }

    private static ExerciseCancelFragment cancelTab(ExerciseActivity screen) {
        return StandInSession.fragment(screen.getSupportFragmentManager(), ExerciseCancelFragment.class);
    }
}
