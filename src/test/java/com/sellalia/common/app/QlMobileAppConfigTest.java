package com.sellalia.common.app;

import android.app.Application;
import android.content.Context;

import com.sellalia.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What the start reads from assets/qlmobile.cfg and trade_server.ini: server lists merged into the
 * saved lists, the broker id and permission switches, and which trade config wins.
 */
@RunWith(RobolectricTestRunner.class)
public class QlMobileAppConfigTest {

    private Application context;
    private QlMobileApp app;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        app = QlMobileApp.getInstance();
    }

    @Test
    public void configServerListsReplaceSavedEntriesOfTheSameHost() {
        // The first entry has the config's host and port under an old name. The second is a host
        // the config does not list.
        SpUtils.getInstance(context).putList(
                Arrays.asList("127.0.0.1:17002|旧行情|1", "10.1.1.1:9000|备用行情|1"), "addr_hq");
        // With an empty saved attestation list, the config's entry is all that is left.
        SpUtils.getInstance(context).putList(new ArrayList<String>(), "addr_attestation");

        app.init(context);

        List<String> hq = app.spUtils.getList("addr_hq");
        assertEquals(2, hq.size());
        assertTrue(hq.contains("127.0.0.1:17002|行情服务器|1"));
        assertTrue(hq.contains("10.1.1.1:9000|备用行情|1"));
        assertEquals(Arrays.asList("127.0.0.1:17001|认证服务器|1"), app.spUtils.getList("addr_attestation"));
        // Counts the attestation entries: the one from the config.
        assertEquals(1, app.mAddrNum_Certify);
    }

    @Test
    public void permissionConfigReadsBrokerIdAndSwitches() {
        app.init(context);
        app.initQlmobileCfg();

        PermissionConfig config = app.mConfigInfo;
        // These values come from assets/qlmobile.cfg.
        assertEquals(50, config.getQsId());
        assertFalse(config.isScreenshotsDisabled());
        assertTrue(config.isMarginCalculatorEnabled());
        assertEquals(2, config.getLoginAccountType());
        // 只有券商13读取交易配置中的加密参数
        assertEquals("", config.getLoginCipherKey());
        assertEquals(config.isQqSdxEnabled(), app.qqSdxEnable);
    }

    @Test
    public void downloadedTradeConfigIsUsedOnlyWhenItsVersionIsNewer() throws Exception {
        app.init(context);

        // Version 2 is newer than the bundled trade config, so the downloaded file's login type
        // wins.
        writeTradeConfig("[base]\nver=2\n[login]\n账号类型=下发账号,9,0\n");
        assertEquals("下发账号,9,0", app.getTradeConfigure().getString("login", "账号类型", ""));

        writeTradeConfig("[base]\nver=0\n[login]\n账号类型=下发账号,9,0\n");
        // Version 0 is not newer, so the bundled value is read even though the file exists.
        assertEquals("资金账号,0,0|客户号,7,0", app.getTradeConfigure().getString("login", "账号类型", ""));
    }

    private void writeTradeConfig(String text) throws Exception {
        // MODE_PRIVATE replaces the file's content, so the second write does not append to the
        // first.
        FileOutputStream out = context.openFileOutput(QlMobileApp.TRADECFG, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
