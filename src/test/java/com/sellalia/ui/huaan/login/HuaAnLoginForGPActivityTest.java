package com.sellalia.ui.huaan.login;

import android.content.Intent;
import android.os.Looper;

import com.lz.zs.R;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.MultiChoiceDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stock login screen of broker 49 reads its account types from the trade config of the broker chosen on it. */
@RunWith(RobolectricTestRunner.class)
public class HuaAnLoginForGPActivityTest {

    private final QlMobileApp app = AppStart.app();

    @After
    public void tearDown() {
        // a broker chosen here would switch later tests to that broker's trade config
        app.mBrokersInfo = null;
        app.resetConfigurationFile();
        // Otherwise QlMobileApp.init's CrashHandler would stay the JVM's default handler for later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void aBrokerWithOneAccountTypeOffersNoneOfThePreviousBrokersOthers() {
        // Starts from the app's own trade_server.ini, whatever broker an earlier test chose.
        app.mBrokersInfo = null;
        app.resetConfigurationFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HuaAnLoginForGPActivity.class).putExtra("from_which_page", 10);
        HuaAnLoginForGPActivity activity = Robolectric.buildActivity(HuaAnLoginForGPActivity.class, intent).setup().get();
        // trade_server.ini: 资金账号 and 客户号, so the account type can be picked
        activity.findViewById(R.id.iv_accType).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MultiChoiceDialog);
        // Dismissed and reset, so the check below cannot see this dialog again.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();

        // broker 85 has no trade_server85.ini: one (empty) account type, nothing to pick
        PairBean broker = new PairBean();
        broker.code = 85;
        broker.name = "华宝证券";
        // The screen takes the chosen broker as a WrapperBean event on the default bus.
        EventBus.getDefault().post(new WrapperBean(broker));
        // The event is handled on the main looper, so the config switch happens only once it runs
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.iv_accType).performClick();
        // After the reset, no dialog at all also passes, as does any dialog that is not a
        // MultiChoiceDialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MultiChoiceDialog);
    }
}
