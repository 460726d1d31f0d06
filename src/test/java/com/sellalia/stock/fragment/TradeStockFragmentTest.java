package com.sellalia.stock.fragment;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.PermissionConfig;
import com.sellalia.common.bean.DishRow;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockItem;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.main.activity.SdxWebViewActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.GPTransferActivity;
import com.sellalia.stock.activity.StockOpenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stock trade home (TradeActivity on its stock tab): the account's funds come in from the stock
 * trade server under the labels of [tra_首页], and the menu of [tra_股票首页菜单] opens its screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TradeStockFragmentTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.stock();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void overviewShowsTheFundsAndTheMenuOpensTheTransfer() {
        TradeActivity activity = stockHome();
        final TextView total = (TextView) activity.findViewById(R.id.tv_zzc);
        // The funds come from the stock trade server, so this waits until the total is shown.
        StandInSession.waitFor(() -> total.getText().length() > 0);

        assertEquals("账号:200001", ((TextView) activity.findViewById(R.id.tv_khh)).getText().toString());
        assertEquals("总资产", ((TextView) activity.findViewById(R.id.tv_label)).getText().toString());
        assertTrue(Double.parseDouble(total.getText().toString()) > 300000);
        assertEquals("可用资金", ((TextView) activity.findViewById(R.id.tv_label4)).getText().toString());
        double available = Double.parseDouble(((TextView) activity.findViewById(R.id.tv_kequ)).getText().toString());
        // The available funds must be above 0 and below the total assets.
        assertTrue(available > 0 && available < Double.parseDouble(total.getText().toString()));

        LinearLayout menu = (LinearLayout) activity.findViewById(R.id.ll_content);
        // Six menu entries, 银证转账 first.
        assertEquals(6, menu.getChildCount());
        assertEquals("银证转账", ((TextView) menu.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        menu.getChildAt(0).findViewById(R.id.rl_item).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GPTransferActivity.class.getName(), next.getComponent().getClassName());

        activity.findViewById(R.id.tv_position).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StockOpenActivity.class.getName(), next.getComponent().getClassName());
        // The position screen gets the total as shown, as a string, in the StockItem extra.
        assertEquals(total.getText().toString(), ((StockItem) next.getSerializableExtra("TradeStock_Stock")).totalAssets);
    }

    /** Logging out of stock trading with no options login closes the stock link and leaves the trade screen. */
    @Test
    public void logOutClosesTheStockLinkAndLeaves() {
        TradeActivity activity = stockHome();
        // The link starts connected, so the later wait proves the logout closed it.
        assertTrue(session.app.mTradegpNet.isNetConnected());
        activity.findViewById(R.id.btn_stock_out).performClick();

        // Finishing and the login flag change at once; the disconnect is awaited.
        assertTrue(activity.isFinishing());
        assertFalse(session.app.isGpLogin);
        StandInSession.waitFor(() -> !session.app.mTradegpNet.isNetConnected());
    }

    /** For broker 13 the risk test is a web page: the stock link is asked for a token for the stock account. */
    @Test
    public void riskTestOfBroker13AsksTheStockLinkForTheStockAccountsToken() throws Exception {
        // qsId is private, so it is set by reflection; it is restored from the ini file at the
        // end.
        Field qsId = PermissionConfig.class.getDeclaredField("qsId");
        qsId.setAccessible(true);
        qsId.setInt(session.app.mConfigInfo, 13);
        session.app.qqAccountInfo.basicInfo.accountId = "100001";
        TradeActivity activity = stockHome();
        LinearLayout menu = (LinearLayout) activity.findViewById(R.id.ll_content);
        // The menu can fill after the screen opens.
        StandInSession.waitFor(() -> menu.getChildCount() == 6);
        assertEquals("风险测评", ((TextView) menu.getChildAt(3).findViewById(R.id.tv_name)).getText().toString());
        menu.getChildAt(3).findViewById(R.id.rl_item).performClick();

        // The token makes a round trip on the stock link, so the web page starts later. peek
        // leaves the intent for the get below.
        StandInSession.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(SdxWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("TOKEN_VALUE").startsWith("ENCRYTP_TOKEN="));
        // The restore lets later tests see the configured broker.
        qsId.setInt(session.app.mConfigInfo, session.app.getQSIDFromMIniFile());
    }

    /** 卖出 opens the A-share order page (not the options one) on its sell tab, for the quote menu's first underlying. */
    @Test
    public void sellOpensTheStockOrderPageForTheMenusFirstUnderlying() throws Exception {
        // The servers, the main screen and settling fill the quote menu before its first
        // underlying is read.
        AppStart.servers();
        AppStart.main();
        AppStart.settle();
        UnderlyingItem first = session.app.mTMenu.items.get(0);
        session.loginStock("200001", "111111");
        TradeActivity activity = stockHome();
        activity.findViewById(R.id.tv_trade_sell).performClick();

        SubMainActivity order = AppStart.open(SubMainActivity.class, shadowOf(activity).getNextStartedActivity());
        assertTrue(SubMainActivity.currentFragment instanceof SubjectFragment);
        EditText contract = (EditText) order.findViewById(R.id.tv_contract);
        assertEquals(first.code + " " + first.name, contract.getText().toString());
        assertEquals("卖出", ((TextView) order.findViewById(R.id.btn_sub_mr)).getText().toString());
    }

    /**
     * 买入, then 000001 and 600000 typed on the order page's code keys: 盘口, 分时, K线 and 明细 show
     * the stock typed, and 下单 still shows it and places its order.
     */
    @Test
    public void buyThenTypedStocksShowOnTheQuoteTabsAndAreOrdered() throws Exception {
        AppStart.servers();
        QLMainActivityNew main = AppStart.main();
        // the home page's own page replies come on the quote link's one handler: let them come first
        AppStart.settle();
        // the start put the configured stock server first; the stand-in's alone, as logged in
        session.app.spUtils.putList(Arrays.asList("127.0.0.1:" + session.server.stocksPort() + "|股票交易服务器|1"), "addr_trade_gp");
        session.loginStock("200001", "111111");
        TradeActivity home = AppStart.open(TradeActivity.class, AppStart.tapHomeEntry(main, "股票交易"));
        home.findViewById(R.id.tv_trade_buy).performClick();
        SubMainActivity order = AppStart.open(SubMainActivity.class, shadowOf(home).getNextStartedActivity());
        EditText contract = (EditText) order.findViewById(R.id.tv_contract);
        RadioGroup tabs = (RadioGroup) order.findViewById(R.id.rg_btm);
        for (String[] stock : new String[][]{{"000001", "平安银行"}, {"600000", "浦发银行"}}) {
            // A touch down on the code field opens the code key popup.
            contract.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            View keys = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // Clearing first stops the second code being appended to the first.
            keys.findViewById(R.id.btn_cleanl).performClick();
            // The 600 or 000 key types the first three digits. The rest of 000001 and 600000
            // ("001", "000") needs only the 0 and 1 keys.
            keys.findViewById(stock[0].startsWith("6") ? R.id.btn_600 : R.id.btn_000).performClick();
            for (char digit : stock[0].substring(3).toCharArray()) {
                keys.findViewById(digit == '0' ? R.id.btn_0 : R.id.btn_1).performClick();
            }
            // The stock name arrives from an answer after the code is typed.
            StandInSession.waitFor(() -> (stock[0] + " " + stock[1]).equals(contract.getText().toString()));
            // 盘口: the stock's 涨停 and 跌停 under the book
            tabs.check(1);
            // Matching the typed stock's 涨停 keeps the previous stock's figures from being read.
            StandInSession.waitFor(() -> limits() != null && session.limitUp(stock[0]).equals(limits().leftData.text));
            double up = Double.parseDouble(limits().leftData.text), down = Double.parseDouble(limits().rightData.text);
            // 盘口, 分时 and K线 head with its price (000001's and 600000's ranges lie apart), 明细 lists its ticks
            for (int tab : new int[]{1, 2, 3}) {
                // Being within this stock's limits shows the tab has switched to it.
                tabs.check(tab);
                StandInSession.waitFor(() -> page() != null && within(page(), R.id.tv_nowPrice, down, up));
            }
            tabs.check(0);
            StandInSession.waitFor(() -> {
                ListView ticks = page() == null ? null : (ListView) page().findViewById(R.id.lv_detail);
                return ticks != null && ticks.getCount() > 0 && within(ticks.getAdapter().getView(0, null, ticks), R.id.tv_price, down, up);
            });
            tabs.check(4);
            // 下单 shows again (its code is then typed into it) and still shows the stock
            StandInSession.waitFor(() -> contract.isShown() && (stock[0] + " " + stock[1]).equals(contract.getText().toString()));
        }
        // 下单 buys the stock it shows
        int before = session.orders("200001").size();
        StandInSession.waitFor(() -> String.valueOf(((EditText) order.findViewById(R.id.tv_sub_zdkm)).getHint()).startsWith("最大可买:"));
        ((EditText) order.findViewById(R.id.ed_sub_num)).setText("100");
        order.findViewById(R.id.btn_sub_mr).performClick();
        StandInSession.dialog(order.getSupportFragmentManager(), "entrustConfirmDialog").getDialog().findViewById(R.id.btn_confirm).performClick();
        StandInSession.waitFor(() -> session.orders("200001").size() > before);
        String[] placed = session.last("200001").split(" ");
        // The order goes out for the last stock typed, 600000, as a buy (1) of 100.
        assertEquals("600000 1 100", placed[1] + " " + placed[2] + " " + placed[7]);
    }

    /** the view of the order page's tab on screen, once shown */
    private static View page() {
        // currentFragment is static and stays null until a tab is shown.
        return SubMainActivity.currentFragment == null ? null : SubMainActivity.currentFragment.getView();
    }

    /** whether the view's figure of that id lies between down and up */
    private static boolean within(View view, int id, double down, double up) {
        String figure = ((TextView) view.findViewById(id)).getText().toString();
        // Exactly two decimals are required, e.g. "8.50" passes but "8.5" or "--" does not; both
        // bounds are inclusive.
        return figure.matches("\\d+\\.\\d{2}") && Double.parseDouble(figure) >= down && Double.parseDouble(figure) <= up;
    }

    /** 盘口's row of 涨停 and 跌停, once its figures are in */
    private static DishRow limits() {
        ListView rows = page() == null ? null : (ListView) page().findViewById(R.id.listview);
        // Item 6 is the 涨停/跌停 row; null until the list has more than six rows.
        DishRow row = rows == null || rows.getCount() <= 6 ? null : (DishRow) rows.getAdapter().getItem(6);
        // leftData stays null until the figures are in.
        return row == null || row.leftData == null ? null : row;
    }

    /** the trade screen on its stock tab, as the stock login opens it */
    private static TradeActivity stockHome() {
        // trade_index 1 opens the stock tab.
        return AppStart.open(TradeActivity.class, new Intent(RuntimeEnvironment.getApplication(), TradeActivity.class).putExtra("trade_index", 1));
    }
}
