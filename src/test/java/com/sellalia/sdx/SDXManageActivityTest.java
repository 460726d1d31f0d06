package com.sellalia.sdx;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.app.PermissionConfig;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.ui.xinan.sdx.XiNanSDXManageActivity;
import com.sellalia.ui.xinan.sdx.XinNanRiskCheckSearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import cn.feng.skin.manager.loader.SkinManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Suitability management (适当性管理): for the broker that has the screen (45) the menu entry opens
 * XiNanSDXManageActivity with the caller's extras; its menu of [menu_适当性管理] opens the risk-level
 * lookup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SDXManageActivityTest {

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void theBrokersManageScreenOpensTheRiskLevelLookup() throws Exception {
        QlMobileApp app = QlMobileApp.getInstance();
        app.init(RuntimeEnvironment.getApplication());
        app.initQlmobileCfg();
        SkinManager.getInstance().init(RuntimeEnvironment.getApplication());
        SkinManager.getInstance().load();
        Field qsId = PermissionConfig.class.getDeclaredField("qsId");
        qsId.setAccessible(true);
        qsId.setInt(app.mConfigInfo, 45);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SDXManageActivity.class)
                .putExtra("from_where", 1).putExtra("title_name", "适当性管理");
        SDXManageActivity trampoline = Robolectric.buildActivity(SDXManageActivity.class, intent).setup().get();
        qsId.setInt(app.mConfigInfo, app.getQSIDFromMIniFile());
        Intent next = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(XiNanSDXManageActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<XiNanSDXManageActivity> controller = Robolectric.buildActivity(XiNanSDXManageActivity.class, next).setup();
        XiNanSDXManageActivity manage = controller.get();
        assertEquals("适当性管理", ((TextView) manage.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView menu = (RecyclerView) manage.findViewById(R.id.recyclerView);
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 800);
        assertEquals(3, menu.getAdapter().getItemCount());
        TextView lookup = (TextView) menu.getChildAt(1).findViewById(R.id.tv_manage_item_name);
        assertEquals("风险等级查询", lookup.getText().toString());
        menu.getChildAt(1).performClick();
        Intent search = shadowOf(manage).getNextStartedActivity();
        assertEquals(XinNanRiskCheckSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1, search.getIntExtra("from_where", 0));
        controller.pause().stop().destroy();
    }

}
