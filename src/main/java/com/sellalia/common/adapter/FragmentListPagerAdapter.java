package com.sellalia.common.adapter;

import java.util.List;

/**
 * Pager adapter backed by a fixed list of fragments: b() is the page count and a(int) returns the
 * fragment at that page.
 */
public class FragmentListPagerAdapter extends android.support.v4.app.p {
    private List<android.support.v4.app.h> fragments;

    public FragmentListPagerAdapter(android.support.v4.app.l fm, List<android.support.v4.app.h> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public android.support.v4.app.h a(int position) {
        return fragments.get(position);
    }

    @Override
    public int a(Object object) {
        // Position handling is left to the superclass.
        return super.a(object);
    }
}
