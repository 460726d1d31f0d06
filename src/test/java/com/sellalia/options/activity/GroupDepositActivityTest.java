package com.sellalia.options.activity;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.options.fragment.CombinationFragment;
import com.sellalia.options.fragment.SeparateFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * 组合保证金: a short call and a short put on one strike are offered as a short straddle (跨式空头),
 * declared ([16,112] for the most, [16,113]), listed on the split tab ([16,114]) and split again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupDepositActivityTest {
    private StandInSession session;
    private StandInServer server;
    private ActivityController<GroupDepositActivity> controller;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
        // the quote login of the start: the positions are quoted for their strikes, units and expiries
        server = AppStart.servers();
        AppStart.launch();
        // the start turns the risk tip on for the rest of the run (the flag is the app's, not the
        // test's); it is RiskTipManagerTest's subject, and its first check here would spoil its state
        QlMobileApp.getInstance().IsShowRiskTip = false;
        // the attestation's answer added the options server of the data file's port
        session.app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.optionsPort() + "|期权交易服务器|1"), "addr_trade_qq");
        session.loginOptions("100001", "111111");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.stop();
        AppStart.stop(server);
    }

    @Test
    public void shortStraddleIsDeclaredListedAndSplit() {
        controller = Robolectric.buildActivity(GroupDepositActivity.class).setup();
        GroupDepositActivity screen = controller.get();
        CombinationFragment declare = tab(screen, CombinationFragment.class);
        ListView offered = declare.getView().findViewById(R.id.lv_group);
        StandInSession.waitFor(() -> offered.getAdapter() != null && offered.getAdapter().getCount() > 0);
        View row = offered.getAdapter().getView(0, null, offered);
        assertEquals("跨式空头", text(row, R.id.tv_celuename));
        assertEquals("50ETF购9月2800|义务方", text(row, R.id.top_tv_hymc) + "|" + text(row, R.id.top_tv_cclb));
        assertEquals("50ETF沽9月2800|义务方", text(row, R.id.bottom_tv_hymc) + "|" + text(row, R.id.bottom_tv_cclb));
        row.findViewById(R.id.ll_main).performClick();
        // the most that can be declared: the two contracts held short
        DialogFragment form = dialog(declare, "GroupDepositDialog");
        assertEquals("2", ((TextView) form.getDialog().findViewById(R.id.tv_kbnum)).getText().toString());
        ((EditText) form.getDialog().findViewById(R.id.et_wtnum)).setText("1");
        form.getDialog().findViewById(R.id.btn_confirm).performClick();

        screen.findViewById(R.id.rbtn_2).performClick();
        StandInSession.waitFor(() -> tab(screen, SeparateFragment.class) != null && tab(screen, SeparateFragment.class).getView() != null);
        SeparateFragment split = tab(screen, SeparateFragment.class);
        ListView held = split.getView().findViewById(R.id.lv_query);
        StandInSession.waitFor(() -> held.getAdapter().getCount() == 1);
        View combo = held.getAdapter().getView(0, null, held);
        StringBuilder cells = new StringBuilder();
        ViewGroup group = combo.findViewById(R.id.ll_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            cells.append(((TextView) group.getChildAt(i)).getText()).append('|');
        }
        assertEquals("KS|10005011|10005012|1|1|", cells.toString());
        combo.performClick();
        DialogFragment splitForm = dialog(split, "SeparateDialog");
        splitForm.getDialog().findViewById(R.id.btn_confirm).performClick();
        StandInSession.waitFor(() -> held.getAdapter().getCount() == 0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static DialogFragment dialog(Fragment screen, String tag) {
        StandInSession.waitFor(() -> screen.getFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
    }

    private static <T extends Fragment> T tab(GroupDepositActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
