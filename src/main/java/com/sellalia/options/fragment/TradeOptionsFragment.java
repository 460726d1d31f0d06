/*
 * Runs the options trading home screen: an account header, a set of summary rows and a menu both
 * read from the trade config, and shortcut buttons that open the trade screens. On resume it
 * reloads the config and sends account, position and capital queries over the shared trade
 * connection with this fragment's handler, then polls positions every 15 seconds. Replies come
 * back to processMessage, keyed by msg.arg1. They fill the summary values, the holdings list and
 * per-holding records that feed the notice dialog. Two static flags make the notice queries run
 * once per login, and logout sets them again.
 */
package com.sellalia.options.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.MultiItemTypeSupport;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.constant.NoticeManager;
import com.sellalia.common.reconnect.QqReconnectTask;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.NoticeItem;
import com.sellalia.common.bean.OptionInfo;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.QueryFlagItem;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.login.QqReloginManager;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.OptElectronicSignatureAgreementActivity;
import com.sellalia.main.activity.SdxWebViewActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.EntrustBtnStyleActivity;
import com.sellalia.options.activity.EntrustSetActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.GroupDepositActivity;
import com.sellalia.options.activity.HeBinExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.ModfiyPwdActivity;
import com.sellalia.options.activity.MoneyDetailActivity;
import com.sellalia.options.activity.OptionsCancelActivity;
import com.sellalia.options.activity.OptionsOpenActivity;
import com.sellalia.options.activity.OptionsQueryActivity;
import com.sellalia.options.activity.QQTransferActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.sdx.SDXManageActivity;
import com.sellalia.ui.caifu.sdx.CaiFuModifyYuLiuXinInfoActivity;
import com.sellalia.ui.lianxun.sdx.LianXunAccountInfoActivity;
import com.sellalia.utils.SpUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.SignUtils;
import com.sellalia.utils.IniFile;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * @desc 期权交易页面
 */
public class TradeOptionsFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "TradeOptionsFragment";
    /**
     * Header and shortcut views are bound in initViews; each shortcut is routed by its view id in
     * onClick.
     */
    private ImageView brokerIcon;
    private TextView customerText;
    private TextView accountText;
    private TextView manageText;
    private TextView orderText;
    private TextView cancelOrderText;
    private TextView positionText;
    private TextView lockText;
    private TextView queryText;

    /**
     * Logout button; onClick tears the trade session down and resets the one-time flags.
     */
    private Button unLoginButton;
    private LinearLayout contentLayout;

    /**
     * 总账户信息
     */
    private List<TextView> labelViews = new ArrayList<>();
    /**
     * Holds one value view per label view, paired by index. It has four pairs, or six when the
     * broker id is 31. Every redraw loop walks labelViews and reads labelNames, valueTexts and
     * valueViews at the same index, so those lists must be at least as long.
     */
    private List<TextView> valueViews = new ArrayList<>();

    /**
     * Holds the record field key for each summary row, parsed from the "opt_首页" config rows in the
     * same order as labelNames.
     */
    private List<Integer> fieldKeys = new ArrayList<>();

    /**
     * 账户查询标签和值
     */
    private List<String> labelNames = new ArrayList<>();
    /**
     * Holds the text shown for each summary row, rebuilt by updateRiskData. Index 1 is overwritten
     * with the floating profit by showTotalProfit and updateFloatProfit, so those assume at least
     * two rows.
     */
    private List<String> valueTexts = new ArrayList<>();

    /**
     * 持仓列表
     */
    private List<LoginInfo> holdings = new ArrayList<>();
    /**
     * Sum over all holdings from the last quote update, recomputed from zero on each update.
     */
    private double totalFloatProfit = 0.0;//期权总浮动盈亏

    /**
     * Capital detail row; tapping it opens the money detail screen.
     */
    private LinearLayout capitalLayout;

    /**
     * Non-null only between startRefreshTimer and onPause; the null check in startRefreshTimer
     * keeps a second timer from starting.
     */
    private Timer refreshTimer;
    /**
     * This flag is static, so it outlives the fragment and is shared by every instance. It stays
     * true until the first 226 reply is handled, and the logout button sets it back.
     */
    private static boolean positionLoadPending = true;
    /**
     * While true, each position load sends one 252 request per holding and collects the replies.
     * It turns false once all replies for the current holdings have arrived. It is static and
     * reset on logout.
     */
    private static boolean orderLoadPending = true;
    /**
     * Starts at -1. loadPositions sets it to the number of holdings, and each 252 reply counts it
     * down; at zero the collected option list is published.
     */
    private int pendingOrderCount = -1;

    /**
     * The notice manager singleton. It holds the option, holding and exercise lists that
     * buildPermissionNoticeList turns into notice items.
     */
    private NoticeManager dataManager;
    /**
     * One entry is appended for each 252 reply accepted while orderLoadPending is true.
     */
    private List<OptionInfo> orderList = new ArrayList<>();

    /**
     * 期权风险度Key值
     */
    private int riskDegreeFieldKey;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_trade_options;
    }

    /**
     * Binds the views, builds the notice dialog and registers this fragment as click listener.
     * Data loading waits for onResume.
     */
    @Override
    public void initViews() {
        // Empties the shared notice lists so notices left over from an earlier view are not shown
        // again.
        NoticeManager.getInstance(getActivity()).clearLists();

        // The dialog must exist before any reply arrives, because showNoticeDialog uses
        // noticeDialog and noticeAdapter without null checks.
        initNoticeDialog();

        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_icon);
        customerText = (TextView) rootView.findViewById(R.id.tv_customer);
        accountText = (TextView) rootView.findViewById(R.id.tv_account);
        manageText = (TextView) rootView.findViewById(R.id.tv_manage);
        manageText.setOnClickListener(this);

        // The first four pairs match the first four "opt_首页" config rows by position.
        labelViews.add((TextView) rootView.findViewById(R.id.tv_label));
        labelViews.add((TextView) rootView.findViewById(R.id.tv_label2));
        labelViews.add((TextView) rootView.findViewById(R.id.tv_label3));
        labelViews.add((TextView) rootView.findViewById(R.id.tv_label4));

        valueViews.add((TextView) rootView.findViewById(R.id.tv_zzc));
        valueViews.add((TextView) rootView.findViewById(R.id.tv_fdyk));
        valueViews.add((TextView) rootView.findViewById(R.id.tv_yzybzj));
        valueViews.add((TextView) rootView.findViewById(R.id.tv_fxd));

        // Broker 31 shows two extra summary pairs and makes their row visible. The loops over
        // labelViews then need six entries in labelNames and valueTexts.
        if (app.mConfigInfo.getBrokerId() == 31) {
            labelViews.add((TextView) rootView.findViewById(R.id.tv_label5));
            labelViews.add((TextView) rootView.findViewById(R.id.tv_label6));
            valueViews.add((TextView) rootView.findViewById(R.id.tv_drpcyk));
            valueViews.add((TextView) rootView.findViewById(R.id.tv_kyzj));
            rootView.findViewById(R.id.line_drpcyk).setVisibility(View.VISIBLE);
        }

        orderText = (TextView) rootView.findViewById(R.id.tv_order);
        orderText.setOnClickListener(this);
        cancelOrderText = (TextView) rootView.findViewById(R.id.tv_cancelOrder);
        cancelOrderText.setOnClickListener(this);
        positionText = (TextView) rootView.findViewById(R.id.tv_position);
        positionText.setOnClickListener(this);
        lockText = (TextView) rootView.findViewById(R.id.tv_lock);
        lockText.setOnClickListener(this);
        queryText = (TextView) rootView.findViewById(R.id.tv_query);
        queryText.setOnClickListener(this);

        // The logout button shares the fragment-level onClick with the other shortcuts.
        unLoginButton = (Button) rootView.findViewById(R.id.btn_unLogin);
        unLoginButton.setOnClickListener(this);

        contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_content);
        capitalLayout = (LinearLayout) rootView.findViewById(R.id.ll_zjxq);
        capitalLayout.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Fetches the same singleton that initViews cleared; the reply handlers and logout use it
        // to publish notice data.
        dataManager = NoticeManager.getInstance(getActivity());
        // Under the main screen (no BaseActivity) initBase makes no handler; it is made here, before
        // the requests that hand it to the trade connection.
        if (handler == null) initHandler();
    }

    /**
     * Config cache; refreshAccountInfo nulls it so that each refresh rereads the config from app.
     */
    private IniFile tradeCfg;
    /**
     * menuNames and menuValues are filled in parallel from the "opt_期权首页菜单" rows; renderMenu
     * builds one menu row per name.
     */
    private ArrayList<String> menuNames;
    private ArrayList<String> menuValues;

    /**
     * Reads three config sections. Each has a "cn" row count and rows "c1".."cN" of
     * comma-separated fields. The menu takes two fields per row. The summary rows take a label and
     * an int key, which is the first colon part of a field. The risk section gives
     * riskDegreeFieldKey, which updateRiskData uses to read the real-time risk value.
     */
    private void loadConfig() {
        Logger.debug("initConfigFile");
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        // New lists each time, and labelNames and fieldKeys are cleared, so repeated refreshes do
        // not add rows twice.
        menuNames = new ArrayList<>();
        menuValues = new ArrayList<>();
        labelNames.clear();
        fieldKeys.clear();
        //期权首页菜单
        int count = tradeCfg.getInt("opt_期权首页菜单", "cn", 0);
        for (int i = 0; i < count; i++) {
            String rowInfo = tradeCfg.getString("opt_期权首页菜单", "c" + (i + 1), "");
            String menuName = QuoteUtils.getField(rowInfo, 1, ',');
            String menuValue = QuoteUtils.getField(rowInfo, 3, ',');
            menuNames.add(menuName);
            menuValues.add(menuValue);
        }

        //首页
        int labelCount = tradeCfg.getInt("opt_首页", "cn", 0);
        for (int i = 0; i < labelCount; i++) {
            String rowInfo = tradeCfg.getString("opt_首页", "c" + (i + 1), "");
            String labelName = QuoteUtils.getField(rowInfo, 1, ',');
            labelNames.add(labelName);
            // The config may list more rows than there are label views. Extra names still go into
            // labelNames, where updateRiskData can use them to choose which risk degree to show.
            if (i < labelViews.size()) {
                labelViews.get(i).setText(labelName);
            }
            int fieldKey = QuoteUtils.getIntField(QuoteUtils.getField(rowInfo, 3, ','), 1, ':');
            Logger.debug(TAG, "filedKey:" + fieldKey);
            fieldKeys.add(fieldKey);
        }

        // 实时风险度Key
        int riskRowCount = tradeCfg.getInt("opt_实时风险度", "cn", 0);
        // With several rows, each pass overwrites the key, so the last row wins.
        for (int i = 0; i < riskRowCount; i++) {
            String rowInfo = tradeCfg.getString("opt_实时风险度", "c" + (i + 1), "");
            riskDegreeFieldKey = QuoteUtils.getIntField(QuoteUtils.getField(rowInfo, 3, ','), 1, ':');
        }

        renderMenu();
    }

    /**
     * Rebuilds the menu rows from menuNames. It returns early on an empty list so a config without
     * a menu keeps the rows already shown.
     */
    private void renderMenu() {
        if (menuNames == null || menuNames.size() < 1) {
            return;
        }

        // Clears the old rows so a refresh replaces the menu instead of appending to it.
        contentLayout.removeAllViews();
        int i = 0;
        for (String name : menuNames) {
            View view = LayoutInflater.from(context).inflate(R.layout.ql_item_trade, null);
            // Row ids run 0..n-1 in menu order. Clicks do not use them; clicks go to rl_item's
            // MenuItemClickListener.
            view.setId(i);

            // The last row hides its divider.
            if (i == menuNames.size() - 1) {
                view.findViewById(R.id.divide).setVisibility(View.GONE);
            }

            TextView itemText = (TextView) view.findViewById(R.id.tv_name);
            itemText.setText(name);
            // The listener keeps the row's display name; onClick dispatches on substrings of that
            // name.
            view.findViewById(R.id.rl_item).setOnClickListener(new MenuItemClickListener(name));
            contentLayout.addView(view);
            i++;
        }
    }

    /**
     * Opens a screen chosen by substring match on the menu name, first match wins. The order
     * matters: "合并行权" is tested before "行权" because any name containing the first also contains
     * the second. A name that matches nothing does nothing.
     */
    class MenuItemClickListener implements View.OnClickListener {
        String itemName;

        public MenuItemClickListener(String itemName) {
            this.itemName = itemName;
        }

        @Override
        public void onClick(View v) {
            if (itemName.contains("合并行权")) {
                startActivity(new Intent(getActivity(), HeBinExerciseActivity.class));
            } else if (itemName.contains("行权")) {
                startActivity(new Intent(getActivity(), ExerciseActivity.class));
            } else if (itemName.contains("银衍转账")) {
                openBankTransfer();
            } else if (itemName.contains("委托风格")) {
                // Request code 1, the same code openRiskTest uses for the risk check screen.
                startActivityForResult(new Intent(getActivity(), EntrustBtnStyleActivity.class), 1);
            } else if (itemName.contains("修改交易密码")) {
                openModifyTradePwd();
            } else if (itemName.contains("修改口令密码")) {
                openModifyLoginPwd();
            } else if (itemName.contains("修改资金密码")) {
                openModifyFundPwd();
            } else if (itemName.contains("委托设置")) {
                startActivity(new Intent(getActivity(), EntrustSetActivity.class));
            } else if (itemName.contains("组合申报")) {
                startActivity(new Intent(getActivity(), GroupDepositActivity.class));
            } else if (itemName.contains("风险等级对照表")) {
                openRiskTable();
            } else if (itemName.contains("投资者适当性评估")) {
                openSuitabilityEval();
            } else if (itemName.contains("电子签名约定书")) {
                openSignAgreement();
            } else if (itemName.contains("风险测评")) {
                openRiskTest();
            } else if (itemName.contains("账户基础信息")) {
                openLianXunAccount();
            } else if(itemName.contains("适当性管理")){
                openSuitabilityManage();
            } else if(itemName.contains(getString(R.string.txt_sdx_dbsx))) {
                openAnXinAgency();
            } else if (itemName.contains("修改预留信息")) {
                // Opened for a result with request code 60.
                startActivityForResult(new Intent(getActivity(), CaiFuModifyYuLiuXinInfoActivity.class), 60);
            }
        }
    }

    /**
     * Only what==100 is handled, and the loading indicator is dismissed first whatever the reply.
     * arg1 selects the reply kind. The last two branches also check arg2 and are reached only when
     * arg1 matched none of the earlier branches.
     */
    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        if (msg.what == 100) {
            dismissLoading();
            // The account summary reply feeds updateRiskData, which rebuilds valueTexts and
            // redraws the rows.
            if (msg.arg1 == 217) {
                if (msg.obj instanceof RecordTable) {
                    RecordTable recordTable = (RecordTable) msg.obj;
                    updateRiskData(recordTable);
                }
            } else if (msg.arg1 == 218) {//期权持仓
                if (msg.obj instanceof RecordTable) {
                    RecordTable recordTable = (RecordTable) msg.obj;
                    loadPositions(recordTable);
                }
            } else if (msg.arg1 == 36) {//期权浮动盈亏
                if (msg.obj instanceof List) {
                    updateFloatProfit((List<StockInfo>) msg.obj);//（更新每只期权）
                }
            } else if (msg.arg1 == 252) {
                // Handled only while orderLoadPending is true; each reply counts pendingOrderCount
                // down. With 3 holdings the count goes 3→2→1→0, and on the third reply the lists
                // are published and the flag turns false, so later 252 replies are ignored.
                if (msg.obj instanceof RecordTable && orderLoadPending) {
                    pendingOrderCount--;
                    RecordTable recordTable = (RecordTable) msg.obj;
                    OptionInfo optionInfo = new OptionInfo();
                    optionInfo.sector = recordTable.getString(20);
                    optionInfo.code = recordTable.getString(28);
                    optionInfo.name = recordTable.getString(29);

                    // An empty price becomes 0 instead of reaching Double.parseDouble, which would
                    // throw on an empty string.
                    if (TextUtils.isEmpty(recordTable.getString(27))) {
                        optionInfo.price = 0d;
                    } else {
                        optionInfo.price = Double.parseDouble(recordTable.getString(27));
                    }

                    optionInfo.market = recordTable.getInt(7);
                    // "C" in field 23 gives type 0; any other value, including empty, gives 1.
                    optionInfo.type = "C".equals(recordTable.getString(23)) ? 0 : 1;
                    orderList.add(optionInfo);
                    Logger.debug(optionInfo.toString());
                    // Publishes the collected option records with the current holdings, then shows
                    // whatever notices the manager builds for the login state.
                    if (pendingOrderCount == 0) {
                        orderLoadPending = false;
                        dataManager.setOptionItems(orderList);
                        dataManager.setMqqItems(holdings);
                        showNoticeDialog(dataManager.buildPermissionNoticeList(app.isTradeLogin));
                    }
                }
            } else if (msg.arg1 == 226) {
                // Runs only for the first 226 reply; the flag is cleared before parsing, so a
                // later reply is skipped even if this one throws.
                if (msg.obj instanceof RecordTable && positionLoadPending) {
                    positionLoadPending = false;
                    RecordTable recordTable = (RecordTable) msg.obj;
                    List<QueryRow> exerciseList = new ArrayList<>();
                    int recCount = recordTable.size();
                    for (int i = 0; i < recCount; i++) {
                        // getTailInt(i) is called for each row before the field reads, which take
                        // no row index themselves; loadPositions reads rows the same way.
                        recordTable.getTailInt(i);
                        QueryRow queryRow = new QueryRow();
                        queryRow.contractCode = recordTable.getString(20);
                        queryRow.buyOrSell = recordTable.getString(23);
                        queryRow.entrustPrice = recordTable.getString(53);
                        exerciseList.add(queryRow);
                    }
                    // The exercise rows go into the notice manager, and the dialog is rebuilt from
                    // all lists gathered so far.
                    dataManager.setMhqItems(exerciseList);
                    showNoticeDialog(dataManager.buildPermissionNoticeList(app.isTradeLogin));
                }
            } else if (108 == msg.arg2 && 152 == msg.arg1) {
                dismissLoading();
                RecordTable2 recordTable = (RecordTable2) msg.obj;
                String token_ = recordTable.getString(1865);

                JSONObject token = new JSONObject();
                try {
                    token.put("accessToken", token_);
                    token.put("acctCode", app.qqAccountInfo.basicInfo.accountId);
                    token_ = com.sellalia.utils.Base64Utils.encode(token.toString());
                    String md5Token = SignUtils.sign(token_);
                    // The result has the form "ENCRYTP_TOKEN=<base64>&VALIDATE_TOKEN=<signature>".
                    // The web view gets it through the TOKEN_VALUE extra.
                    token_ = String.format(Locale.getDefault(), "ENCRYTP_TOKEN=%s&VALIDATE_TOKEN=%s", token_, md5Token);

                    Intent intent = new Intent(getActivity(), SdxWebViewActivity.class);
                    intent.putExtra("from_where", "from_qq");
                    intent.putExtra("title", getString(R.string.txt_rise_check));
                    intent.putExtra("TOKEN_VALUE", token_);
                    intent.putExtra("ini_url", app.mConfigInfo.getOptionRiskTestUrl());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (1 == msg.arg2 && 48 == msg.arg1) {
                RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                try {
                    app.qqAccountInfo.readStatuses(recordTable2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Recomputes the total floating profit from quotes. The quote list must line up with holdings
     * by index: an empty list or a size mismatch exits with nothing changed. A direction of 0 uses
     * (last − cost) × quantity × contract unit, and any other direction uses (cost − last).
     * Example: direction 0, last 0.25, cost 0.20, quantity 2, unit 10000 gives 0.05 × 2 × 10000 =
     * 1000.
     */
    private void updateFloatProfit(List<StockInfo> stockInfoList) {

        if (stockInfoList == null || stockInfoList.size() < 1) {
            return;
        }

        if (holdings.size() != stockInfoList.size()) {
            return;
        }

        int i = 0;

        totalFloatProfit = 0;
        for (LoginInfo loginInfo : holdings) {
            // Empty strings are replaced on the holding itself, so the parses below see "0.0" or
            // "0" instead of throwing.
            if (TextUtils.isEmpty(loginInfo.lastPrice)) loginInfo.lastPrice = "0.0";
            if (TextUtils.isEmpty(loginInfo.costPrice)) loginInfo.costPrice = "0.0";
            if (TextUtils.isEmpty(loginInfo.quantity)) loginInfo.quantity = "0";
            if (loginInfo.direction == 0) {
                totalFloatProfit += (Double.parseDouble(loginInfo.lastPrice) - Double.parseDouble
                        (loginInfo.costPrice)) * Double.parseDouble(loginInfo.quantity) * stockInfoList.get(i).contractUnit.shortValue();
            } else {
                totalFloatProfit += (Double.parseDouble(loginInfo.costPrice) - Double.parseDouble
                        (loginInfo.lastPrice)) * Double.parseDouble(loginInfo.quantity) * stockInfoList.get(i).contractUnit.shortValue();
            }
            i++;
        }

        // Rounds half up to two places into slot 1; for example -3.456 becomes "-3.46".
        // doubleValue drops trailing zeros, so 1000 shows as "1000.0".
        valueTexts.set(1, "" + new BigDecimal(totalFloatProfit).setScale(2, BigDecimal
                .ROUND_HALF_UP).doubleValue());

        i = 0;
        for (TextView label : labelViews) {

            // A floating-profit row turns red when its text is non-empty and has no minus sign,
            // and blue otherwise, including when it is empty.
            if (labelNames.get(i).contains("浮动盈亏")) {

                int col_red = !TextUtils.isEmpty(valueTexts.get(i)) && !valueTexts.get(i)
                        .contains("-") ? getResources().getColor(R.color.text_red) :
                        getResources().getColor(R.color.text_blue);

                valueViews.get(i).setTextColor(col_red);
            }
            // Redraws every row from labelNames and valueTexts. This assumes both have at least as
            // many entries as labelViews, or get throws IndexOutOfBoundsException.
            label.setText(labelNames.get(i));
            valueViews.get(i).setText(valueTexts.get(i));
            i++;
        }
    }

    /**
     * Rebuilds holdings from a position reply and returns early if the fragment is detached. For
     * each row it records the holding, queues a quote entry and, during the one-time pass, sends a
     * 252 request. Only rows whose register flag parses to a positive int add their field 32
     * profit to the total that showTotalProfit displays.
     */
    private void loadPositions(RecordTable recordTable) {
        Logger.info(TAG, "开始加载持仓列表");
        if (getActivity() == null) {
            return;
        }
        List<StockInfo> stockInfoList = new ArrayList<>();

        holdings.clear();
        int recCount = recordTable.size();
        Logger.debug(TAG, "recNum:" + recCount);
        // Sets the countdown to the row count, matching the single 252 request sent per row below.
        if (orderLoadPending) {
            pendingOrderCount = recCount;
        }

        // With no rows it only redraws the current values. No 252 request goes out, so the
        // countdown is set to 0 but the publish step in processMessage never runs.
        if (recCount == 0) {
            int i = 0;
            for (TextView label : labelViews) {

                if (labelNames.get(i).contains("浮动盈亏")) {
                    int col_red = !TextUtils.isEmpty(valueTexts.get(i)) && !valueTexts.get(i)
                            .contains("-") ? getResources().getColor(R.color.text_red) :
                            getResources().getColor(R.color.text_blue);

                    valueViews.get(i).setTextColor(col_red);
                }

                label.setText(labelNames.get(i));
                valueViews.get(i).setText(valueTexts.get(i));
                i++;
            }
            return;
        }

        double totalMargin = 0;
        String profit;

        for (int i = 0; i < recCount; i++) {
            recordTable.getTailInt(i);
            LoginInfo holdInfo = new LoginInfo();
            holdInfo.direction = recordTable.getInt(26);
            holdInfo.market = recordTable.getInt(7);
            holdInfo.quantity = recordTable.getString(31);
            holdInfo.openState = recordTable.getInt(28);

            holdInfo.code = recordTable.getString(20);
            // the notice lists match a holding's code under accountName, as the position lists fill it
            holdInfo.accountName = holdInfo.code;
            holdInfo.name = recordTable.getString(27);
            holdInfo.registerFlag = recordTable.getString(34);
            holdInfo.kind = recordTable.getString(23);
            holdInfo.lastPrice = recordTable.getString(41);
            holdInfo.costPrice = recordTable.getString(48);
            profit = recordTable.getString(32);
            // Empty or non-numeric register flags fail to parse and leave reg at 0, so that row's
            // profit is not added.
            int reg = 0;
            try {
                reg = Integer.valueOf(holdInfo.registerFlag);
            } catch (Exception e) {
            }
            if (reg > 0) {
                totalMargin = addProfit(totalMargin, profit);
            }
            Log.i("isne", profit + "");
            holdings.add(holdInfo);

            StockInfo stockInfo = new StockInfo();
            stockInfo.code = holdInfo.code;//股票代码
            // Market 1 maps to quote market 0x12 and every other market to 0x13.
            stockInfo.market = (byte) (holdInfo.market == 1 ? 0x12 : 0x13);
            stockInfoList.add(stockInfo);
            // sendTradeRequest does nothing once orderLoadPending is false, so after the first
            // full pass no more per-holding requests are sent.
            sendTradeRequest(holdInfo.market, holdInfo.code, holdInfo.tradeAccount);
        }

        showTotalProfit(totalMargin);
        // Publishes holdings even when the 252 pass is finished, so the notice lists follow the
        // latest positions.
        NoticeManager.getInstance(getActivity()).setMqqItems(holdings);

        List<Integer> markets = new ArrayList<>();
        markets.add(19);
        // Points the quote connection at this fragment's handler, so its replies also reach
        // processMessage.
        app.mHqNet.setHandler(handler);
    }

    /**
     * Work is skipped while hidden; onHiddenChanged covers becoming visible. The order is config
     * and account reload, then the summary or positions query, then the one-time capital query,
     * then the polling timer.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            refreshAccountInfo();
            refreshData();
            queryCapitalInfo();
            startRefreshTimer();
        }
    }

    /**
     * The first run is immediate and repeats every 15 000 ms. run() executes on the Timer's own
     * thread, so queryStockPositions is called off the main thread.
     */
    private void startRefreshTimer() {
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    queryStockPositions();
                    Logger.info(TAG, "run: send_146_218");
                }
            }, 0, 15 * 1000);
        }
    }

    /**
     * Dispatches the header and shortcut views by their resource id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_manage) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 11);
            startActivity(intent);
        } else if (id == R.id.tv_order) {
            Intent intent = new Intent(getActivity(), SubMainActivity.class);
            intent.putExtra("sub_index", 4);
            StockOrder stockOrder = new StockOrder();
            stockOrder.market = 18;
            SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(stockOrder));
            startActivity(intent);
        } else if (id == R.id.tv_cancelOrder) {
            startActivity(new Intent(getActivity(), OptionsCancelActivity.class));
        } else if (id == R.id.tv_position) {
            startActivity(new Intent(getActivity(), OptionsOpenActivity.class));
        } else if (id == R.id.tv_lock) {
            startActivity(new Intent(getActivity(), LockUnlockActivity.class));
        } else if (id == R.id.tv_query) {
            startActivity(new Intent(getActivity(), OptionsQueryActivity.class));
        } else if (id == R.id.btn_unLogin) { // 注销
            // Logout closes the session and heartbeat and marks trade logout. Resetting both
            // static flags makes the next login run the one-time capital and order queries again.
            // Relogin and reconnect are stopped so the session is not restored on its own.
            app.mTradeqqNet.closeSession();
            app.mTradeqqNet.stopHeartbeat();
            app.isTradeLogin = false;
            orderLoadPending = true;
            positionLoadPending = true;
            QqReloginManager.getInstance().unregister();
            QqReconnectTask.getInstance().stop();
            if (getActivity() instanceof QLMainActivityNew) {
                ((QLMainActivityNew) getActivity()).setSelectedTab(0);
            } else if (getActivity() instanceof QLMainActivityNew) {
                ((QLMainActivityNew) getActivity()).setSelectedTab(0);
            } else if (getActivity() instanceof TradeActivity) {
                getActivity().finish();
            }
            // The shared notice lists are cleared last, after navigation has been started.
            NoticeManager.getInstance(getActivity()).clearLists();
        } else if(id == R.id.ll_zjxq) {
            // Opens the capital detail for the "opt_银衍资金表" query, flagged as not a stock account.
            Intent intent = new Intent(getActivity(), MoneyDetailActivity.class);
            intent.putExtra("query_type","opt_银衍资金表");
            intent.putExtra("is_stock",false);
            startActivity(intent);
        }
    }

    /**
     * Reloads everything shown from config and account data; it does nothing when app is null.
     * Nulling tradeCfg makes loadConfig fetch the current config from app.
     */
    private void refreshAccountInfo() {
        if (null != app) {
            tradeCfg = null;
            if (app.mBrokersInfo != null) {
                // The broker icon is found by the name "appicon_" plus the broker code.
                // getIdentifier returns 0 when no such mipmap exists, and then the default login
                // icon is used.
                String strImage = "appicon_" + app.mBrokersInfo.code;
                int imgId = getResources().getIdentifier(strImage, "mipmap",
                        context.getPackageName());
                Logger.debug(TAG, "imgId:" + imgId);
                if (imgId == 0) {
                    imgId = com.lz.zs.R.mipmap.login_icon;
                }
                brokerIcon.setImageResource(imgId);
            }
            loadConfig();
            customerText.setText("欢迎您," + app.qqAccountInfo.basicInfo.clientName);
            accountText.setText("账号:" + app.qqAccountInfo.basicInfo.accountId);
            // These run after loadConfig, so the summary reply meets fieldKeys and labelNames that
            // are already filled.
            dispatchFunctions();
            requestAccountBase();
        }
    }

    /**
     * Reads the "funcnum" count and "func1".."funcN" rows of "opt_首页". The first two int fields of
     * each row pick the queries: 146/221 sends the breach query and 146/217 sends the account
     * summary query. A row may trigger both checks, but not both at once since minType has one
     * value.
     */
    private void dispatchFunctions() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        int count = tradeCfg.getInt("opt_首页", "funcnum", 0);
        String rowInfo;
        for (int i = 0; i < count; i++) {
            rowInfo = tradeCfg.getString("opt_首页", "func" + (i + 1), "");
            int mainType = QuoteUtils.getIntField(rowInfo, 1, ',');
            int minType = QuoteUtils.getIntField(rowInfo, 2, ',');
            Logger.debug(TAG, "mainType:" + mainType + " childType:" + minType);
            if (mainType == 146 && minType == 221) {
                queryBreachInfo();
            }
            if (mainType == 146 && minType == 217) {
                queryAccountInfo(false);
            }
        }
    }

    /**
     * Sends the base account query using the account id and trade password held in basicInfo. It
     * returns when the app or trade connection is missing.
     */
    private void requestAccountBase() {
        if (app == null || app.mTradeqqNet == null) {
            return;
        }

        app.mTradeqqNet.setHandler(handler);
        final AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        TradeRequests.queryAccountBase(app.mTradeqqNet, accountRequest);
    }

    /**
     * Each query method sets this fragment's handler on the trade connection before sending, so
     * the reply reaches processMessage.
     */
    public void queryBreachInfo() {
        if (app == null || app.mTradeqqNet == null) {
            return;
        }

        app.mTradeqqNet.setHandler(handler);
        QueryFlagItem requestItem = new QueryFlagItem();
        requestItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        requestItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequestWithSub(requestItem, 221);
    }

    /**
     * Shows a loading indicator only when asked; processMessage dismisses it on the next what==100
     * reply.
     */
    public void queryAccountInfo(boolean isShow) {
        if (app.mTradeqqNet == null) {
            return;
        }

        if (isShow) {
            showLoading("请求数据,请稍后...");
        }
        app.mTradeqqNet.setHandler(handler);
        TradeRecordBase requestItem = new TradeRecordBase();
        requestItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        requestItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendTradeQuery217(requestItem);
    }

    /**
     * Unlike the other query methods it does not set the handler, so replies go to whatever
     * handler the connection last had. onPause sets that handler to null.
     */
    public void queryStockPositions() {
        if (app.mTradeqqNet == null) {
            return;
        }
        Logger.debug(TAG, "[146,218] 个股持仓查询");
        QueryFlagItem requestItem = new QueryFlagItem();
        requestItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        requestItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequest218(requestItem);
    }

    /**
     * Rebuilds valueTexts from the summary reply. When field 21 is zero and configValue is 208,
     * fillRowValues computes the values and this method redraws no views. Otherwise each
     * configured key is read and redrawn. Rows labelled "风险度" get a "%" suffix, and empty values
     * become "0.0".
     */
    private void updateRiskData(RecordTable recordTable) {
        if (getActivity() == null) {
            return;
        }

        valueTexts.clear();

        String keyRateOfRisk = recordTable.getString(21);
        // The real-time risk warning runs on every summary reply, before the values are rebuilt.
        updateRiskTip(recordTable.getString(riskDegreeFieldKey));

        double percent = Double.parseDouble(TextUtils.isEmpty(keyRateOfRisk) ? "0.0" : keyRateOfRisk);

        if (percent == 0 && configValue == 208) {
            fillRowValues(valueTexts, fieldKeys, recordTable);
        } else {
            int i = 0;
            int profitPos = 0, riskPos = 0;
            for (int fieldKey : fieldKeys) {
                String textValue;
                textValue = recordTable.getString(fieldKey);
                Logger.debug(TAG, "key:" + fieldKey);
                String labelName = labelNames.get(i);
                // Records the positions of the two risk rows: the one labelled "实时风险度" goes to
                // riskPos, any other "风险度" row to profitPos.
                if (labelName.contains("风险度")) {
                    if (labelName.contains("实时风险度"))
                        riskPos = i;
                    else profitPos = i;
                }

                if (labelName.contains("风险度")) {
                    // A bare number gets a percent sign through Float, so "35.2" becomes "35.2%".
                    // A parse failure is logged and the raw text kept.
                    if (!textValue.contains("%")) {
                        try {
                            if (!TextUtils.isEmpty(textValue))
                                textValue = Float.parseFloat(textValue) +
                                        "%";
                        } catch (Exception e) {
                            Logger.error(TAG, e.toString());
                        }
                    }
                }
                if (TextUtils.isEmpty(textValue)) {
                    textValue = "0.0";
                }
                valueTexts.add(textValue);
                i++;
            }

            i = 0;
            for (TextView label : labelViews) {

                if (labelNames.get(i).contains("浮动盈亏")) {
                    int col_red = !TextUtils.isEmpty(valueTexts.get(i)) && !valueTexts.get(i)
                            .contains("-") ? getResources().getColor(R.color.text_red) :
                            getResources().getColor(R.color.text_blue);
                    valueViews.get(i).setTextColor(col_red);
                }

                // When there are more values than views, the last view shows the larger of the two
                // risk degrees, and ties go to the real-time one. For example, 40% against 55%
                // shows the real-time label with "55%".
                if (valueTexts.size() > labelViews.size()) {
                    if (i >= labelViews.size() - 1) {
                        // 显示两个风险度中较大的一个
                        if (Float.parseFloat(valueTexts.get(profitPos).split("%")[0]) <= Float
                                .parseFloat(valueTexts.get(riskPos).split("%")[0])) {
                            label.setText(labelNames.get(riskPos));
                            valueViews.get(i).setText(valueTexts.get(riskPos));
                        } else {
                            label.setText(labelNames.get(profitPos));
                            valueViews.get(i).setText(valueTexts.get(profitPos));
                        }
                    } else {
                        label.setText(labelNames.get(i));
                        valueViews.get(i).setText(valueTexts.get(i));
                    }
                } else {
                    label.setText(labelNames.get(i));
                    // When the floating-profit option is on, the floating-profit row keeps the
                    // text showTotalProfit set instead of the raw reply field.
                    if (!app.mConfigInfo.isFuDuYingKuiEnabled() || !labelNames.get(i).contains("浮动盈亏")) {
                        valueViews.get(i).setText(valueTexts.get(i));
                    }
                }
                i++;
            }
        }
    }

    /**
     * Warns when the real-time risk is over 100%; exactly 100 gives no warning. A trailing "%" is
     * stripped, so "105.3%" parses to 105.3. When the stored date is today, the warning shows only
     * while the "ssfxd_tip" flag is false and then sets it. Otherwise it shows and stores today's
     * date.
     */
    private void updateRiskTip(String riskTip) {
        // getTodayDate is parsed as an int, both as the default and for the comparison, so it must
        // return digits only.
        int date = SpUtils.getInstance(context).getInt("ssfxd_tip_date", Integer.parseInt(DateUtils.getTodayDate()));
        boolean ssfxd_tip = SpUtils.getInstance(context).getBoolean("ssfxd_tip");
        float ssfxd = 0;
        if (!TextUtils.isEmpty(riskTip)) {
            if (riskTip.contains("%")) {
                ssfxd = Float.parseFloat(riskTip.substring(0, riskTip.length() - 1));
            } else {
                ssfxd = Float.parseFloat(riskTip);
            }
            Logger.debug(TAG, "实时风险度===" + ssfxd);
        }

        if (date == Integer.parseInt(DateUtils.getTodayDate())) {
            if (!ssfxd_tip && ssfxd > 100) {
                showMessage("您的实时风险度已经超过100%,将会有强制平仓风险!请及时平仓或者增加保证金!");
                SpUtils.getInstance(context).putBoolean("ssfxd_tip", true);
            }
        } else {
            if (ssfxd > 100) {
                showMessage("您的实时风险度已经超过100%,将会有强制平仓风险!请及时平仓或者增加保证金!");
                SpUtils.getInstance(context).putInt("ssfxd_tip_date", Integer.parseInt(DateUtils.getTodayDate()));
            }
        }
    }

    /**
     * Appends one value per key to valueList. Key 53 is computed as field 46 ÷ field 23 × 100,
     * rounded half up to one place. For example 30 and 120 give "25.0%". The result is "0.0%" when
     * field 23 is zero or equals field 46. Every other key copies the raw field.
     */
    private void fillRowValues(List<String> valueList, List<Integer> fieldKeyList, RecordTable
            recordTable) {
        String formatPrice = null;
        String totalNum = null;
        formatPrice = recordTable.getString(46);
        totalNum = recordTable.getString(23);
        // Empty inputs become "0.0" so the parses below cannot throw on them.
        if (TextUtils.isEmpty(formatPrice)) formatPrice = "0.0";
        if (TextUtils.isEmpty(totalNum)) totalNum = "0.0";
        double percent;
        for (int fieldKey : fieldKeyList) {
            String textValue;

            if (fieldKey == 53) {
                double value = Double.parseDouble(totalNum);
                if (value == 0 || (Double.parseDouble(formatPrice) == Double.parseDouble
                        (totalNum))) {
                    percent = 0;
                } else {
                    percent = new BigDecimal(Double.parseDouble(formatPrice) /
                            Double.parseDouble(totalNum) * 100).setScale(1, BigDecimal
                            .ROUND_HALF_UP).doubleValue();
                }

                textValue = percent + "%";
            } else {
                textValue = recordTable.getString(fieldKey);
            }
            valueList.add(textValue);
        }
    }

    /**
     * Showing the fragment again reloads config and account data. The timer and the position and
     * capital queries are left to onResume.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshAccountInfo();
        }
    }

    /**
     * Reloads only for a string payload with event code 3 equal to the disconnect-success text,
     * and only while visible and resumed.
     */
    @Override
    public void onEvent(AppEvent eventBusEvent) {
        super.onEvent(eventBusEvent);
        if (eventBusEvent.getCode() == 3 && eventBusEvent.getPayload() instanceof String) {
            String event = (String) eventBusEvent.getPayload();
            if (TextUtils.equals("DisconnectQQSucceed", event)) {
                if (!isHidden() && isResumed) {
                    refreshAccountInfo();
                }
            }
        }
    }

    /**
     * 银衍转账
     */
    private void openBankTransfer() {
        // The transfer screen starts from the host activity with BankTrans_Stock set to true.
        Intent intent = new Intent(getActivity(), QQTransferActivity.class);
        intent.putExtra("BankTrans_Stock", true);
        getActivity().startActivity(intent);
    }

    /**
     * The three password screens share one activity and differ only in pwd_type: 1 for the trade
     * password, 4 for the command password and 2 for the fund password.
     */
    private void openModifyTradePwd() {
        Intent intent = new Intent(getActivity(), ModfiyPwdActivity.class);
        intent.putExtra("modfiy_pwd", true);
        intent.putExtra("pwd_type", 1);
        getActivity().startActivity(intent);
    }

    private void openModifyLoginPwd() {
        Intent intent = new Intent(getActivity(), ModfiyPwdActivity.class);
        intent.putExtra("modfiy_pwd", true);
        intent.putExtra("pwd_type", 4);
        getActivity().startActivity(intent);
    }

    private void openModifyFundPwd() {
        Intent intent = new Intent(getActivity(), ModfiyPwdActivity.class);
        intent.putExtra("modfiy_pwd", true);
        intent.putExtra("pwd_type", 2);
        getActivity().startActivity(intent);
    }

    /**
     * The table page URL comes from a string resource and is shown in the in-app web view.
     */
    private void openRiskTable() {
        Intent intent = new Intent(getActivity(), SdxWebViewActivity.class);
        intent.putExtra("title", "风险等级对照表");
        intent.putExtra("ini_url", getString(R.string.feng_xian_url));
        startActivity(intent);
    }

    /**
     * Any exception while starting the screen is printed and nothing opens.
     */
    private void openSuitabilityEval() {
        try {
            Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("from_where", 1);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSignAgreement() {
        try {
            Intent intent = new Intent(getActivity(), OptElectronicSignatureAgreementActivity
                    .class);
            intent.putExtra("is_stock", false);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the risk test flow by configValue. For 78 it uses the account's risk URL, or
     * "./QLSys/cyRisk.ql,1" when that is empty. An http(s) URL opens in an outside viewer through
     * ACTION_VIEW. Otherwise the first character after the first comma becomes protical_index, so
     * the default gives "1". For 13 a token is requested. Every other value opens the built-in
     * risk check.
     */
    private void openRiskTest() {
        if (configValue == 78) {
            String riskTest = app.gpAccountInfo.basicInfo.riskUrl;
            if (TextUtils.isEmpty(riskTest)) {
                riskTest = "./QLSys/cyRisk.ql,1";
            }
            if (riskTest.toLowerCase().startsWith("http") || riskTest.toLowerCase().startsWith
                    ("https")) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri url = Uri.parse(riskTest);
                intent.setData(url);
                startActivity(intent);
                return;
            }

            String protical_index;
            try {
                String urlStr = riskTest.split(",")[1];
                protical_index = urlStr.substring(0, 1);
                Log.d(TAG, "mutualInfoClick: " + protical_index);
            } catch (Exception e) {
                // A value without a comma, or with nothing after it, falls back to index "1".
                protical_index = "1";
            }

            try {
                Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("protical_index", protical_index);
                bundle.putInt("from_where", 1);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (configValue == 13) {
            // The token reply is handled in processMessage under arg1 152 and arg2 108, which
            // opens the web test.
            requestRiskEvaluation("2");
        } else {
            try {
                Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("from_where", 1);
                bundle.putString("paper_title", "风险测评");
                intent.putExtras(bundle);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openLianXunAccount() {
        Bundle bundle = new Bundle();
        bundle.putInt("from_where", 1);

        Intent intent = new Intent(getActivity(), LianXunAccountInfoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Failures while starting the screen are printed, and nothing opens.
     */
    private void openSuitabilityManage() {
        try {
            Intent intent = new Intent(getActivity(), SDXManageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("from_where", 1);
            bundle.putString("title_name", "适当性管理");
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The title comes from the same string resource that the menu matched on.
     */
    private void openAnXinAgency() {
        Intent intent = new Intent(getActivity(), com.sellalia.ui.anxin.sdx.AnXinAgencyActivity
                .class);
        intent.putExtra("from_where", "from_qq");
        intent.putExtra("token_flag", "1");
        intent.putExtra("title", getString(R.string.txt_sdx_dbsx));
        startActivity(intent);
    }

    /**
     * Detaches the handler so replies stop reaching the fragment while it is paused, and cancels
     * the timer. Nulling the timer lets onResume start a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (app.mTradeqqNet == null) {
            return;
        }
        app.mTradeqqNet.setHandler(null);
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * With the floating-profit option on, the positions query refreshes the data; otherwise the
     * account summary query does.
     */
    public void refreshData() {
        if (app.mConfigInfo.isFuDuYingKuiEnabled()) {
            queryStockPositions();
        } else {
            queryAccountInfo(false);
        }
    }

    /**
     * 显示总期权浮动盈亏
     */
    public void showTotalProfit(double totalMargin) {
        if (!app.mConfigInfo.isFuDuYingKuiEnabled()) return;
        try {
            String profitStr = new DecimalFormat("#.00").format(totalMargin);//保留两位小数

            if (labelNames.get(1).contains("浮动盈亏")) {
                int col_red = totalMargin > 0 ? getResources().getColor(R.color.text_red) :
                        getResources().getColor(R.color.text_blue);
                valueViews.get(1).setTextColor(col_red);
                valueViews.get(1).setText(profitStr);
            }

            valueTexts.set(1, profitStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a signed profit string to the running total. Text with "-" subtracts the part after the
     * first minus, so "-12.5" splits into "" and "12.5" and subtracts 12.5. Empty or null text,
     * and text that fails to parse, leave the total unchanged.
     */
    private double addProfit(double profit, String foratProfit) {
        if (!TextUtils.isEmpty(foratProfit)) {
            if (foratProfit.contains("-")) {//亏损
                double finalProfit = 0;
                try {
                    finalProfit = Double.valueOf(foratProfit.split("-")[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                profit += -finalProfit;
            } else {
                try {
                    profit += Double.valueOf(foratProfit);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return profit;
    }

    /**
     * The notice dialog and its list are built by initNoticeDialog and refilled by
     * showNoticeDialog.
     */
    private Dialog noticeDialog;
    private ListView noticeListView;
    private TypedListAdapter noticeAdapter;

    /**
     * Any dialog already showing is dismissed first. The new one cannot be cancelled with back or
     * an outside tap, so only the confirm button closes it.
     */
    private void initNoticeDialog() {
        if (noticeDialog != null && noticeDialog.isShowing()) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
        noticeDialog = new Dialog(getActivity(), R.style.dialog_translucent);
        noticeDialog.setContentView(R.layout.dialog_item_expire_remind);
        noticeDialog.setCancelable(false);
        noticeListView = (ListView) noticeDialog.findViewById(R.id.listview);
        noticeDialog.findViewById(R.id.tv_comfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
            }
        });

        // Title items use the title layout and view type 1; all other items use the content layout
        // and view type 2. That gives the two types that getTypeCount reports.
        MultiItemTypeSupport<NoticeItem> multiItemTypeSupport = new MultiItemTypeSupport<NoticeItem>() {
            @Override
            public int getLayoutId(int itemType, NoticeItem data) {
                if (data.isTitle) {
                    return R.layout.ql_item_notice_title;
                }
                return R.layout.ql_item_opquery_content;
            }

            @Override
            public int getItemViewType(int position, NoticeItem noticeItem) {
                if (noticeItem.isTitle) {
                    return 1;
                }
                return 2;
            }

            @Override
            public int getTypeCount() {
                return 2;
            }
        };

        noticeAdapter = new TypedListAdapter<NoticeItem>(getActivity(), multiItemTypeSupport) {
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, NoticeItem noticeItem) {
                // Binding is chosen by the inflated layout, so each item's text goes to the text
                // view of its own layout.
                if (holder.layoutId == R.layout.ql_item_notice_title) {
                    holder.setText(R.id.tv_notice_title, noticeItem.text);
                } else if (holder.layoutId == R.layout.ql_item_opquery_content) {
                    holder.setText(R.id.tv_label, noticeItem.text);
                }
            }
        };
        noticeListView.setAdapter(noticeAdapter);
    }

    /**
     * A null, empty or single-item list shows nothing. Otherwise the dialog is reshown and then
     * given the new items.
     */
    private void showNoticeDialog(List list) {
        if (list == null || list.isEmpty() || list.size() == 1) {
            return;
        }

        if (noticeDialog.isShowing()) noticeDialog.dismiss();
        noticeDialog.show();
        noticeAdapter.replaceItems(list);
    }

    /**
     * Sends the capital query only while positionLoadPending is true, so it goes out once per
     * login. A missing connection throws and is caught here.
     */
    public void queryCapitalInfo() {
        try {
            if (positionLoadPending) {
                app.mTradeqqNet.setHandler(handler);
                TradeRecordBase requestItem = new TradeRecordBase();
                requestItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
                requestItem.password = app.qqAccountInfo.basicInfo.tradePassword;
                app.mTradeqqNet.sendRequest226(requestItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request goes out only during the one-time order pass, and each request adds one reply to
     * the count in pendingOrderCount.
     */
    private void sendTradeRequest(int ex_code, String s_code, String tradeAccount) {
        if (orderLoadPending) {
            app.mTradeqqNet.setHandler(handler);
            app.mTradeqqNet.sendRequest252(app.qqAccountInfo.basicInfo.accountId, ex_code, s_code, tradeAccount);
        }
    }

    /**
     * A loading indicator stays up until the token reply arrives; the token is requested with the
     * account id, the trade password and the given rule value.
     */
    private void requestRiskEvaluation(String ruleValue) {
        showLoading(getString(R.string.loading));
        app.mTradeqqNet.setHandler(handler);
        String acctCode = app.qqAccountInfo.basicInfo.accountId;
        String bsCode = app.qqAccountInfo.basicInfo.tradePassword;
        TradeRequests.requestToken(app.mTradeqqNet, acctCode, bsCode, ruleValue);
    }

    /**
     * Runs on the main thread. Only a list event with arg3 equal to 36 passes its list on; any
     * other event passes null, which updateFloatProfit ignores.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        updateFloatProfit(event.getArg3() == 36 && event.getObj() instanceof List ? (List<StockInfo>) event.getObj() : null);
    }

}
