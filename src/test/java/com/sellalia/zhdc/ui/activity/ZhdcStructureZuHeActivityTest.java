package com.sellalia.zhdc.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.ui.minsheng.login.MinShengLoginForGPActivity;
import com.sellalia.ui.minsheng.login.MinShengLoginForQQActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 组合对冲: after the stock and the options login the stock holdings are listed; all of them, set
 * up for a put hedge, give an order for puts of the underlying in proportion to their value and beta.
 */
@RunWith(RobolectricTestRunner.class)
public class ZhdcStructureZuHeActivityTest {
    private StandInSession session;

    @Before
    public void start() throws Exception {
        // The session starts before the servers.
        session = StandInSession.start();
        AppStart.servers();
        // The login screens need the phone-state permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stop() {
        session.stop();
    }

    /**
     * logs in on the broker's login screen that the intent asks for, confirming the account's notice
     * where the login answer brings one; returns the screen it opens next
     */
    private Intent login(Class<? extends Activity> screen, Intent intent, String account) {
        // Copies the intent and points it at the screen, keeping its extras.
        FragmentActivity login = (FragmentActivity) AppStart.login(AppStart.open(screen, new Intent(intent).setClass(RuntimeEnvironment.getApplication(), screen)),
                account, "111111");
        StandInSession.waitFor(() -> {
            // The notice may come in any round, so each round looks for it.
            DialogFragment notice = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("accounthint");
            // Its view exists only once the dialog is shown. The first button confirms it.
            if (notice != null && notice.getView() != null) {
                ((ViewGroup) notice.getView().findViewById(R.id.sdx_dialog_buttons)).getChildAt(0).performClick();
            }
            return login.isFinishing();
        });
        // Taken from the login screen once it is finishing.
        return shadowOf(login).getNextStartedActivity();
    }

    /** 组合对冲 from the home screen, through both logins, to the two holdings. */
    private ZhdcStructureZuHeActivity holdings() throws Exception {
        Activity main = AppStart.main();
        // The stock login with 200001 opens the options login, and 100001 passes that to reach
        // 组合对冲.
        Intent options = login(MinShengLoginForGPActivity.class, AppStart.tapHomeEntry(main, "组合对冲"), "200001");
        Intent hedge = login(MinShengLoginForQQActivity.class, options, "100001");

        ZhdcStructureZuHeActivity structure = AppStart.open(ZhdcStructureZuHeActivity.class, hedge);
        final ListView holdings = structure.findViewById(R.id.listview);
        // Both holdings have loaded once the list has two rows.
        StandInSession.waitFor(() -> holdings.getAdapter().getCount() == 2);
        return structure;
    }

    @Test
    public void theHoldingsAreHedgedWithPutsOfTheUnderlying() throws Exception {
        ZhdcStructureZuHeActivity structure = holdings();
        // The select-all checkbox sits in the same bar as the order button.
        ViewGroup bar = (ViewGroup) structure.findViewById(R.id.btn_order).getParent();
        // One click selects every holding.
        bar.findViewById(R.id.checkbox).performClick();
        bar.findViewById(R.id.btn_order).performClick();

        ZhdcSettingActivity setting = AppStart.open(ZhdcSettingActivity.class, shadowOf(structure).getNextStartedActivity());
        // 组合市值: the market value of both holdings
        assertTrue(Double.parseDouble(((TextView) setting.findViewById(R.id.tv_zhsz_value)).getText().toString()) > 200000);
        // Chooses the put hedge.
        setting.findViewById(R.id.cb_rg).performClick();
        setting.findViewById(R.id.btn_click_dc_settings).performClick();

        ZhdcTradeRenGuActivity puts = AppStart.open(ZhdcTradeRenGuActivity.class, shadowOf(setting).getNextStartedActivity());
        final ListView strikes = puts.findViewById(R.id.lv_left_content);
        final TextView beta = puts.findViewById(R.id.tv_beta_value);
        // Strikes and beta come separately, and both must be in before the rows are read.
        StandInSession.waitFor(() -> strikes.getAdapter().getCount() > 0 && beta.getText().length() > 0);
        // the first put's price under 最新
        int[] title = new int[2], price = new int[2];
        ((ViewGroup) ((ViewGroup) puts.findViewById(R.id.hsv_right_label)).getChildAt(0)).getChildAt(0).getLocationOnScreen(title);
        ((ViewGroup) ((ViewGroup) puts.findViewById(R.id.lv_right_content)).getChildAt(0)).getChildAt(0).getLocationOnScreen(price);
        // The first price column lines up with its title.
        assertEquals(title[0], price[0]);
        // each strike reads against its row, the marked (at-the-money) one too; 持仓 holds the put's open interest
        for (int i = 0; i < strikes.getAdapter().getCount(); i++) {
            View row = strikes.getAdapter().getView(i, null, strikes);
            // On every row, the price text colour must differ from its background.
            assertNotEquals(((ColorDrawable) row.findViewById(R.id.lt_zxj).getBackground()).getColor(),
                    ((TextView) row.findViewById(R.id.tv_zxj)).getCurrentTextColor());
        }
        ViewGroup titles = (ViewGroup) ((ViewGroup) puts.findViewById(R.id.hsv_right_label)).getChildAt(0);
        int column = -1;
        for (int i = 0; i < titles.getChildCount(); i++) {
            // The last title reading 持仓 wins. If no title reads 持仓, column stays -1 and the cell
            // lookup below fails.
            column = ((TextView) titles.getChildAt(i)).getText().toString().equals("持仓") ? i : column;
        }
        ListView rows = puts.findViewById(R.id.lv_right_content);
        ViewGroup cells = rows.getAdapter().getView(0, null, rows).findViewById(R.id.llyt_add_view);
        // A nonzero number, possibly with the 万 suffix: "1.5万" matches, "0" does not.
        assertTrue(((TextView) cells.getChildAt(column)).getText().toString().matches("[1-9][\\d.]*万?"));
        // Buys the first row, which has the lowest strike.
        strikes.getAdapter().getView(0, null, strikes).findViewById(R.id.cb_rg_click_buy).performClick();
        int lots = Integer.parseInt(((TextView) puts.findViewById(R.id.tv_zhangshu)).getText().toString());
        assertTrue(lots > 0);
        // Orders are counted first, so the new one is found at index before.
        int before = session.orders("100001").size();
        puts.findViewById(R.id.btn_click_order).performClick();
        // Runs the main looper so that the confirm dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) puts.getSupportFragmentManager().findFragmentByTag("BaseZhdcActivity")).getDialog()
                .findViewById(R.id.btn_confirm).performClick();

        StandInSession.waitFor(() -> session.orders("100001").size() > before);
        List<String> orders = session.orders("100001");
        // The fields are separated by spaces. Fields 1 to 3, 7 and 8 are checked below.
        String[] placed = orders.get(before).split(" ");
        // a bought put of the lowest strike, filled at the ask
        assertEquals("10005004 1 1", placed[1] + " " + placed[2] + " " + placed[3]);
        // The lot count the screen showed is the one ordered.
        assertEquals(String.valueOf(lots), placed[7]);
        assertEquals("已成", placed[8]);
    }

    @Test
    public void uncheckingSelectAllForwardsNoHolding() throws Exception {
        ZhdcStructureZuHeActivity structure = holdings();
        ViewGroup bar = (ViewGroup) structure.findViewById(R.id.btn_order).getParent();
        bar.findViewById(R.id.checkbox).performClick();
        // The second click clears the selection.
        bar.findViewById(R.id.checkbox).performClick();
        bar.findViewById(R.id.btn_order).performClick();
        // With nothing selected, ordering opens no screen.
        assertNull(shadowOf(structure).getNextStartedActivity());
    }
}
