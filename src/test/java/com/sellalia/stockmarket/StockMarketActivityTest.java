package com.sellalia.stockmarket;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * 股票行情: the first market's first board (沪A) is ranked by the quote server and listed; the screen
 * lets go of the quote link when it is left.
 */
@RunWith(RobolectricTestRunner.class)
public class StockMarketActivityTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        // A fresh launch for each test, so one test's quote link and lists never carry into the
        // next; the @After stop runs even when an assertion fails.
        server = AppStart.launched();
    }

    @After
    public void stop() {
        AppStart.stop(server);
    }

    @Test
    public void listsTheShanghaiRanks() throws Exception {
        StockMarketActivity screen = AppStart.open(StockMarketActivity.class);
        final ListView names = screen.findViewById(R.id.content_Left);
        // The list fills only once the quote server's ranking reply arrives, so reading it at once
        // would find it empty.
        AppStart.idleUntil(() -> names.getAdapter().getCount() > 0);
        // the Shanghai codes of the stand-in's data, none of Shenzhen and no index
        Set<String> shown = new HashSet<String>();
        for (int i = 0; i < names.getAdapter().getCount(); i++) {
            StockInfo row = (StockInfo) names.getAdapter().getItem(i);
            assertTrue(row.lastPrice > 0);
            shown.add(row.code);
        }
        // Compared as sets: the rank order is not checked, and a code listed twice would still
        // pass.
        assertEquals(new HashSet<String>(Arrays.asList("510050", "510300", "600000", "601318")), shown);
        // 最新 in yuan: the quote's decimals scale it (8.50, not 850)
        ListView data = screen.findViewById(R.id.content_right);
        // getView with no recycled view builds the first value row straight from the adapter,
        // without waiting for layout.
        ViewGroup cells = data.getAdapter().getView(0, null, data).findViewById(R.id.ll_itme);
        assertTrue(((TextView) cells.getChildAt(0)).getText().toString().matches("\\d+\\.\\d+"));
        // each name stands beside its own values: a name row is as high as a value row
        AppStart.idleUntil(() -> names.getChildCount() > 0);
        // Heights exist only after layout, hence the wait above for the name list's children.
        assertEquals(data.getChildAt(0).getHeight(), names.getChildAt(0).getHeight());
        // the selected board tab's text reads on its bar
        TextView tab = ((RecyclerView) screen.findViewById(R.id.first_subtitle)).getChildAt(0).findViewById(R.id.tv_text);
        // The bar's colour is read from the top-left pixel; the cast fails if the tab's background
        // is not a bitmap.
        int bar = ((BitmapDrawable) tab.getBackground()).getBitmap().getPixel(0, 0);
        // Luminance runs from 0 to 1, so white text (1.0) on a bar of 0.3 passes, while two mid
        // greys would not.
        assertTrue(Math.abs(Color.luminance(bar) - Color.luminance(tab.getCurrentTextColor())) > 0.5f);

        // left, the screen lets go of the quote link: later replies and pushes no longer reach it
        // (they crashed it in its handler when 期权成交统计 was opened next)
        AppStart.close();
        assertNull(QlMobileApp.getInstance().mHqNet.getHandler());
    }
}
