package com.sellalia.options.activity;

import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * 委托设置: the order-confirm switch, limit-order splitting and its count per order are kept for the
 * order screens; a count above the exchange's most is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntrustSetActivityTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
        // Each test starts from known settings: confirm on, splitting off, no count.
        session.app.spUtils.putBoolean("is_order_confirm", true);
        session.app.spUtils.putBoolean("dp_is_xj_divide", false);
        session.app.spUtils.putString("dp_xj_divide_number_hushi", "");
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void orderSettingsAreKept() {
        EntrustSetActivity screen = AppStart.open(EntrustSetActivity.class);
        screen.findViewById(R.id.iv_order).performClick();
        // The default passed is true, so false here means the tap wrote the setting.
        assertFalse(session.app.spUtils.getBoolean("is_order_confirm", true));
        screen.findViewById(R.id.iv_xj_defaultDivide).performClick();
        // The default passed is false, so true here means the tap wrote the setting.
        assertTrue(session.app.spUtils.getBoolean("dp_is_xj_divide", false));
        // Turning splitting on fills in 50, the same most that the refusal message names.
        assertEquals("50", session.app.spUtils.getString("dp_xj_divide_number_hushi"));

        enterCount(screen, "20");
        assertEquals("20", session.app.spUtils.getString("dp_xj_divide_number_hushi"));
        assertEquals("20", ((TextView) screen.findViewById(R.id.tv_xj_Dividenum_Hushi)).getText().toString());

        // 60 is above that most of 50.
        enterCount(screen, "60");
        assertTrue(StandInSession.dialogText(), StandInSession.dialogText().contains("沪市期权默认限价拆单不能超过50"));
        // A refused count leaves both the stored value and the shown value as they were.
        assertEquals("20", session.app.spUtils.getString("dp_xj_divide_number_hushi"));
        assertEquals("20", ((TextView) screen.findViewById(R.id.tv_xj_Dividenum_Hushi)).getText().toString());

        // a count too long for a number is refused the same way
        enterCount(screen, "100000000000");
        // 100000000000 is past int's largest value, 2147483647.
        assertTrue(StandInSession.dialogText(), StandInSession.dialogText().contains("沪市期权默认限价拆单不能超过50"));
        assertEquals("20", session.app.spUtils.getString("dp_xj_divide_number_hushi"));
        assertEquals("20", ((TextView) screen.findViewById(R.id.tv_xj_Dividenum_Hushi)).getText().toString());
    }

    private static void enterCount(EntrustSetActivity screen, String count) {
        screen.findViewById(R.id.rl_xj_defaultDivideNum_Hushi).performClick();
        // The count dialog is the latest one shown after the row is tapped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(count);
        dialog.findViewById(R.id.btn_confirm).performClick();
        StandInSession.waitFor(() -> true);
    }
}
