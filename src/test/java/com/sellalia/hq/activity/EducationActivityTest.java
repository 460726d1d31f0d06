package com.sellalia.hq.activity;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lz.zs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** 投资者教育: the bundled slides page by page, the dot of the page shown marked. */
@RunWith(RobolectricTestRunner.class)
public class EducationActivityTest {

    private static int dotArt(LinearLayout dots, int i) {
        // The resource a dot's drawable came from shows whether that dot is marked or plain.
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void turningASlideMovesTheDot() {
        EducationActivity screen = Robolectric.buildActivity(EducationActivity.class).setup().get();
        ViewPager slides = screen.findViewById(R.id.viewPager);
        LinearLayout dots = screen.findViewById(R.id.ll_dots);
        // There are four slides, with one dot for each slide.
        assertEquals(4, slides.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        assertEquals(R.drawable.dot_select, dotArt(dots, 0));

        // The dot is checked straight after the page change with no idling, so the dots update as
        // the page turns.
        slides.setCurrentItem(2);
        assertEquals(R.drawable.dot_select, dotArt(dots, 2));
        assertEquals(R.drawable.dot_normal, dotArt(dots, 0));
    }
}
