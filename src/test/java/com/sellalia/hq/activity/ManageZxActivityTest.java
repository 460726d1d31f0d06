package com.sellalia.hq.activity;

import android.view.MotionEvent;
import android.view.View;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.view.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** 自选管理: a favourite dragged by its handle, one put on top and one deleted, the order saved on leaving. */
@RunWith(RobolectricTestRunner.class)
public class ManageZxActivityTest {

    @Test
    public void toppedAndDeletedFavouritesAreSaved() {
        QlMobileApp app = QlMobileApp.getInstance();
        // Only these three favourites may be present, or the saved order below would not match.
        app.mZxStockInfos.clear();
        for (String code : new String[]{"510050", "510300", "10005002"}) {
            StockOrder item = new StockOrder();
            // Eight-digit option codes get market 18, and fund codes get market 1.
            item.market = (byte) (code.length() == 8 ? 18 : 1);
            // The code goes into name because the saved list is compared by name.
            item.name = code;
            app.mZxStockInfos.add(item);
        }
        ActivityController<ManageZxActivity> controller = Robolectric.buildActivity(ManageZxActivity.class).setup();
        DragSortListView list = controller.get().findViewById(R.id.dslv);

        // the first one's handle touched in place (it stays), then dragged a row down
        drag(list, 0);
        drag(list, list.getChildAt(1).getTop());
        // the last one put on top, then the second (510300) deleted once confirmed
        list.getAdapter().getView(2, null, list).findViewById(R.id.iv_top).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_del).performClick();
        // The delete takes effect only once the dialog's OK is pressed.
        StandInSession.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();

        // zx_data is written on leaving, so the activity is taken through destroy before reading
        // it.
        controller.pause().stop().destroy();
        // After the drag the order is 510300, 510050, 10005002. Topping gives 10005002, 510300,
        // 510050, and deleting row 1 leaves this. Without the drag, the result would be
        // "10005002,510300".
        assertEquals("10005002,510050", names(app.spUtils.getString("zx_data")));
    }

    /**
     * Drags row 0 by its handle. A dy of 0 is a touch that must not move the row.
     */
    private static void drag(DragSortListView list, int dy) {
        View handle = list.getChildAt(0).findViewById(R.id.iv_handle);
        float x = handle.getLeft() + handle.getWidth() / 2f, y = handle.getTop() + handle.getHeight() / 2f;
        // The event times are synthetic, but all three share down time 0, so they form one
        // gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    private static String names(String json) {
        StringBuilder names = new StringBuilder();
        for (StockOrder item : new com.google.gson.Gson().fromJson(json, StockOrder[].class)) {
            // The names are comma-joined with no trailing comma, unlike getZxCodeList.
            names.append(names.length() > 0 ? "," : "").append(item.name);
        }
        return names.toString();
    }
}
