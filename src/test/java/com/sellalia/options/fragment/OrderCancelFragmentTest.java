package com.sellalia.options.fragment;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.options.activity.OptionsCancelActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.lz.zs.stub.StandInSession.orderRow;
import static com.lz.zs.stub.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The options cancel screen: a tapped open order shows its cancel icon, which cancels that order
 * alone on the server, then 全撤 cancels the rest; the list is asked for again each time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderCancelFragmentTest {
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
    public void pickedOrderAndThenAllAreCancelledAndTheListRefreshed() {
        // Two open orders, so cancelling one can be told apart from the other.
        String number = session.order("10005005", 2, 2);
        String other = session.order("10005006", 2, 2);

        OptionsCancelActivity screen = AppStart.open(OptionsCancelActivity.class);
        OrderCancelFragment fragment = (OrderCancelFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        final ListView list = (ListView) fragment.getView().findViewById(R.id.lv_query);
        // The adapter is null until the first answer arrives, and orderRow needs both rows.
        waitFor(() -> list.getAdapter() != null && orderRow(list, number) != -1 && orderRow(list, other) != -1);
        View row = list.getAdapter().getView(orderRow(list, number), null, list);
        assertEquals("50ETF沽6月2800", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // a tap on the order shows its cancel icon, and only its own
        row.findViewById(R.id.tv_name).performClick();
        // Built again after the tap, because the view clicked does not show the change.
        row = list.getAdapter().getView(orderRow(list, number), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_show).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(orderRow(list, other), null, list).findViewById(R.id.rl_show).getVisibility());
        row.findViewById(R.id.iv_right).performClick();
        StandInSession.confirm(fragment.getFragmentManager());

        // Waits for the picked order to read 已撤 on the server; the other must still read 已报.
        waitFor(() -> session.orders("100001").stream().anyMatch(o -> o.startsWith(number + " ") && o.endsWith(" 已撤")));
        assertTrue(session.orders("100001").stream().anyMatch(o -> o.startsWith(other + " ") && o.endsWith(" 已报")));
        waitFor(() -> StandInSession.dialogText().contains("委托已发送"));
        // the list is asked for again and no longer holds the order
        waitFor(() -> orderRow(list, number) == -1);

        // 全撤: every order left is cancelled on the server, and the list shows it
        screen.findViewById(R.id.tv_right).performClick();
        // OK on the 全撤 confirm dialog.
        StandInSession.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
        waitFor(() -> session.last("100001").endsWith(" 已撤"));
        // The last order cancelled is the one left after the single cancel, so 全撤 reached it.
        assertEquals(other, session.last("100001").split(" ")[0]);
        waitFor(() -> list.getAdapter().getCount() == 0);
    }
}
