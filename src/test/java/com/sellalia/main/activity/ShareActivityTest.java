package com.sellalia.main.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.main.fragment.MoreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** More's 二维码分享 opens the share page with the QR code. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void moreListOpensTheSharePage() {
        // a bare host, so the fragment's tap is recorded as an activity the host starts
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MoreFragment more = new MoreFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, more).commitNow();
        ListView list = more.getView().findViewById(R.id.lv_more);
        // stays -1 if no entry has the label
        int share = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // the adapter's items are the labels themselves, compared as strings
            if ("二维码分享".equals(list.getAdapter().getItem(i))) {
                share = i;
            }
        }
        // the tap only records the intent; the page is built from it below
        list.performItemClick(null, share, share);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());

        ShareActivity page = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        assertEquals("二维码分享", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        // the QR code to scan
        assertEquals(R.drawable.ql_share_qrcode, shadowOf(((ImageView) page.findViewById(R.id.iv_qrcode)).getDrawable()).getCreatedFromResId());
    }
}
