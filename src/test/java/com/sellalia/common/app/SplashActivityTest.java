package com.sellalia.common.app;

import android.content.Intent;

import com.sellalia.common.basenew.SplashActivityNew;
import com.sellalia.common.service.FengXianService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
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
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).create().get();

        ShadowActivity shadow = shadowOf(activity);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(SplashActivityNew.class.getName(), next.getComponent().getClassName());
        assertEquals(FengXianService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertTrue(QlMobileApp.getInstance().IsShowRiskTip);
        assertTrue(activity.isFinishing());
    }
}
