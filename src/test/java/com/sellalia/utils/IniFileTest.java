package com.sellalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/** The ini rules the config files rely on: sections, keys, defaults, and the server's pushed copy. */
@RunWith(RobolectricTestRunner.class)
public class IniFileTest {

    private static final String CFG = "; 券商配置\r\n"
            + "[login]\r\n"
            + "qsdm = 13\r\n"
            + "[HqIp]\r\n"
            + "num=2\r\n"
            + "ip1=127.0.0.1:17002|行情一\r\n"
            + "ip2=127.0.0.1:17002|addr=备用\r\n"
            + "[Permissions]\r\n"
            + "IsXianJiaChaiDan=false\r\n"
            + "IsShiJIaChaiDan=1\r\n";

    @Test
    public void readsKeysOfSectionsWithDefaults() {
        IniFile ini = new IniFile();
        ini.parse(CFG);
        assertEquals(13, ini.getInt("login", "qsdm", 0));
        assertEquals(2, ini.readInt("HqIp", "num", 0));
        assertEquals("127.0.0.1:17002|addr=备用", ini.getString("HqIp", "ip2", ""));
        // a missing key, a missing section and a value that is no number give the default
        assertEquals("", ini.readString("HqIp", "ip3", ""));
        assertEquals(-1, ini.getInt("SmsSwitch", "switch", -1));
        assertEquals(0, ini.getInt("HqIp", "ip1", 0));
        assertFalse(ini.readBoolean("Permissions", "IsXianJiaChaiDan", true));
        assertTrue(ini.readBoolean("Permissions", "IsShiJIaChaiDan", false));
        assertTrue(ini.readBoolean("Permissions", "IsFuDuYingKui", true));
    }

    @Test
    public void loadsTheTradeConfigThatTheServerPushed() throws Exception {
        // QlMobileApp.saveConfigFile writes a marker byte before the text
        Context context = RuntimeEnvironment.getApplication();
        FileOutputStream out = context.openFileOutput("trade_server.ini", Context.MODE_PRIVATE);
        out.write(0xFEFF);
        out.write("[base]\nver=20200101\n[login]\n是否显示重要通告=yes\n".getBytes("UTF-8"));
        out.close();

        IniFile ini = new IniFile();
        ini.loadFile(context, "trade_server.ini");
        assertEquals("20200101", ini.getString("base", "ver", ""));
        assertEquals("yes", ini.getString("login", "是否显示重要通告", ""));
    }
}
