package com.sellalia.options.activity;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 锁定解锁: the held ETF is listed with its lockable shares, and locking some moves them to locked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LockUnlockActivityTest {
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
        StandInSession.waitFor(() -> list.getAdapter().getCount() > 0 && lockable.getText().toString().matches("[1-9][0-9]*"));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("510050", ((TextView) row.findViewById(R.id.tv_zqdm)).getText().toString());
        assertEquals(lockable.getText().toString(), ((TextView) row.findViewById(R.id.tv_lock)).getText().toString());
        int before = Integer.parseInt(lockable.getText().toString());
        int locked = Integer.parseInt(((TextView) row.findViewById(R.id.tv_locked)).getText().toString());

        ((EditText) screen.findViewById(R.id.et_sdsl)).setText("10000");
        screen.findViewById(R.id.btn_perform).performClick();
        StandInSession.confirm(screen.getSupportFragmentManager());

        StandInSession.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("委托成功！委托编号："));
        // the count and the list are read again
        StandInSession.waitFor(() -> lockable.getText().toString().equals(String.valueOf(before - 10000)));
        StandInSession.waitFor(() -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_locked))
                .getText().toString().equals(String.valueOf(locked + 10000)));
    }
}
