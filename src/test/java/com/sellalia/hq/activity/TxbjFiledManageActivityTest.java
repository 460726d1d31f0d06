package com.sellalia.hq.activity;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.view.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** T型报价字段管理: the first column dragged below the third, the order kept for the T-quote. */
@RunWith(RobolectricTestRunner.class)
public class TxbjFiledManageActivityTest {

    @Test
    public void draggedColumnOrderIsSaved() {
        QlMobileApp app = QlMobileApp.getInstance();
        // The order is copied so the comparison is against the order before the drag.
        List<Integer> before = new ArrayList<>(app.spUtils.getTxbjFields());
        // Moving row 0 to index 2 needs at least three columns.
        assertTrue(before.size() >= 3);
        ActivityController<TxbjFiledManageActivity> controller = Robolectric.buildActivity(TxbjFiledManageActivity.class).setup();
        DragSortListView list = controller.get().findViewById(R.id.dslv);

        View row = list.getChildAt(0);
        View grip = row.findViewById(R.id.iv_handle);
        // The grip's centre is taken in the row's coordinates by adding each parent's left up to
        // the row.
        int x = grip.getWidth() / 2;
        for (View v = grip; v != row; v = (View) v.getParent()) {
            x += v.getLeft();
        }
        int y = row.getTop() + row.getHeight() / 2;
        // From row 0's centre, two row heights down lands on row 2's centre.
        int to = y + 2 * row.getHeight();
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, to, 0));
        // The field order is saved on leaving, so it is read only after destroy.
        controller.pause().stop().destroy();

        List<Integer> expected = new ArrayList<>(before);
        // Example: [a, b, c, d] becomes [b, c, d] and then [b, c, a, d].
        expected.add(2, expected.remove(0));
        assertEquals(expected, app.spUtils.getTxbjFields());
        // The flag shows the order was saved, not merely left at its default.
        assertTrue(app.spUtils.getBoolean("txbj_is_save"));
    }
}
