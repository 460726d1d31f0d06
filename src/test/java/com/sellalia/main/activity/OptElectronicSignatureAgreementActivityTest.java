package com.sellalia.main.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.sdx.TradeMenu;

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
 * 电子签名约定书 from the stock trade home's menu: the agreement that came with the login is shown,
 * and signing it ([1,4] with its code) leaves the account signed on the stock trade server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptElectronicSignatureAgreementActivityTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.stock();
    }

    @After
    public void tearDown() throws Exception {
        session.stop();
    }

    @Test
    public void theStockAccountSignsItsAgreement() {
        assertEquals(1, signingStatus());
        OptElectronicSignatureAgreementActivity activity = AppStart.open(OptElectronicSignatureAgreementActivity.class,
                TradeMenu.open(1, "电子签名约定书"));
        String text = ((TextView) activity.findViewById(R.id.tv_agreement_content)).getText().toString();
        assertTrue(text, text.startsWith("电子签名约定书：本人同意以电子签名方式签署证券交易"));
        activity.findViewById(R.id.btn_ok).performClick();

        // the signing goes to the server and only its reply finishes the screen, so the result and
        // the toast are read after that
        StandInSession.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("签署成功", ShadowToast.getTextOfLatestToast());
        // the query below puts its own handler on the trade link, replacing the screen's, so the
        // screen is closed first
        AppStart.close();
        assertEquals(0, signingStatus());
    }

    /** the signing status the stock trade server gives ([146,248] field 23: 0 signed, 1 not yet) */
    private int signingStatus() {
        // a one-element array, so the anonymous handler can hand the reply out
        final RecordTable[] answer = new RecordTable[1];
        session.app.mTradegpNet.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // only the what-100 reply to 248 is kept; other traffic on the link is ignored
                if (msg.what == 100 && msg.arg1 == 248) {
                    answer[0] = (RecordTable) msg.obj;
                }
            }
        });
        // the stock account 200001 with the password the login saved
        TradeRequests.queryAccount(session.app.mTradegpNet, "200001", session.app.gpAccountInfo.basicInfo.tradePassword);
        StandInSession.waitFor(() -> answer[0] != null);
        return answer[0].getInt(23);
    }
}
