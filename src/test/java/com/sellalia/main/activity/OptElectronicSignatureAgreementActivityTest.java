package com.sellalia.main.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing the electronic-signature agreement from the stock trade menu: the signature ([1,4]) goes
 * over the stock link, and its answer closes the screen as signed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptElectronicSignatureAgreementActivityTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
        session.loginStock("200001", "111111");
    }

    @After
    public void tearDown() throws Exception {
        session.stop();
    }

    @Test
    public void theStockAccountSignsTheAgreement() {
        ActivityController<OptElectronicSignatureAgreementActivity> controller = Robolectric.buildActivity(
                OptElectronicSignatureAgreementActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                        OptElectronicSignatureAgreementActivity.class).putExtra("is_stock", true)).setup();
        final OptElectronicSignatureAgreementActivity activity = controller.get();
        activity.findViewById(R.id.btn_ok).performClick();

        StandInSession.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("签署成功", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }


}
