/*
 * Lists saved trading accounts in two expandable lists, one for options (QQ) and one for stock
 * (GP), and returns the chosen fund account id to the calling screen. The caller's
 * from_which_page_account code decides which sections show and whether taps are honoured. Lists
 * are rebuilt in onResume from preference keys QQ_Account<n> and GP_Account<n>, with counts taken
 * from app and saved back in onDestroy. Picking an account or an add button finishes with result
 * 577 and an id extra; logout buttons close the session and rebuild the list; back finishes with
 * 578.
 */
package com.sellalia.main.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.CustomExpandableListView;
import com.sellalia.common.adapter.ShareholderExpandableAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * description:账户管理页面(添加账户、选择账户、登录账户、删除账户)
 */
public class AccountManageActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "AccountManageActivity";
    private TextView titleView, backView, addGpButton, deleteGpButton, addQqButton, deleteQqButton;
    private CustomExpandableListView accountListView, gpListView;
    private LinearLayout qqLayout, gpLayout, qqBlockLayout, gpBlockLayout;
    /**
     * Preference keys of the accounts found during the last reload, in scan order.
     */
    private List<String> qqLoginKeys, gpLoginKeys;

    /**
     * Parallel lists: accounts[i] is a group and accountNames[i] holds the names of its items.
     * addAccount appends to both together, so the indices stay aligned for the adapters.
     */
    private List<GroupInfo> qqAccounts, gpAccounts;
    private List<List<String>> qqAccountNames, gpAccountNames;
    public Gson gson = new Gson();
    public SpUtils accountUtils;
    /**
     * Scratch holder overwritten at each load step; it keeps the last account read.
     */
    GroupInfo currentAccount = new GroupInfo();
    private ProgressDialog progressDialog = null;
    private int fromPage = -1;
    ShareholderExpandableAdapter  qqAdapter;
    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_account_manage);
    }

    @Override
    protected void initView() {
        // Copies the current fund account ids and the stored account counts into app; the counts
        // bound the key range the loaders scan.
        app.QQZJZH = app.qqAccountInfo.basicInfo.accountId;
        app.GPZJZH = app.gpAccountInfo.basicInfo.accountId;
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        // The caller page code controls which sections are shown in initSections and whether
        // groups can be clicked (11 blocks them).
        fromPage = getIntent().getIntExtra("from_which_page_account", -1);

        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        accountListView = (CustomExpandableListView) findViewById(R.id.elv);
        addGpButton = (TextView) findViewById(R.id.tv_account_add);
        deleteGpButton = (TextView) findViewById(R.id.tv_account_delect);


        qqLayout = (LinearLayout) findViewById(R.id.layout_qq);
        gpLayout = (LinearLayout)findViewById(R.id.layout_gp);
        gpListView = (CustomExpandableListView)this.findViewById(R.id.elv_qq);
        addQqButton = (TextView) findViewById(R.id.tv_account_qq_add);
        deleteQqButton = (TextView) findViewById(R.id.tv_account_qq_delect);
        qqBlockLayout = (LinearLayout) findViewById(R.id.layout_qq_block);
        gpBlockLayout = (LinearLayout) findViewById(R.id.layout_gp_block);
        accountUtils = SpUtils.getInstance(this);
        initSections();
    }

    @Override
    protected void initLayout() {

    }

    /**
     * Sets section visibility from fromPage; unknown codes keep the
     * layout defaults.
     */
    private void initSections() {
        switch (fromPage) {
            case 14:
                qqBlockLayout.setVisibility(View.GONE);
                gpBlockLayout.setVisibility(View.VISIBLE);
                qqLayout.setVisibility(View.GONE);
                gpLayout.setVisibility(View.GONE);
                break;
            case 13:
                gpBlockLayout.setVisibility(View.GONE);
                qqBlockLayout.setVisibility(View.VISIBLE);
                qqLayout.setVisibility(View.GONE);
                gpLayout.setVisibility(View.GONE);
                break;
            case 0:
                qqLayout.setVisibility(View.VISIBLE);
                gpLayout.setVisibility(View.VISIBLE);
                break;
            case 11:
            case 1:
                qqLayout.setVisibility(View.GONE);
                gpLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    @Override
    protected void initLogic() {
        titleView.setText("账户选择");
        // The lists start empty here, and the loaders return early while they are still null.
        qqAccounts = new ArrayList<>();
        qqAccountNames = new ArrayList<>();
        gpAccounts = new ArrayList<>();
        gpAccountNames = new ArrayList<>();

    }

    /**
     * Rebuilds the GP list from stored keys GP_Account(COUNTGP+1) down to 0, newest first. It adds
     * to qqLoginKeys, which is created in loadQqAccounts, so that method must run before this one.
     */
    private void loadGpAccounts() {
        if(gpAccounts==null||gpAccountNames==null) {
            return;
        }
        gpAccounts.clear();
        gpAccountNames.clear();
        gpLoginKeys = new ArrayList<>();
        // With COUNTGP 2 this tries GP_Account3, 2, 1 and 0; missing keys are skipped, and the
        // scan order sets the group positions.
        for (int i = app.COUNTGP + 1; i >= 0; i--) {
            // AccountStore.load runs twice per key, once to test for the key and once to keep the
            // result.
            if (AccountStore.load(gson, this.accountUtils, "GP_Account" + i) != null) {
                currentAccount =  AccountStore.load(gson, this.accountUtils, "GP_Account" + i);
                qqLoginKeys.add("GP_Account" + i);
                if (currentAccount != null) {
                    List<String> tempNames = new ArrayList<>();
                    for (GroupItem item : currentAccount.items) {
                        tempNames.add(item.name);
                    }
                    addAccount(currentAccount, tempNames, false);
                }
            }
        }
        // The adapter gets isGpLogin and the mode value 1; while logged in, group 0 (the first
        // account found) is expanded.
        gpListView.setAdapter(new ShareholderExpandableAdapter(activity, gpAccounts, gpAccountNames, app.isGpLogin, 1));
        gpListView.setGroupIndicator(null);
        gpListView.setDivider(null);
        if (app.isGpLogin) {
            gpListView.expandGroup(0);
        }
        gpListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning true consumes every tap, so groups never expand or collapse by touch;
                // code 11 also skips selection.
                if (fromPage == 11) {
                    return true;
                }
                // With a zero count, taps do nothing. When isGpLogin is set, group 0 is treated as
                // the logged-in account; any other group returns its name to the caller.
                if (app.COUNTGP != 0) {
                    if (groupPosition == 0) {
                        if (app.isGpLogin) {
                            showToast("该账号已登陆");
                        } else {
                            returnGpAccount(gpAccounts.get(groupPosition).name);
                        }
                    } else {
                        returnGpAccount(gpAccounts.get(groupPosition).name);
                    }

                }
                return true;
            }
        });
    }

    public void loadQqAccounts() {
        if(qqAccounts==null||qqAccountNames==null) {
            return;
        }
        qqAccounts.clear();
        qqAccountNames.clear();
        qqLoginKeys = new ArrayList<>();
        // Same scan as the GP loader, over QQ_Account keys and bounded by COUNTQQ+1.
        for (int i = app.COUNTQQ + 1; i >= 0; i--) {
            if (AccountStore.load(gson, this.accountUtils, "QQ_Account" + i) != null) {
                currentAccount =  AccountStore.load(gson, this.accountUtils, "QQ_Account" + i);
                qqLoginKeys.add("QQ_Account" + i);
                if (currentAccount != null) {
                    List<String> tempNames = new ArrayList<>();
                    for (GroupItem item : currentAccount.items) {
                        tempNames.add(item.name);
                    }
                    addAccount(currentAccount, tempNames, true);
                }
            }
        }
        // Mode value 0 and isTradeLogin give QQ behaviour in the shared adapter.
        qqAdapter = new ShareholderExpandableAdapter(activity,
                qqAccounts, qqAccountNames, app.isTradeLogin, 0);    //qq
        accountListView.setAdapter(qqAdapter);
        accountListView.setGroupIndicator(null);
        accountListView.setDivider(null);
        if (app.isTradeLogin) {
            accountListView.expandGroup(0);
        }

        accountListView
                .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v,
                                                int groupPosition, long id) {
                        // Same tap rules as the GP list, using COUNTQQ and isTradeLogin.
                        if (fromPage == 11) {
                            return true;
                        }
                        if (app.COUNTQQ != 0) {
                            if (groupPosition == 0) {
                                if (app.isTradeLogin) {
                                    showToast("该账号已登陆");
                                } else {
                                    returnQqAccount(qqAccounts.get(groupPosition).name);
                                }
                            } else {
                                returnQqAccount(qqAccounts.get(groupPosition).name);
                            }

                        }
                        return true;
                    }
                });
    }

    private void addAccount(GroupInfo groupInfo, List<String> accountNames, boolean isQQ) {
        boolean add = true;
        // With code 11, only the group whose name equals the current fund account of its kind
        // (options for the QQ list, stock for the GP list) is kept.
        if (fromPage == 11) {
            if (!groupInfo.name.equals((isQQ ? app.qqAccountInfo : app.gpAccountInfo).basicInfo.accountId)) {
                add = false;
            }
        }
        // Without code 11, every loaded account is kept.
        if (add) {
            if (isQQ) {
                qqAccounts.add(groupInfo);
                qqAccountNames.add(accountNames);
            } else {
                gpAccounts.add(groupInfo);
                gpAccountNames.add(accountNames);
            }

        }
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        addGpButton.setOnClickListener(this);
        deleteGpButton.setOnClickListener(this);
        addQqButton.setOnClickListener(this);
        deleteQqButton.setOnClickListener(this);
    }

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The counts are written back so that the next initView reads the same values.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Order matters: loadQqAccounts creates qqLoginKeys before loadGpAccounts uses it.
        loadQqAccounts();
        loadGpAccounts();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                // Returns 578 with no data, the same code the back key uses.
                setResult(578);
                finish();
                break;
            case R.id.tv_account_add:
                // tv_account_add finishes with an empty QQ id, while tv_account_qq_add finishes
                // with an empty GP id.
                returnQqAccount("");
                break;
            case R.id.tv_account_delect:
                logoutQq();
                // The login time is set to "0" after the logout attempt, whether or not a session
                // was active.
                app.spUtils.putString("login_time_qq","0");
                break;
            case R.id.tv_account_qq_add:
                returnGpAccount("");
                break;
            case R.id.tv_account_qq_delect:
                logoutGp();
                app.spUtils.putString("login_time_gp","0");
                break;
            default:
                break;
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled here; repeats fall through to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                (event.getRepeatCount() == 0)) {
            setResult(578);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void logoutGp() {
        // Logout clears the flag before closing the session, then reloads, so the adapter is
        // rebuilt with no expanded group.
        if (app.isGpLogin) {
            app.isGpLogin = false;
            app.mTradegpNet.closeSession();
            gpAccounts.clear();
            gpAccountNames.clear();
            loadGpAccounts();
        } else {
            showToast("当前没有账号在登陆状态");
        }

    }

    private void logoutQq() {
        if (app.isTradeLogin) {
            app.isTradeLogin = false;
            app.mTradeqqNet.closeSession();
            qqAccounts.clear();
            qqAccountNames.clear();
            loadQqAccounts();
        } else {
            showToast("当前没有账号在登陆状态");
        }

    }



    /**
     * Both return methods end with result 577 and from_which_page 3, and differ only in the extra
     * key, which is account_gp_zjzh here.
     */
    private void returnGpAccount(String GPZJZH) {
        Intent intent = new Intent();
        intent.putExtra("from_which_page", 3);
        intent.putExtra("account_gp_zjzh", GPZJZH);
        setResult(577, intent);
        finish();
    }

    /**
     * account_qq_zjzh carries the id; an empty string comes from the add button.
     */
    private void returnQqAccount(String QQZJZH) {
        Intent intent = new Intent();
        intent.putExtra("from_which_page", 3);
        intent.putExtra("account_qq_zjzh", QQZJZH);
        setResult(577, intent);
        finish();
    }
}
