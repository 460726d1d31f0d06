package com.sellalia.sdx;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.PermissionConfig;
import com.sellalia.ui.xinan.sdx.XiNanAgreementSignActivity;
import com.sellalia.ui.xinan.sdx.XiNanSDXManageActivity;
import com.sellalia.ui.xinan.sdx.XinNanRiskCheckSearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Suitability management (适当性管理), broker 45's screen (this build's menu does not list it): in the
 * broker-45 build (qsId 45 here) it opens XiNanSDXManageActivity, whose menu of [menu_适当性管理] opens
 * the risk-level lookup, and whose 电子签名约定书 asks an account that has not signed (the server's
 * [146,248]) to sign.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SDXManageActivityTest {
    private StandInSession session;
    private Field qsId;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.options();
        // qsId is private, so it is set through reflection. tearDown restores it from the ini file
        // so later tests see this build's broker.
        qsId = PermissionConfig.class.getDeclaredField("qsId");
        qsId.setAccessible(true);
        qsId.setInt(session.app.mConfigInfo, 45);
    }

    @After
    public void tearDown() throws Exception {
        qsId.setInt(session.app.mConfigInfo, session.app.getQSIDFromMIniFile());
        session.stop();
    }

    @Test
    public void theBrokersManageScreenOpensTheLookupAndAsksToSign() throws Exception {
        // as the broker-45 build's options menu entry starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SDXManageActivity.class)
                .putExtra("from_where", 1).putExtra("title_name", "适当性管理");
        SDXManageActivity trampoline = Robolectric.buildActivity(SDXManageActivity.class, intent).setup().get();
        Intent next = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(XiNanSDXManageActivity.class.getName(), next.getComponent().getClassName());

        XiNanSDXManageActivity manage = AppStart.open(XiNanSDXManageActivity.class, next);
        assertEquals("适当性管理", ((TextView) manage.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView menu = (RecyclerView) manage.findViewById(R.id.recyclerView);
        // Exact specs make the list lay out its rows. getChildAt matches adapter positions only
        // because all three rows fit in 800 px.
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 800);
        assertEquals(3, menu.getAdapter().getItemCount());
        TextView lookup = (TextView) menu.getChildAt(1).findViewById(R.id.tv_manage_item_name);
        assertEquals("风险等级查询", lookup.getText().toString());
        menu.getChildAt(1).performClick();
        Intent search = shadowOf(manage).getNextStartedActivity();
        assertEquals(XinNanRiskCheckSearchActivity.class.getName(), search.getComponent().getClassName());
        // The 0 default makes a missing extra fail instead of passing.
        assertEquals(1, search.getIntExtra("from_where", 0));

        menu.getChildAt(2).performClick();
        // The sign check waits on a server reply, so the screen starts later than the click.
        StandInSession.waitFor(() -> shadowOf(manage).peekNextStartedActivity() != null);
        Intent sign = shadowOf(manage).getNextStartedActivity();
        assertEquals(XiNanAgreementSignActivity.class.getName(), sign.getComponent().getClassName());
        // The agreement text is loaded into the account before the sign screen opens.
        assertTrue(session.app.qqAccountInfo.basicInfo.agreementText.startsWith("电子签名约定书："));
    }
}
