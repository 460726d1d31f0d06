/*
 * Screen for locking or unlocking a security position. It loads a position list through a trade
 * function named in configuration, falling back to a second configured function when the first
 * returns no rows. It then fetches quotes to fill in names and selects a row. Selecting a row asks
 * the server for the maximum amount that can be locked or unlocked, and submitting sends an order
 * of type 43 (lock) or 44 (unlock). Every server answer and event goes through processMessage,
 * which dispatches on what/arg1/arg2 and shares itemList, selectedItem, lockMode, stockList and
 * currentFieldKeys with the request methods.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.CountItem;
import com.sellalia.common.bean.HoldingBean;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradeParamBean;
import com.sellalia.common.constant.TradeCodes;
import com.sellalia.common.protocol.FieldReader;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Reacts to the tab group (lock or unlock mode) and to the button, back, refresh and step clicks;
 * all other callbacks are inner fields below.
 */
public class LockUnlockActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "LockUnlockActivity";

    private RadioGroup rgTab;
    private TextView tvTitle;
    private Button btnPerform;
    private ListView listView;
    private ImageView ivRefresh;
    private Button btnMinus;
    private Button btnPlus;
    private EditText etSecurityCode;
    private TextView tvSecurityName;
    private TextView tvAvailableCount;
    private EditText etOperateCount;
    private TextView tvQuantityLabel;
    private TextView tvOperateLabel;
    private TypedListAdapter<HoldingBean> adapter;
    /**
     * Rows shown in the list, rebuilt by handleLockData or handleUnlockData; the adapter is built
     * on this same list, and quote answers are matched against it by index.
     */
    private List<HoldingBean> itemList = new ArrayList<>();
    /**
     * Last quote answer accepted by isOwnQuote; fillSelectedItem does nothing until this holds at
     * least one entry, and it also looks up the shown name here.
     */
    private List<StockInfo> stockList;
    /**
     * Overwritten by each requestLockInfo and requestUnlockInfo call, so they hold whichever
     * function was sent last.
     */
    private int funcCode;
    private int funcParam;
    private boolean lockMode = true;// true-锁定，false-解锁
    /**
     * Lets the first quote answer select row 0 and query its amount; later quote answers leave the
     * selection alone.
     */
    private boolean firstLoad = true;
    /**
     * Row the order and amount queries act on; null blocks queryMaxVolume, sendOrder, submitOrder
     * and the step buttons.
     */
    private HoldingBean selectedItem = null;
    /**
     * afterTextChanged only acts on the code field when this is true;
     * fillSelectedItem sets it false so its own setText does not trigger a code lookup, and
     * afterTextChanged then sets it back to true.
     */
    private boolean watchCodeInput = false;

    /**
     * Field ids per configured column: the first list comes from section "opt_锁定", the second from
     * "opt_锁定2".
     */
    private List<Integer> lockFieldKeys = new ArrayList<>();
    private List<Integer> unlockFieldKeys = new ArrayList<>();
    /**
     * Header texts for the four fieldViews; these are built only from the lock columns and stay
     * unchanged when unlock rows are shown.
     */
    private List<String> fieldLabels = new ArrayList<>();
    /**
     * Keys the adapter reads for each row, replaced with lockFieldKeys or unlockFieldKeys by
     * whichever list was loaded last.
     */
    private List<Integer> currentFieldKeys = new ArrayList<>();
    /**
     * Header TextViews filled by loadColumnConfig; they must be collected here before initLogic
     * runs, or loadColumnConfig has no views to write.
     */
    private List<TextView> fieldViews = new ArrayList<>();


    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_lockunlock);
    }

    @Override
    protected void initView() {
        rgTab = (RadioGroup) findViewById(R.id.rg_tab);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btnPerform = (Button) findViewById(R.id.btn_perform);
        listView = (ListView) findViewById(R.id.listview);
        ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
        btnMinus = (Button) findViewById(R.id.btn_sub_delete);
        btnPlus = (Button) findViewById(R.id.btn_sub_add);
        etSecurityCode = (EditText) findViewById(R.id.et_zqdm);
        tvSecurityName = (TextView) findViewById(R.id.et_zqmc);
        tvAvailableCount = (TextView) findViewById(R.id.et_kssl);
        etOperateCount = (EditText) findViewById(R.id.et_sdsl);
        tvQuantityLabel = (TextView) findViewById(R.id.tv_kssl);
        tvOperateLabel = (TextView) findViewById(R.id.tv_sdsl);

        fieldViews.add((TextView) findViewById(R.id.tv_filed1));
        fieldViews.add((TextView) findViewById(R.id.tv_filed2));
        fieldViews.add((TextView) findViewById(R.id.tv_filed3));
        fieldViews.add((TextView) findViewById(R.id.tv_filed4));
    }

    @Override
    protected void initLogic() {
        tvTitle.setText("锁定解锁");

        ivRefresh.setVisibility(View.VISIBLE);
        // Reads the column setup before the adapter is created, since bindViewHolder reads
        // currentFieldKeys.
        loadColumnConfig();
        View firstRadio = rgTab.getChildAt(0);
        if (firstRadio instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) firstRadio;
            radioButton.setChecked(true);
        }
        // Builds the adapter; it must exist before any quote reply reaches applyQuoteList, which
        // calls adapter.replaceItems.
        initAdapter();
        // Starts empty so fillSelectedItem stays idle until the first accepted quote answer.
        stockList = new ArrayList<>();

        //请求锁定信息
        requestLockInfo();
    }

    /**
     * Parses the columns of both sections. Each entry "c<n>" is a comma-separated value: part 1 is
     * the header title and part 3 holds, before its first ':', the field id.
     */
    private void loadColumnConfig() {
        iniConfig = app.getTradeCfg();
        /** 从配置文件中读取需要显示的锁定字段*/
        lockFieldKeys.clear();
        fieldLabels.clear();
        unlockFieldKeys.clear();
        currentFieldKeys.clear();
        StringBuilder sb = new StringBuilder();
        // A missing "cn" gives 0 columns, so no keys or labels are added.
        int lockFieldNu = iniConfig.getInt("opt_锁定", "cn", 0);
        for (int i = 0; i < lockFieldNu; i++) {
            String value = iniConfig.getString("opt_锁定", "c" + (i + 1), "");
            String title = QuoteUtils.getField(value, 1, ',');
            int fieldKey = QuoteUtils.getIntField(QuoteUtils.getField(value, 3, ','), 1, ':');
            Logger.info(TAG, "245->label:" + title + ",filedKey:" + fieldKey);
            lockFieldKeys.add(fieldKey);

            // The first title is joined to the second as "A/B", and each later title becomes its
            // own label. For example, titles A,B,C,D,E give the labels "A/B","C","D","E", which is
            // exactly four for the four header views.
            if (i == 0) {
                sb.append(title).append("/");
            } else {
                sb.append(title);
                fieldLabels.add(sb.toString());
                sb.delete(0, sb.length());
            }
        }
        // The unlock columns only contribute field keys; their titles are read and logged but
        // never shown.
        int unLockFieldNu = iniConfig.getInt("opt_锁定2", "cn", 0);
        for (int i = 0; i < unLockFieldNu; i++) {
            String value = iniConfig.getString("opt_锁定2", "c" + (i + 1), "");
            String title = QuoteUtils.getField(value, 1, ',');
            int fieldKey = QuoteUtils.getIntField(QuoteUtils.getField(value, 3, ','), 1, ':');
            Logger.info(TAG, "228->label:" + title + ",filedKey:" + fieldKey);
            unlockFieldKeys.add(fieldKey);
        }
        // Needs at least as many labels as header views, which is four. With the pairing above,
        // that means the lock section must have five or more columns.
        for (int i = 0; i < fieldViews.size(); i++) {
            fieldViews.get(i).setText(fieldLabels.get(i));
        }
    }

    @Override
    protected void initListeners() {
        rgTab.setOnCheckedChangeListener(this);
        btnPerform.setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
        ivRefresh.setOnClickListener(this);
        btnMinus.setOnClickListener(this);
        btnPlus.setOnClickListener(this);
        etSecurityCode.addTextChangedListener(codeWatcher);
    }

    @Override
    public void processMessage(Message msg) {
        Logger.info(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        RecordTable rt;
        FieldReader reader = null;
        switch (msg.what) {
            case 100:
                // Both mode tabs call requestLockInfo, so this branch receives the first list
                // either way; only an empty answer leads to the second function.
                if ((msg.arg2 == 146 && msg.arg1 == 245) || (msg.arg2 == 16 && msg.arg1 == 57)) {
                    //锁定数据
                    if (msg.obj instanceof RecordTable) {
                        reader = (RecordTable) msg.obj;
                    } else if (msg.obj instanceof RecordTable2) {
                        reader = (RecordTable2) msg.obj;
                    }
                    // An empty first list switches to the second function. The refresh spin is
                    // left running here and is stopped when that second answer arrives.
                    if (reader.size() == 0) {
                        //请求解锁信息
                        requestUnlockInfo();
                    } else {
                        handleLockData(reader);
                        ivRefresh.clearAnimation();
                    }
                } else if (msg.arg1 == 216) {
                    if (msg.obj instanceof RecordTable) {
                        rt = (RecordTable) msg.obj;
                        String contractId = rt.getString(24);
                        Toast toast = Toast.makeText(context, "委托成功！委托编号：" + contractId, Toast.LENGTH_LONG);
                        toast.show();

                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                //委托成功后刷新数量
                                queryMaxVolume();
                                //刷新列表
                                requestLockInfo();
                            }
                        }, 1000);
                    }
                } else if (msg.arg1 == 215) {
                    // Maximum amount answer. The value is stored under the mode that is current
                    // when the answer arrives, not the mode the query was sent in.
                    if (msg.obj instanceof RecordTable) {
                        rt = (RecordTable) msg.obj;
                        String count = rt.getString(22);
                        if (TextUtils.isEmpty(count)) {
                            count = "0";
                        }
                        // Drops a fractional part. For example, "1500.00" becomes "1500", which
                        // keeps the value parseable by Integer.parseInt in the step buttons.
                        if (count.indexOf(".") != -1) {
                            count = count.substring(0, count.indexOf("."));
                        }
                        // A reply arriving after selectedItem was cleared is ignored.
                        if (selectedItem == null) {
                            break;
                        }
                        if (lockMode) {
                            selectedItem.lockableCount = count;
                        } else {
                            selectedItem.unlockableCount = count;
                        }
                        fillSelectedItem();
                    }
                } else if ((msg.arg1 == 228 && msg.arg2 == 146)
                        || (msg.arg1 == 17 && msg.arg2 == 16)) {
                    //解锁数据
                    if (msg.obj instanceof RecordTable) {
                        reader = (RecordTable) msg.obj;
                    } else if (msg.obj instanceof RecordTable2) {
                        reader = (RecordTable2) msg.obj;
                    }
                    // Shows the second list, with its own column keys, in place of the first.
                    handleUnlockData(reader);
                    ivRefresh.clearAnimation();
                } else if (msg.arg1 == 36 && isOwnQuote((List<StockInfo>) msg.obj)) {
                    stockList.clear();
                    stockList.addAll((List<StockInfo>) msg.obj);
                    applyQuoteList(stockList);
                } else if (msg.arg1 == 11 && msg.obj instanceof SelectionState) {
                    SelectionState result = (SelectionState) msg.obj;
                    List<StockInfo> items = result.items;
                    if (items != null && items.size() > 0) {
                        StockInfo selectedStock = items.get(0);
                        boolean isFind = false;

                        // A code that matches a listed row selects that row and asks for its
                        // amount; fillSelectedItem then shows the result when the 215 answer
                        // arrives.
                        for (HoldingBean item : itemList) {
                            if (TextUtils.equals(selectedStock.code, item.code)) {
                                selectedItem = item;
                                isFind = true;
                                queryMaxVolume();
                                break;
                            }
                        }

                        // An unlisted code clears the selection, so perform and the step buttons
                        // have nothing to act on. The name is still shown, with both counts at
                        // zero.
                        if (!isFind) {
                            selectedItem = null;
                            tvSecurityName.setText(selectedStock.name);
                            tvAvailableCount.setText("0");
                            etOperateCount.setText("0");
                        }
                    }
                }
                break;
            case 102:
                // Same fallback as an empty first list, but here the spin is stopped first.
                if (msg.arg1 == 245) {
                    ivRefresh.clearAnimation();
                    requestUnlockInfo();
                }
                break;
        }
    }

    /**
     * The quote link is shared, and other screens' [145,36] answers arrive here too: an answer is
     * this screen's when it quotes the rows' codes, in the rows' order.
     */
    private boolean isOwnQuote(List<StockInfo> stocks) {
        boolean own = stocks.size() == itemList.size();
        for (int i = 0; own && i < stocks.size(); i++) {
            own = TextUtils.equals(stocks.get(i).code, itemList.get(i).code);
        }
        return own;
    }

    /**
     * Matches quotes to rows by position, as isOwnQuote checked them. The size check is never
     * true, so an empty list still goes on to adapter.replaceItems.
     */
    private void applyQuoteList(List<StockInfo> stocks) {
        if (stocks == null || stocks.size() < 0) {
            return;
        }
        // Index i walks itemList alongside the quotes; isOwnQuote has already confirmed that both
        // lists are the same size.
        int i = 0;
        for (StockInfo stockInfo : stocks) {
            // A name already read from the list data is kept; only blank ones take the quoted
            // name. Field 21 is updated as well, so a column keyed 21 shows it.
            if (TextUtils.isEmpty(itemList.get(i).name)) {
                itemList.get(i).name = stockInfo.name;
                itemList.get(i).fieldValues.put(21, stockInfo.name);
            }
            // Runs only on the first accepted answer after the screen opens, choosing row 0
            // automatically.
            if (i == 0 && firstLoad) {
                selectedItem = itemList.get(i);
                firstLoad = false;
                queryMaxVolume();
            }
            i++;
        }
        // Redraws the rows even when no name changed.
        adapter.replaceItems(itemList);
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any tab other than rbtn_1 means unlock mode.
        lockMode = (checkedId == R.id.rbtn_1);
        tvQuantityLabel.setText(lockMode ? "可锁数量" : "可解数量");
        tvOperateLabel.setText(lockMode ? "锁定数量" : "解锁数量");
        btnPerform.setText(lockMode ? "锁定" : "解锁");

        // Re-queries the amount for the current row under the new mode. It also reloads the list,
        // which may come back as either list.
        queryMaxVolume();
        requestLockInfo();
    }

    @Override
    public void onClick(View v) {
        // The perform button validates the amount text before any order is built.
        switch (v.getId()) {
            case R.id.btn_perform:
                String operateCount = etOperateCount.getText().toString().trim();
                if (TextUtils.isEmpty(operateCount)) {
                    showToast(lockMode ? "请输入锁定量" : "请输入解锁量");
                } else if (operateCount.startsWith("0")) {
                    showToast("请输入正确的数字");
                } else {
                    try {
                        // For example, "-0" gets past the earlier checks but parses to zero.
                        if (Integer.parseInt(operateCount) == 0) {
                            showToast(lockMode ? "锁定数量不能为0" : "解锁数量不能为0");
                            return;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        showToast("输入数值大于最大值");
                        return;
                    }
                    submitOrder(lockMode, operateCount);
                }
                break;
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_refresh:
                // Without a trade login the refresh does nothing, and the spin is not started.
                if (!app.isTradeLogin) return;
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.refresh);
                LinearInterpolator lin = new LinearInterpolator();
                animation.setInterpolator(lin);
                if (animation != null) {
                    ivRefresh.startAnimation(animation);
                }
                //刷新数量
                queryMaxVolume();
                //刷新列表
                requestLockInfo();
                break;
            case R.id.btn_sub_delete:
                // Steps the amount down by 10000, never below zero. For example, 25000 gives 15000
                // and 8000 gives 0. Empty text or no selection makes the button do nothing.
                if (!TextUtils.isEmpty(etOperateCount.getText().toString().trim())
                        && etOperateCount.getText().toString().trim().length() > 0 && selectedItem != null) {
                    try {
                        int data = Integer.parseInt(etOperateCount.getText().toString().trim()) - 10000;
                        if (data <= 0) {
                            data = 0;
                        }
                        etOperateCount.setText(data + "");
                        etOperateCount.setSelection(etOperateCount.getText().toString().trim().length());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        showToast("输入数值大于最大值");
                        return;
                    }
                }
                break;
            case R.id.btn_sub_add:
                if (!TextUtils.isEmpty(etOperateCount.getText().toString().trim())
                        && etOperateCount.getText().toString().trim().length() > 0 && selectedItem != null) {
                    try {
                        // Steps the amount up by 10000, capped at the available count for the
                        // mode. With 30000 available, 25000 gives 30000.
                        int data = Integer.parseInt(etOperateCount.getText().toString().trim()) + 10000;
                        // The available count is parsed too; if it is not a whole number, the same
                        // "too large" toast appears.
                        if (data >= Integer.parseInt(lockMode ? selectedItem.lockableCount : selectedItem.unlockableCount)) {
                            data = Integer.parseInt(lockMode ? selectedItem.lockableCount : selectedItem.unlockableCount);
                        }
                        etOperateCount.setText(data + "");
                        etOperateCount.setSelection(etOperateCount.getText().toString().trim().length());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        showToast("输入数值大于最大值");
                        return;
                    }
                }
                break;
        }
    }


    /**
     * Builds the confirmation lines from the selected row. The lockMode parameter picks only the
     * wording, while sendOrder reads the field.
     */
    private void submitOrder(final boolean lockMode, final String count) {
        final ArrayList<String> confirmContent = new ArrayList<>();
        Bundle args = new Bundle();
        String orderName;
        String lockStatus;
        if (lockMode) {
            orderName = "锁定";
            lockStatus = "操作类别:锁定";
        } else {
            orderName = "解锁";
            lockStatus = "操作类别:解锁";
        }

        // Returning here shows nothing and sends nothing.
        if (selectedItem == null) return;
        args.putString("order_name", orderName);
        confirmContent.add("资金账号：" + app.qqAccountInfo.basicInfo.accountId);
        // A row without a shareholder account falls back to the account the app finds for the
        // row's market.
        confirmContent.add("股东账号：" + (TextUtils.isEmpty(selectedItem.stockAccount) ? app.qqAccountInfo.findUniqueName(selectedItem.market) : selectedItem.stockAccount));
        confirmContent.add("证券代码：" + selectedItem.code + " (" + selectedItem.name + ")");
        confirmContent.add(lockStatus);
        confirmContent.add("委托数量：" + count);
        args.putStringArrayList("order_content", confirmContent);
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(args);
        dialog.setConfirmListener(new OrderConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                sendOrder(count);
            }
        });
        // The confirmation preference defaults to true, so the dialog is shown unless it has been
        // turned off; otherwise the order goes out at once.
        if (app.spUtils.getBoolean("is_order_confirm", true)) {
            dialog.show(getSupportFragmentManager(), "orderConfirmDialog");
        } else {
            sendOrder(count);
        }
    }

    private void initAdapter() {
        // Rows are bound from itemList and read through currentFieldKeys, so the columns follow
        // whichever list was loaded last.
        adapter = new TypedListAdapter<HoldingBean>(this, R.layout.ql_item_listview_lockunlock, itemList) {
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, HoldingBean item) {
                List<TextView> itemFieldViews = new ArrayList<>();

                itemFieldViews.add((TextView) holder.findView(R.id.tv_name));
                itemFieldViews.add((TextView) holder.findView(R.id.tv_zqdm));
                itemFieldViews.add((TextView) holder.findView(R.id.tv_locked));
                itemFieldViews.add((TextView) holder.findView(R.id.tv_lock));

                for (int i = 0; i < itemFieldViews.size(); i++) {
                    // Uses the first four keys for the four row views, so the key list must have
                    // at least four entries. Each value also loses any fractional part.
                    String value = item.fieldValues.get(currentFieldKeys.get(i));
                    if (value.indexOf(".") != -1) {
                        value = value.substring(0, value.indexOf("."));
                    }
                    itemFieldViews.get(i).setText(value);
                }

                // Market 1 shows one label; every other value shows the second.
                holder.setText(R.id.tv_market, item.market == 1 ? "上海" : "深圳");

            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Selecting a row replaces the selection; fillSelectedItem fills the form once the
            // amount answer for it arrives.
            selectedItem = itemList.get(position);
            queryMaxVolume();
        }
    };

    /**
     * Points the trade link's answers at this screen. It then sends the function from entry
     * "func1" of "opt_锁定", written as "code,param".
     */
    private void requestLockInfo() {
        app.mTradeqqNet.setHandler(handler);
        String data = iniConfig.getString("opt_锁定", "func1", "");
        funcCode = QuoteUtils.getIntField(data, 1, ',');
        funcParam = QuoteUtils.getIntField(data, 2, ',');

        // Function 146 goes through sendFunctionAlt; every other code goes through sendFunction.
        if (funcCode != 146) {
            TradeRequests.sendFunction(app.mTradeqqNet, funcCode, funcParam);
        } else {
            TradeRequests.sendFunctionAlt(app.mTradeqqNet, funcCode, funcParam);
        }
    }

    /**
     * Rebuilds the rows from a list answer using the lock column keys, then asks for quotes on the
     * same codes in the same order. isOwnQuote depends on that order to recognise the answer.
     */
    private void handleLockData(FieldReader reader) {
        //请求行情
        itemList.clear();
        currentFieldKeys.clear();
        // Switches the adapter to the lock columns before the rows are redrawn.
        currentFieldKeys.addAll(lockFieldKeys);
        int size = reader.size();
        List<StockInfo> stockList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Its return value is unused; the reads that follow for row i are made after it.
            reader.getTailInt(i);
            HoldingBean item = new HoldingBean();
            // The two table types keep name, code and market in different field ids.
            if (reader instanceof RecordTable2) {
                item.name = reader.getString(184);
                item.code = reader.getString(183);
                item.market = reader.getInt(22);
            } else if (reader instanceof RecordTable) {
                item.name = reader.getString(21);
                item.code = reader.getString(20);
                item.market = reader.getInt(7);
            }
            // Each configured column is stored by its field id, so the adapter can read it through
            // currentFieldKeys.
            for (int field : lockFieldKeys) {
                item.fieldValues.put(field, reader.getString(field).trim());
            }
            item.stockAccount = reader.getString(5);
            itemList.add(item);
            StockInfo stockInfo = new StockInfo();
            stockInfo.code = item.code;
            stockInfo.market = (byte) item.market;
            stockList.add(stockInfo);
        }
        // The rows are shown only when quotes come back, because applyQuoteList calls
        // replaceItems.
        requestQuotes(stockList);
    }

    /**
     * Same as handleLockData, but with the unlock column keys.
     */
    private void handleUnlockData(FieldReader reader) {
        //请求行情
        itemList.clear();
        currentFieldKeys.clear();
        // Switches the adapter to the unlock columns.
        currentFieldKeys.addAll(unlockFieldKeys);
        int size = reader.size();
        List<StockInfo> stockList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            reader.getTailInt(i);
            HoldingBean item = new HoldingBean();
            if (reader instanceof RecordTable2) {
                item.name = reader.getString(184);
                item.code = reader.getString(183);
                item.market = reader.getInt(22);
            } else if (reader instanceof RecordTable) {
                item.name = reader.getString(21);
                item.code = reader.getString(20);
                item.market = reader.getInt(7);
            }
            for (int field : unlockFieldKeys) {
                item.fieldValues.put(field, reader.getString(field).trim());
            }
            item.stockAccount = reader.getString(5);
            itemList.add(item);
            StockInfo stockInfo = new StockInfo();
            stockInfo.code = item.code;
            stockInfo.market = (byte) item.market;
            stockList.add(stockInfo);
        }
        requestQuotes(stockList);
    }

    /**
     * Copies the selected row into the form: code, name, available count for the current mode, and
     * a zeroed amount. It skips everything until a quote list has been accepted.
     */
    private void fillSelectedItem() {
        if (selectedItem == null) {
            return;
        }
        if (stockList.size() <= 0) {
            return;
        }
        // Stops this setText from sending a code lookup; afterTextChanged turns watching back on.
        watchCodeInput = false;
        etSecurityCode.setText(selectedItem.code);
        if (!TextUtils.isEmpty(selectedItem.code)) {
            etSecurityCode.setSelection(selectedItem.code.length());
        }
        // The name comes from the quotes; if the code is not found, the previous name stays.
        for (int i = 0; i < stockList.size(); i++) {
            if (stockList.get(i).code.equals(selectedItem.code)) {
                tvSecurityName.setText(stockList.get(i).name);
                break;
            }
        }
        // Whichever count the current mode did not query may still be null and shows as "null".
        tvAvailableCount.setText("" + (lockMode ? selectedItem.lockableCount : selectedItem.unlockableCount));
        etOperateCount.setText("0");
        etOperateCount.setSelection(etOperateCount.getText().toString().trim().length());
        etOperateCount.setFocusable(true);
        etOperateCount.setFocusableInTouchMode(true);
        etOperateCount.requestFocus();
    }

    /**
     * Sends the function from "func1" of "opt_锁定2", with the same 146 split as requestLockInfo.
     */
    private void requestUnlockInfo() {
        app.mTradeqqNet.setHandler(handler);
        String data = iniConfig.getString("opt_锁定2", "func1", "");
        funcCode = QuoteUtils.getIntField(data, 1, ',');
        funcParam = QuoteUtils.getIntField(data, 2, ',');
        if (funcCode != 146) {
            TradeRequests.sendFunction(app.mTradeqqNet, funcCode, funcParam);
        } else {
            TradeRequests.sendFunctionAlt(app.mTradeqqNet, funcCode, funcParam);
        }

    }

    /**
     * Asks for fields 9, 10 and 30 for each code; the answer is recognised by isOwnQuote under
     * arg1 36.
     */
    private void requestQuotes(List<StockInfo> stocks) {
        app.mHqNet.setHandler(handler);
        List<Integer> fields = new ArrayList<>();
        fields.add(9);
        fields.add(10);
        fields.add(30);
        QuoteRequests.sendCodeList(app.mHqNet, stocks, fields);
    }

    /**
     * Asks for the maximum amount of the selected row in the current mode; the answer is handled
     * under arg1 215. CountItem's fields carry the market, account and code under their own names.
     */
    private void queryMaxVolume() {
        if (selectedItem == null) return;
        app.mTradeqqNet.setHandler(handler);
        CountItem item = new CountItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        item.count = selectedItem.market;
        // Same fallback account rule as the confirmation text.
        item.text = TextUtils.isEmpty(selectedItem.stockAccount) ? app.qqAccountInfo.findUniqueName(selectedItem.market) : selectedItem.stockAccount;
        item.label = selectedItem.code;
        // 交易->锁定ordertype=43，交易->解锁ordertype=44
        item.flag = (lockMode ? 43 : 44);
        app.mTradeqqNet.sendRequest215(item);

    }

    /**
     * Sends the order under arg1 216, reusing TradeParamBean fields: pageIndex carries the market,
     * startDate the account, endDate the code, pageSize the order type and sortField the amount.
     */
    private void sendOrder(String count) {
        if (selectedItem == null) return;
        app.mTradeqqNet.setHandler(handler);

        TradeParamBean tradeBean = new TradeParamBean();
        tradeBean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        tradeBean.password = app.qqAccountInfo.basicInfo.tradePassword;
        // The order type follows the lockMode field at send time.
        tradeBean.pageIndex = selectedItem.market;
        tradeBean.startDate = TextUtils.isEmpty(selectedItem.stockAccount) ? app.qqAccountInfo.findUniqueName(selectedItem.market) : selectedItem.stockAccount;
        tradeBean.endDate = selectedItem.code;
        // 交易->锁定ordertype=43，交易->解锁ordertype=44
        tradeBean.pageSize = (lockMode ? 43 : 44);
        tradeBean.sortField = count;
        Logger.debug(TAG, "zjzh:" + tradeBean.fundAccount + "market:" + tradeBean.pageIndex + " gdzh:" + tradeBean.startDate + " zqdm:" + tradeBean.endDate + " mmlb" + tradeBean.pageSize + " wtsl:" + tradeBean.sortField);
        app.mTradeqqNet.sendRequest216(tradeBean);
    }

    private OrderConfirmDialog.ConfirmListener emptyCallback = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {

        }
    };

    /**
     * Watches only the code field; setText on the amount field does not reach it.
     */
    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Logger.debug(TAG, "onTextChanged s--->" + s.toString());

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Because the flag starts false, the first change is ignored, and so is the change
            // made by fillSelectedItem.
            if (watchCodeInput) {
                // Only six-character text sends a lookup; its answer is handled under arg1 11.
                // When typing "600000", lengths one to five clear the form and the sixth character
                // sends the request.
                if (s.toString().length() == 6) {
                    QlMobileApp.queryCodeType = 2;
                    app.mHqNet.setHandler(handler);
                    QuoteRequests.sendCodeRequest(app.mHqNet, s.toString(), TradeCodes.cancelCodes);
                } else {
                    // A shorter or longer code blanks the name and zeroes both counts.
                    tvSecurityName.setText("");
                    tvAvailableCount.setText("0");
                    etOperateCount.setText("0");
                }
            }
            // Runs after every change, so a single false setting covers exactly one change.
            watchCodeInput = true;
        }
    };

    /**
     * Event bus messages are delivered on the main thread and take the same dispatch path as the
     * network answers.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        processMessage(event.getMessage());
    }

}
