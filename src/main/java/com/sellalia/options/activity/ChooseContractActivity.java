/*
 * Shows three pages in a ViewPager linked to a PagerSlidingTabStrip: ChooseMineContractFragment,
 * ChooseAllContractFragment and SearchFragment, with titles kept in a parallel list. initData
 * chooses between two layouts by broker id. The back view finishes with result code 988, so the
 * caller can tell this exit apart from any other.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.view.PagerSlidingTabStrip;
import com.sellalia.options.fragment.ChooseAllContractFragment;
import com.sellalia.options.fragment.ChooseMineContractFragment;
import com.sellalia.options.fragment.SearchFragment;

import java.util.ArrayList;
import java.util.List;

public class ChooseContractActivity extends BaseActivity {

    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;

    private List<Fragment> fragments = new ArrayList<>();
    private List<String> tabTitles = new ArrayList<>();
    @Override
    protected void initData(Bundle savedInstanceState) {
        // Broker id 61 selects the alternate layout. Both layouts must contain pager, tabs and
        // tv_back, because initView looks up all three regardless of which one is used.
        if (app.mConfigInfo.getBrokerId() == 61) {
            setContentView(R.layout.ql_activity_choose_contract1);
        } else {
            setContentView(R.layout.ql_activity_choose_contract);
        }
    }

    @Override
    protected void initView() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish() so the caller receives 988.
                setResult(988);
                finish();
            }
        });
    }

    @Override
    protected void initLogic() {
        // Fragments and titles are added in the same order. getPageTitle reads tabTitles by
        // position, so the two lists must stay the same length.
        fragments.add(ChooseMineContractFragment.newInstance());
        fragments.add(ChooseAllContractFragment.newInstance());
        fragments.add(SearchFragment.newInstance());

        tabTitles.add("自选");
        tabTitles.add("全部");
        tabTitles.add("  ");

        // The adapter reads from the fields, so the lists must be filled before the pager asks for
        // pages.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles.get(position);
            }
        });

        tabStrip.setViewPager(viewPager);
    }

    @Override
    protected void initLayout() {

    }
        
    @Override
    protected void initListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void processMessage(Message msg) {

    }
}
