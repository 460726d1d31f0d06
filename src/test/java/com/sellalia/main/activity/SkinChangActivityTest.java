package com.sellalia.main.activity;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.lz.zs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.feng.skin.manager.loader.SkinManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Style switch: the black skin (assets/black.skin) recolours the app; the default style restores it. */
@RunWith(RobolectricTestRunner.class)
public class SkinChangActivityTest {

    @Test
    public void blackStyleRecoloursAndDefaultRestores() {
        SkinChangActivity activity = Robolectric.buildActivity(SkinChangActivity.class).setup().get();
        // the default colour from resources, before any skin is loaded; the restore is checked
        // against it
        int own = ContextCompat.getColor(activity, R.color.ql_text_main);

        ((View) activity.findViewById(R.id.iv_selected2).getParent()).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_selected2).getVisibility());
        assertNotEquals(own, SkinManager.getInstance().getColor(R.color.ql_text_main));

        ((View) activity.findViewById(R.id.iv_selected).getParent()).performClick();
        // the tick is hidden as INVISIBLE, not GONE
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_selected2).getVisibility());
        assertEquals(own, SkinManager.getInstance().getColor(R.color.ql_text_main));
    }
}
