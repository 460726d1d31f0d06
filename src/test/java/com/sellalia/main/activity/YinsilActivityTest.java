package com.sellalia.main.activity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: every entry opens its page; 隐私协议 and 免责声明 show the bundled text. */
@RunWith(RobolectricTestRunner.class)
public class YinsilActivityTest {

    /** taps the settings entry with the label; returns the screen it starts */
    static Intent openFromSettings(String label) {
        // a fresh settings screen on each call, so the started intent is this tap's alone
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.lv_setting);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // rows are built through the adapter, so entries off screen are found as well; rows
            // without a tv_name are skipped
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name);
            if (name != null && label.equals(name.getText().toString())) {
                list.performItemClick(null, i, i);
                return shadowOf(settings).getNextStartedActivity();
            }
        }
        // a missing label fails here rather than as a null intent later
        throw new AssertionError("no settings entry " + label);
    }

    @Test
    public void everyEntryOpensItsPage() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.lv_setting);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name);
            if (name != null) {
                list.performItemClick(null, i, i);
                // each read takes the started intent off, so every tap is checked on its own; the
                // label names the entry that started nothing
                assertNotNull(name.getText().toString(), shadowOf(settings).getNextStartedActivity());
            }
        }
    }

    @Test
    public void privacyPolicyShowsTheBundledText() {
        Intent intent = openFromSettings("隐私协议");
        YinsilActivity page = Robolectric.buildActivity(YinsilActivity.class, intent).setup().get();
        assertEquals("隐私协议", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.tv_content)).getText().toString().contains("仅收集提供服务所必需的信息"));
    }

    @Test
    public void disclaimerShowsTheBundledText() {
        Intent intent = openFromSettings("免责声明");
        // the disclaimer has its own screen, not YinsilActivity
        assertEquals(QLDisclaimerActivity.class.getName(), intent.getComponent().getClassName());
        QLDisclaimerActivity page = Robolectric.buildActivity(QLDisclaimerActivity.class, intent).setup().get();
        assertTrue(((TextView) page.findViewById(R.id.tv_content)).getText().toString().contains("不构成投资建议"));
    }
}
