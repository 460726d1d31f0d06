package com.sellalia.common.view;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.sellalia.common.bean.IndicatorConfig;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.ListResult;
import com.sellalia.common.bean.PageResult;
import com.sellalia.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.feng.skin.manager.loader.SkinManager;

import static org.junit.Assert.assertTrue;

/** The K-line's price axis is scaled to the bars that fit on the screen, newest first. */
@RunWith(RobolectricTestRunner.class)
public class KLineScaleTest {

    private static KLineData bar(int date, int high, int low) {
        KLineData bar = new KLineData();
        bar.date = date;
        bar.openPrice = low;
        bar.closePrice = high;
        bar.highPrice = high;
        bar.lowPrice = low;
        bar.volume = 100;
        return bar;
    }

    @Test
    public void priceAxisSpansOnlyTheVisibleBars() {
        Context context = RuntimeEnvironment.getApplication();
        SkinManager.getInstance().init(context);
        // the default chart settings, as SplashActivityNew stores them at the first start
        SpUtils.getInstance(context).putString("k_setingdata", new Gson().toJson(new IndicatorConfig()));
        KLineView chart = new KLineView(context);
        // A fixed 480 x 800 size, so the number of bars that fit does not depend on the host.
        chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 480, 800);
        // With these settings a price of 1160 is labelled 11.60.
        chart.setPirceTimes(2, (byte) 2);
        // as CapacityKLineView does before any data comes
        chart.setOnMoveListener((touching, line, posx, posy, posz) -> {
        });

        // far more bars than fit: the oldest one's spike is scrolled out of sight
        ListResult data = new ListResult();
        data.items = new ArrayList<>();
        // The oldest bar's high of 99999 would put 999.99 at the top of the axis if it were in
        // view.
        data.items.add(bar(20200101, 99999, 1));
        // 298 ordinary bars between 1000 and 1100, dated one after another.
        for (int i = 1; i < 299; i++) {
            data.items.add(bar(20200101 + i, 1100, 1000));
        }
        // The newest bar's range, 940 to 1160, is wider than the ordinary bars, so it sets both
        // ends of the axis.
        data.items.add(bar(20201231, 1160, 940));
        chart.handleKLineJson(new Gson().toJson(data), new PageResult());

        TextCanvas canvas = new TextCanvas();
        chart.draw(canvas);
        // (1160 - 940) / 6 rounds to 37 a step; the last label is the window's low itself
        List<String> axis = Arrays.asList("11.60", "11.23", "10.86", "10.49", "10.12", "9.75", "9.40");
        // The labels must appear consecutively and in this order among the drawn texts.
        assertTrue(canvas.texts.toString(), Collections.indexOfSubList(canvas.texts, axis) >= 0);
    }
}
