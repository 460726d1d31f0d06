package com.sellalia.options.activity;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * 查询 menu: its entries come from [opt_期权查询菜单]; 历史成交 opens the dated query screen, which lists
 * today's trade.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptionsQueryActivityTest {
    private StandInSession session;
    private ActivityController<OptionsQueryActivity> menu;
    private ActivityController<OptionsQueryManageActivity> query;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
        session.loginOptions("100001", "111111");
    }

    @After
    public void tearDown() {
        if (menu != null) {
            menu.pause().stop().destroy();
        }
        if (query != null) {
            query.pause().stop().destroy();
        }
        session.stop();
    }

    @Test
    public void historyEntryOpensTheDatedQueryWithTodaysTrade() {
        ExerciseActivityTest.buy(session, "10006001", 1);
        menu = Robolectric.buildActivity(OptionsQueryActivity.class).setup();
        ListView list = (ListView) menu.get().findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        View entry = list.getAdapter().getView(2, null, list);
        assertEquals("历史成交", ((TextView) entry.findViewById(R.id.tv_label)).getText().toString());
        shadowOf(list).performItemClick(2);

        Intent next = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(OptionsQueryManageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("opt_期权历史成交", next.getStringExtra("query_type"));
        query = Robolectric.buildActivity(OptionsQueryManageActivity.class, next).setup();
        StandInSession.waitFor(() -> text(query.get()).contains("300ETF购6月3800"));
    }

    /** the texts of the query fragment's rows */
    private static String text(OptionsQueryManageActivity screen) {
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        StringBuilder text = new StringBuilder();
        if (fragment != null && fragment.getView() != null) {
            for (int id : new int[] {R.id.lv_Left, R.id.lv_right}) {
                ListView rows = (ListView) fragment.getView().findViewById(id);
                ListAdapter adapter = rows.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    collect(adapter.getView(i, null, rows), text);
                }
            }
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

}
