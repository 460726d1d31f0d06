/*
 * Hosts a three-tab screen: a ViewPager whose pages are a PageFragment, a BankTransferFragment and
 * a MoneyInfoFragment, in that order, tied to a TabLayout titled from tabTitles. The fragments are
 * exposed through public listener fields. setTransferInfo records the selected bank bean, and
 * refreshFragment pushes it to the PageFragment whenever that tab is chosen. initLogic loads the
 * trade config, collects field keys from its f_303 section and shows a loading message.
 * buildPasswordHints turns two password-mode flags into prompt strings.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.BankTransferBean;
import com.sellalia.options.fragment.BankTransferFragment;
import com.sellalia.options.fragment.MoneyInfoFragment;
import com.sellalia.options.fragment.PageFragment;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseTransferActivity extends BaseActivity {

    private static final String TAG = BaseTransferActivity.class.getSimpleName();
    protected TextView titleView;
    protected TabLayout tabLayout;
    protected ViewPager viewPager;

    /**
     * getPageTitle indexes this array by pager position, and the loop in initView builds one
     * fragment per entry, so both stay the same length.
     */
    protected String[] tabTitles = {"转入", "转出", "查询"};

    protected List<Fragment> fragments = new ArrayList<>();

    /**
     * Filled by loadF303Keys with one int per configured f_303 entry.
     */
    private List<Integer> fileKeys = new ArrayList<>();

    public List<BankTransferBean> transferList = new ArrayList<>();//银行数据实体类集合
    /**
     * currentInfo and the three fields below are only assigned together, in setTransferInfo.
     */
    protected BankTransferBean currentInfo;
    protected int transferStatus;
    protected String bankNo;
    protected String accountNo;
    /**
     * Typed as the listener but cast to Fragment when added, so the PageFragment instance serves
     * both roles.
     */
    public TransferInfoListener pageFragment;
    public PasswordListener passwordListener;
    public TransferInfoListener transferListener;
    protected IniFile tradeCfg = null;


    public interface PasswordListener {
        void onPasswordInput(String pw);
    }

    public interface TransferInfoListener {
        void onTransferInfo(BankTransferBean currentInfo);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_base_transfer);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {

        //返回键监听
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseTransferActivity.this.finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // The list is only filled while empty, so a second call to initView on the same instance
        // adds no duplicate pages.
        if (fragments.size() <= 0) {
            for (int i = 0; i < tabTitles.length; i++) {
                if (i == 0) {
                    pageFragment = PageFragment.newInstance(i);
                    fragments.add((Fragment) pageFragment);
                } else if (i == 1) {
                    BankTransferFragment bankFragment = BankTransferFragment.newInstance(i);
                    // The same BankTransferFragment instance is both the password and the
                    // transfer-info listener.
                    passwordListener = bankFragment;
                    transferListener = bankFragment;
                    fragments.add(bankFragment);
                } else {
                    fragments.add(MoneyInfoFragment.newInstance(1));
                }
            }
        }
        // initView depends on initData having set the layout first; otherwise these lookups find
        // nothing.
        viewPager.setAdapter(new TransferPagerAdapter(getSupportFragmentManager()));

        // Tabs are created from the adapter's getPageTitle, so their titles come from tabTitles.
        tabLayout.setupWithViewPager(viewPager);
    
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Moves the pager to the tapped tab's index, then refreshes that page. Only index
                // 0 holds a PageFragment, so only it gets data pushed.
                int index = tab.getPosition();
                viewPager.setCurrentItem(index);
                refreshFragment(index);
                Log.d(TAG, "onTabSelected: " + tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabUnselected: " + tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabReselected: " + tab.getPosition());
            }
        });
    }

    /**
     * Acts only when the page at index is a PageFragment. It first calls showBankName, then passes
     * currentInfo only if setTransferInfo has stored one. Example: choosing tab 0 before any bank
     * is set calls showBankName and returns, while tab 1 or 2 does nothing. Any exception,
     * including an index out of range, is printed rather than thrown.
     */
    protected void refreshFragment(int index) {
        try {
            if (fragments.get(index) instanceof PageFragment) {
                ((PageFragment) fragments.get(index)).showBankName();
                if (currentInfo == null) {
                    return;
                }
                ((PageFragment) fragments.get(index)).onTransferInfo(currentInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at most two hints. A bankPasswd of 1 or 2 adds one prompt, a fundPasswd of 1 or 2
     * adds one more, and other values add nothing. Both equal to 3 adds a single separate message.
     * Example: (2, 1) gives two hints, (3, 3) gives one, and (0, 0) gives an empty list.
     */
    public List<String> buildPasswordHints(int bankPasswd, int fundPasswd) {
        List<String> hints = new ArrayList<>();
        switch (bankPasswd) {
            case 1:
                hints.add("请输入银行查询密码");
                break;
            case 2:
                hints.add("请输入银行资金密码");
                break;
            default:
                break;
        }
        switch (fundPasswd) {
            case 1:
                hints.add("请输入资金密码");
                break;
            case 2:
                hints.add("请输入交易密码");
                break;
            default:
                break;
        }
        if (bankPasswd == 3 && fundPasswd == 3) {
            hints.add("不能查询");
        }
        Logger.debug("yhbz==" + bankPasswd + "qsbz==" + fundPasswd);
        return hints;
    }

    /**
     * Serves the prebuilt fragments list, so the pager never creates pages itself.
     */
    private class TransferPagerAdapter extends FragmentPagerAdapter {

        public TransferPagerAdapter(FragmentManager fm) {
            super(fm);
        }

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
            return tabTitles[position];
        }
    }

    @Override
    protected void initLogic() {
        // The trade config is loaded before loadF303Keys reads the f_303 section from it.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        loadF303Keys();
        showLoading("请求数据,请稍后...");
    }

    /*
    * 设置当前银行数据
    * */
    public void setTransferInfo(BankTransferBean mInfo) {
        // A null bean is ignored, so the previously stored bank stays current.
        if (mInfo == null) {
            return;
        }
        currentInfo = mInfo;
        // The mapping is bankCode to accountNo, currency to transferStatus, and bankAccount to
        // bankNo.
        accountNo = mInfo.bankCode;
        transferStatus = mInfo.currency;
        bankNo = mInfo.bankAccount;
    }

    /**
     * 读取所有银行配置的字段键
     */
    private void loadF303Keys() {
        // Repeats the null guard so this method also works if it is called before initLogic has
        // loaded the config.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // The entry count comes from key "cn" with a default of 0, in which case the loop is
        // skipped. Example: cn=2 reads c1 and c2 and appends two keys.
        int count = tradeCfg.getInt("f_303", "cn", 0);
        for (int i = 0; i < count; i++) {
            String itemValue = tradeCfg.getString("f_303", "c" + (i + 1), "");
            QuoteUtils.getField(itemValue, 1, ',');
            // Takes comma field 3 of the entry, then parses colon field 1 of that as the int key.
            String fileKeyValue = QuoteUtils.getField(itemValue, 3, ',');
            int filedKey = QuoteUtils.getIntField(fileKeyValue, 1, ':');
            Logger.debug(TAG, "filedKey:" + filedKey);
            fileKeys.add(filedKey);
        }
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void processMessage(Message msg) {

    }
}
