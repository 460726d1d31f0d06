/*
 * Builds and refreshes the stock trading home screen: while the stock login is active, it reloads
 * the trade config and turns the section tra_股票首页菜单 into tappable menu rows. It also uses the
 * section tra_首页 to label four account figures and to choose which queries to send. Queries go
 * over the shared stock trade connection (app.mTradegpNet) with this fragment's handler attached,
 * so replies arrive in processMessage. A what 100 / arg1 2 reply fills the figures and rebuilds
 * the positions list, and an arg1 152 reply carries a token for the risk test web page. While
 * resumed, a 3 second loop re-sends the fund query, and the remaining buttons open other screens
 * or end the stock session.
 */
package com.sellalia.stock.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.AccountEntry;
import com.sellalia.common.bean.RecordEntry;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.reconnect.GpReconnectTask;
import com.sellalia.login.GpReloginManager;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.OptElectronicSignatureAgreementActivity;
import com.sellalia.main.activity.SdxWebViewActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.main.fragment.TradeFragment;
import com.sellalia.options.activity.GPTransferActivity;
import com.sellalia.options.activity.ModfiyPwdActivity;
import com.sellalia.options.activity.MoneyDetailActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.stock.activity.StockOpenActivity;
import com.sellalia.stock.activity.StockQueryActivity;
import com.sellalia.stock.activity.StockWithdrawActivity;
import com.sellalia.ui.anxin.sdx.AnXinAgencyActivity;
import com.sellalia.ui.lianxun.sdx.LianXunAccountInfoActivity;
import com.sellalia.utils.Base64Utils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.SignUtils;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 股票操作界面
 */

public class TradeStockFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Tag passed to every Logger and Log call here except the polling loop's.
     */
    private static final String TAG = "TradeStockFragment";

    private ImageView ivIcon;
    private TextView tvCustomer;
    private TextView tvKhh;
    private TextView tvAccount;
    private TextView tvTotalAsset, tvMarketValue, tvAvailable, tvProfitLoss;
    private TextView tvTradeBuy, tvTradeSell;
    private Button btnStockOut;
    private TextView tvPosition, tvWithdraw, tvQuery;
    private LinearLayout llContent;
    private LinearLayout llZjxq;

    /**
     * The four summary label views, in the order that config entries c1..c4 of section tra_首页 name
     * them; fieldKeys is the parallel list of record field numbers, appended by loadTradeConfig
     * and read by position in updateAccountInfo.
     */
    private List<TextView> labelViews = new ArrayList<TextView>();
    private List<Integer> fieldKeys = new ArrayList<Integer>();
    /**
     * Record field numbers from section tra_股票持仓资金, appended by loadPositionFields and read by
     * position 0..5 in updatePositionList.
     */
    private List<Integer> positionFieldKeys = new ArrayList<Integer>();
    /**
     * One StockItem per record of the last arg1 2 reply; the position button passes at most the
     * first three to StockOpenActivity.
     */
    private List<StockItem> positions = new ArrayList<StockItem>();
    private StockItem currentPosition;

    /**
     * Parallel lists rebuilt by each loadTradeConfig call: entry i holds field 1 and field 3 of
     * config entry c(i+1); showMenu turns the names into rows.
     */
    private ArrayList<String> menuNames;
    private ArrayList<String> menuValues;
    /**
     * Cached trade config; refreshAccount sets it to null so the next loader fetches it again from
     * app.getTradeCfg().
     */
    private IniFile tradeConfig;

    /**
     * Used only for the polling runnable, kept apart from the handler that receives connection
     * replies, so removeCallbacks in onPause touches nothing else.
     */
    private Handler refreshHandler = new Handler();
    /**
     * Fund polling loop. Each run sends a quiet fund query with no loading dialog and schedules
     * the next run 3 seconds later. The loop stops only when the callback is removed from
     * refreshHandler.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("123", "111");
            queryFund(false);
            refreshHandler.postDelayed(this, 3000);
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_trade_stock;
    }

    @Override
    public void initData() {
        // Under the main screen (no BaseActivity) initBase makes no handler; it is made here, before
        // the requests that hand it to the stock trade connection.
        if (handler == null) initHandler();
    }

    /**
     * Finds the views and registers this fragment as click listener on the tappable ones; menu
     * rows get their own listeners in showMenu, not here.
     */
    @Override
    public void initViews() {
        ivIcon = rootView.findViewById(R.id.iv_icon);
        tvCustomer = rootView.findViewById(R.id.tv_customer);
        tvKhh = rootView.findViewById(R.id.tv_khh);
        tvCustomer = rootView.findViewById(R.id.tv_customer);
        tvAccount = rootView.findViewById(R.id.tv_account);
        tvAccount.setOnClickListener(this);

        TextView label, label2, label3, label4;
        // Added in this order so that config entry c1 names label, c2 label2, and so on.
        label = rootView.findViewById(R.id.tv_label);
        label2 = rootView.findViewById(R.id.tv_label2);
        label3 = rootView.findViewById(R.id.tv_label3);
        label4 = rootView.findViewById(R.id.tv_label4);
        labelViews.add(label);
        labelViews.add(label2);
        labelViews.add(label3);
        labelViews.add(label4);

        tvTotalAsset = rootView.findViewById(R.id.tv_zzc);
        tvMarketValue = rootView.findViewById(R.id.tv_zsz);
        tvAvailable = rootView.findViewById(R.id.tv_kequ);
        tvProfitLoss = rootView.findViewById(R.id.tv_fdyk);
        tvTradeBuy = rootView.findViewById(R.id.tv_trade_buy);
        tvTradeBuy.setOnClickListener(this);
        tvTradeSell = rootView.findViewById(R.id.tv_trade_sell);
        tvTradeSell.setOnClickListener(this);
        btnStockOut = rootView.findViewById(R.id.btn_stock_out);
        btnStockOut.setOnClickListener(this);
        tvPosition = rootView.findViewById(R.id.tv_position);
        tvPosition.setOnClickListener(this);
        tvWithdraw = rootView.findViewById(R.id.tv_chedan);
        tvWithdraw.setOnClickListener(this);
        tvQuery = rootView.findViewById(R.id.tv_query);
        tvQuery.setOnClickListener(this);

        llContent = rootView.findViewById(R.id.ll_content);
        llZjxq = rootView.findViewById(R.id.ll_zjxq);
        llZjxq.setOnClickListener(this);
    }
    // 加载首页菜单
    private void loadTradeConfig() {
        // Lazy load: stays null only until the first loader runs after refreshAccount clears it.
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        // Fresh lists each call so the menu shows only what the current config lists.
        menuNames = new ArrayList<String>();
        menuValues = new ArrayList<String>();
        // The key cn gives the entry count; each entry c1..cN is a comma-separated string whose
        // field 1 is the menu name and field 3 the value, as QuoteUtils.getField numbers them.
        // With cn 0 or missing, the lists stay empty.
        int menuCount = tradeConfig.getInt("tra_股票首页菜单", "cn", 0);
        for (int i = 0; i < menuCount; i++) {
            String key = "c" + (i + 1);
            String str = tradeConfig.getString("tra_股票首页菜单", key, "");
            String name = QuoteUtils.getField(str, 1, ',');
            String value = QuoteUtils.getField(str, 3, ',');
            menuNames.add(name);
            menuValues.add(value);
        }
        // 资金信息
        int fieldCount = tradeConfig.getInt("tra_首页", "cn", 0);
        for (int i = 0; i < fieldCount; i++) {
            String key = "c" + (i + 1);
            String str = tradeConfig.getString("tra_首页", key, "");
            String labelName = QuoteUtils.getField(str, 1, ',');
            labelViews.get(i).setText(labelName);
            int filedKey = QuoteUtils.getIntField(QuoteUtils.getField(str, 3, ','), 1, ':');
            Logger.debug(TAG, "filedKey:" + filedKey);
            fieldKeys.add(filedKey);
        }
        // Called after both lists are filled; showMenu reads only menuNames.
        showMenu();
    }
    // 显示首页菜单
    private void showMenu() {
        // With no menu entries, the rows already shown stay as they are.
        if (menuNames == null || menuNames.size() < 1) {
            return;
        }
        // Removes the old rows first so repeated refreshes do not stack duplicates.
        llContent.removeAllViews();
        int index = 0;
        View itemView;
        for (final String name : menuNames) {
            itemView = LayoutInflater.from(context).inflate(R.layout.ql_item_trade, null);
            // Row ids run 0..n-1 and match the index in menuNames; clicks go through
            // MenuClickListener on rl_item, not through this fragment's onClick.
            itemView.setId(index);
            // Only the last row hides its divider, so a single-row menu shows none.
            if (index == menuNames.size() - 1) {
                itemView.findViewById(R.id.divide).setVisibility(View.GONE);
            }
            TextView tvName = itemView.findViewById(R.id.tv_name);
            tvName.setText(name);
            itemView.findViewById(R.id.rl_item).setOnClickListener(new MenuClickListener(name));
            llContent.addView(itemView);
            index++;
        }
    }
    /**
     * Dispatches on substrings of the row name, tested in the order written; the first match wins,
     * and a name matching none of them does nothing.
     */
    class MenuClickListener implements View.OnClickListener {
        String menuName;

        public MenuClickListener(String menuName) {
            this.menuName = menuName;
        }

        @Override
        public void onClick(View view) {
            if (menuName.contains("银证转账")) {
                openBankTransfer();
            } else if (menuName.contains("修改交易密码")) {
                openChangeTradePwd();
            } else if (menuName.contains("修改口令密码")) {
                openChangeEntrustPwd();
            } else if (menuName.contains("修改资金密码")) {
                openChangeFundPwd();
            } else if (menuName.contains("风险等级对照表")) {
                openRiskTable();
            } else if (menuName.contains("投资者适当性评估")) {
                openSuitabilityAssessment();
            } else if (menuName.contains("电子签名约定书")) {
                openESignAgreement();
            } else if (menuName.contains("风险测评")) {
                openRiskTest();
            } else if (menuName.contains("账户基础信息")) {
                openAccountInfo();
            } else if (menuName.contains("待办事项")) {
                openPendingMatters();
            }
        }
    }
    // 打开银证转账
    private void openBankTransfer() {
        // BankTrans_Stock is passed as false.
        Intent intent = new Intent(getActivity(), GPTransferActivity.class);
        intent.putExtra("BankTrans_Stock", false);
        getActivity().startActivity(intent);
    }
    // 修改交易密码
    private void openChangeTradePwd() {
        // The three password screens share ModfiyPwdActivity and differ only in pwd_type: 1 here,
        // 4 for the 口令 password and 2 for the fund password.
        Intent intent = new Intent(getActivity(), ModfiyPwdActivity.class);
        intent.putExtra("modfiy_pwd", false);
        intent.putExtra("pwd_type", 1);
        getActivity().startActivity(intent);
    }
    // 修改口令密码
    private void openChangeEntrustPwd() {
        Intent intent = new Intent(getActivity(), ModfiyPwdActivity.class);
        intent.putExtra("modfiy_pwd", false);
        intent.putExtra("pwd_type", 4);
        getActivity().startActivity(intent);
    }
    // 修改资金密码
    private void openChangeFundPwd() {
        Intent intent = new Intent(getActivity(), ModfiyPwdActivity.class);
        intent.putExtra("modfiy_pwd", false);
        intent.putExtra("pwd_type", 2);
        getActivity().startActivity(intent);
    }
    // 风险等级对照表
    private void openRiskTable() {
        // Opens the in-app web view on the URL held in the string resource feng_xian_url.
        Intent intent = new Intent(getActivity(), SdxWebViewActivity.class);
        intent.putExtra("title", "风险等级对照表");
        intent.putExtra("ini_url", getString(R.string.feng_xian_url));
        startActivity(intent);
    }

    // 投资者适当性评估
    private void openSuitabilityAssessment() {
        // Any exception from building or starting the intent is caught and printed, so a tap
        // cannot crash the screen.
        try {
            Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putInt("from_where", 2);
            intent.putExtras(mBundle);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 电子签名约定书
    private void openESignAgreement() {
        try {
            Intent intent = new Intent(getActivity(), OptElectronicSignatureAgreementActivity.class);
            intent.putExtra("is_stock", true);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 风险测评
    private void openRiskTest() {
        // Three routes: configValue 78 opens the account's risk URL or questionnaire, broker id 13
        // first fetches a token and opens a web page when the reply comes, and every other case
        // opens the plain questionnaire.
        if (configValue == 78) {
            String path = app.gpAccountInfo.basicInfo.riskUrl;
            // An empty URL falls back to the built-in path, which leads to the questionnaire
            // branch below.
            if (TextUtils.isEmpty(path)) {
                path = "./QLSys/cyRisk.ql,1";
            }
            // The "http" test also covers every "https" URL; such a path is handed to whatever app
            // handles ACTION_VIEW for that URI.
            if (path.toLowerCase().startsWith("http") || path.toLowerCase().startsWith("https")) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(path);
                intent.setData(content_url);
                startActivity(intent);
            } else {
                String protical_index;
                try {
                    // Takes the first character after the first comma; the fallback
                    // "./QLSys/cyRisk.ql,1" gives "1". A path with no comma, or nothing after it,
                    // throws and is caught, which also yields "1".
                    protical_index = path.split(",")[1].substring(0, 1);
                    Log.d(TAG, "mutualInfoClick: " + protical_index);
                } catch (Exception e) {
                    protical_index = "1";
                }
                try {
                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("protical_index", protical_index);
                    mBundle.putInt("from_where", 2);
                    intent.putExtras(mBundle);
                    // Started for result with request code 1, unlike the other two branches.
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(app.mConfigInfo.getQsId() == 13) {
            // No screen opens yet; processMessage opens the risk page once the arg1 152 reply
            // arrives.
            sendTradeQqRequest("2");
        }else { // 普通
            try {
                Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putInt("from_where", 2);
                mBundle.putString("paper_title", "风险测评");
                intent.putExtras(mBundle);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 账户基础信息
    private void openAccountInfo() {
        Bundle mBundle = new Bundle();
        mBundle.putInt("from_where", 2);
        Intent intent = new Intent(getActivity(), LianXunAccountInfoActivity.class);
        intent.putExtras(mBundle);
        startActivity(intent);
    }
    // 待办事项
    private void openPendingMatters() {
        Intent intent = new Intent(getActivity(), AnXinAgencyActivity.class);
        intent.putExtra("from_where", "from_gp");
        intent.putExtra("token_flag", "1");
        intent.putExtra("title", getString(R.string.txt_sdx_dbsx));
        startActivity(intent);
    }
    /**
     * Shows the loading dialog, routes connection replies to this fragment's handler, then sends
     * the token request with the stored account id and trade password plus the select value;
     * processMessage handles the reply under arg1 152.
     */
    private void sendTradeQqRequest(String select) {
        showLoading(getString(R.string.loading));
        app.mTradegpNet.setHandler(handler);
        String acct = app.gpAccountInfo.basicInfo.accountId;
        String pws = app.gpAccountInfo.basicInfo.tradePassword;
        TradeRequests.requestToken(app.mTradegpNet, acct, pws, select);
    }
    @Override
    public void processMessage(Message message) {
        dismissLoading();
        if(message.what == 100) {
            Logger.debug(TAG, "what:" + message.what + " arg1:" + message.arg1);
            if(message.arg1 == 2) {
                dismissLoading();
                // Payloads of any other type are ignored and the figures keep their old values.
                if(message.obj instanceof RecordTable) {
                    RecordTable stockBean = (RecordTable) message.obj;
                    updateAccountInfo(stockBean);
                }
            } else if(message.arg1 == 152) {

                dismissLoading();
                String token = ((RecordTable2) message.obj).getString(1865);
                // The token and account id go into a JSON object, which is Base64 encoded and
                // signed. The result is passed as
                // "ENCRYTP_TOKEN=<base64>&VALIDATE_TOKEN=<signature>" to the web view, which loads
                // the broker's stock risk test URL.
                JSONObject json = new JSONObject();
                try {
                    json.put("accessToken", token);
                    json.put("acctCode", app.gpAccountInfo.basicInfo.accountId);
                    String base64Info = Base64Utils.encode(json.toString());
                    String validate_token = SignUtils.sign(base64Info);
                    String tokenValue = String.format(Locale.getDefault(), "ENCRYTP_TOKEN=%s&VALIDATE_TOKEN=%s", base64Info, validate_token);
                    Intent intent = new Intent(getActivity(), SdxWebViewActivity.class);
                    intent.putExtra("from_where", "from_gp");
                    intent.putExtra("title", getString(R.string.txt_rise_check));
                    intent.putExtra("TOKEN_VALUE", tokenValue);
                    intent.putExtra("ini_url", app.mConfigInfo.getStockRiskTestUrl());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
    // 更新账户信息
    private void updateAccountInfo(RecordTable stockBean) {
        // Skips work once the fragment is detached, since getResources() throws then.
        if (getActivity() == null)
            return;
        int index = 0;
        for (Integer key : fieldKeys) {
            String value = stockBean.getString(key);
            Logger.debug(TAG, "key:" + key + " value:" + value);
            if (index == 0) { // 总资产
                tvTotalAsset.setText(TextUtils.isEmpty(value) ? "" : value);
            } else if (index == 1) { // 浮动盈亏
                tvProfitLoss.setText(TextUtils.isEmpty(value) ? "0.0" : value);
                // Blue when the value is empty or contains '-', red otherwise: "-12.5" is blue and
                // "30" is red.
                int textColor = (TextUtils.isEmpty(value) || value.contains("-"))
                        ? getResources().getColor(R.color.text_blue) : getResources().getColor(R.color.text_red);
                tvProfitLoss.setTextColor(textColor);
            } else if (index == 2) { // 总市值
                tvMarketValue.setText(TextUtils.isEmpty(value) ? "" : value);
            } else if (index == 3) { // 可用
                // An empty value shows "0.00%", and the same blue/red rule as above applies.
                tvAvailable.setText(TextUtils.isEmpty(value) ? "0.00%" : value);
                int textColor = (TextUtils.isEmpty(value) || value.contains("-"))
                        ? getResources().getColor(R.color.text_blue) : getResources().getColor(R.color.text_red);
                tvAvailable.setTextColor(textColor);
            }
            index++;
        }
        updatePositionList(stockBean);
    }
    // 更新持仓列表
    private void updatePositionList(RecordTable contractBean) {
        if (getActivity() == null)
            return;
        // The keys must be loaded before the reads below use them.
        loadPositionFields();
        positions.clear();
        int recNum = contractBean.size();
        Logger.debug(TAG, "recNum:" + recNum);
        // positionFieldKeys must hold at least six keys, in the order total assets, floating
        // profit, market value, withdrawable, available, profit/loss (the currency accounts that
        // StockOpenActivity shows). With fewer keys, get() throws IndexOutOfBoundsException.
        for (int i = 0; i < recNum; i++) {
            // The return value is ignored; the six reads below pass no record index, so which
            // record they see depends on the table after this call.
            contractBean.getTailInt(i);
            currentPosition = new StockItem();
            currentPosition.totalAssets = contractBean.getString(positionFieldKeys.get(0));
            currentPosition.floatingProfit = contractBean.getString(positionFieldKeys.get(1));
            currentPosition.marketValue = contractBean.getString(positionFieldKeys.get(2));
            currentPosition.withdrawableFunds = contractBean.getString(positionFieldKeys.get(3));
            currentPosition.availableFunds = contractBean.getString(positionFieldKeys.get(4));
            currentPosition.profitLoss = contractBean.getString(positionFieldKeys.get(5));
            positions.add(currentPosition);
        }
    }
    // 加载持仓资金字段
    private void loadPositionFields() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        int fieldCount = tradeConfig.getInt("tra_股票持仓资金", "cn", 0);
        for (int i = 0; i < fieldCount; i++) {
            String key = "c" + (i + 1);
            String str = tradeConfig.getString("tra_股票持仓资金", key, "");
            int filedKey = QuoteUtils.getIntField(QuoteUtils.getField(str, 3, ','), 1, ':');
            Logger.debug(TAG, "filedKey:" + filedKey);
            positionFieldKeys.add(filedKey);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()){
            refreshAccount();
        }
        refreshHandler.postDelayed(refreshRunnable, 3000);
    }
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.tv_account: { // 切换账号
                intent = new Intent(getActivity(), AccountManageActivity.class);
                // from_which_page_account 11 tells the account screen which page opened it.
                intent.putExtra("from_which_page_account", 11);
                getActivity().startActivity(intent);
                break;
            }
            case R.id.tv_trade_buy: { // 买入股票
                saveHyInfo();
                // Buy and sell open the same trade screen, index 4, on its buy or sell tab
                // (app.isPurchase). app.isMarket is true for buy and false for sell.
                app.isPurchase = true;
                app.isMarket = true;
                intent = new Intent(getActivity(), SubMainActivity.class);
                intent.putExtra("sub_index", 4);
                getActivity().startActivity(intent);
                break;
            }
            case R.id.tv_trade_sell: { // 卖出股票
                saveHyInfo();
                app.isPurchase = false;
                app.isMarket = false;
                intent = new Intent(getActivity(), SubMainActivity.class);
                intent.putExtra("sub_index", 4);
                getActivity().startActivity(intent);
                break;
            }
            case R.id.btn_stock_out: { // 退出股票交易
                // Tears the session down first: clears the stock login flag, closes the
                // connection, unregisters relogin and stops the reconnect task. The UI moves only
                // after that.
                app.isGpLogin = false;
                app.mTradegpNet.closeSession(); //断开gp2
                GpReloginManager.getInstance().unregister();
                GpReconnectTask.getInstance().stop();
                // If the general trade login is not active either, the user leaves the stock
                // screen: the main screen selects tab 0 and TradeActivity finishes. Otherwise the
                // parent TradeFragment switches to tab 0.
                if (!app.isTradeLogin) {
                    if (getActivity() instanceof QLMainActivityNew) {
                        ((QLMainActivityNew) getActivity()).setSelectedTab(0);
                    } else if (getActivity() instanceof QLMainActivityNew) {
                        ((QLMainActivityNew)getActivity()).setSelectedTab(0);
                    } else if (getActivity() instanceof TradeActivity) {
                        getActivity().finish();
                    }
                    return;
                }
                if (getParentFragment() instanceof TradeFragment) {
                    ((TradeFragment) getParentFragment()).selectedTab = 0;
                    ((TradeFragment) getParentFragment()).switchTab();
                }
                break;
            }
            case R.id.tv_position: { // 持仓查询
                intent = new Intent(getActivity(), StockOpenActivity.class);
                Bundle d = new Bundle();
                // 选中某种持仓
                if (1 == positions.size()) {
                    d.putSerializable("TradeStock_Stock", positions.get(0));
                } else if (2 == positions.size()) {
                    d.putSerializable("TradeStock_Stock", positions.get(0));
                    d.putSerializable("TradeStock_Stock_US", positions.get(1));
                } else if (3 == positions.size()) {
                    d.putSerializable("TradeStock_Stock", positions.get(0));
                    d.putSerializable("TradeStock_Stock_US", positions.get(1));
                    d.putSerializable("TradeStock_Stock_HK", positions.get(2));
                }
                intent.putExtras(d);
                startActivity(intent);
                break;
            }
            case R.id.tv_chedan: { // 撤单
                intent = new Intent(getActivity(), StockWithdrawActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tv_query: { // 查询
                intent = new Intent(getActivity(), StockQueryActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.ll_zjxq: { // 资金详情
                intent = new Intent(getActivity(), MoneyDetailActivity.class);
                // query_type names the config section the detail screen reads.
                intent.putExtra("query_type", "tra_资金信息详情");
                intent.putExtra("is_stock", true);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    // 刷新股票账户信息和菜单
    public void refreshAccount() {
        if (app == null || !app.isGpLogin){
            return;
        }
        tradeConfig = null; // 置空后重新获取交易配置
        if (app.mBrokersInfo != null) {
            String imgName = "appicon_" + app.mBrokersInfo.code;
            int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
            Logger.debug(TAG, "imgId:" + imgId);
            ivIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        }
        loadTradeConfig();
        // The welcome text and account line come from app.gpAccountInfo.basicInfo.
        tvCustomer.setText("欢迎您," + app.gpAccountInfo.basicInfo.clientName);
        tvKhh.setText("账号:" + app.gpAccountInfo.basicInfo.accountId);
        loadFunctionConfig();
    }
    // 加载首页查询配置
    private void loadFunctionConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }

        int funcCount = tradeConfig.getInt("tra_首页", "funcnum", 0);
        for (int i = 0; i < funcCount; i++) {
            String key = "func" + (i + 1);
            String str = tradeConfig.getString("tra_首页", key, "");
            int mainType = QuoteUtils.getIntField(str, 1, ',');
            int childType = QuoteUtils.getIntField(str, 2, ',');
            Logger.debug(TAG, "mainType:" + mainType + " childType:" + childType);
            if (mainType == 146 && childType == 10) { // 加载持仓
                queryHoldings(false);
            }
            if (mainType == 146 && childType == 2) { // 加载资金
                queryFund(false);
            }
        }
    }

    /**
     * Returns without effect when there is no stock connection. Otherwise it attaches this
     * fragment's handler so the reply reaches processMessage, then sends sendHoldingQuery with the
     * account id, the trade password as token, and 0. It is called by the polling loop,
     * loadFunctionConfig and MessageEvent.
     */
    public void queryFund(boolean isShowLoading) {
        RecordEntry send_146_2bean = new RecordEntry();
        if (null == app.mTradegpNet) return;
        if (isShowLoading) {
            showLoading("请求数据,请稍后...");
        }
        app.mTradegpNet.setHandler(handler);
        send_146_2bean.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        send_146_2bean.token = app.gpAccountInfo.basicInfo.tradePassword;
        app.mTradegpNet.sendHoldingQuery(send_146_2bean, 0);
        Logger.info(TAG, "send_146_2bean.zjzh:" + send_146_2bean.fundAccount);
    }
    public void queryHoldings(boolean isShowLoading) { // 持仓
        // Sends an AccountEntry with type 0, level 0 and flag 50 through sendCapitalQuery; like
        // queryFund, it needs a connection and the loading dialog is optional.
        AccountEntry bean = new AccountEntry();
        if (null == app.mTradegpNet) return;
        if (isShowLoading) {
            showLoading("请求数据,请稍后...");
        }
        app.mTradegpNet.setHandler(handler);
        bean.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        bean.token = app.gpAccountInfo.basicInfo.tradePassword;
        bean.type = 0;
        bean.level = 0;
        bean.flag = 50;
        app.mTradegpNet.sendCapitalQuery(bean);
        Logger.verbose(TAG, "send_146_10");
    }
    /**
     * 保存菜单中第一个合约的信息
     */
    private void saveHyInfo() {
        StockList tMenu;
        // When the in-memory menu is missing or empty, it is restored from the JSON stored under
        // "txbj_menu" and cached in app.mTMenu; if that also yields nothing, no order info is
        // saved.
        if (app.mTMenu == null || app.mTMenu.items.size() == 0) {
            Gson gson = new Gson();
            tMenu = gson.fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
            if (tMenu != null && tMenu.items.size() > 0) {
                app.mTMenu = tMenu;
            }
        }
        if(app.mTMenu == null || app.mTMenu.items.size() <= 0 ){
            return;
        }
        UnderlyingItem stock = app.mTMenu.items.get(0);
        StockOrder hyInfo = new StockOrder();
        hyInfo.code = stock.name;
        // the menu lists the underlyings under their option markets (18/19); the stock order page
        // trades them on their own market (1 Shanghai, 2 Shenzhen)
        hyInfo.market = (byte) (stock.market == 18 ? 1 : 2);
        hyInfo.name = stock.code;

        Gson gson = new Gson();
        // The order info for the first menu entry is stored as JSON under the key "hyinfo",
        // replacing any earlier value.
        SpUtils.getInstance(context).putString("hyinfo", gson.toJson(hyInfo));
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshAccount();
        }
    }
    @Override
    public void onEvent(AppEvent message) {
        super.onEvent(message);
        if (message.getCode() == 3 && (message.getPayload() instanceof String) &&
                TextUtils.equals("DisconnectGPSucceed", (String) (message.getPayload()))) {
            if (!isHidden() && isResumed) {
                refreshAccount();
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        try {
            refreshHandler.removeCallbacks(refreshRunnable);
            app.mTradegpNet.setHandler((Handler) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // A MessageEvent triggers a fund query only. The event decides whether the loading dialog
        // is shown.
        if (event.getObj() instanceof Boolean) queryFund((Boolean) event.getObj());
    }
}
