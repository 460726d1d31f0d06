/*
 * Shows a trading screen with a bottom row of tab buttons and a pager of four fragments, kept in
 * step with each other. initData sets the layout, initView finds the RadioGroup and ViewPager, and
 * initLogic then builds the fragments, tabs and pager in that order using those views. Tabs come
 * from the "trade" section of iniConfig. Each tab's view id is also its pager position, which lets
 * the two listeners map a checked tab to a page and a selected page back to a tab.
 */
package com.sellalia.options.qqtrade.activity;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lz.zs.R;
import com.sellalia.common.adapter.FragmentListPagerAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.options.qqtrade.fragment.BankYanTransferFragment;
import com.sellalia.options.qqtrade.fragment.ExerciseFragment;
import com.sellalia.options.qqtrade.fragment.LockUnlockFragment;
import com.sellalia.options.qqtrade.fragment.OrderQqFragment;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public class TradeQqActivity extends BaseActivity {
    private RadioGroup tabGroup;
    private ViewPager viewPager;
    /**
     * Pager pages in display order, filled once by initFragments and passed as-is to the adapter
     * in initViewPager.
     */
    private List<Fragment> fragments = new ArrayList();
    private RadioGroup.OnCheckedChangeListener tabCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Each tab's id is set to its loop index in initTabs, so the checked id is used
            // directly as the page position.
            TradeQqActivity.this.viewPager.setCurrentItem(checkedId);
        }
    };
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Page position is looked up as a tab id, which matches the tab's loop index even
            // when menu entries were skipped.
            View radioButton = TradeQqActivity.this.tabGroup.findViewById(position);
            if (radioButton instanceof RadioButton) {
                ((RadioButton) radioButton).setChecked(true);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The layout must be set here so the findViewById calls in initView can find the tab group
        // and pager.
        setContentView(R.layout.ql_activity_trade_qq);
    }

    @Override
    protected void initView() {
        this.tabGroup = (RadioGroup) findViewById(R.id.rg_btm);
        this.viewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    @Override
    protected void initLogic() {
        // Fragments must exist before initViewPager passes the list to the adapter, so this call
        // comes first.
        initFragments();
        initTabs();
        initViewPager();
    }

    private void initTabs() {
        ColorStateList color = getBaseContext().getResources().getColorStateList(R.color.btmbar_text_selector);
        RadioButton btmBtn;
        // Number of configured menu entries; with the default 0 the loop is skipped and no tab is
        // created.
        int i = this.iniConfig.getInt("trade", "num", 0);
        for (int j = 0; j < i; j++) {
            String menu = this.iniConfig.getString("trade", "menu" + (j + 1), "");
            // An empty entry is skipped but j still advances, so ids stay equal to the config
            // index; with menu1 and menu3 set and menu2 empty, the tabs get ids 0 and 2.
            if (menu.length() > 0) {
                String btmTitle = QuoteUtils.getField(menu, 1, ',');
                // the second field is parsed but not used
                QuoteUtils.getIntField(menu, 2, ',');
                btmBtn = new RadioButton(this);
                btmBtn.setId(j);
                btmBtn.setButtonDrawable(android.R.color.transparent);
                btmBtn.setCompoundDrawablePadding(5);
                // 17 is Gravity.CENTER.
                btmBtn.setGravity(17);
                btmBtn.setText(btmTitle);
                btmBtn.setTextColor(color);
                btmBtn.setBackgroundResource(R.drawable.btmbar_bg_selector);
                btmBtn.setPadding(0, 15, 0, 10);
                // The screen width is divided by the configured count, empty entries included, so
                // three entries with one empty give two tabs each a third wide; -2 is WRAP_CONTENT
                // for the height.
                this.tabGroup.addView(btmBtn, this.screenWidth / i, -2);
            }
        }
        // The listener is attached before the first tab is checked, so that first check also moves
        // the pager through onCheckedChanged.
        this.tabGroup.setOnCheckedChangeListener(this.tabCheckListener);
        View radioButton = this.tabGroup.getChildAt(0);
        // The instanceof test also covers an empty group, where getChildAt returns null.
        if (radioButton instanceof RadioButton) {
            ((RadioButton) radioButton).setChecked(true);
        }
    }

    private void initFragments() {
        OrderQqFragment orderStockFragment = new OrderQqFragment();
        BankYanTransferFragment yanTransferFragment = new BankYanTransferFragment();
        LockUnlockFragment lockUnlockFragment = new LockUnlockFragment();
        ExerciseFragment exerciseFragment = new ExerciseFragment();
        this.fragments.add(orderStockFragment);
        this.fragments.add(yanTransferFragment);
        this.fragments.add(lockUnlockFragment);
        this.fragments.add(exerciseFragment);
    }

    private void initViewPager() {
        // With four pages, keeping three pages on each side retains every fragment whichever page
        // is current.
        this.viewPager.setOffscreenPageLimit(3);
        this.viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), this.fragments));
        this.viewPager.addOnPageChangeListener(this.pageChangeListener);
    }

    @Override
    public void processMessage(Message msg) {
    }
}
