package com.sellalia.common.app;

import android.content.Intent;

import com.lz.zs.stub.StandInServer;
import com.sellalia.common.basenew.SplashActivityNew;
import com.sellalia.common.service.FengXianService;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.update.activity.UpdateApkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher: QqbApplication starts the app state, SplashActivity starts the risk service
 * ([HaveRiskTip] riskTip=1) and hands off to SplashActivityNew.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherStartsRiskServiceAndHandsOffToSplashActivityNew() {
        // Only create(): the hand-off and the service start both happen in onCreate.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).create().get();

        ShadowActivity shadow = shadowOf(activity);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(SplashActivityNew.class.getName(), next.getComponent().getClassName());
        assertEquals(FengXianService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertTrue(QlMobileApp.getInstance().IsShowRiskTip);
        // The launcher finishes, so back does not return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void attestationAndQuoteLoginLeadToTheMainScreen() throws Exception {
        StandInServer server = AppStart.servers();
        try {
            Intent main = AppStart.launch();

            assertEquals(QLMainActivityNew.class.getName(), main.getComponent().getClassName());
            // the main screen opens once, after the quote login: the update that login offers follows it
            assertEquals(UpdateApkActivity.class.getName(), AppStart.offered.getComponent().getClassName());
            // Nothing else was started: no third screen follows the main one.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            QlMobileApp app = QlMobileApp.getInstance();
            // the attestation reply's passport and quote address, used by the quote login
            assertFalse(app.passport.isEmpty());
            assertTrue(app.spUtils.getList("addr_hq").toString().contains("127.0.0.1:" + server.quotesPort() + "|"));
            // The passport is also saved under "sjtxz".
            assertEquals(app.passport, app.spUtils.getString("sjtxz"));
            // the T-menu the quote server sent after the login
            assertFalse(app.mTMenu.items.isEmpty());
        } finally {
            // In finally, so the crash handler and the save worker are cleared even when an
            // assertion fails.
            AppStart.stop(server);
        }
    }
}
