package com.sellalia.options.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.OptionsStart;
import com.sellalia.options.activity.ExerciseActivity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/**
 * 被指派: the trade home's 行权, tab 被指派, lists the account's assignment (the data file's: a short
 * call assigned at a past exercise date), logged in from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseAssignedFragmentTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStart.servers();
    }

    @After
    public void tearDown() throws Exception {
        OptionsStart.stop(server);
    }

    @Test
    public void assignmentIsListed() throws Exception {
        // Logs in as account 100001 from the launcher and returns the trade home's controller.
        ActivityController<TradeActivity> trade = OptionsStart.tradeScreen(server, "100001", "111111");
        Intent intent = OptionsStart.openMenu(trade.get(), "行权");
        // Paused before the exercise screen is built, so the trade home is not left resumed under
        // it.
        trade.pause();
        ExerciseActivity screen = AppStart.open(ExerciseActivity.class, intent);
        ExerciseFragment exercise = StandInSession.fragment(screen.getSupportFragmentManager(), ExerciseFragment.class);
        ((RadioGroup) exercise.getView().findViewById(R.id.rl_tab)).check(1);
        // Checking the tab adds its page later. The cast below takes child 1, so wait until both
        // children exist.
        AppStart.idleUntil(() -> exercise.getChildFragmentManager().getFragments().size() == 2);
        ExerciseAssignedFragment assigned = (ExerciseAssignedFragment) exercise.getChildFragmentManager().getFragments().get(1);
        ListView list = (ListView) assigned.getView().findViewById(R.id.lv_query);
        // Exactly one row: the data file's single assignment. A second one would keep this wait
        // from ending.
        AppStart.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("50ETF购6月2700", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // sold, one contract assigned at the strike, 10000 shares of the underlying delivered for 27000
        assertEquals("卖出|1|2.7000|10000|27000.00|20261125|", StandInSession.text(row.findViewById(R.id.ll_group)));
    }
}
