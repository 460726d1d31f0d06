package com.sellalia.ui.caifu.sdx;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.sdx.TradeMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Changing the reserved (anti-phishing) text, from the options trade home's menu: the login's text is
 * shown; once the notice is ticked, the new text goes to the options trade server ([1,60]) and,
 * answered, becomes the account's reserved text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaiFuModifyYuLiuXinInfoActivityTest {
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
    public void theNewReservedTextIsSentAndKept() {
        CaiFuModifyYuLiuXinInfoActivity activity = AppStart.open(CaiFuModifyYuLiuXinInfoActivity.class, TradeMenu.open(0, "修改预留信息"));
        // The button stays disabled until the notice checkbox is ticked.
        assertFalse(activity.findViewById(R.id.btn_modify).isEnabled());
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        activity.findViewById(R.id.btn_modify).performClick();

        // The latest dialog is the one the modify button just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // the reserved text the login brought
        assertEquals("春风十里", ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_info)).setText(" 青山绿水 ");
        dialog.findViewById(R.id.tv_confirm).performClick();

        // The screen finishes only after the options trade server answers [1,60].
        StandInSession.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The answered text replaces the one the login brought on the app's account info.
        assertEquals("青山绿水", session.app.qqAccountInfo.basicInfo.reservedInfo);
    }
}
