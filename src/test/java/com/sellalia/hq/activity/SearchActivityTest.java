package com.sellalia.hq.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search by code: the match is listed, added to the watch list with its button, and opened. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = AppStart.launched();
    }

    @After
    public void stop() {
        AppStart.stop(server);
    }

    @Test
    public void codeIsFoundFavouritedAndOpened() throws Exception {
        final QlMobileApp app = QlMobileApp.getInstance();
        // The list starts empty, so after the add the code list holds only this contract.
        app.mZxStockInfos.clear();
        SearchActivity screen = AppStart.open(SearchActivity.class);
        ((EditText) screen.findViewById(R.id.edt_search)).setText("10005002");
        final LinearLayout rows = screen.findViewById(R.id.lv_item);
        AppStart.idleUntil(() -> rows.getChildCount() == 1);
        assertEquals("50ETF购6月2800", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());

        rows.getChildAt(0).findViewById(R.id.btn_operator).performClick();
        // The entry is market 18 followed by the code, with a trailing comma.
        assertEquals("1810005002,", app.getZxCodeList());

        // The row is looked up again after the add rather than reusing the earlier reference.
        AppStart.idleUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.code).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(SubMainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("10005002", new Gson().fromJson(app.spUtils.getString("hyinfo"), StockOrder.class).name);
        // Opening a result records its code in add_history.
        assertTrue(app.spUtils.getString("add_history").contains("10005002"));
    }
}
