package com.sellalia.news;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * C17: an underlying's trend page lists its news from the news server whose address the attestation
 * reply gave; a title opens its article, 更多 the list of all its titles.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTitlesActivityTest {
    private StandInServer server;
    /** the trend page, closed after the test (its timers and pushes end with it) */
    private ActivityController<SubMainActivity> controller;

    @Before
    public void start() throws Exception {
        server = AppStart.servers();
        AppStart.launch();
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppStart.stop(server);
    }

    @Test
    public void trendPageTitlesOpenTheArticleAndAllTitles() throws Exception {
        // as the stock lists hand an underlying on (the pages request it by name, its code)
        QlMobileApp.getInstance().spUtils.putString("hyinfo", "{\"market\":1,\"name\":\"510300\",\"code\":\"510300\",\"type\":5}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubMainActivity.class).putExtra("sub_index", 2);
        SubMainActivity page = (controller = Robolectric.buildActivity(SubMainActivity.class, intent).setup()).get();
        final ListView titles = page.findViewById(R.id.lv_news);
        AppStart.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return titles.getAdapter() != null && titles.getAdapter().getCount() > 0;
            }
        });

        final int shown = titles.getAdapter().getCount();
        titles.performItemClick(null, 0, 0);
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        final TextView content = Robolectric.buildActivity(NewsDetailActivity.class, detail).setup().get().findViewById(R.id.tv_content);
        AppStart.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return content.getText().length() > 0;
            }
        });

        page.findViewById(R.id.tv_more).performClick();
        Intent more = shadowOf(page).getNextStartedActivity();
        assertEquals(NewsTitlesActivity.class.getName(), more.getComponent().getClassName());
        final ListView all = Robolectric.buildActivity(NewsTitlesActivity.class, more).setup().get().findViewById(R.id.lv_news);
        // the trend page shows them from the second on, the list from the first
        AppStart.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return all.getAdapter().getCount() == shown + 1;
            }
        });
    }
}
