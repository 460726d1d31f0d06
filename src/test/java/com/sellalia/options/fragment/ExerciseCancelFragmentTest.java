package com.sellalia.options.fragment;

import android.app.Application;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.options.activity.ExerciseActivity;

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
        // a put bought at the day's highest price, then one of it exercised
        session.order("10005012", 1, 2);
        OrderRequest exercise = new OrderRequest();
        exercise.fundAccount = session.app.qqAccountInfo.basicInfo.accountId;
        exercise.password = session.app.qqAccountInfo.basicInfo.tradePassword;
        exercise.contractCode = "10005012";
        exercise.market = 1;
        exercise.quantity = 1;
        session.app.mTradeqqNet.sendOrderBean(16, 3, exercise);
        waitFor(() -> session.last("100001").contains(" 10005012 ") && session.last("100001").endsWith(" 1 已报"));
        String number = session.last("100001").split(" ")[0];

        ExerciseActivity screen = AppStart.open(ExerciseActivity.class);
        ((RadioButton) screen.findViewById(R.id.rbtn_3)).setChecked(true);
        waitFor(() -> cancelTab(screen) != null && cancelTab(screen).getView() != null);
        ExerciseCancelFragment tab = cancelTab(screen);
        ListView list = (ListView) tab.getView().findViewById(R.id.lv_query);
        waitFor(() -> orderRow(list, number) != -1);
        list.getAdapter().getView(orderRow(list, number), null, list).findViewById(R.id.iv_right).performClick();
        StandInSession.confirm(tab.getFragmentManager());

        waitFor(() -> session.last("100001").endsWith(" 已撤"));
        assertEquals(number, session.last("100001").split(" ")[0]);
        waitFor(() -> StandInSession.dialogText().contains("委托编号:" + number));
        // the list is read again and shows the order cancelled
        waitFor(() -> "已撤".equals(((QueryRow) list.getAdapter().getItem(orderRow(list, number))).values.get(242)));
    }

    private static ExerciseCancelFragment cancelTab(ExerciseActivity screen) {
        return StandInSession.fragment(screen.getSupportFragmentManager(), ExerciseCancelFragment.class);
    }
}
