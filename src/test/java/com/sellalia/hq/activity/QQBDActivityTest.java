package com.sellalia.hq.activity;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 行情报价: the indexes of qlmobile.cfg [exp] in the header, the underlyings of the T-menu once each
 * in the list, with their change from the previous close; a row opens its T-quote chain.
 */
@RunWith(RobolectricTestRunner.class)
public class QQBDActivityTest {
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
    public void underlyingRowOpensItsChain() throws Exception {
        QQBDActivity screen = AppStart.open(QQBDActivity.class);
        final ListView list = screen.findViewById(R.id.lv_qqbd);
        AppStart.idleUntil(() -> list.getAdapter().getCount() > 0);
        LinearLayout header = screen.findViewById(R.id.ll_hsv);
        // One header entry for each index in [exp].
        assertEquals(3, header.getChildCount());
        assertEquals("上证50", ((TextView) header.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // Three rows with three distinct codes shows that no underlying is listed twice.
        Set<String> codes = new HashSet<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            codes.add(((StockInfo) list.getAdapter().getItem(i)).code);
        }
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, codes.size());
        StockInfo first = (StockInfo) list.getAdapter().getItem(0);
        // A zero price or zero change would pass the colour check trivially, so both must be real.
        assertTrue(first.lastPrice > 0);
        assertTrue(first.change != 0);
        assertEquals(first.lastPrice - first.preClose, first.change);
        // a price fallen from the previous close in the falling colour, in the list and in the header
        int down = screen.getResources().getColor(R.color.ql_price_down);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView now = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_listXz);
            // The check runs both ways: the falling colour appears if and only if the change is
            // negative.
            assertEquals(((StockInfo) list.getAdapter().getItem(i)).change < 0, now.getCurrentTextColor() == down);
        }
        for (int i = 0; i < header.getChildCount(); i++) {
            // Header entries carry no StockInfo, so a fall is read from the sign of the shown
            // change.
            boolean fell = ((TextView) header.getChildAt(i).findViewById(R.id.tv_zdf)).getText().toString().startsWith("-");
            assertEquals(fell, ((TextView) header.getChildAt(i).findViewById(R.id.tv_now)).getCurrentTextColor() == down);
        }

        // This calls the item listener directly, with no row view and id 0.
        list.performItemClick(null, 0, 0);
        Intent chain = shadowOf(screen).getNextStartedActivity();
        assertEquals(TxbjActivity.class.getName(), chain.getComponent().getClassName());
        // The chain receives the whole UnderlyingItem under "sub_index", not just a code.
        assertEquals(first.code, ((UnderlyingItem) chain.getSerializableExtra("sub_index")).code);
    }
}
