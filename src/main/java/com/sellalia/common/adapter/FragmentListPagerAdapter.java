/*
 * Pages a ViewPager through a caller-supplied fragment list, one page per entry in list order. The
 * list is held by reference, not copied.
 */
package com.sellalia.common.adapter;

import java.util.List;

public class FragmentListPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private List<android.support.v4.app.Fragment> fragments;

    public FragmentListPagerAdapter(android.support.v4.app.FragmentManager fm, List<android.support.v4.app.Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // The inherited FragmentPagerAdapter result is POSITION_UNCHANGED, so existing pages are
        // kept on notifyDataSetChanged.
        return super.getItemPosition(object);
    }
}
