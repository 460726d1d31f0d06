package com.sellalia.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** 关于我们: the version lines, and the debug override of the trade address behind six taps on the version and the key. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @Test
    public void sixTapsAndTheKeySetOneTradeAddressForBoth() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class,
                YinsilActivityTest.openFromSettings("关于我们")).setup().get();
        LinearLayout lines = about.findViewById(R.id.ll_content);
        TextView version = (TextView) lines.getChildAt(1);
        // The full version line is compared as it stands.
        assertEquals("内部版本号:V5.2.0.217(20191223-1)", version.getText().toString());

        // The key prompt opens on the sixth tap.
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.txt_debug_tip_name)).setText(about.getString(R.string.txt_debug_secret_key));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The address dialog appears only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog address = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) address.findViewById(R.id.txt_debug_address)).setText("127.0.0.1");
        ((EditText) address.findViewById(R.id.txt_debug_port)).setText("17104");
        address.findViewById(R.id.btn_debug_ok).performClick();

        assertEquals("交易地址已切换", ShadowToast.getTextOfLatestToast());
        QlMobileApp app = QlMobileApp.getInstance();
        // A one-entry list: "ip:port", then "|" and the text shown to the user.
        assertEquals(Arrays.asList("127.0.0.1:17104|您输入的IP:127.0.0.1Port:17104"), app.spUtils.getList("addr_trade_qq"));
        // The stock list must equal the options list, so one entry sets both.
        assertEquals(app.spUtils.getList("addr_trade_qq"), app.spUtils.getList("addr_trade_gp"));
    }
}
