package com.sellalia.hq.fragment;

import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.view.KLineFrameLayout;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.NumberUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** K线 of an underlying: the quote header and the bars from the quote server, the newest closing at the price. */
@RunWith(RobolectricTestRunner.class)
public class KLineFragmentTest {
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
    public void barsOfTheUnderlyingAreDrawn() throws Exception {
        SubMainActivity page = AppStart.contractPage("{\"market\":1,\"name\":\"510050\",\"code\":\"510050\",\"type\":5}", 3);
        final TextView price = page.findViewById(R.id.tv_nowPrice);
        final KLineFrameLayout chart = page.findViewById(R.id.klineView);
        // the newest bar closes at the quote's price (before the chart's first window the current bar is the oldest)
        AppStart.idleUntil(() -> price.getText().toString().matches("\\d+\\.\\d+") && chart.getKLineView().getCurrentKLine() != null
                && price.getText().toString().equals(NumberUtils.formatPrice(chart.getKLineView().getCurrentKLine().closePrice, 3, 3)));
        // the header's values stand apart: 涨跌 from the price, 量比 from 总量's value
        assertTrue(page.findViewById(R.id.tv_zd).getLeft() > price.getRight() && page.findViewById(R.id.tv_name2).getLeft() > page.findViewById(R.id.tv_value1).getRight());

        // an option's price in the falling colour when it fell from the previous settlement
        SubMainActivity option = AppStart.contractPage("{\"market\":19,\"name\":\"90001001\",\"code\":\"90001001\",\"type\":3}", 3);
        final TextView optionPrice = option.findViewById(R.id.tv_nowPrice);
        final KLineFrameLayout optionChart = option.findViewById(R.id.klineView);
        AppStart.idleUntil(() -> optionPrice.getText().toString().matches("\\d+\\.\\d+") && optionChart.getKLineView().getCurrentKLine() != null);
        // the option's daily K-line has days before today
        assertTrue(ReflectionHelpers.<List<KLineData>>getField(optionChart.getKLineView(), "klines").size() > 1);
        boolean fell = ((TextView) option.findViewById(R.id.tv_zd)).getText().toString().startsWith("-");
        assertEquals(fell, optionPrice.getCurrentTextColor() == option.getResources().getColor(R.color.ql_price_down));
    }
}
