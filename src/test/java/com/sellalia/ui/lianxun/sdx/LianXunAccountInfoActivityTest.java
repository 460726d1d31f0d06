package com.sellalia.ui.lianxun.sdx;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.PairBean;
import com.sellalia.sdx.TradeMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The account's basic information, from the options trade home's menu: shown as the broker keeps it, edited and stored again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LianXunAccountInfoActivityTest {
    private StandInSession session;
    private PairBean broker;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
        // the app's own trade config (trade_server.ini), not that of a broker an earlier test logged in with
        broker = session.app.mBrokersInfo;
        session.app.mBrokersInfo = null;
        session.app.resetConfigurationFile();
        session.loginOptions("100001", "111111");
    }

    @After
    public void tearDown() {
        // Closed first, so the open screen is gone before the trade config switches back.
        AppStart.close();
        session.app.mBrokersInfo = broker;
        session.app.resetConfigurationFile();
        session.stop();
    }

    @Test
    public void editedAddressIsStoredAndShownAgain() {
        Intent intent = TradeMenu.open(0, "账户基础信息");
        LianXunAccountInfoActivity screen = AppStart.open(LianXunAccountInfoActivity.class, intent);
        // Index 2 is zero-based, counted over the form's input boxes in layout order.
        EditText id = input(screen, R.id.line_account_content, 2);
        // The form fills only after the broker's reply arrives.
        StandInSession.waitFor(() -> id.getText().length() > 0);
        assertEquals("110101199001011234", id.getText().toString());
        Spinner education = screen.findViewById(R.id.spinner_education);
        assertEquals("本科", education.getSelectedItem());

        EditText address = input(screen, R.id.line_account_content, 4);
        address.setText("上海市浦东新区1号");
        // Position 2 is read back below as 硕士.
        education.setSelection(2);
        screen.findViewById(R.id.btn_update_data).performClick();
        // The reopen below is meaningful only once the broker has confirmed the update.
        StandInSession.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));

        // opened again, the screen shows what the broker now keeps
        AppStart.close();
        // The same intent, so the second screen asks the broker again rather than reusing the
        // first one's data.
        LianXunAccountInfoActivity again = AppStart.open(LianXunAccountInfoActivity.class, intent);
        EditText stored = input(again, R.id.line_account_content, 4);
        StandInSession.waitFor(() -> stored.getText().length() > 0);
        assertEquals("上海市浦东新区1号", stored.getText().toString());
        assertEquals("硕士", ((Spinner) again.findViewById(R.id.spinner_education)).getSelectedItem());
    }

    /** the n-th input box of the form, in layout order */
    private static EditText input(LianXunAccountInfoActivity screen, int form, int n) {
        java.util.List<EditText> boxes = new java.util.ArrayList<>();
        collect(screen.findViewById(form), boxes);
        // Throws IndexOutOfBoundsException when the form has n boxes or fewer.
        return boxes.get(n);
    }

    private static void collect(android.view.View v, java.util.List<EditText> boxes) {
        if (v instanceof EditText) {
            boxes.add((EditText) v);
        } else if (v instanceof android.view.ViewGroup && !(v instanceof Spinner)) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), boxes);
            }
        }
    }
}
