package com.sellalia.moni.bzj;

import android.app.Dialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 保证金计算器 on the options order page (保证金计算器=true): a tap opens it, and a price gives the margin of the page's contract. */
@RunWith(RobolectricTestRunner.class)
public class MarginCalculatorWindowTest {
    private StandInSession session;

    @Before
    public void start() throws Exception {
        session = StandInSession.start();
        AppStart.servers();
        // the calculator finds the contract's underlying among the T-menu's, which the start loads
        AppStart.main();
        session.loginOptions("100001", "111111");
    }

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void aTapOpensTheCalculatorAndAPriceGivesTheMargin() {
        // the contract as the order page saves it
        View window = AppStart.contractPage("{\"market\":18,\"name\":\"10005002\",\"code\":\"10005002\"}", 4).findViewById(R.id.bzj_window);
        assertEquals(View.VISIBLE, window.getVisibility());
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        final Dialog calculator = ShadowDialog.getLatestDialog();
        assertTrue(calculator.isShowing());

        final TextView margin = calculator.findViewById(R.id.tv_bzj);
        ((EditText) calculator.findViewById(R.id.et_price)).setText(session.limitUp("10005002"));
        // 计算 gives a margin once the contract's quote and its chain, asked for by the tap, are in
        StandInSession.waitFor(() -> {
            calculator.findViewById(R.id.btn_confirm).performClick();
            return margin.getText().toString().matches("[0-9]+\\.[0-9]{2}");
        });
        // light on the dialog's dark panel
        assertEquals(Color.WHITE, margin.getCurrentTextColor());
    }
}
