package com.sellalia.options.fragment;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.HeBinExerciseActivity;
import com.sellalia.options.activity.OptionsOpenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The options trade home: the account's figures labelled from [opt_首页], the menu of
 * [opt_期权首页菜单] (合并行权 is not taken for 行权), and the 持仓 button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TradeOptionsFragmentTest {
    private StandInSession session;
    private ActivityController<TradeActivity> controller;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
        session.loginOptions("100001", "111111");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.stop();
    }

    @Test
    public void overviewAndMenuLeadToTheirScreens() {
        controller = Robolectric.buildActivity(TradeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TradeActivity.class).putExtra("trade_index", 0)).setup();
        TradeActivity screen = controller.get();
        StandInSession.waitFor(() -> home(screen) != null && home(screen).getView() != null);
        View page = home(screen).getView();
        assertEquals("总资产", ((TextView) page.findViewById(R.id.tv_label)).getText().toString());
        StandInSession.waitFor(() -> ((TextView) page.findViewById(R.id.tv_zzc)).getText().toString().matches("[0-9]+\\.[0-9]{2}"));
        assertEquals("100001", ((TextView) page.findViewById(R.id.tv_account)).getText().toString().replaceAll("[^0-9]", ""));

        ViewGroup menu = (ViewGroup) page.findViewById(R.id.ll_content);
        assertEquals(14, menu.getChildCount());
        assertEquals(HeBinExerciseActivity.class.getName(), open(screen, menu, "合并行权"));
        assertEquals(ExerciseActivity.class.getName(), open(screen, menu, "行权"));
        page.findViewById(R.id.tv_position).performClick();
        assertEquals(OptionsOpenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private static String open(TradeActivity screen, ViewGroup menu, String name) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.tv_name)).getText().toString())) {
                item.findViewById(R.id.rl_item).performClick();
                return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
            }
        }
        throw new AssertionError("no menu entry " + name);
    }

    private static TradeOptionsFragment home(TradeActivity screen) {
        if (screen.tradeFragment == null || screen.tradeFragment.getView() == null) {
            return null;
        }
        for (Fragment f : screen.tradeFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof TradeOptionsFragment) {
                return (TradeOptionsFragment) f;
            }
        }
        return null;
    }

}
