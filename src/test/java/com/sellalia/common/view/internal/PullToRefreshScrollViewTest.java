package com.sellalia.common.view.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Pulling the query screens' scroll view down past its header refreshes; a short pull does not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PullToRefreshScrollViewTest {

    private PullToRefreshScrollView refreshView;
    private PullToRefreshBase.Mode refreshedMode;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        refreshView = new PullToRefreshScrollView(context);
        TextView content = new TextView(context);
        content.setText("rows");
        refreshView.addView(content);
        refreshView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> view) {
                refreshedMode = view.getCurrentMode();
            }
        });
        refreshView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        refreshView.layout(0, 0, 480, 800);
    }

    private void pull(float distance) {
        long t = SystemClock.uptimeMillis();
        refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400 + distance / 2, 0));
        refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400 + distance, 0));
        refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400 + distance, 0));
    }

    @Test
    public void pullDownPastTheHeaderCallsTheRefreshListener() {
        LoadingLayout header = refreshView.getLoadingLayoutProxy(true, false);
        pull(header.getContentSize() * 2 + 40);

        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, refreshedMode);
        assertEquals(header.getContentSize(), header.getLayoutParams().height);

        refreshView.onRefreshComplete();
        assertEquals(0, header.getLayoutParams().height);
    }

    @Test
    public void shortPullOrDisabledModeDoesNotRefresh() {
        pull(refreshView.getLoadingLayoutProxy(true, false).getContentSize());
        assertNull(refreshedMode);

        refreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        pull(600);
        assertNull(refreshedMode);
    }
}
