/*
 * Shows a swipeable row of images with a dot indicator below it. initView creates one padded,
 * full-size ImageView page and one dot for every id in ResIds.levelIconIds, drawing the first dot
 * as selected. initListeners then hands the pages to ImagePagerAdapter and the dots to
 * DotPageChangeListener, so it needs initView to have filled both lists first. The page list and
 * the dot list share their index, and the listener relies on that to mark the dot of the selected
 * page.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.ResIds;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：投资者教育
 *
 */
public class EducationActivity extends BaseActivity {

    private TextView tvBack;
    private TextView tvTitle;
    private LinearLayout videoContainer;//视频的父容器
    private ViewPager viewPager;
    private LinearLayout dotsContainer;//点
    /**
     * Filled in step with dots, so index i of each list belongs to the same image.
     */
    private List<View> pages = new ArrayList<View>();
    private List<ImageView> dots = new ArrayList<ImageView>();

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_education);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        tvBack = (TextView) findViewById(R.id.tv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        videoContainer = (LinearLayout) findViewById(R.id.view_video);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        dotsContainer = (LinearLayout) findViewById(R.id.ll_dots);
        for (int i = 0; i < ResIds.levelIconIds.length; i++) {
            ImageView iv = new ImageView(context);
            ViewGroup.LayoutParams ivParam = new ViewGroup.LayoutParams(-1, -1);
            iv.setLayoutParams(ivParam);
            // Page padding is converted from dp, while the dot padding further down is 15 raw
            // pixels, so only the page padding keeps its size across screen densities.
            int padding = DensityUtils.dp2px(context, 10.0F);
            iv.setPadding(padding, padding, padding, padding);
            iv.setImageResource(ResIds.levelIconIds[i]);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            pages.add(iv);

            ImageView dotImg = new ImageView(context);
            // The first dot starts selected to match the ViewPager's initial page 0, since
            // onPageSelected is not called for that page.
            if (i == 0) {
                dotImg.setImageResource(R.drawable.dot_select);
            } else {
                dotImg.setImageResource(R.drawable.dot_normal);
            }
            // Left padding only, which leaves space between neighbouring dots in the horizontal
            // container.
            dotImg.setPadding(15, 0, 0, 0);
            dots.add(dotImg);
            dotsContainer.addView(dotImg);
        }
    }

    @Override
    protected void initLogic() {
        tvTitle.setText("投资者教育");
        videoContainer.setBackgroundResource(android.R.color.white);
    }

    @Override
    protected void initListeners() {
        // Both objects receive the lists filled in initView, so this must run after initView.
        viewPager.setAdapter(new ImagePagerAdapter(pages));
        viewPager.addOnPageChangeListener(new DotPageChangeListener(dots));

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void processMessage(Message msg) {

    }


    /**
     * Serves the pre-built page views. instantiateItem adds the view at a position to the
     * container and returns that same view as its key, which is why isViewFromObject can compare
     * by identity. destroyItem removes the view again, and a view must be removed before the pager
     * can add it back later, because a view has only one parent.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private List<View> pages;

        private ImagePagerAdapter(List<View> pages) {
            this.pages = pages;
        }


        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    private class DotPageChangeListener implements ViewPager.OnPageChangeListener {
        private List<ImageView> dots;

        private DotPageChangeListener(List<ImageView> dots) {
            this.dots = dots;
        }

        @Override
        public void onPageScrollStateChanged(int position) {


        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            // Marks only the dot at the selected position; with three dots and position 2, dots 0
            // and 1 are set to normal and dot 2 to selected.
            for (int i = 0; i < dots.size(); i++) {
                if (i == position) {
                    dots.get(position).setImageResource(R.drawable.dot_select);
                } else {
                    dots.get(i).setImageResource(R.drawable.dot_normal);
                }

            }
        }
    }
}
