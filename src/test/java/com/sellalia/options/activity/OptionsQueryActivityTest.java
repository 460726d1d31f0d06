package com.sellalia.options.activity;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    @Before
    public void setUp() throws Exception {
        session = StandInSession.options();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void historyEntryOpensTheDatedQueryWithTodaysTrade() {
        // A trade is placed first so the history has today's trade to list.
        session.order("10006001", 1, 1);
        OptionsQueryActivity menu = AppStart.open(OptionsQueryActivity.class);
        ListView list = (ListView) menu.findViewById(R.id.listview);
        // Three entries, with 历史成交 at index 2.
        assertEquals(3, list.getAdapter().getCount());
        View entry = list.getAdapter().getView(2, null, list);
        assertEquals("历史成交", ((TextView) entry.findViewById(R.id.tv_label)).getText().toString());
        // The click only records the started intent; the query screen is opened from that same
        // intent below.
        shadowOf(list).performItemClick(2);

        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(OptionsQueryManageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("opt_期权历史成交", next.getStringExtra("query_type"));
        OptionsQueryManageActivity query = AppStart.open(OptionsQueryManageActivity.class, next);
        StandInSession.waitFor(() -> text(query).contains("300ETF购6月3800"));
    }

    /** the texts of the query fragment's rows */
    private static String text(OptionsQueryManageActivity screen) {
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        StringBuilder text = new StringBuilder();
        // Empty until the fragment and its view exist, so a waitFor polling this keeps waiting.
        if (fragment != null && fragment.getView() != null) {
            // Both the left and right lists are read, so the name is found in either.
            for (int id : new int[] {R.id.lv_Left, R.id.lv_right}) {
                ListView rows = (ListView) fragment.getView().findViewById(id);
                ListAdapter adapter = rows.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    text.append(StandInSession.text(adapter.getView(i, null, rows)));
                }
            }
        }
        return text.toString();
    }
}
