package com.sellalia.options.activity;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.protocol.QuoteRequests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 锁定解锁: the held ETF is listed with its lockable shares under their headers, and locking some moves them to locked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LockUnlockActivityTest {
    /**
     * Each test starts its own session and stops it afterwards, so the lock below does not carry
     * into other tests.
     */
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.options();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void heldSharesAreLocked() {
        LockUnlockActivity screen = AppStart.open(LockUnlockActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listview);
        TextView lockable = (TextView) screen.findViewById(R.id.et_kssl);
        // Waits for a row and for a lockable count of digits with no leading zero, because
        // parseInt below needs digits and a zero count would leave nothing to lock.
        StandInSession.waitFor(() -> list.getAdapter().getCount() > 0 && lockable.getText().toString().matches("[1-9][0-9]*"));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("510050", ((TextView) row.findViewById(R.id.tv_zqdm)).getText().toString());
        assertEquals(lockable.getText().toString(), ((TextView) row.findViewById(R.id.tv_lock)).getText().toString());
        // each header over its value: 证券名称/证券代码 over the first two, then 市场, 已锁定, 可锁定
        row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        assertEquals(row.findViewById(R.id.tv_name).getLeft(), screen.findViewById(R.id.tv_filed1).getLeft());
        assertEquals(row.findViewById(R.id.tv_market).getLeft(), screen.findViewById(R.id.tv_filed4).getLeft());
        assertEquals(row.findViewById(R.id.tv_locked).getLeft(), screen.findViewById(R.id.tv_filed2).getLeft());
        assertEquals(row.findViewById(R.id.tv_lock).getLeft(), screen.findViewById(R.id.tv_filed3).getLeft());
        assertEquals("市场", ((TextView) screen.findViewById(R.id.tv_filed4)).getText().toString());
        // another screen's [145,36] answer (a list of underlyings) on the shared quote link is not this screen's
        List<StockInfo> underlyings = new ArrayList<>();
        for (String code : new String[]{"510300", "510050", "159919"}) {
            StockInfo underlying = new StockInfo();
            underlying.code = code;
            underlying.market = (byte) (code.startsWith("5") ? 1 : 2);
            underlyings.add(underlying);
        }
        QuoteRequests.sendCodeList(session.app.mHqNet, underlyings, Arrays.asList(9, 10, 30));
        // The answer to this request raises nothing the test can wait on, so it waits a full
        // second of wall time before checking the list still has the one held row.
        long answered = System.currentTimeMillis() + 1000;
        StandInSession.waitFor(() -> System.currentTimeMillis() > answered);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("510050", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_zqdm)).getText().toString());
        int before = Integer.parseInt(lockable.getText().toString());
        // Read from the row bound before the lock, so this is the locked count before it.
        int locked = Integer.parseInt(((TextView) row.findViewById(R.id.tv_locked)).getText().toString());

        ((EditText) screen.findViewById(R.id.et_sdsl)).setText("10000");
        screen.findViewById(R.id.btn_perform).performClick();
        StandInSession.confirm(screen.getSupportFragmentManager());

        StandInSession.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("委托成功！委托编号："));
        // the count and the list are read again
        StandInSession.waitFor(() -> lockable.getText().toString().equals(String.valueOf(before - 10000)));
        // The row is bound again, as the earlier row view keeps its old text.
        StandInSession.waitFor(() -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_locked))
                .getText().toString().equals(String.valueOf(locked + 10000)));
    }
}
