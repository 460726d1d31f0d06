/*
 * Hosts two child trade screens, options and stock, behind a pair of tabs, showing one at a time
 * inside fl_content. selectedTab and lastTab index both tabViews and fragmentList. switchTab hides
 * the child at lastTab, adds the selected child on first use, shows it and then sets lastTab equal
 * to selectedTab, so it acts only after selectedTab has changed or lastTab has been forced to
 * differ. A tab tap switches only when that side's login is done; otherwise it starts a login
 * screen for a result, and onActivityResult switches tabs by result code.
 */
package com.sellalia.main.fragment;

import android.content.Intent;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.fragment.TradeOptionsFragment;
import com.sellalia.stock.fragment.TradeStockFragment;
import com.sellalia.utils.IniFile;

import java.util.ArrayList;
import java.util.List;

public class TradeFragment extends BaseFragment {
    public int selectedTab = 0; // 0 期权 1股票
    /**
     * Tab shown before the last switch; switchTab does nothing while this equals selectedTab.
     */
    public int lastTab = 0;
    private TextView[] tabViews;

    private List<Fragment> fragmentList;
    private TradeOptionsFragment optionsFragment = null;
    private TradeStockFragment stockFragment = null;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_trade;
    }

    @Override
    public void initViews() {
        TextView back = (TextView) rootView.findViewById(R.id.tv_back);
        if (app.getIsOpenSdk() || (getActivity() instanceof TradeActivity)) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
        } else {
            back.setVisibility(View.GONE);
        }

        // tabViews is filled only here, so switchTab's null check makes it a no-op until initViews
        // has run.
        tabViews = new TextView[2];
        tabViews[0] = (TextView) rootView.findViewById(R.id.tv_options);
        tabViews[0].setOnClickListener(tabClickListener);
        tabViews[1] = (TextView) rootView.findViewById(R.id.tv_stock);
        tabViews[1].setOnClickListener(tabClickListener);
        IniFile miniFile = app.getMIniFile();
        // When HaveStock/isHave is 1, the stock tab and its separator are hidden, leaving options
        // as the only visible tab.
        if (miniFile.getInt("HaveStock", "isHave", 0) == 1){
            rootView.findViewById(R.id.iv_separate).setVisibility(View.GONE);
            tabViews[1].setVisibility(View.GONE);
        }

        View refresh = rootView.findViewById(R.id.iv_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh reloads only the visible child, and only when that side is logged in;
                // otherwise the tap does nothing.
                if (selectedTab == 0 && optionsFragment != null) {
                    if (app.isTradeLogin) {
                        optionsFragment.queryAccountInfo(true);
                    }
                } else if (selectedTab == 1 && stockFragment != null) {
                    if (app.isGpLogin) {
                        stockFragment.queryHoldings(true);
                    }
                }
            }
        });
    }

    @Override
    public void initData() {
        fragmentList = new ArrayList<Fragment>();
        optionsFragment = new TradeOptionsFragment();
        fragmentList.add(optionsFragment); // 期权
        stockFragment = new TradeStockFragment();
        fragmentList.add(stockFragment); // 股票
        // Sets lastTab to the opposite of selectedTab, so that switchTab passes its lastTab !=
        // selectedTab guard on the first call.
        lastTab = selectedTab == 0 ? 1 : 0;// 初始化lastTab 
        switchTab(); // 切换为fragment容器
    }

    /**
     * Both fields are public, so a caller can set selectedTab and then call this. Each child is
     * added to the child fragment manager once and is only hidden or shown afterwards, so it is
     * not recreated on tab changes. commitAllowingStateLoss lets the commit go through even after
     * the host has saved its state.
     */
    public void switchTab() {
        if (tabViews != null && lastTab != selectedTab) {
            tabViews[selectedTab].setSelected(true);
            tabViews[selectedTab].setTextSize(20);
            tabViews[lastTab].setSelected(false);
            tabViews[lastTab].setTextSize(16);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.hide(fragmentList.get(lastTab));
            if (!fragmentList.get(selectedTab).isAdded()) {
                transaction.add(R.id.fl_content, fragmentList.get(selectedTab));
            }
            transaction.show(fragmentList.get(selectedTab)).commitAllowingStateLoss();
            lastTab = selectedTab;
        }
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Tapping a tab whose login is missing starts the login screen with request code 1
                // and returns before switchTab, so the current tab stays selected.
                case R.id.tv_options:
                    if (!app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 12);
                        startActivityForResult(intent, 1);
                        return;
                    }
                    selectedTab = 0;
                    break;
                case R.id.tv_stock:
                    if (!app.isGpLogin) {
                        Intent intent = new Intent(getActivity(), LoginForGPActivity.class);
                        intent.putExtra("from_which_page", 10);
                        startActivityForResult(intent, 1);
                        return;
                    }
                    selectedTab = 1;
                    break;
            }
            switchTab();
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 988 selects the stock tab and 986 the options tab; any other result leaves
        // the tab unchanged. requestCode is not checked.
        if (resultCode == 988) {
            selectedTab = 1;
            switchTab();
        } else if (resultCode == 986) {
            selectedTab = 0;
            switchTab();
        }
    }

    @Override
    public void processMessage(Message msg) {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Returns early until initData has built the two-child list.
        if (fragmentList == null || fragmentList.size() != 2) {
            return;
        }
        if (hidden) {
            // Each child is hidden in its own transaction. An exception from a commit ends the
            // method, leaving any later children as they were.
            for (Fragment fragment : fragmentList) {
                try {
                    getChildFragmentManager().beginTransaction().hide(fragment).commit();
                } catch (Exception e) {
                    return;
                }
            }
        } else {
            // Coming back into view forces lastTab to differ so that switchTab shows the
            // selected child again.
            lastTab = selectedTab == 0 ? 1 : 0;// 初始化lastTab 
            switchTab(); // 切换为fragment容器
        }
    }
}
