package com.sellalia.stock.fragment;

import android.app.Application;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.main.activity.SubMainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.lz.zs.stub.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stock order screen (SubMainActivity's order tab for a stock): the quote and the most it can
 * buy come in, and a buy reaches the stock trade server with the screen's price and count; a buy
 * above the account's risk level is asked about first (the server's suitability check, [6,2]).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubjectFragmentTest {
    private StandInSession session;
    /**
     * Volatile, because onEvent may run on the posting thread while waitFor reads this field.
     */
    private volatile RecordTable positions;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.stock();
        // With both true the page opens on a buy at a typed price; the market-price test sets both
        // false.
        session.app.isPurchase = true;
        session.app.isMarket = true;
        // This registration lets onEvent catch the link's answers; tearDown unregisters so a
        // finished test gets none.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        session.stop();
    }

    /** the stock link's answer to the 持仓 tab's [146,10] */
    @Subscribe
    public void onEvent(MessageEvent event) {
        // Only the positions answer (arg2 146, arg3 10) carrying a table is kept.
        if (event.getArg2() == 146 && event.getArg3() == 10 && event.getObj() instanceof RecordTable) {
            positions = (RecordTable) event.getObj();
        }
    }

    @Test
    public void buyWithinTheMostItCanBuyIsPlaced() {
        int before = session.orders("200001").size();
        // The JSON's name holds the code and its code holds the stock name, as the page reads
        // them; 4 is the 下单 tab.
        SubMainActivity activity = AppStart.contractPage("{\"market\":1,\"name\":\"600000\",\"code\":\"浦发银行\"}", 4);
        EditText most = (EditText) activity.findViewById(R.id.tv_sub_zdkm);
        // The hint arrives only after the quote and the account answers, so the labels below are
        // complete.
        waitFor(() -> String.valueOf(most.getHint()).startsWith("最大可买:"));
        // each limit price beside its label, the tick size apart from it
        TextView up = (TextView) activity.findViewById(R.id.tv_sub_zt), tick = (TextView) activity.findViewById(R.id.tv_sub_zttv);
        assertEquals("涨停：" + session.limitUp("600000") + " 0.01", up.getText() + " " + tick.getText());
        // Left to right: the 涨停 label, the tick size, then the 跌停 label.
        assertTrue(tick.getLeft() > up.getRight() && activity.findViewById(R.id.tv_sub_dt).getLeft() > tick.getRight());
        // the limit price the order takes is shown to be typed
        assertTrue(activity.findViewById(R.id.tv_sub_ztdtjia).isShown());
        // the price's - and + are keys as wide as the count's; - lowers the price a tick
        View minus = activity.findViewById(R.id.ll_sub_jian);
        // 40 dp in pixels; at density 2 the key must be wider than 80 px.
        assertTrue(minus.getWidth() > 40 * activity.getResources().getDisplayMetrics().density && minus.getWidth() == activity.findViewById(R.id.btn_sub_delete).getWidth());
        String was = ((EditText) activity.findViewById(R.id.tv_sub_ztdtjia)).getText().toString();
        minus.performClick();
        String price = ((EditText) activity.findViewById(R.id.tv_sub_ztdtjia)).getText().toString();
        // One tick is 0.01, e.g. 8.50 becomes 8.49. The 1e-9 tolerance absorbs double rounding.
        assertEquals(Double.parseDouble(was) - 0.01, Double.parseDouble(price), 1e-9);
        ((EditText) activity.findViewById(R.id.ed_sub_num)).setText("300");
        activity.findViewById(R.id.btn_sub_mr).performClick();
        confirm(activity);

        waitFor(() -> session.orders("200001").size() > before);
        List<String> orders = session.orders("200001");
        // The server's order text split on spaces gives [0] number, [1] code, [2] direction, [6]
        // price, [7] count and [8] status.
        String[] o = orders.get(orders.size() - 1).split(" ");
        assertEquals("600000 1", o[1] + " " + o[2]);
        assertEquals(Double.parseDouble(price), Double.parseDouble(o[6]), 1e-9);
        assertEquals("300", o[7]);
        // The placed order's toast carries its number.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(o[0]));
    }

    /** A market-price (五档即成剩撤) sell of 100 is taken and fills at once at the book's 买一, its row reading label | price | volume. */
    @Test
    public void marketSellFillsAtTheBooksBid() {
        session.app.isPurchase = false;
        session.app.isMarket = false;
        int before = session.orders("200001").size();
        SubMainActivity activity = AppStart.contractPage("{\"market\":1,\"name\":\"601318\",\"code\":\"中国平安\"}", 4);
        EditText most = (EditText) activity.findViewById(R.id.tv_sub_zdkm);
        waitFor(() -> String.valueOf(most.getHint()).startsWith("最大可卖:"));
        assertEquals("五档即成剩撤", ((TextView) activity.findViewById(R.id.et_sub_price)).getText().toString());
        ListView book = (ListView) activity.findViewById(R.id.lst_sub_Buy);
        // Row 6 of the book is 买一; its cells are label | price | volume.
        String[] bid = StandInSession.text(book.getAdapter().getView(6, null, book)).split("\\|");
        ((EditText) activity.findViewById(R.id.ed_sub_num)).setText("100");
        activity.findViewById(R.id.btn_sub_mr).performClick();
        confirm(activity);

        waitFor(() -> session.orders("200001").size() > before);
        String[] o = session.last("200001").split(" ");
        // Direction 2 is a sell: with isPurchase false the same button sells.
        assertEquals("买一 601318 2 100 已成", bid[0] + " " + o[1] + " " + o[2] + " " + o[7] + " " + o[8]);
        assertEquals(Double.parseDouble(bid[1]), Double.parseDouble(o[6]), 1e-9);
        // 委托 lists the order: name, price, count | side, time | filled; 成交 its fill: name | count, price, side, time
        String[] entrust = tabRow(activity, 2, o[0]), fill = tabRow(activity, 3, o[0]);
        assertEquals("中国平安 100 卖出 100", entrust[0] + " " + entrust[4] + " " + entrust[5] + " " + entrust[7]);
        // The entrust price goes through Double, so "7.70" prints as "7.7" and must match the
        // server's price text.
        assertEquals("100 卖出 " + o[6], fill[1] + " " + fill[4] + " " + Double.parseDouble(entrust[2]));
        // The fill's time cell must be exactly six digits.
        assertTrue(fill[6].matches("\\d{6}") && Double.parseDouble(fill[2]) == Double.parseDouble(o[6]));
    }

    /** A stock above the account's risk level (000001 R5, the account C4) is bought only once the prompt is confirmed. */
    @Test
    public void aBuyAboveTheAccountsRiskLevelAsksFirst() {
        int before = session.orders("200001").size();
        SubMainActivity activity = AppStart.contractPage("{\"market\":2,\"name\":\"000001\",\"code\":\"平安银行\"}", 4);
        EditText most = (EditText) activity.findViewById(R.id.tv_sub_zdkm);
        waitFor(() -> String.valueOf(most.getHint()).startsWith("最大可买:"));
        ((EditText) activity.findViewById(R.id.ed_sub_num)).setText("100");
        activity.findViewById(R.id.btn_sub_mr).performClick();
        confirm(activity);

        // The risk prompt is the dialog fragment tagged "retInfo".
        View prompt = StandInSession.dialog(activity.getSupportFragmentManager(), "retInfo").getView();
        String text = ((TextView) prompt.findViewById(R.id.sdx_dialog_content)).getText().toString();
        assertTrue(text, text.contains("C4") && text.contains("R5"));
        // No order has reached the server while the prompt is open.
        assertEquals(before, session.orders("200001").size());
        ((ViewGroup) prompt.findViewById(R.id.sdx_dialog_buttons)).getChildAt(2).performClick(); // 确认买入, after a divider
        waitFor(() -> session.orders("200001").size() > before);
        List<String> orders = session.orders("200001");
        // Direction 1 is a buy.
        assertEquals("000001 1", orders.get(orders.size() - 1).split(" ")[1] + " " + orders.get(orders.size() - 1).split(" ")[2]);
    }

    /**
     * The 持仓 tab below the keys shows each holding's name and counts after a buy, also when the page
     * itself takes the link's answer (its handler held the link when the answer came).
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void positionsTabShowsEachHoldingsNameAndCountsAfterABuy() {
        session.buyStock("600000", session.limitUp("600000"));
        SubMainActivity activity = AppStart.contractPage("{\"market\":1,\"name\":\"600000\",\"code\":\"浦发银行\"}", 4);
        // This waits for onEvent to catch the [146,10] answer.
        waitFor(() -> positions != null);
        // The answer is handed to the page as what 100, arg1 10, arg2 146, as if the page's own
        // handler had held the link.
        Message answer = Message.obtain(null, 100, 10, 146, positions);
        ((SubjectFragment) SubMainActivity.currentFragment).processMessage(answer);

        ListView list = (ListView) activity.findViewById(R.id.lv_sub_grid);
        View row = list.getAdapter().getView(0, null, list);   // the data's first holding
        assertEquals("A200000001 浦发银行 1100 100", ((TextView) row.findViewById(R.id.tv_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_name1)).getText() + " " + ((TextView) row.findViewById(R.id.tv_use)).getText()
                + " " + ((TextView) row.findViewById(R.id.tv_use1)).getText());
        // on a phone the tab's list has room beside the five-level book
        assertTrue(activity.findViewById(R.id.fl_query).getHeight() > 0);
    }

    /** the texts of the tab's row that holds the order number (field 35), once the tab's list shows it */
    private static String[] tabRow(SubMainActivity page, int tab, String number) {
        ((RadioGroup) page.findViewById(R.id.rl_tab)).check(tab);
        // Running the main looper lets the tab switch's work finish before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) page.findViewById(R.id.lv_sub_grid);
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // This keeps the last matching index; it stays -1 while no row matches, so the
                // wait goes on.
                at[0] = number.equals(((QueryRow) list.getAdapter().getItem(i)).orderNo) ? i : at[0];
            }
            return at[0] >= 0;
        });
        // The -1 limit keeps trailing empty cells, so cell indexes stay fixed.
        return StandInSession.text(list.getAdapter().getView(at[0], null, list)).split("\\|", -1);
    }

    private static void confirm(SubMainActivity page) {
        // The order is sent only after this confirm.
        StandInSession.dialog(page.getSupportFragmentManager(), "entrustConfirmDialog").getDialog().findViewById(R.id.btn_confirm).performClick();
    }
}
