package com.sellalia.options.fragment;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.OptionsStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.lz.zs.stub.StandInSession.orderRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The options order screen (SubMainActivity's order tab): an order placed with the quoted price
 * reaches the options trade server, a large limit order goes out in split pieces, 批量撤单 on the
 * 撤单 tab cancels the ticked order only, and the page opened from the trade home is left for 盘口
 * and back without a throw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderOptionsFragmentTest {
    private StandInSession session;
    private SubMainActivity activity;
    private TextView bid;
    private int ordersBefore;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.options();
        // Both flags start off in every test; the split test turns dp_is_xj_divide back on.
        session.app.spUtils.putBoolean("is_order_confirm", false);
        session.app.spUtils.putBoolean("dp_is_xj_divide", false);
        // Orders already on the server are counted here, so newOrders holds only this test's
        // orders.
        ordersBefore = session.orders("100001").size();
    }

    /**
     * Valid only while the server adds orders to the end of the list and never removes them.
     */
    private List<String> newOrders() {
        List<String> orders = session.orders("100001");
        return orders.subList(ordersBefore, orders.size());
    }

    @After
    public void tearDown() {
        session.stop();
    }

    private void openOrderTab() {
        activity = AppStart.contractPage("{\"market\":18,\"name\":\"10005002\",\"code\":\"50ETF购6月2800\"}", 4);
        bid = (TextView) activity.findViewById(R.id.tv_bPrice);
        // the quote of the contract fills the buy price
        StandInSession.waitFor(() -> bid.getText().toString().matches("[0-9.]+") && Double.parseDouble(bid.getText().toString()) > 0);
    }

    /**
     * The phone-size qualifier sets the layout the position check below depends on.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void buyOpenAtTheQuotedPriceIsPlacedAndItsNumberShown() {
        openOrderTab();
        // on a phone the 持仓/撤单/委托/成交 tabs and their list show below the keys
        View keys = activity.findViewById(R.id.ll_main_threekey), tabs = activity.findViewById(R.id.rl_tab);
        int[] keysAt = new int[2], tabsAt = new int[2];
        keys.getLocationInWindow(keysAt);
        tabs.getLocationInWindow(tabsAt);
        // Index 1 is the y coordinate. The tabs' top must be at or below the keys' bottom, and
        // non-zero heights show the tabs and list were laid out.
        assertTrue(tabsAt[1] >= keysAt[1] + keys.getHeight() && tabs.getHeight() > 0 && activity.findViewById(R.id.fl_query).getHeight() > 0);
        // the third summary shows the higher risk degree
        final TextView risk = (TextView) activity.findViewById(R.id.tv_fxd);
        StandInSession.waitFor(() -> risk.getText().toString().matches(".*风险度[0-9.]+%"));
        ((EditText) activity.findViewById(R.id.et_hand)).setText("3");
        activity.findViewById(R.id.ll_order1).performClick();

        StandInSession.waitFor(() -> StandInSession.dialogText().contains("委托编号"));
        List<String> orders = newOrders();
        assertEquals(1, orders.size());
        // Fields: 0 number, 1 contract code, 2 to 4 the flags, 6 price, 7 quantity.
        String[] o = orders.get(0).split(" ");
        assertEquals("10005002", o[1]);
        assertEquals("1 1 0", o[2] + " " + o[3] + " " + o[4]);   // buy, open, not covered
        // Compared as doubles, since the shown text and the server's field may be formatted
        // differently.
        assertEquals(Double.parseDouble(bid.getText().toString()), Double.parseDouble(o[6]), 1e-9);
        assertEquals("3", o[7]);
        assertTrue(StandInSession.dialogText().contains("委托编号:" + o[0]));
    }

    @Test
    public void largeLimitOrderIsSplitIntoPiecesOfTheSetSize() {
        session.app.spUtils.putBoolean("dp_is_xj_divide", true);
        // Pieces of 30: 75 lots go out as 30 + 30 + 15.
        session.app.spUtils.putString("dp_xj_divide_number_hushi", "30");
        openOrderTab();
        ((EditText) activity.findViewById(R.id.et_hand)).setText("75");
        activity.findViewById(R.id.ll_order1).performClick();

        StandInSession.waitFor(() -> newOrders().size() == 3);
        StringBuilder sizes = new StringBuilder();
        for (String order : newOrders()) {
            sizes.append(order.split(" ")[7]).append(' ');
        }
        // The loop leaves a trailing space after the last size.
        assertEquals("30 30 15 ", sizes.toString());
    }

    @Test
    public void batchCancelCancelsTheTickedOneOfTwoOrders() {
        String number = session.order("10005005", 2, 2);
        String other = session.order("10005006", 2, 2);
        openOrderTab();
        OrderOptionsFragment order = StandInSession.fragment(activity.getSupportFragmentManager(), OrderOptionsFragment.class);
        ((RadioGroup) activity.findViewById(R.id.rl_tab)).getChildAt(1).performClick();   // 撤单
        // The 撤单 page is added only after its tab is clicked.
        StandInSession.waitFor(() -> StandInSession.fragment(order.getChildFragmentManager(), OrderCancelFragment.class) != null);
        View page = StandInSession.fragment(order.getChildFragmentManager(), OrderCancelFragment.class).getView();
        ListView list = page.findViewById(R.id.lv_query);
        StandInSession.waitFor(() -> orderRow(list, number) != -1 && orderRow(list, other) != -1);
        Button batch = page.findViewById(R.id.btn_confirm_chedan);
        assertEquals("批量撤单", batch.getText().toString());
        // The first click only turns on tick mode; the second, once a box is ticked, sends the
        // cancel.
        batch.performClick();
        // each row shows its checkbox and no other control; the one ticked is the one cancelled
        assertEquals(View.VISIBLE, checkbox(list, other).getVisibility());
        // In tick mode the row has no iv_right cancel icon.
        assertNull(list.getAdapter().getView(orderRow(list, other), null, list).findViewById(R.id.iv_right));
        CheckBox box = checkbox(list, number);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
        // The row is read again, so this check sees the ticked state.
        assertTrue(checkbox(list, number).isChecked());
        assertEquals("确定撤单", batch.getText().toString());
        batch.performClick();

        StandInSession.waitFor(() -> orderRow(list, number) == -1);
        assertTrue(session.orders("100001").stream().anyMatch(o -> o.startsWith(number + " ") && o.endsWith(" 已撤")));
        assertTrue(session.orders("100001").stream().anyMatch(o -> o.startsWith(other + " ") && o.endsWith(" 已报")));
        // The unticked order stays in the list.
        assertTrue(orderRow(list, other) != -1);
    }

    private static CheckBox checkbox(ListView list, String number) {
        // Callers wait for the row first; orderRow gives -1 for a missing order.
        return list.getAdapter().getView(orderRow(list, number), null, list).findViewById(R.id.checkbox);
    }

    @Test
    public void orderPageLeftForTheBookAndBackThrowsNothing() throws Exception {
        // The finally block stops the options server even if an assert fails.
        try {
            TradeActivity trade = OptionsStart.tradeScreen(session.server, "100001", "111111").get();
            OptionsStart.home(trade).findViewById(R.id.tv_order).performClick();
            activity = AppStart.open(SubMainActivity.class, shadowOf(trade).getNextStartedActivity());
            OrderOptionsFragment order = StandInSession.fragment(activity.getSupportFragmentManager(), OrderOptionsFragment.class);
            // the 持仓 tab shows; 撤单, 委托 and 成交 are not added yet
            assertTrue(StandInSession.fragment(order.getChildFragmentManager(), PositionsFragment.class).isVisible());
            RadioGroup pages = activity.findViewById(R.id.rg_btm);
            // 盘口, then 下单 again: a throw on the main looper comes out of its idle
            pages.getChildAt(1).performClick();
            // Runs the posted work now, so a throw from the switch surfaces in this test.
            shadowOf(Looper.getMainLooper()).idle();
            // Child 4 is 下单.
            pages.getChildAt(4).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(order.isVisible());
            assertTrue(StandInSession.fragment(order.getChildFragmentManager(), PositionsFragment.class).isVisible());
        } finally {
            OptionsStart.stop(session.server);
        }
    }
}
