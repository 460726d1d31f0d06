package com.sellalia.common.view.wheel;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lz.zs.R;
import com.sellalia.common.view.wheel.adapters.WheelNumericAdapter;
import com.sellalia.common.view.wheel.views.OnWheelChangedListener;
import com.sellalia.common.view.wheel.views.OnWheelScrollListener;
import com.sellalia.common.view.wheel.views.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The pickers' wheel: dragging moves the current item and reports it; ends stop or wrap. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WheelViewTest {

    private WheelView wheel;
    private final List<String> changes = new ArrayList<>();
    private int finished;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        wheel = new WheelView(context);
        // The month wheel of DatePickerPopup: 1..12 in the picker's item layout.
        wheel.setViewAdapter(new WheelNumericAdapter(context, R.layout.ql_item_textview, R.id.tvContent,
                0, 16, 20, 1, 12, null));
        wheel.setVisibleItems(3);
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView w, int oldValue, int newValue) {
                changes.add(oldValue + ">" + newValue);
            }
        });
        wheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView w) {
            }

            @Override
            public void onScrollingFinished(WheelView w) {
                finished++;
            }
        });
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        wheel.layout(0, 0, 300, wheel.getMeasuredHeight());
    }

    /** Drags by items times the item height (negative moves up, to later items), slowly so there is no fling. */
    private void drag(float items) {
        float itemHeight = wheel.getHeight() / 3f;
        float y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, y, 0));
        float end = y + items * itemHeight;
        for (int i = 1; i <= 10; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 200, MotionEvent.ACTION_MOVE, 150, y + (end - y) * i / 10, 0));
        }
        // Held still before lifting, so the lift is no fling.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2390, MotionEvent.ACTION_MOVE, 150, end, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2400, MotionEvent.ACTION_UP, 150, end, 0));
    }

    @Test
    public void draggingUpTwoItemsSelectsTheThirdAndReportsEachStep() {
        drag(-2.2f);

        assertEquals(2, wheel.getCurrentItem());
        assertEquals("[0>1, 1>2]", changes.toString());
        assertEquals(1, finished);
    }

    @Test
    public void aPlainWheelStopsAtItsFirstItemAndACyclicOneWraps() {
        drag(1.5f);
        assertEquals(0, wheel.getCurrentItem());
        assertEquals("[]", changes.toString());

        wheel.setCyclic(true);
        drag(1f);
        assertEquals(11, wheel.getCurrentItem());
    }
}
