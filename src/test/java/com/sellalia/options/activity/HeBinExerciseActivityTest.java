package com.sellalia.options.activity;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.options.fragment.HeBinExerciseCancelFragment;
import com.sellalia.options.fragment.HeBinExerciseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.lz.zs.stub.StandInSession.highlighted;
import static com.lz.zs.stub.StandInSession.orderRow;
import static com.lz.zs.stub.StandInSession.rowOf;
import static com.lz.zs.stub.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * 合并行权: a held call is picked, the put on its strike is offered to pair with it, both are
 * exercised together (twice), and the cancel tab cancels the order tapped there, the other staying.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HeBinExerciseActivityTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.launched();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void heldCallAndPutAreExercisedTogetherAndCancelled() {
        HeBinExerciseActivity screen = AppStart.open(HeBinExerciseActivity.class);
        // The exercise page is the screen's first fragment, and the held tab is its first child.
        HeBinExerciseFragment exercise = (HeBinExerciseFragment) screen.getSupportFragmentManager().getFragments().get(0);
        ListView held = list(exercise.getChildFragmentManager().getFragments().get(0));
        waitFor(() -> rowOf(held, "50ETF购6月2900") != -1);
        held.getAdapter().getView(rowOf(held, "50ETF购6月2900"), null, held).findViewById(R.id.ll_main).performClick();
        // The picked row is highlighted.
        assertTrue(highlighted(held, "50ETF购6月2900"));

        // the pairing tab: the put on the same strike
        waitFor(() -> exercise.getChildFragmentManager().getFragments().size() == 2);
        ListView pairs = list(exercise.getChildFragmentManager().getFragments().get(1));
        waitFor(() -> rowOf(pairs, "50ETF沽6月2900") != -1);
        pairs.getAdapter().getView(rowOf(pairs, "50ETF沽6月2900"), null, pairs).findViewById(R.id.ll_main).performClick();
        assertTrue(highlighted(pairs, "50ETF沽6月2900"));
        View page = exercise.getView();
        assertEquals("50ETF购6月2900", ((TextView) page.findViewById(R.id.et_rengouhyname)).getText().toString());
        assertEquals("50ETF沽6月2900", ((TextView) page.findViewById(R.id.et_renguhyname)).getText().toString());
        EditText count = page.findViewById(R.id.et_kxqnum);
        // Any count from 1 upward is accepted here; the test does not fix the held amount.
        waitFor(() -> count.getHint().toString().matches("可行权[1-9][0-9]*张"));

        // Orders before this point are not this test's, so its first order is at index before.
        int before = session.orders("100001").size();
        count.setText("1");
        page.findViewById(R.id.btn_ok).performClick();
        StandInSession.confirm(exercise.getFragmentManager());
        waitFor(() -> session.orders("100001").size() == before + 1);
        String[] o = session.orders("100001").get(before).split(" ");
        // Fields 1, 7 and 8 are the contract, the count and the state. The order goes out under
        // 10005003.
        assertEquals("10005003 1 已报", o[1] + " " + o[7] + " " + o[8]);
        waitFor(() -> ("委托成功！委托编号：" + o[0]).equals(ShadowToast.getTextOfLatestToast()));
        // a second order the same way, which is to stay
        page.findViewById(R.id.btn_ok).performClick();
        StandInSession.confirm(exercise.getFragmentManager());
        waitFor(() -> session.orders("100001").size() == before + 2);

        screen.findViewById(R.id.rbtn_2).performClick();
        waitFor(() -> cancelTab(screen) != null && cancelTab(screen).getView() != null);
        HeBinExerciseCancelFragment cancel = cancelTab(screen);
        ListView orders = list(cancel);
        // The first order is found by its number, field 0, since the list may hold others.
        waitFor(() -> orderRow(orders, o[0]) != -1);
        // a tap on the first order shows its cancel icon
        orders.getAdapter().getView(orderRow(orders, o[0]), null, orders).findViewById(R.id.tv_name).performClick();
        // The row is built again after the tap so that it shows the new state.
        View row = orders.getAdapter().getView(orderRow(orders, o[0]), null, orders);
        // the row is named from the record key that trade_server.ini gives its first column
        assertEquals("50ETF购6月2900", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_show).getVisibility());
        row.findViewById(R.id.iv_right).performClick();
        StandInSession.confirm(cancel.getFragmentManager());
        // Cancelling works on the first order's record; only that one turns 已撤.
        waitFor(() -> session.orders("100001").get(before).endsWith(" 已撤"));
        // The second order is untouched: still 1 and still 已报.
        assertTrue(session.orders("100001").get(before + 1).endsWith(" 1 已报"));
    }

    private static HeBinExerciseCancelFragment cancelTab(HeBinExerciseActivity screen) {
        return StandInSession.fragment(screen.getSupportFragmentManager(), HeBinExerciseCancelFragment.class);
    }

    /**
     * Every tab in this screen lists its rows in lv_query.
     */
    private static ListView list(Fragment tab) {
        return (ListView) tab.getView().findViewById(R.id.lv_query);
    }
}
