package com.sellalia.news;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * C17: an underlying's trend page lists its news from the news server whose address the attestation
 * reply gave; a title opens its article, 更多 the list of all its titles.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTitlesActivityTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        // The launched app and its server are shared by the test and released in stop().
        server = AppStart.launched();
    }

    @After
    public void stop() {
        AppStart.stop(server);
    }

    @Test
    public void trendPageTitlesOpenTheArticleAndAllTitles() throws Exception {
        // as the stock lists hand an underlying on (the pages request it by name, its code)
        SubMainActivity page = AppStart.contractPage("{\"market\":1,\"name\":\"510300\",\"code\":\"510300\",\"type\":5}", 2);
        final ListView titles = page.findViewById(R.id.lv_news);
        // The titles load asynchronously, so the test waits until the adapter exists and has at
        // least one row.
        AppStart.idleUntil(() -> titles.getAdapter() != null && titles.getAdapter().getCount() > 0);

        // The count is kept to compare with the full list, which shows one title more.
        final int shown = titles.getAdapter().getCount();
        // Position 0 is the first title the trend page shows.
        titles.performItemClick(null, 0, 0);
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The article screen is built from the intent the tap started; its text fills in only once
        // the news server answers.
        final TextView content = Robolectric.buildActivity(NewsDetailActivity.class, detail).setup().get().findViewById(R.id.tv_content);
        AppStart.idleUntil(() -> content.getText().length() > 0);

        page.findViewById(R.id.tv_more).performClick();
        Intent more = shadowOf(page).getNextStartedActivity();
        assertEquals(NewsTitlesActivity.class.getName(), more.getComponent().getClassName());
        final ListView all = Robolectric.buildActivity(NewsTitlesActivity.class, more).setup().get().findViewById(R.id.lv_news);
        // the trend page shows them from the second on, the list from the first
        AppStart.idleUntil(() -> all.getAdapter().getCount() == shown + 1);
    }
}
