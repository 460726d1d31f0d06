package com.sellalia.sdx;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInServers;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.ui.minsheng.login.MinShengLoginForQQActivity;
import com.sellalia.ui.minsheng.sdx.MinShengRiskCheckActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The risk questionnaire (风险测评) of broker 50 after an options login: the trampoline picks the
 * broker's screen, which loads the stand-in server's paper.
 */
@RunWith(RobolectricTestRunner.class)
public class RiskCheckActivityTest {

    private StandInServer server;
    private QlMobileApp app;

    @Before
    public void setUp() throws Exception {
        server = StandInServers.get();
        app = QlMobileApp.getInstance();
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.quotesPort() + "|行情服务器|1"), "addr_hq");
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.optionsPort() + "|期权交易服务器|1"), "addr_trade_qq");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        // A session exists only if a login made one.
        if (app.mTradeqqNet != null) {
            app.mTradeqqNet.closeSession();
        }
        // QlMobileApp.init made its CrashHandler the JVM's default handler
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void brokersScreenLoadsThePaperAndNamesTheUnansweredQuestions() throws Exception {
        MinShengLoginForQQActivity login = AppStart.login(Robolectric.buildActivity(MinShengLoginForQQActivity.class).setup().get(), "100001", "111111");
        AppStart.idleUntil(login::isFinishing);

        Intent menu = new Intent(RuntimeEnvironment.getApplication(), RiskCheckActivity.class);
        menu.putExtra("from_where", 1);
        // from_where 1 is passed as the options menu does, and the trampoline picks broker 50's
        // screen from it.
        RiskCheckActivity trampoline = Robolectric.buildActivity(RiskCheckActivity.class, menu).setup().get();
        Intent next = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(MinShengRiskCheckActivity.class.getName(), next.getComponent().getClassName());

        final MinShengRiskCheckActivity check = Robolectric.buildActivity(MinShengRiskCheckActivity.class, next).setup().get();
        final RecyclerView list = check.findViewById(R.id.recyclerView);
        // The adapter is set only once the paper has arrived.
        AppStart.idleUntil(() -> list.getAdapter() != null);
        assertEquals("投资者风险承受能力评估问卷", ((TextView) check.findViewById(R.id.tv_title)).getText().toString());
        // three questions of the paper and the submit row
        assertEquals(4, list.getAdapter().getItemCount());

        // The list is measured and laid out so that view holders exist.
        // findViewHolderForAdapterPosition gives none for rows never laid out, and 4000 px fits
        // all four rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.button_submit).performClick();
        // With nothing answered, the toast names all three questions.
        assertEquals("您还有第1,2,3题没有做完.", ShadowToast.getTextOfLatestToast());
    }
}
