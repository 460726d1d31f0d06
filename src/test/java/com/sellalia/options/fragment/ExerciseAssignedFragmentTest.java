package com.sellalia.options.fragment;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.options.activity.ExerciseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import static org.junit.Assert.assertEquals;

/**
 * 被指派: a short call in the money on its exercise date is assigned at the close, and the exercise
 * screen's assigned tab lists it. The options trade server here is one of the test's own, whose
 * clock is set to the exercise date (the shared one's stands at today).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExerciseAssignedFragmentTest {
    private final AtomicLong clock = new AtomicLong(
            LocalDateTime.of(2027, 6, 24, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    private StandInServer server;
    private StandInSession session;
    private ActivityController<ExerciseActivity> controller;

    @Before
    public void setUp() throws Exception {
        // the stand-in's data reader is package-private
        Class<?> data = Class.forName("com.lz.zs.stub.StandInData");
        Method read = data.getDeclaredMethod("read", Path.class);
        read.setAccessible(true);
        Method start = StandInServer.class.getMethod("start", StandInServer.Ports.class, data, long.class, int.class, LongSupplier.class);
        server = (StandInServer) start.invoke(null, StandInServer.Ports.free(), read.invoke(null, Paths.get("stubs/server/standin-data.txt")),
                42L, 500, (LongSupplier) clock::get);
        session = StandInSession.start();
        session.app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.optionsPort() + "|期权交易服务器|1"), "addr_trade_qq");
        session.loginOptions("100001", "111111");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.stop();
        server.stop();
    }

    @Test
    public void assignedShortCallIsListed() {
        OrderRequest sell = new OrderRequest();
        sell.fundAccount = session.app.qqAccountInfo.basicInfo.accountId;
        sell.password = session.app.qqAccountInfo.basicInfo.tradePassword;
        sell.contractCode = "10005001";
        sell.market = 1;
        sell.direction = 2;
        sell.offsetFlag = 1;
        sell.priceType = 7;
        sell.price = "0";
        sell.quantity = 1;
        session.app.mTradeqqNet.sendOrderBean(sell);
        // the sale meets the bid at once (the list below shows it held and assigned)
        long answered = System.currentTimeMillis() + 1000;
        StandInSession.waitFor(() -> System.currentTimeMillis() > answered);
        clock.addAndGet(240 * 60000L);

        controller = Robolectric.buildActivity(ExerciseActivity.class).setup();
        ExerciseFragment exercise = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ExerciseFragment) {
                exercise = (ExerciseFragment) f;
            }
        }
        ((RadioGroup) exercise.getView().findViewById(R.id.rl_tab)).check(1);
        final ExerciseFragment host = exercise;
        StandInSession.waitFor(() -> host.getChildFragmentManager().getFragments().size() == 2);
        ExerciseAssignedFragment assigned = (ExerciseAssignedFragment) exercise.getChildFragmentManager().getFragments().get(1);
        ListView list = (ListView) assigned.getView().findViewById(R.id.lv_query);
        StandInSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        ViewGroup cells = (ViewGroup) row.findViewById(R.id.ll_group);
        assertEquals("50ETF购6月2700", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        StringBuilder text = new StringBuilder();
        for (int c = 0; c < 4; c++) {
            text.append(((TextView) cells.getChildAt(c)).getText()).append('|');
        }
        // sold, one contract assigned at the strike, 10000 shares of the underlying delivered
        assertEquals("卖出|1|2.7000|10000|", text.toString());
    }

}
