package com.sellalia.main.activity;

import android.app.Application;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.utils.AccountStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account picker lists the stock accounts that the login screens saved (GP_Account1..n, newest
 * first) and hands the picked one back to the login screen (result 577); opened from the stock
 * trade home it lists the stock account logged in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountManageActivityTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void aSavedStockAccountIsPickedForTheLoginScreen() {
        save("GP_Account1", "200001", "A200000001");
        save("GP_Account2", "200002", "A200000002");
        // The count GPACCOUNTVELUE is the n in GP_Account1..n and matches the two saved.
        session.app.spUtils.putInt("GPACCOUNTVELUE", 2);

        AccountManageActivity activity = AppStart.open(AccountManageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountManageActivity.class).putExtra("from_which_page_account", 14));
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.elv_qq);
        // One group per saved account.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // the account number shows beside its state
        assertTrue(list.getChildAt(0).findViewById(R.id.tv_user).getWidth() > 0);
        // Newest first puts GP_Account2 (200002) at group 0. Position 1 is therefore 200001, and
        // the returned extra must be that account.
        list.performItemClick(list, 1, list.getExpandableListAdapter().getGroupId(1));

        assertTrue(activity.isFinishing());
        // 577 is the result code the login screen expects back.
        assertEquals(577, shadowOf(activity).getResultCode());
        assertEquals("200001", shadowOf(activity).getResultIntent().getStringExtra("account_gp_zjzh"));
    }

    /** From the stock trade home, 切换账号 lists the stock account that is logged in. */
    @Test
    public void theStockTradeHomesSwitchListsTheLoggedInStockAccount() {
        save("GP_Account1", "200001", "A200000001");
        save("GP_Account2", "200002", "A200000002");
        session.app.spUtils.putInt("GPACCOUNTVELUE", 2);
        // The stock login must come before TradeActivity opens, so the home shows that account.
        session.loginStock("200001", "111111");
        TradeActivity trade = AppStart.open(TradeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TradeActivity.class).putExtra("trade_index", 1));
        trade.findViewById(R.id.tv_account).performClick();

        AccountManageActivity accounts = AppStart.open(AccountManageActivity.class, shadowOf(trade).getNextStartedActivity());
        ExpandableListView list = (ExpandableListView) accounts.findViewById(R.id.elv_qq);
        // Two accounts are saved, but only the one logged in is listed.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("200001", ((GroupInfo) list.getExpandableListAdapter().getGroup(0)).name);
    }

    /**
     * Stores one group per account, with the holder as its only child, through the same
     * AccountStore the login screens use.
     */
    private void save(String key, String account, String holder) {
        GroupInfo info = new GroupInfo();
        info.name = account;
        GroupItem item = new GroupItem();
        item.name = holder;
        info.items.add(item);
        AccountStore.save(info, new Gson(), session.app.spUtils, key);
    }
}
