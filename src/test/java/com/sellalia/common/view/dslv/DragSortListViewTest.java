package com.sellalia.common.view.dslv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lz.zs.R;
import com.sellalia.common.adapter.FileSortAdapter;

import cn.feng.skin.manager.loader.SkinManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Dragging a field row by its handle in the field-order screens' list and dropping it elsewhere. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DragSortListViewTest {

    private DragSortListView listView;
    private final List<Integer> fieldOrder = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5));
    private final List<int[]> drops = new ArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        SkinManager.getInstance().init(context);
        listView = new DragSortListView(context);
        // Wired as TxbjFiledManageActivity wires it: one controller as float manager and touch listener.
        DragSortController controller = new DragSortController(listView);
        controller.setDragHandleId(R.id.iv_handle);
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        final FileSortAdapter adapter = new FileSortAdapter(context);
        adapter.setItems(fieldOrder);
        listView.setAdapter(adapter);
        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                drops.add(new int[]{from, to});
                int id = fieldOrder.remove(from);
                fieldOrder.add(to, id);
                adapter.setItems(fieldOrder);
            }
        });
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
    }

    private void drag(int viewId, int rows) {
        View row = listView.getChildAt(0);
        View grip = row.findViewById(viewId);
        int x = grip.getWidth() / 2;
        for (View v = grip; v != row; v = (View) v.getParent()) {
            x += v.getLeft();
        }
        int y = row.getTop() + row.getHeight() / 2;
        int to = y + rows * row.getHeight();
        long now = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, to, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, to, 0));
    }

    @Test
    public void dropOverTheThirdRowMovesTheFirstFieldThere() {
        drag(R.id.iv_handle, 2);

        assertEquals(1, drops.size());
        assertEquals(0, drops.get(0)[0]);
        assertEquals(2, drops.get(0)[1]);
        assertEquals(Arrays.asList(2, 3, 1, 4, 5), fieldOrder);
        assertTrue(!listView.isDragging());
    }

    @Test
    public void touchOutsideTheHandleStartsNoDrag() {
        drag(R.id.tv_name, 2);

        assertTrue(drops.isEmpty());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), fieldOrder);
    }
}
