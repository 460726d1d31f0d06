/*
 * Lists the option positions that can be declared as combination strategies and submits those
 * declarations. A position query reply fills itemList and triggers a quote request for the same
 * contracts. The quote reply adds strike, margin price, unit and expiry to those positions, and
 * buildCombinations then matches them against the selected strategy type through a chain of check
 * methods ending in buildStrategy, which computes each row's amounts. Tapping a row sends request
 * 112, whose reply opens GroupDepositDialog; submitting it sends request 113, and that reply
 * schedules a fresh position query one second later. For 备兑转普通 rows, a contract-info query comes
 * first, and request 112 is sent only after its reply.
 */
package com.sellalia.options.fragment;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.CombinationAdapter;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.CdList;
import com.sellalia.common.bean.CombinationLeg;
import com.sellalia.common.bean.ContractDetail;
import com.sellalia.common.bean.CdItem;
import com.sellalia.common.bean.QueryFlagItem;
import com.sellalia.common.bean.GroupDepositBean;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.view.GroupDepositDialog;
import com.sellalia.common.view.HScrollViewZHSB;
import com.sellalia.common.view.ScrollListView;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 组合申报
 */

public class CombinationFragment extends BaseFragment implements View.OnClickListener, CombinationAdapter.OnLegClickListener {
    private static final String TAG = "CombinationFragment";

    private LinearLayout titleLayout;
    private ScrollListView groupListView;
    private GridView typeGrid;
    private ProgressBar progressBar;
    /**
     * Field keys of the configured columns, one per column in config order, including the columns
     * merged into a shared header cell; parseQueryResult stores each row's trimmed value for every
     * key in loginTypes.
     */
    protected List<Integer> fieldKeys = new ArrayList<>();
    /**
     * Positions from the latest query, rebuilt from scratch by parseQueryResult; quoteHandler and
     * the contract-info reply then write further fields into these same objects in place, and
     * buildCombinations reads only from this list.
     */
    private List<LoginInfo> itemList = new ArrayList<>();
    private List<String> typeCodes = new ArrayList<>();
    /**
     * Contract-info replies still awaited before a 备兑转普通 row is sent. onLegClick sets it to 1,
     * each matching reply decrements it, and the order goes out only when it reaches 0.
     */
    private int pendingCount = -1;
    /**
     * Position whose contract info is awaited. It is the same object as the tapped row's firstLeg,
     * so fields copied into it by the reply are seen through that row as well.
     */
    LoginInfo pendingItem;
    LoginInfo secondPendingItem;
    /**
     * Row last tapped. The contract-info reply, the 112 reply and the dialog's submit all act on
     * whatever this holds at that moment, not on the row that started the exchange.
     */
    private CombinationLeg selectedGroup;
    /**
     * Quote request list with one entry per position in itemList, in the same order; it is cleared
     * and refilled together with itemList.
     */
    List<StockInfo> requestItems = new ArrayList<>();
    /**
     * Underlying menu used to fill departmentId by matching each position's token against item
     * codes; it may be null, which quoteHandler checks before use.
     */
    private StockList menuConfig = null;
    List<List<CombinationLeg>> legGroups = new ArrayList<>();
    List<String> groupTitles = new ArrayList<>();
    /**
     * 持仓市场过滤条件(18、1 为一组,19、2 为一组)
     */
    private int filterType = 18;
    /**
     * Strategy types shown in typeGrid, indexed by grid position; the item-click listener reads
     * the tapped entry from here by that position.
     */
    private List<CdItem> depositTypes = new ArrayList<>();
    /**
     * Grid position of the selected type; -1 highlights no cell. The type adapter compares it with
     * each cell's position when binding.
     */
    private int selectedIndex = -1;
    private int lastIndex = -1;
    CombinationAdapter listAdapter;
    private TypedListAdapter<CdItem> typeAdapter;

    /**
     * Keys of the configured columns whose labels contain 合约名称, 均价, 现价 and 盈亏. When several labels
     * match, the last one wins; when none matches, the key stays 0.
     */
    private int contractNameIndex;
    private int avgPriceIndex;
    private int lastPriceIndex;
    private int profitIndex;

    /**
     * Rows shown in groupListView: buildCombinations clears the list, and buildStrategy appends to
     * it and re-sorts it.
     */
    List<CombinationLeg> combinationList = new ArrayList<>();

    /**
     * Handles quote replies. For what 100 with arg1 36, it copies each returned quote into every
     * position whose accountName equals the quote code, formatting prices with the quote's own
     * decimals. It then rebuilds the rows for the current type, so the pair checks see the new
     * prices. Codes -100, 102 and 106 only hide the progress bar.
     */
    private Handler quoteHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
            switch (msg.what) {
                case 100:
                    if (msg.arg1 == 36) {
                        List<StockInfo> list = (List<StockInfo>) msg.obj;
                        // Matching uses the contract code alone, so two positions on one contract,
                        // such as a long and a short, both receive the same quote values.
                        for (StockInfo info : list) {
                            for (int x = 0; x < itemList.size(); x++) {
                                LoginInfo item = itemList.get(x);
                                if (TextUtils.equals(info.code, item.accountName)) {
                                    // The formatted values go into string fields that are parsed
                                    // later: deviceName holds the strike compared in
                                    // checkPriceCondition, serverIp the margin price used by KS
                                    // and KKS, accountType the contract unit, and protocol the raw
                                    // expiry compared as text in checkExpiry.
                                    item.fundAccount = NumberUtils.formatPrice((float) info.lastPrice, info.decimals, info.decimals);
                                    item.tradeDate = NumberUtils.formatPrice((float) info.bidPrice, info.decimals, info.decimals);
                                    item.tradeTime = NumberUtils.formatPrice((float) info.askPrice, info.decimals, info.decimals);
                                    item.serverIp = NumberUtils.formatPrice((float) info.marginPrice, info.decimals, info.decimals);
                                    item.deviceName = NumberUtils.formatPrice((float) info.strikePrice, info.decimals, info.decimals);
                                    item.accountType = info.contractUnit.shortValue();
                                    item.protocol = String.valueOf(info.expireDate);
                                    new SimpleDateFormat("yy-MM-dd");
                                    // Day count between the expiry and today, as returned by
                                    // DateUtils; the pair checks in this class do not read it.
                                    item.encoding = DateUtils.daysBetween(String.valueOf(info.expireDate), DateUtils.getTodayDate());
                                }
                            }
                        }
                        // Second pass, after all quotes are copied: departmentId is filled only
                        // where still empty, so a value already set by the contract-info reply is
                        // kept. The first menu item whose code equals the position's token wins.
                        for (LoginInfo item : itemList) {
                            if (TextUtils.isEmpty(item.departmentId) && menuConfig != null) {
                                for (UnderlyingItem info : menuConfig.items) {
                                    String accNo = item.token;
                                    if (TextUtils.equals(info.code, accNo)) {
                                        item.departmentId = info.name;
                                        break;
                                    }
                                }
                            }
                        }
                        // Rebuilds after every quote reply; while selectedDeposit is still null,
                        // buildCombinations returns at once and nothing is listed.
                        buildCombinations(selectedDeposit);
                    }
                    break;
                case -100:
                case 102:
                case 106:
                    progressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_combination;
    }

    /**
     * Looks up the views and registers the header scroll view first in scrollViews, so the list
     * already has an entry when row views register through addScrollView and copy the last view's
     * offset.
     */
    @Override
    public void initViews() {
        titleLayout = (LinearLayout) rootView.findViewById(R.id.ll_title_group);
        groupListView = (ScrollListView) rootView.findViewById(R.id.lv_group);
        typeGrid = (GridView) rootView.findViewById(R.id.lv_type);
        headerScrollView = (HScrollViewZHSB) rootView.findViewById(R.id.hsvc);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The skin manager supplies the divider colour, which becomes the background of each
        // header cell built in initTradeConfig.
        dividerColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_divider);

        scrollViews.add(headerScrollView);
        headerScrollView.setViews(scrollViews, this);
    }

    /**
     * 设置过滤条件
     */
    public void setFilterType(int type) {
        // Changing the filter clears the displayed rows at once. New rows appear only after the
        // position query and quote replies come back. A filter set before initData is only stored.
        filterType = type;
        if (listAdapter != null) {
            combinationList.clear();
            listAdapter.setLegs(combinationList);
            refreshData();
        }
    }

    /**
     * 设置组合类型列表
     */
    public void setDepositTypes(List<CdItem> list) {
        // The list is stored even before initData runs; the grid is filled and a default chosen
        // only once typeAdapter exists. The first entry with strategyCode KS becomes the
        // selection; with no KS entry, the previous selection and index stay as they were.
        depositTypes = list;
        if (typeAdapter != null) {
            typeAdapter.replaceItems(depositTypes);
            // 找到KS类型并设置为默认选中
            for (int i = 0; i < list.size(); i++) {
                CdItem deposit = list.get(i);
                if (deposit != null && !TextUtils.isEmpty(deposit.strategyCode)) {
                    if ("KS".equals(deposit.strategyCode)) {
                        selectedDeposit = deposit;
                        selectedIndex = i;
                        // 如果Fragment可见时才重新构建
                        if (!isHidden()) {
                            // A hidden fragment keeps the new selection but skips the rebuild;
                            // unhiding calls refreshData, and the resulting position and quote
                            // replies rebuild the rows for this selection.
                            buildCombinations(selectedDeposit);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Order matters here. initTradeConfig needs titleLayout from initViews and must fill fieldKeys
     * before any position reply is parsed. initAdapters must run before bindListeners and setLegs,
     * because both use the adapters it creates.
     */
    @Override
    public void initData() {
        initTradeConfig();
        typeCodes = Arrays.asList(getResources().getStringArray(R.array.group_deposit_type_code));
        // The live menu is used when it has items; otherwise the copy stored as JSON under
        // txbj_menu is parsed instead.
        if (app.mTMenu.items.size() <= 0) {
            menuConfig = new Gson().fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
        } else {
            menuConfig = app.mTMenu;
        }
        brokerCode = app.getMIniFile().getInt("login", "qsdm", 0);

        initAdapters();
        bindListeners();
        listAdapter.setLegs(combinationList);
    }

    /**
     * Creates the row adapter, passing this fragment as both trailing arguments (it implements
     * View.OnClickListener and CombinationAdapter.OnLegClickListener). Also creates the type grid
     * adapter, whose cell at selectedIndex gets the red background and every other cell the gray
     * one.
     */
    private void initAdapters() {
        // 初始化适配器
        listAdapter = new CombinationAdapter(context, this, this);
        typeAdapter = new TypedListAdapter<CdItem>(context, R.layout.ql_item_deposit_type) {
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, CdItem item) {
                holder.setText(R.id.tv_type, item.strategyName);
                holder.findView(R.id.ll_group).setBackgroundDrawable(
                        (selectedIndex == holder.getPosition()) ?
                                CombinationFragment.this.getResources().getDrawable(R.drawable.btn_red_full) :
                                CombinationFragment.this.getResources().getDrawable(R.drawable.btn_gray1_full)
                );
            }
        };
        typeGrid.setAdapter(typeAdapter);
        // 填充组合类型列表
        typeAdapter.replaceItems(depositTypes);
        groupListView.setAdapter(listAdapter);
        groupListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Builds the column header and fieldKeys from the trade config section opt_期权组合申报持仓new. Key cn
     * gives the column count, and keys c1 to cn each hold a comma-separated entry. For each entry,
     * QuoteUtils.getField with index 1 gives the label, and the key is taken from the item at
     * index 3, split on ':'.
     */
    private void initTradeConfig() {
        iniConfig = app.getTradeCfg();
        int numFields = iniConfig.getInt("opt_期权组合申报持仓new", "cn", 0);
        ccfxIndex = iniConfig.getInt("opt_期权组合申报持仓new", "ccfx", 0);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < numFields; i++) {
            String key = "c" + (i + 1);
            String colNum = iniConfig.getString("opt_期权组合申报持仓new", key, "");
            String label = QuoteUtils.getField(colNum, 1, ',');
            int filedKey = QuoteUtils.getIntField(QuoteUtils.getField(colNum, 3, ','), 1, ':');
            Logger.debug(TAG, "filedKey:" + filedKey + " label:" + label);
            if (label.contains("合约名称")) {
                contractNameIndex = filedKey;
            }
            if (label.contains("均价")) {
                avgPriceIndex = filedKey;
            }
            if (label.contains("现价")) {
                lastPriceIndex = filedKey;
            }
            if (label.contains("盈亏")) {
                profitIndex = filedKey;
            }
            // Columns 1 and 3 (zero-based) get no cell of their own: their label plus "/" waits in
            // builder and is prefixed to the next label. With labels A, B, C, D, E the header
            // shows A, B/C and D/E, while a key is still added for every column.
            if (i == 1 || i == 3) {
                builder.append(label);
                builder.append("/");
            } else {
                builder.append(label);
                TextView itemText = new TextView(context);
                // The first cell is a third of the screen wide and every other cell two ninths, so
                // the first cell plus three more fill the screen exactly.
                if (i == 0) {
                    itemText.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3, LinearLayout.LayoutParams.MATCH_PARENT));
                } else {
                    itemText.setLayoutParams(new LinearLayout.LayoutParams(screenWidth * 2 / 9, LinearLayout.LayoutParams.MATCH_PARENT));
                }
                itemText.setGravity(Gravity.CENTER);
                itemText.setText(builder.toString());
                itemText.setTextColor(getResources().getColor(R.color.text_gray));
                itemText.setTextSize(14);
                itemText.setBackgroundColor(dividerColor);
                titleLayout.addView(itemText);

                // Empties builder so that the next cell starts without this cell's text.
                builder.delete(0, builder.length());
            }
            fieldKeys.add(filedKey);
        }
    }

    private void bindListeners() {
        typeGrid.setOnItemClickListener(itemClickListener);
    }

    /**
     * Dispatches trade replies on what: -8 is the delayed refresh posted after an order, 100
     * carries results chosen by arg1 and arg2, 102 is ignored, and any other value hides the
     * progress bar. Within 100, arg1 112 opens the quantity dialog, 113 acknowledges an order, and
     * 115 brings a strategy type list.
     */
    @Override
    public void processMessage(Message msg) {
        int what, arg1, arg2;
        what = msg.what;
        arg1 = msg.arg1;
        arg2 = msg.arg2;
        Logger.debug(TAG, "what:" + what + " arg1:" + arg1);
        switch (what) {
            // 委托成功后延时刷新持仓
            case -8:
                refreshData();
                break;
            case 100:
                if (arg1 == 218 && msg.obj instanceof RecordTable) {
                    RecordTable table = (RecordTable) msg.obj;
                } else if (arg2 == 16 && arg1 == 8 && msg.obj instanceof RecordTable2) {// 个股持仓查询结果
                    RecordTable2 table = (RecordTable2) msg.obj;
                    parseQueryResult(table);
                } else if (arg1 == 1 && arg2 == 16 && msg.obj instanceof RecordTable2) { // 查询合约信息结果
                    RecordTable2 table = (RecordTable2) msg.obj;
                    // The value of field 736 must equal the pending position's accountName. Fields
                    // 183, 184 and 1714 are then copied into that position as token, departmentId
                    // and flags.
                    String accNo = table.getString(736);
                    String dept = table.getString(183);
                    String branch = table.getString(184);
                    String flag = table.getString(1714);
                    if (pendingItem != null && !TextUtils.isEmpty(pendingItem.accountName)) {
                        if (TextUtils.equals(pendingItem.accountName, accNo)) {
                            // A reply for any other contract leaves both the count and the pending
                            // position untouched.
                            pendingCount--;
                            pendingItem.token = dept;
                            pendingItem.departmentId = branch;
                            pendingItem.flags = flag;
                            // Only a 备兑转普通 row with a first leg is recomputed here, and only while
                            // the pending position still has pageSize 1; otherwise the switch is
                            // left without sending.
                            if (selectedGroup != null && !TextUtils.isEmpty(selectedGroup.strategyCode) &&
                                    TextUtils.equals(selectedGroup.strategyCode, "ZXJ")
                                    && pendingItem != null && selectedGroup.firstLeg != null) {
                                if (pendingItem == null) {
                                    break;
                                }
                                if (pendingItem.pageSize != 1) {
                                    break;
                                }
                                // 重算价格
                                selectedGroup.combineCount = pendingItem.channel;
                                selectedGroup.combineCount = pendingItem.channel;
                                // The offset becomes mode divided by channel when both parse above
                                // zero, and otherwise the flags value just received. A mode or
                                // channel that is not numeric makes parseDouble throw
                                // NumberFormatException, and the order is not sent.
                                if (Double.parseDouble(pendingItem.mode) > 0.0
                                        && Double.parseDouble(pendingItem.channel) > 0.0) {
                                    selectedGroup.offsetAmount = NumberUtils.divide(pendingItem.mode, pendingItem.channel, 2);
                                } else {
                                    selectedGroup.offsetAmount = pendingItem.flags;
                                }
                                selectedGroup.unitAmount = "0";
                                selectedGroup.totalAmount = "0";
                                selectedGroup.showOffset = true;
                                selectedGroup.showAmount = false;
                                // The order is sent only once every awaited reply has arrived;
                                // because onLegClick sets the count to 1, the first matching reply
                                // sends it.
                                if (pendingCount == 0) {
                                    sendDirectOrder(selectedGroup);
                                }
                            }
                        }
                    }
                } else if (arg1 == 112 && msg.obj instanceof RecordTable2) {
                    RecordTable2 table = (RecordTable2) msg.obj;
                    // Field 825 becomes the row's combineCount, which is shown in the dialog. Any
                    // exception while creating or showing the dialog is printed and the dialog is
                    // skipped.
                    String enableBalance = table.getString(825);
                    if (selectedGroup != null) {
                        try {
                            selectedGroup.combineCount = enableBalance;
                            showDepositDialog(selectedGroup);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (arg1 == 113 && msg.obj instanceof RecordTable2) {
                    RecordTable2 table = (RecordTable2) msg.obj;
                    // Shows the order number from field 193, then posts -8 to run a second later,
                    // so the positions are re-queried after the order.
                    String orderNumber = table.getString(193);
                    showMessage("委托编号:" + orderNumber);
                    handler.sendEmptyMessageDelayed(-8, 1000);
                } else if (arg1 == 115 && msg.obj instanceof CdList) {
                    CdList list = (CdList) msg.obj;
                    // A list whose count differs from targetType is ignored, and so is an empty
                    // one. Only the first item of an accepted list is used: fillTypeName gives it
                    // a display name, and it replaces the current selection before the rebuild.
                    if (list == null || list.count != targetType) {
                        break;
                    }
                    if (list.items == null || list.items.size() == 0) {
                        break;
                    }
                    selectedDeposit = fillTypeName(list.items.get(0));
                    buildCombinations(selectedDeposit);
                }
                break;
            case 102:
                break;
            default:
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Re-queries positions every time the fragment resumes while trade login is active; the reply
     * chain then rebuilds the rows.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (app.isTradeLogin) {
            refreshData();
        }
    }

    /**
     * Re-queries when the fragment becomes visible while trade login is active; becoming hidden
     * does nothing beyond the super call.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug(TAG, "hidden:" + hidden);
        // 不隐藏
        if (!hidden) {
            // 是否登录
            if (app.isTradeLogin) {
                refreshData();
            }
        }
    }

    /**
     * Replaces itemList with one LoginInfo per reply row and requests quotes for the same
     * contracts. The rows are rebuilt only when the quote reply reaches quoteHandler, not here.
     */
    public void parseQueryResult(RecordTable2 result) {
        itemList.clear();
        requestItems.clear();
        int count = result.size();
        for (int i = 0; i < count; i++) {
            // The getters below take no row argument, so getTailInt(i) is the only per-row call,
            // and it has to stay ahead of them inside the loop.
            result.getTailInt(i);
            LoginInfo item = new LoginInfo();
            item.version = result.getInt(22);
            item.salt = result.getString(190);
            item.clientId = result.getString(737);
            item.accountName = result.getString(736);
            item.sessionKey = result.getString(1752);
            item.channel = result.getString(212);
            item.ipAddress = result.getString(198);
            item.authorized = true;
            item.serverName = result.getString(1753);
            item.macAddress = result.getString(1704);
            item.pageSize = result.getInt(1751);
            item.password = result.getString(1754);
            item.port = result.getString(287);
            item.nonce = result.getString(264);
            item.note = result.getString(285);
            item.mode = result.getString(1755);
            item.lastError = result.getString(288);
            item.retryCount = result.getInt(1032);
            item.clientNames = result.getString(192);
            item.lastMessage = result.getString(263);
            item.extraValue = result.getString(2091);
            // 保存查询的持仓所需的字段值
            for (int fieldKey : fieldKeys) {
                // Stores every configured column's value for this row, trimmed and keyed by its
                // field key, in the order fieldKeys holds them.
                item.loginTypes.put(fieldKey, result.getString(fieldKey).trim());
            }
            itemList.add(item);

            StockInfo stockInfo = new StockInfo();
            stockInfo.code = item.accountName;
            // Version 1 gives quote market 18; every other version value gives 19.
            stockInfo.market = (byte) (item.version == 1 ? 18 : 19);
            requestItems.add(stockInfo);
        }

        List<Integer> idList = new ArrayList<>();
        // Quote fields requested for every contract. quoteHandler copies the returned prices, unit
        // and expiry into the matching positions.
        idList.add(10);
        idList.add(32);
        idList.add(19);
        idList.add(188);
        idList.add(5);
        idList.add(72);
        idList.add(73);
        idList.add(163);
        idList.add(189);
        // 行权价, 合约单位, 到期日 (read above as strike, unit and expiry)
        idList.add(23);
        idList.add(24);
        idList.add(25);

        // Quote replies are routed to quoteHandler rather than the trade handler, which keeps them
        // apart from trade replies that share message codes.
        app.mHqNet.setHandler(quoteHandler);
        QuoteRequests.sendCodeList(app.mHqNet, requestItems, idList);
    }


    /**
     * Re-queries after an event with code 3 whose payload is the string DisconnectQQSucceed, but
     * only while trade login is active and the fragment is resumed.
     */
    @Override
    public void onEvent(AppEvent event) {
        super.onEvent(event);
        if (event.getCode() == 3) {
            if (event.getPayload() instanceof String
                    && TextUtils.equals("DisconnectQQSucceed", (String) event.getPayload())) {
                if (app.isTradeLogin && isResumed) {
                    refreshData();
                }
            }
        }
    }

    /**
     * 刷新数据
     */
    private void refreshData() {
        // Single path for re-querying, shared by resume, unhide, filter changes, the delayed -8
        // message and the connection event.
        queryStockPositions();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Static and public, so it is one value shared by every instance; a 115 reply is used only
     * when its count equals this value.
     */
    public static int targetType = 106;

    /**
     * Sends the contract-info request for one position through sendPacket1, with the account id
     * and password of the logged-in account. The arg1 1 branch of processMessage matches the reply
     * by contract code.
     */
    private void sendTradeOrder(LoginInfo info) {
        ContractDetail detail = new ContractDetail();
        detail.code = app.qqAccountInfo.basicInfo.accountId;
        detail.name = app.qqAccountInfo.basicInfo.tradePassword;
        // Version 1 or 2 is sent as is, 18 as 1 and 19 as 2; any other version leaves precision at
        // ContractDetail's initial value.
        if (info.version == 1 || info.version == 2) {
            detail.precision = info.version;
        } else if (info.version == 18) {
            detail.precision = 1;
        } else if (info.version == 19) {
            detail.precision = 2;
        }
        detail.market = info.salt;
        detail.sector = info.accountName;
        detail.type = info.clientId;
        detail.remark = info.branchCode;
        app.mTradeqqNet.sendPacket1(detail);
    }

    public HScrollViewZHSB headerScrollView;
    public HScrollViewZHSB tradeScrollView;
    private int dividerColor;
    private int brokerCode;
    private int ccfxIndex;

    /**
     * Shows the progress bar, points trade replies at handler and sends the position query for the
     * logged-in account. Any exception is printed, and the bar stays visible because it was shown
     * first.
     */
    public void queryStockPositions() {
        try {
            Logger.debug(TAG, "[16,8] 个股持仓查询");
            progressBar.setVisibility(View.VISIBLE);

            app.mTradeqqNet.setHandler(handler);
            QueryFlagItem item2 = new QueryFlagItem();
            item2.fundAccount = app.qqAccountInfo.basicInfo.accountId;
            item2.password = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.sendPacket(item2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls every registered row view and the header back to the left edge; the type click calls
     * it first, so rows built for the new type start aligned.
     */
    public void resetScrollPositions() {
        for (HScrollViewZHSB item : scrollViews) {
            item.smoothScrollTo(0, 0);
        }
        if (headerScrollView != null) {
            headerScrollView.smoothScrollTo(0, 0);
            scrollViews.add(headerScrollView);
        }
    }

    /**
     * Registers a row's horizontal scroll view and hands it the shared list.
     */
    public void addScrollView(HScrollViewZHSB scrollView) {
        if (!scrollViews.isEmpty()) {
            int size = scrollViews.size();
            // The new view copies the horizontal offset of the most recently registered view. The
            // move is posted to the list view, so it runs after the current pass instead of
            // immediately.
            final int scrollPos = scrollViews.get(size - 1).getScrollX();
            if (scrollPos != 0) {
                // 滚动到上次浏览的水平位置
                groupListView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(scrollPos, 0);
                    }
                });
            }
        }
        scrollViews.add(scrollView);
        scrollView.setViews(scrollViews, this);
    }

    /**
     * Every registered horizontal scroll view, with the header first; each view is given this same
     * list through setViews.
     */
    protected List<HScrollViewZHSB> scrollViews = new ArrayList<>();

    /**
     * Rebuilds the rows for one strategy type from itemList. Positions with a missing or
     * non-positive channel are dropped. The rest are sorted into four candidate lists: pageSize 1
     * positions by market group, and retryCount 0 or 1 positions whose version belongs to the
     * filter's group. Two-leg types try every pair through checkPair, while one-leg types pass
     * each candidate straight to buildStrategy.
     */
    public void buildCombinations(CdItem deposit) {
        if (deposit == null) {
            return;
        }
        combinationList.clear();
        List<LoginInfo> firstKs = new ArrayList<>();
        List<LoginInfo> secondKs = new ArrayList<>();
        List<LoginInfo> firstBd = new ArrayList<>();
        List<LoginInfo> firstZxj = new ArrayList<>();
        // 遍历所有期权持仓
        for (LoginInfo info : itemList) {
            // A channel that is not numeric makes parseDouble throw NumberFormatException, which
            // aborts the whole rebuild.
            if (TextUtils.isEmpty(info.channel) || Double.parseDouble(info.channel) <= 0) {
                continue;
            }
            // 备兑
            if (((info.version == 19 || info.version == 2) && info.pageSize == 1)) {
                // The two pageSize 1 lists ignore filterType. Only the 备兑转普通 type uses them, and
                // its marketId picks the list.
                firstBd.add(info);
            } else if (((info.version == 18 || info.version == 1) && info.pageSize == 1)){
                firstZxj.add(info);
            }
            if (info.retryCount == 0) {
                // The version must belong to the filter's group: filterType 18 or 1 accepts
                // versions 18 and 1, and 19 or 2 accepts 19 and 2. For example, with filterType
                // 18, a version 19 position fails both tests and is skipped. Any other filterType
                // keeps nothing.
                if (filterType != 18 && filterType != 1
                        || (info.version != 18 && info.version != 1)) {
                    if ((filterType != 19 && filterType != 2)
                            || (info.version != 19 && info.version != 2)) {
                        continue;
                    }
                }
                firstKs.add(info);
            } else if (info.retryCount == 1) {
                if (filterType != 18 && filterType != 1
                        || (info.version != 18 && info.version != 1)) {
                    if ((filterType != 19 && filterType != 2)
                            || (info.version != 19 && info.version != 2)) {
                        continue;
                    }
                }
                secondKs.add(info);
            }
        }
        List<LoginInfo> firstItems = null, secondItems = null;
        // For each leg, side code 0 selects the retryCount 0 list and 1 the retryCount 1 list. Any
        // other code leaves that list null, and the method returns before the adapter and the
        // progress bar are updated.
        if (deposit.legCount == 2) {
            if ("0".equals(deposit.firstLegSideCode)) {
                firstItems = firstKs;
            } else if ("1".equals(deposit.firstLegSideCode)) {
                firstItems = secondKs;
            }
            if ("0".equals(deposit.secondLegSideCode)) {
                secondItems = firstKs;
            } else if ("1".equals(deposit.secondLegSideCode)) {
                secondItems = secondKs;
            }
            // 两层遍历,找到所有满足条件的合约对(直接将持仓逐一比对)
            if (firstItems == null || secondItems == null) {
                return;
            }
            // Every ordered pair is tried, so 3 first candidates and 4 second candidates give 12
            // checkPair calls. When both sides use the same list, a position is also paired with
            // itself.
            for (LoginInfo first : firstItems) {
                if (first == null) {
                    continue;
                }
                if (TextUtils.isEmpty(first.channel)
                        || "0".equals(first.channel)) {
                    continue;
                }
                for (LoginInfo second : secondItems) {
                    if (second == null) {
                        continue;
                    }
                    if (TextUtils.isEmpty(second.channel)
                            || "0".equals(second.channel)) {
                        continue;
                    }
                    checkPair(deposit, first, second);
                }
            }
        } else if (deposit.legCount == 1) {// 单个合约的组合申报
            // For 备兑转普通, marketId 2 or 19 takes the pageSize 1 positions of versions 19 and 2, and
            // marketId 1 or 18 those of versions 18 and 1; any other marketId lists nothing.
            if ("ZXJ".equals(deposit.strategyCode)) {
                if (deposit.marketId == 2 || deposit.marketId == 19) {
                    for (LoginInfo first : firstBd) {
                        if (first == null) {
                            continue;
                        }
                        if (TextUtils.isEmpty(first.channel)
                                || "0".equals(first.channel)) {
                            continue;
                        }
                        buildStrategy(deposit, first, null);
                    }
                } else if (deposit.marketId == 1 || deposit.marketId == 18) {
                    for (LoginInfo first : firstZxj) {
                        if (first == null) {
                            continue;
                        }
                        if (TextUtils.isEmpty(first.channel)
                                || "0".equals(first.channel)) {
                            continue;
                        }
                        buildStrategy(deposit, first, null);
                    }
                }
            } else {
                // Other one-leg types pick their list by the first side code only; the second side
                // code is not read.
                if ("0".equals(deposit.firstLegSideCode)) {
                    firstItems = firstKs;
                } else if ("1".equals(deposit.firstLegSideCode)) {
                    firstItems = secondKs;
                }
                if (firstItems == null) {
                    return;
                }
                for (LoginInfo first : firstItems) {
                    if (first == null) {
                        continue;
                    }
                    if (TextUtils.isEmpty(first.channel)
                            || "0".equals(first.channel)) {
                        continue;
                    }
                    buildStrategy(deposit, first, null);
                }
            }
        }
        // Pushes the finished list and hides the progress bar; buildStrategy has already sorted
        // and pushed the list after each add.
        listAdapter.setLegs(combinationList);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * 检查是否可以组合
     */
    private void checkPair(CdItem deposit, LoginInfo first, LoginInfo second) {
        // Start of the pair checks. Each check returns silently on a null argument or a failed
        // test, and otherwise calls the next: same version, no pageSize 1 leg, option types,
        // underlying, expiry, unit, then strike order. Only a pair that passes all of them reaches
        // buildStrategy.
        if (deposit == null || first == null || second == null) {
            return;
        }
        checkSameType(deposit, first, second);
    }

    /**
     * 检查两腿市场类型是否相同
     */
    private void checkSameType(CdItem deposit, LoginInfo first, LoginInfo second) {
        if (deposit == null || first == null || second == null) {
            return;
        }
        // The versions must be equal as numbers, so 18 and 1 count as different here even though
        // the filter groups them together.
        if (first.version == second.version) {
            checkPairDirection(deposit, first, second);
        }
    }

    /**
     * 检查两腿均非备兑持仓
     */
    private void checkPairDirection(CdItem deposit, LoginInfo first, LoginInfo second) {
        if (deposit == null || first == null || second == null) {
            return;
        }
        // Both legs must have a pageSize other than 1; a single leg with pageSize 1 rejects the
        // pair.
        if (first.pageSize != 1 && second.pageSize != 1) {
            checkContractNames(deposit, first, second);
        }
    }

    /**
     * 检查两腿期权类型是否符合组合要求
     */
    private void checkContractNames(CdItem deposit, LoginInfo first, LoginInfo second) {
        if (deposit == null || first == null || second == null) {
            return;
        }
        // Each leg's macAddress must equal the option type the type requires for that leg; if any
        // of the four strings is empty, the pair is rejected.
        if (!TextUtils.isEmpty(first.macAddress) &&
                !TextUtils.isEmpty(second.macAddress) &&
                !TextUtils.isEmpty(deposit.firstLegOptionType) &&
                !TextUtils.isEmpty(deposit.secondLegOptionType)) {
            if (TextUtils.equals(first.macAddress, deposit.firstLegOptionType) &&
                    TextUtils.equals(second.macAddress, deposit.secondLegOptionType)) {
                checkStockUnderlying(deposit, first, second);
            }
        }
    }

    /**
     * 检查持仓品种是否相同
     */
    private void checkStockUnderlying(CdItem deposit, LoginInfo first, LoginInfo second) {
        if (deposit == null || first == null || second == null) {
            return;
        }
        // With firstRuleCode "S", the underlying is the contract name up to the first 购, or
        // failing that the first 沽. For example, "XYZ购6月" gives "XYZ". A name with neither
        // character leaves the prefix empty, and the pair is dropped.
        if (!TextUtils.isEmpty(deposit.firstRuleCode) && TextUtils.equals(deposit.firstRuleCode, "S")) {
            if (!TextUtils.isEmpty(first.clientId) && !TextUtils.isEmpty(second.clientId)) {
                String firstPrefix = "";
                String secondPrefix = "";
                if (first.clientId.contains("购")) {
                    int prefixIndex = first.clientId.indexOf("购");
                    firstPrefix = first.clientId.substring(0, prefixIndex);
                } else if (first.clientId.contains("沽")) {
                    int prefixIndex = first.clientId.indexOf("沽");
                    firstPrefix = first.clientId.substring(0, prefixIndex);
                }
                if (second.clientId.contains("购")) {
                    int prefixIndex = second.clientId.indexOf("购");
                    secondPrefix = second.clientId.substring(0, prefixIndex);
                } else if (second.clientId.contains("沽")) {
                    int prefixIndex = second.clientId.indexOf("沽");
                    secondPrefix = second.clientId.substring(0, prefixIndex);
                }
                if (!TextUtils.isEmpty(firstPrefix) && !TextUtils.isEmpty(secondPrefix) &&
                        TextUtils.equals(firstPrefix, secondPrefix)) {
                    checkExpiry(deposit, first, second);
                }
            }
        } else {
            checkExpiry(deposit, first, second);
        }
    }

    /**
     * 检查持仓到期日是否相同
     */
    private void checkExpiry(CdItem deposit, LoginInfo first, LoginInfo second) {
        if (deposit == null || first == null || second == null) {
            return;
        }
        // With secondRuleCode "S", both legs need a non-empty expiry string that is equal, character
        // for character. Any other value of secondRuleCode skips the check.
        if (!TextUtils.isEmpty(deposit.secondRuleCode) && TextUtils.equals(deposit.secondRuleCode, "S")) {
            if (!TextUtils.isEmpty(first.protocol)
                    && !TextUtils.isEmpty(second.protocol)) {
                if (TextUtils.equals(first.protocol, second.protocol)) {
                    checkUnitMatch(deposit, first, second);
                }
            }
        } else {
            checkUnitMatch(deposit, first, second);
        }
    }

    /**
     * 检查持仓单位是否相同
     */
    private void checkUnitMatch(CdItem deposit, LoginInfo first, LoginInfo second) {
        if (deposit == null || first == null || second == null) {
            return;
        }
        // With thirdRuleCode "S", the contract units (accountType) must be equal.
        if (!TextUtils.isEmpty(deposit.thirdRuleCode) && TextUtils.equals(deposit.thirdRuleCode, "S")) {
            if (first.accountType == second.accountType) {
                checkPriceCondition(deposit, first, second);
            }
        } else {
            checkPriceCondition(deposit, first, second);
        }
    }

    /**
     * 检测行权价是否满足要求
     */
    private void checkPriceCondition(CdItem deposit, LoginInfo first, LoginInfo second) {
        if (deposit == null || first == null || second == null) {
            return;
        }
        // The strikes come from deviceName, which the quote reply sets. If either is still empty,
        // as happens before quotes arrive, the pair is dropped.
        if (!TextUtils.isEmpty(first.deviceName)
                && !TextUtils.isEmpty(second.deviceName)) {
            double firstValue = Double.parseDouble(first.deviceName);
            double secondValue = Double.parseDouble(second.deviceName);
            // Rank 1 for the first leg and 2 for the second requires a strictly higher first
            // strike, for example 3.000 over 2.800. Ranks 2 then 1 require a lower first strike,
            // and equal ranks require equal strikes. Any other rank pair builds nothing.
            if (deposit.firstLegStrikeRank == 1
                    && deposit.secondLegStrikeRank == 2) {
                // 第一腿行权价高于第二腿
                if (firstValue > secondValue) {
                    buildStrategy(deposit, first, second);
                }
            } else if (deposit.firstLegStrikeRank == 2
                    && deposit.secondLegStrikeRank == 1) {
                // 第一腿行权价低于第二腿
                if (firstValue < secondValue) {
                    buildStrategy(deposit, first, second);
                }
            } else if ((deposit.firstLegStrikeRank == 1
                    && deposit.secondLegStrikeRank == 1)
                    || (deposit.firstLegStrikeRank == 2
                    && deposit.secondLegStrikeRank == 2)) {
                // 两腿行权价相等
                if (firstValue == secondValue) {
                    buildStrategy(deposit, first, second);
                }
            }
        }
    }

    /**
     * Opens the quantity dialog for one row, which the 112 reply passes in after setting its
     * count.
     */
    public void showDepositDialog(CombinationLeg leg) {
        GroupDepositDialog dialog = GroupDepositDialog.newInstance(leg);
        dialog.setOnDepositConfirmListener(new GroupDepositDialog.OnDepositConfirmListener() {
            @Override
            public void onSubmit(String number) {
                // Sends selectedGroup as it stands at submit time, together with the entered
                // number.
                sendDepositRequest(selectedGroup, number);
            }
        });

        dialog.show(getFragmentManager(), "GroupDepositDialog");
    }

    /**
     * Sends request 112 for a row. The branch name is looked up from the logged-in account for the
     * market derived from the first leg's version.
     */
    private void sendDirectOrder(CombinationLeg item) {
        GroupDepositBean bean = new GroupDepositBean();
        bean.zjzh = app.qqAccountInfo.basicInfo.accountId;
        bean.password = app.qqAccountInfo.basicInfo.tradePassword;
        // Versions 1 and 2 are used as the market as they are, 18 becomes 1 and 19 becomes 2; any
        // other value falls back to 1.
        bean.market = item.firstLeg.version;
        int market;
        if (bean.market == 1 || bean.market == 2) {
            market = bean.market;
        } else {
            if (bean.market == 18) {
                market = 1;
            } else if (bean.market == 19) {
                market = 2;
            } else {
                market = 1;
            }
        }
        bean.branch = app.qqAccountInfo.findUniqueName(market);
        bean.comboCode = item.strategyCode;
        bean.comboId = "";
        bean.type = item.tradeType;
        bean.legCode1 = item.firstLeg.accountName;
        // Each leg's retryCount is sent as its direction. The second leg's code and direction are
        // set only for a two-leg row.
        bean.legDirect1 = item.firstLeg.retryCount;
        if (item.secondLeg != null) {
            bean.legCode2 = item.secondLeg.accountName;
            bean.legDirect2 = item.secondLeg.retryCount;
        }
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendPacket112(bean);
    }


    /**
     * 拟定委托
     */
    private void sendDepositRequest(CombinationLeg item, String number) {
        // Builds the same request as sendDirectOrder, adds the entered quantity as wtNum and sends
        // it as 113. The arg1 113 branch of processMessage shows the returned order number.
        GroupDepositBean bean = new GroupDepositBean();
        bean.zjzh = app.qqAccountInfo.basicInfo.accountId;
        bean.password = app.qqAccountInfo.basicInfo.tradePassword;
        bean.market = item.firstLeg.version;
        int market;
        if (bean.market == 1 || bean.market == 2) {
            market = bean.market;
        } else {
            if (bean.market == 18) {
                market = 1;
            } else if (bean.market == 19) {
                market = 2;
            } else {
                market = 1;
            }
        }
        bean.branch = app.qqAccountInfo.findUniqueName(market);
        bean.comboCode = item.strategyCode;
        bean.comboId = "";
        bean.type = item.tradeType;
        bean.legCode1 = item.firstLeg.accountName;
        bean.legDirect1 = item.firstLeg.retryCount;
        if (item.secondLeg != null) {
            bean.legCode2 = item.secondLeg.accountName;
            bean.legDirect2 = item.secondLeg.retryCount;
        }
        bean.wtNum = number;
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendPacket113(bean);
        Logger.debug(bean.toString());
    }

    /**
     * Builds one row for a type and its legs and appends it. Each known strategy code checks its
     * own leg rules and returns without adding anything when they fail. An unknown code skips all
     * rules and still adds a row with no amounts set here.
     */
    private void buildStrategy(CdItem deposit, LoginInfo first, LoginInfo second) {
        if (deposit == null) {
            return;
        }
        CombinationLeg leg = new CombinationLeg();
        if ("CNSJC".equals(deposit.strategyCode)) {
            // 认购牛市价差
            if (first == null || second == null) {
                return;
            }
            if (!TextUtils.equals(first.macAddress, "C") || !TextUtils.equals(second.macAddress, "C")) {
                return;
            }
            // In the spreads, retryCount 1 marks the buy leg and 0 the sell leg, and the second
            // leg overwrites the first if both have the same value. Two legs with the same value
            // therefore leave one role null, and no row is made.
            LoginInfo buy = null;
            LoginInfo sell = null;
            if (first.retryCount == 1) {
                buy = first;
            } else if (first.retryCount == 0) {
                sell = first;
            }
            if (second.retryCount == 1) {
                buy = second;
            } else if (second.retryCount == 0) {
                sell = second;
            }
            if (buy == null || sell == null) {
                return;
            }

            // 可申报数量
            leg.combineCount = NumberUtils.formatCount(NumberUtils.min(first.channel, second.channel));
            leg.offsetAmount = "0";
            leg.unitAmount = NumberUtils.divide(buy.mode, buy.channel, 2);
            leg.totalAmount = NumberUtils.multiply(leg.unitAmount, leg.combineCount, 2);
            leg.showOffset = false;
            leg.showAmount = true;
        } else if ("CXSJC".equals(deposit.strategyCode)) {
            // 认购熊市价差
            if (first == null || second == null) {
                return;
            }
            if (!TextUtils.equals(first.macAddress, "C") || !TextUtils.equals(second.macAddress, "C")) {
                return;
            }
            LoginInfo buy = null;
            LoginInfo sell = null;
            if (first.retryCount == 1) {
                buy = first;
            } else if (first.retryCount == 0) {
                sell = first;
            }
            if (second.retryCount == 1) {
                buy = second;
            } else if (second.retryCount == 0) {
                sell = second;
            }
            if (buy == null || sell == null) {
                return;
            }
            // 可申报数量
            leg.combineCount = NumberUtils.formatCount(NumberUtils.min(first.channel, second.channel));
            // The offset is the sell strike minus the buy strike, times the buy leg's unit. The
            // unit amount is the buy leg's mode over channel, minus that offset.
            leg.offsetAmount = NumberUtils.multiply(
                    NumberUtils.subtract(sell.deviceName, buy.deviceName),
                    String.valueOf(buy.accountType), 2
            );
            leg.unitAmount = NumberUtils.subtract(
                    NumberUtils.divide(buy.mode, buy.channel, 2), leg.offsetAmount
            );
            leg.totalAmount = NumberUtils.multiply(leg.unitAmount, leg.combineCount, 2);
            leg.showOffset = true;
            leg.showAmount = true;
        } else if ("PNSJC".equals(deposit.strategyCode)) {
            // 认沽牛市价差
            if (first == null || second == null) {
                return;
            }
            if (!TextUtils.equals(first.macAddress, "P") || !TextUtils.equals(second.macAddress, "P")) {
                return;
            }
            LoginInfo buy = null;
            LoginInfo sell = null;
            if (first.retryCount == 1) {
                buy = first;
            } else if (first.retryCount == 0) {
                sell = first;
            }
            if (second.retryCount == 1) {
                buy = second;
            } else if (second.retryCount == 0) {
                sell = second;
            }
            if (buy == null || sell == null) {
                return;
            }
            // 可申报数量
            leg.combineCount = NumberUtils.formatCount(NumberUtils.min(first.channel, second.channel));
            // Same structure as the call bear spread, but with the strike difference taken buy
            // minus sell.
            leg.offsetAmount = NumberUtils.multiply(
                    NumberUtils.subtract(buy.deviceName, sell.deviceName), "" + buy.accountType, 2
            );
            leg.unitAmount = NumberUtils.subtract(
                    NumberUtils.divide(buy.mode, buy.channel, 2), leg.offsetAmount
            );
            leg.totalAmount = NumberUtils.multiply(leg.unitAmount, leg.combineCount, 2);
            leg.showOffset = true;
            leg.showAmount = true;
        } else if ("PXSJC".equals(deposit.strategyCode)) {
            // 认沽熊市价差
            if (first == null || second == null) {
                return;
            }
            if (!TextUtils.equals(first.macAddress, "P") || !TextUtils.equals(second.macAddress, "P")) {
                return;
            }
            // Only one leg with retryCount 1 is needed, and the first leg is preferred; no sell
            // leg is required, and the amounts use that leg's mode over channel.
            LoginInfo target = null;
            if (first.retryCount == 1) {
                target = first;
            } else if (second.retryCount == 1) {
                target = second;
            }
            if (target == null) {
                return;
            }
            // 可申报数量
            leg.combineCount = NumberUtils.formatCount(NumberUtils.min(first.channel, second.channel));
            leg.offsetAmount = "0";
            leg.unitAmount = NumberUtils.divide(target.mode, target.channel, 2);
            leg.totalAmount = NumberUtils.multiply(leg.unitAmount, leg.combineCount, 2);
            leg.showOffset = false;
            leg.showAmount = true;
        } else if ("KS".equals(deposit.strategyCode)) { // 跨式空头
            if (first == null || second == null) {
                return;
            }
            // Both legs must have retryCount 1, and one must be C while the other is P; two calls
            // or two puts leave one role null.
            if (first.retryCount != 1 || second.retryCount != 1) {
                return;
            }
            LoginInfo call = null, put = null;
            if (TextUtils.equals(first.macAddress, "C")) {
                call = first;
            } else if (TextUtils.equals(first.macAddress, "P")) {
                put = first;
            }
            if (TextUtils.equals(second.macAddress, "C")) {
                call = second;
            } else if (TextUtils.equals(second.macAddress, "P")) {
                put = second;
            }
            if (call == null || put == null) {
                return;
            }
            // 可申报数量
            leg.combineCount = NumberUtils.formatCount(
                    NumberUtils.min(first.channel, second.channel)
            );
            // The unit cost is mode over channel, or 0 when channel is not positive. Example:
            // first mode 300 and channel 2 give 150; second mode 200 and channel 2 give 100.
            // Because the first is higher, the second leg's serverIp, say 0.05, is used; with unit
            // 10000 the offset is 150 plus 500. The unit amount is 250 minus 650, which is -400.
            double firstPrice = Double.parseDouble(first.mode);
            double firstAmount = Double.parseDouble(first.channel);
            double firstUnitPx = 0;
            if (firstAmount > 0) {
                firstUnitPx = firstPrice / firstAmount;
            }
            double secondPrice = Double.parseDouble(second.mode);
            double secondAmount = Double.parseDouble(second.channel);
            double secondUnitPx = 0;
            if (secondAmount > 0) {
                secondUnitPx = secondPrice / secondAmount;
            }
            double maxPrice = 0;
            if (firstUnitPx == secondUnitPx) {
                // Equal unit costs take NumberUtils.pick of both serverIp values instead of
                // choosing one leg's value.
                maxPrice = Double.parseDouble(NumberUtils.pick(first.serverIp, second.serverIp));
            } else if (firstUnitPx > secondUnitPx) {
                maxPrice = Double.parseDouble(second.serverIp);
            } else {
                maxPrice = Double.parseDouble(first.serverIp);
            }
            leg.offsetAmount = NumberUtils.add(String.valueOf(Math.max(firstUnitPx, secondUnitPx)),
                    String.valueOf(first.accountType * maxPrice), 2);
            double gapMargin = Math.max(firstUnitPx, secondUnitPx);
            leg.unitAmount = NumberUtils.add(String.valueOf((firstUnitPx + secondUnitPx) - (gapMargin + maxPrice * first.accountType)),
                    "0", 2);
            leg.totalAmount = NumberUtils.multiply(leg.unitAmount, leg.combineCount, 2);
            leg.showOffset = true;
            leg.showAmount = true;
        }  else if ("KKS".equals(deposit.strategyCode)) { // 宽跨式空头
            if (first == null || second == null) {
                return;
            }
            if (first.retryCount != 1 || second.retryCount != 1) {
                return;
            }
            LoginInfo call = null, put = null;
            if (TextUtils.equals(first.macAddress, "C")) {
                call = first;
            } else if (TextUtils.equals(first.macAddress, "P")) {
                put = first;
            }
            if (TextUtils.equals(second.macAddress, "C")) {
                call = second;
            } else if (TextUtils.equals(second.macAddress, "P")) {
                put = second;
            }
            if (call == null || put == null) {
                return;
            }
            // 可申报数量
            leg.combineCount = NumberUtils.formatCount(
                    NumberUtils.min(first.channel, second.channel)
            );
            double firstPrice = Double.parseDouble(first.mode);
            double firstAmount = Double.parseDouble(first.channel);
            double firstUnitPx = 0;
            if (firstAmount > 0) {
                firstUnitPx = firstPrice / firstAmount;
            }
            double secondPrice = Double.parseDouble(second.mode);
            double secondAmount = Double.parseDouble(second.channel);
            double secondUnitPx = 0;
            if (secondAmount > 0) {
                secondUnitPx = secondPrice / secondAmount;
            }
            double maxPrice = 0;
            if (firstUnitPx == secondUnitPx) {
                maxPrice = Double.parseDouble(NumberUtils.pick(first.serverIp, second.serverIp));
            } else if (firstUnitPx > secondUnitPx) {
                maxPrice = Double.parseDouble(second.serverIp);
            } else {
                maxPrice = Double.parseDouble(first.serverIp);
            }
            leg.offsetAmount = NumberUtils.add(String.valueOf(Math.max(firstUnitPx, secondUnitPx)),
                    String.valueOf(first.accountType * maxPrice), 2);
            double gapMargin = Math.max(firstUnitPx, secondUnitPx);
            leg.unitAmount = NumberUtils.add(String.valueOf((firstUnitPx + secondUnitPx) - (gapMargin + maxPrice * first.accountType)),
                    "0", 2);
            leg.totalAmount = NumberUtils.multiply(leg.unitAmount, leg.combineCount, 2);
            leg.showOffset = true;
            leg.showAmount = true;
        } else if ("ZBD".equals(deposit.strategyCode)) { // 普通转备兑
            if (first == null) {
                return;
            }
            // The position must have pageSize 0, retryCount 1 and option type C; the position's
            // own channel becomes the count.
            if (first.pageSize != 0) {
                return;
            }
            if (first.retryCount != 1 || !TextUtils.equals(first.macAddress, "C")) {
                return;
            }
            // 可组合数量
            leg.combineCount = first.channel;
            leg.offsetAmount = "0";
            leg.unitAmount = NumberUtils.divide(first.mode, first.channel, 2);
            leg.totalAmount = NumberUtils.multiply(leg.unitAmount, leg.combineCount, 2);
            leg.showOffset = false;
            leg.showAmount = true;
        } else if ("ZXJ".equals(deposit.strategyCode)) { // 备兑转普通
            if (first == null) {
                return;
            }

            if (first.pageSize != 1) {
                return;
            }
            // 可申报数量
            leg.combineCount = first.channel;
            // The offset is mode over channel when both parse above zero, and otherwise flags. The
            // contract-info reply refreshes flags before this row's order is sent.
            if (Double.parseDouble(first.mode) > 0
                    && Double.parseDouble(first.channel) > 0) {
                leg.offsetAmount = NumberUtils.divide(first.mode, first.channel, 2);
            } else {
                leg.offsetAmount = first.flags;
            }
            leg.unitAmount = "0";
            leg.totalAmount = "0";
            leg.showOffset = true;
            leg.showAmount = false;
        }
        // Every row leaves here with combineCount "0", replacing the counts set above; totalAmount
        // has already been computed from those counts.
        leg.combineCount = "0";
        leg.firstLeg = first;
        leg.secondLeg = second;
        leg.strategyCode = deposit.strategyCode;
        leg.strategyName = deposit.strategyName;
        // 固定值
        leg.tradeType = 45;
        leg.title = "组合申报";
        // The underlying label is the text before the first 购, or else before the first 沽, in each
        // leg's clientId. Equal prefixes are shown once and different ones are joined with a
        // space, so a one-leg row with prefix XYZ becomes "XYZ " with a trailing space.
        String firstPrefix = "";
        String secondPrefix = "";
        if (first != null && !TextUtils.isEmpty(first.clientId)
                && first.clientId.contains("购")) {
            int prefixIndex = first.clientId.indexOf("购");
            firstPrefix = first.clientId.substring(0, prefixIndex);
        } else if (first != null && !TextUtils.isEmpty(first.clientId)
                && first.clientId.contains("沽")) {
            int prefixIndex = first.clientId.indexOf("沽");
            firstPrefix = first.clientId.substring(0, prefixIndex);
        }
        if (second != null && !TextUtils.isEmpty(second.clientId)
                && second.clientId.contains("购")) {
            int prefixIndex = second.clientId.indexOf("购");
            secondPrefix = second.clientId.substring(0, prefixIndex);
        } else if (second != null && !TextUtils.isEmpty(second.clientId)
                && second.clientId.contains("沽")) {
            int prefixIndex = second.clientId.indexOf("沽");
            secondPrefix = second.clientId.substring(0, prefixIndex);
        }
        if (!TextUtils.equals(firstPrefix, secondPrefix)) {
            leg.underlyingName = firstPrefix + " " + secondPrefix;
        } else {
            leg.underlyingName = firstPrefix;
        }
        combinationList.add(leg);
        // The whole list is sorted by CombinationLeg's own ordering and pushed to the adapter
        // after every add, so the row order comes from that comparison, not from insertion order.
        Collections.sort(combinationList);
        listAdapter.setLegs(combinationList);
    }


    /**
     * Reacts only to a cell other than the selected one, and only while types are loaded. It
     * resets the horizontal scroll, highlights the tapped cell and rebuilds from the positions
     * already fetched, without a new query.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectedIndex != position && depositTypes != null && depositTypes.size() > 0) {
                resetScrollPositions();
                selectedIndex = position;
                typeAdapter.notifyDataSetChanged();

                selectedDeposit = depositTypes.get(position);
                buildCombinations(selectedDeposit);
            }
        }
    };

    /**
     * Type currently listed. It stays null until setDepositTypes finds KS, a cell is tapped or a
     * 115 reply arrives, and buildCombinations does nothing while it is null.
     */
    private CdItem selectedDeposit = null;

    /**
     * Clears the pending state and starts the order flow for the tapped row. A 备兑转普通 row first
     * queries contract info for its first leg and waits for one reply; any other row sends request
     * 112 at once.
     */
    @Override
    public void onLegClick(CombinationLeg item, int position, View view) {
        selectedGroup = item;
        pendingItem = null;
        secondPendingItem = null;
        if (selectedGroup == null) {
            return;
        }
        if (item != null
                && !TextUtils.isEmpty(item.strategyCode)
                && TextUtils.equals("ZXJ", item.strategyCode)) {
            if (item.firstLeg != null) {
                pendingItem = item.firstLeg;
                pendingCount = 1;
                sendTradeOrder(pendingItem);
            }
        } else {
            sendDirectOrder(selectedGroup);
        }
    }
    /**
     * Sets the display name from the strategy code and returns the same object. Unknown codes get
     * an empty name, and a null code makes the string switch throw NullPointerException.
     */
    private CdItem fillTypeName(CdItem item) {
        String cn = "";
        switch (item.strategyCode) {
            case "CNSJC":
                cn = "认购牛市价差";
                break;
            case "CXSJC":
                cn = "认购熊市价差";
                break;
            case "PNSJC":
                cn = "认沽牛市价差";
                break;
            case "PXSJC":
                cn = "认沽熊市价差";
                break;
            case "KS":
                cn = "跨式空头";
                break;
            case "KKS":
                cn = "宽跨式空头";
                break;
            case "ZBD":
                cn = "普通转备兑";
                break;
            case "ZXJ":
                cn = "备兑转普通";
                break;
            default:
                break;
        }
        item.strategyName = cn;
        return item;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // Every MessageEvent is handed to quoteHandler first, so quote results arriving on the bus
        // reach the handler that rebuilds combinations. Only events with arg2 16 and arg3 115 or 1
        // are then repacked into a Message and routed to processMessage. arg3 becomes arg1 there,
        // so 1 reaches the contract-info branch and 115 reaches the combination-type branch.
        quoteHandler.handleMessage(event.getMessage());
        event.getArg1();
        int what = event.getWhat();
        int arg3 = event.getArg3();
        int arg2 = event.getArg2();
        if (arg2 == 16) {
            if (arg3 == 115 || arg3 == 1) {
                // A new Message is built because processMessage reads only what, arg1, arg2 and
                // obj; the event's own arg1 is not carried over.
                Message msg = new Message();
                msg.arg1 = arg3;
                msg.arg2 = arg2;
                msg.obj = event.getObj();
                msg.what = what;
                processMessage(msg);
            }
        }
    }
}
