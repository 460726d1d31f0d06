package com.sellalia.stock.fragment;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.PermissionConfig;
import com.sellalia.common.bean.StockInfo2;
import com.sellalia.common.bean.StockItem;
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
        StandInSession.waitFor(() -> total.getText().length() > 0);

        assertEquals("账号:200001", ((TextView) activity.findViewById(R.id.tv_khh)).getText().toString());
        assertEquals("总资产", ((TextView) activity.findViewById(R.id.tv_label)).getText().toString());
        assertTrue(Double.parseDouble(total.getText().toString()) > 300000);
        assertEquals("可用资金", ((TextView) activity.findViewById(R.id.tv_label4)).getText().toString());
        double available = Double.parseDouble(((TextView) activity.findViewById(R.id.tv_kequ)).getText().toString());
        assertTrue(available > 0 && available < Double.parseDouble(total.getText().toString()));

        LinearLayout menu = (LinearLayout) activity.findViewById(R.id.ll_content);
        assertEquals(6, menu.getChildCount());
        assertEquals("银证转账", ((TextView) menu.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        menu.getChildAt(0).findViewById(R.id.rl_item).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GPTransferActivity.class.getName(), next.getComponent().getClassName());

        activity.findViewById(R.id.tv_position).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StockOpenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(total.getText().toString(), ((StockItem) next.getSerializableExtra("TradeStock_Stock")).totalAssets);
    }

    /** Logging out of stock trading with no options login closes the stock link and leaves the trade screen. */
    @Test
    public void logOutClosesTheStockLinkAndLeaves() {
        TradeActivity activity = stockHome();
        assertTrue(session.app.mTradegpNet.isNetConnected());
        activity.findViewById(R.id.btn_stock_out).performClick();

        assertTrue(activity.isFinishing());
        assertFalse(session.app.isGpLogin);
        StandInSession.waitFor(() -> !session.app.mTradegpNet.isNetConnected());
    }

    /** For broker 13 the risk test is a web page: the stock link is asked for a token for the stock account. */
    @Test
    public void riskTestOfBroker13AsksTheStockLinkForTheStockAccountsToken() throws Exception {
        Field qsId = PermissionConfig.class.getDeclaredField("qsId");
        qsId.setAccessible(true);
        qsId.setInt(session.app.mConfigInfo, 13);
        session.app.qqAccountInfo.basicInfo.accountId = "100001";
        TradeActivity activity = stockHome();
        LinearLayout menu = (LinearLayout) activity.findViewById(R.id.ll_content);
        StandInSession.waitFor(() -> menu.getChildCount() == 6);
        assertEquals("风险测评", ((TextView) menu.getChildAt(3).findViewById(R.id.tv_name)).getText().toString());
        menu.getChildAt(3).findViewById(R.id.rl_item).performClick();

        StandInSession.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(SdxWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("TOKEN_VALUE").startsWith("ENCRYTP_TOKEN="));
        qsId.setInt(session.app.mConfigInfo, session.app.getQSIDFromMIniFile());
    }

    /** 卖出 opens the A-share order page (not the options one) on its sell tab, for the quote menu's first underlying. */
    @Test
    public void sellOpensTheStockOrderPageForTheMenusFirstUnderlying() throws Exception {
        AppStart.servers();
        AppStart.main();
        StockInfo2 first = session.app.mTMenu.items.get(0);
        session.loginStock("200001", "111111");
        TradeActivity activity = stockHome();
        activity.findViewById(R.id.tv_trade_sell).performClick();

        SubMainActivity order = AppStart.open(SubMainActivity.class, shadowOf(activity).getNextStartedActivity());
        assertTrue(SubMainActivity.currentFragment instanceof SubjectFragment);
        EditText contract = (EditText) order.findViewById(R.id.tv_contract);
        assertEquals(first.code + " " + first.name, contract.getText().toString());
        assertEquals("卖出", ((TextView) order.findViewById(R.id.btn_sub_mr)).getText().toString());
    }

    /** the trade screen on its stock tab, as the stock login opens it */
    private static TradeActivity stockHome() {
        return AppStart.open(TradeActivity.class, new Intent(RuntimeEnvironment.getApplication(), TradeActivity.class).putExtra("trade_index", 1));
    }
}
