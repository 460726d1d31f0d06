package com.sellalia.options.activity;

import android.app.Application;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stock account's bank transfer: the bank list comes from the stock trade server ([146,40]),
 * the transfer-in page asks for the bank password that the bank's flags name, and the transfer
 * ([146,41]) is answered with its serial number, after which the transfer log opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GPTransferActivityTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.stock();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void moneyIsTransferredInFromTheBank() {
        // The screen is opened with BankTrans_Stock set to false.
        GPTransferActivity activity = AppStart.open(GPTransferActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GPTransferActivity.class).putExtra("BankTrans_Stock", false));
        TextView bank = (TextView) activity.findViewById(R.id.txt_bank_name);
        // The bank name appears only after the bank list has arrived.
        StandInSession.waitFor(() -> "工商银行".equals(bank.getText().toString()));

        // The bank's flags call for its password, so the password row is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.root_pwd2).getVisibility());
        ((EditText) activity.findViewById(R.id.etxt_transfer_amount)).setText("1000");
        ((EditText) activity.findViewById(R.id.etxt_custom_pwd2)).setText("123456");
        activity.findViewById(R.id.btn_transfer_account).performClick();

        // The serial number in the result dialog means the transfer was answered.
        StandInSession.waitFor(() -> StandInSession.dialogText().contains("流水号："));
        // The transfer log is the next screen started. The check fails if nothing was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next != null && SearchTransferActivity.class.getName().equals(next.getComponent().getClassName()));
    }
}
