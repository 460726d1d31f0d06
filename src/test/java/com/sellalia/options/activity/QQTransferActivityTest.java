package com.sellalia.options.activity;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.options.fragment.BankTransferFragment;
import com.sellalia.options.fragment.PageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 银衍转账: money moved in from the bank with the bank password, and out to the bank, reaches the
 * account; the serial number is shown and the records screen opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QQTransferActivityTest {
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
    public void moneyMovesInFromTheBankAndOutAgain() {
        QQTransferActivity screen = AppStart.open(QQTransferActivity.class, new Intent().putExtra("BankTrans_Stock", true));
        PageFragment in = page(screen, false);
        // The bank name shows once the page has loaded.
        StandInSession.waitFor(() -> "工商银行".equals(text(in, R.id.txt_bank_name)));
        // Read after the load and before any transfer, so the checks below compare against a fixed
        // start.
        double cash = session.cash("100001");

        // 转入: the bank asks for its password ([146,40] flags), the fund password row stays hidden
        assertEquals(View.VISIBLE, in.getView().findViewById(R.id.root_pwd2).getVisibility());
        assertEquals(View.GONE, in.getView().findViewById(R.id.root_pwd1).getVisibility());
        ((EditText) in.getView().findViewById(R.id.etxt_transfer_amount)).setText("1000");
        ((EditText) in.getView().findViewById(R.id.etxt_custom_pwd2)).setText("123456");
        in.getView().findViewById(R.id.btn_transfer_account).performClick();
        StandInSession.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("流水号："));
        // Cash is a double, so it is compared within 1e-6.
        assertEquals(cash + 1000, session.cash("100001"), 1e-6);
        // A success also starts the records screen, which is only recorded here, not opened.
        Intent records = shadowOf(screen).getNextStartedActivity();
        assertEquals(SearchTransferActivity.class.getName(), records.getComponent().getClassName());
        assertEquals("transfer_type_qq", records.getStringExtra("transfer_type"));

        // 转出到银行
        PageFragment out = page(screen, true);
        // Reset so the 转入's "流水号：" toast cannot satisfy the wait below.
        ShadowToast.reset();
        ((EditText) out.getView().findViewById(R.id.etxt_transfer_amount)).setText("400");
        out.getView().findViewById(R.id.btn_transfer_account).performClick();
        StandInSession.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("流水号："));
        // 1000 in and 400 out leave the cash 600 above the start.
        assertEquals(cash + 600, session.cash("100001"), 1e-6);
    }

    private static PageFragment page(QQTransferActivity screen, boolean out) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // The out page is the BankTransferFragment and the in page any other PageFragment; the
            // first match is returned.
            if (f instanceof PageFragment && (f instanceof BankTransferFragment) == out) {
                return (PageFragment) f;
            }
        }
        throw new AssertionError("no page");
    }

    private static String text(Fragment page, int id) {
        return page.getView() == null ? "" : ((TextView) page.getView().findViewById(id)).getText().toString();
    }
}
