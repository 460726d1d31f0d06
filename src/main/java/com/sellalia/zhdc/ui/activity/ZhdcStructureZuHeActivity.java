/*
 * Shows a list of holdings for building a combination, with a three-cell account summary above it,
 * and lets the user tick rows and hand them to ZhdcSettingActivity. onResume clears the selection,
 * sends a position query and a flagged account query on app.mTradegpNet with this screen's
 * handler, and starts a timer that repeats the position query every 10 seconds until onPause
 * cancels it. Replies come back through processMessage: one kind fills the summary, the other
 * becomes StockItem rows stored in app.lstStock and mapped to adapter rows by refreshList.
 * selectedItems, keyed by list position, is shared by the select-all box, each row's check box and
 * refreshList.
 */
package com.sellalia.zhdc.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.RecordEntry;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.utils.ParseUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.ScreenUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.IniFile;
import com.sellalia.zhdc.ui.layout.ZhdcLabeLinearLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ZhdcStructureZuHeActivity extends BaseActivity {
    private static final String TAG = ZhdcStructureZuHeActivity.class.getSimpleName();
    private TextView tvAssetsKey, tvYkKey, tvSzKey, tvAssetsValue, tvYkValue, tvSzValue;
    /**
     * Summary cells in the order assets, profit/loss, market value; initLabels writes configured
     * labels into keyViews by this position, so the config's count is bounded by the three views
     * added in initView.
     */
    public ArrayList<TextView> keyViews = new ArrayList<TextView>();
    public ArrayList<TextView> valueViews = new ArrayList<TextView>();
    /**
     * Record column ids read from the config, one per summary key; updateAccountInfo reads
     * positions 0 to 2.
     */
    public ArrayList<Integer> labelIndexes = new ArrayList<>();
    private StockItem structureInfo;
    /**
     * Filled by labelBar.fillLabels from the trade config; processMessage reads positions 0 to 7.
     * If the list is shorter, the get throws, the exception is caught, and that StockItem field
     * stays unset.
     */
    public ArrayList<Integer> columnIndexes = new ArrayList<>();
    private TypedListAdapter<LoginInfo> adapter;
    private CheckBox selectAllBox;
    private ListView listView;
    private ZhdcLabeLinearLayout labelBar;
    /**
     * Checked rows keyed by adapter position. Positions stay stable across refreshes only because
     * refreshList rebuilds rows in the same order as the reply.
     */
    private HashMap<Integer, LoginInfo> selectedItems = new HashMap<>();
    /**
     * Created anew in each onResume and cancelled in onPause, because a cancelled java.util.Timer
     * cannot schedule again.
     */
    private Timer refreshTimer;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.trade_zhdc_structure_zuhe_activity);
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("构建组合");
        tvAssetsKey = (TextView) findViewById(R.id.tv_assets_key);
        tvAssetsValue = (TextView) findViewById(R.id.tv_assets_value);
        tvSzKey = (TextView) findViewById(R.id.tv_sz_key);
        tvSzValue = (TextView) findViewById(R.id.tv_sz_value);
        tvYkKey = (TextView) findViewById(R.id.tv_yk_key);
        tvYkValue = (TextView) findViewById(R.id.tv_yk_value);
        // The add order must match the summary order used by labelIndexes and updateAccountInfo.
        keyViews.add(tvAssetsKey);
        keyViews.add(tvYkKey);
        keyViews.add(tvSzKey);
        valueViews.add(tvAssetsValue);
        valueViews.add(tvYkValue);
        valueViews.add(tvSzValue);
        labelBar = (ZhdcLabeLinearLayout) findViewById(R.id.llyt_add_label_bar);
        listView = (ListView) findViewById(R.id.listview);
        selectAllBox = (CheckBox) findViewById(R.id.checkbox);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initLogic() {
        initLabels();
        initAdapter();
    }

    @Override
    protected void initListeners() {
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Select-all rebuilds the map with every row under its position when checking, and
                // leaves the map empty when the box is being unchecked.
                selectedItems.clear();
                // 添加或清除所有记录
                int i = 0;
                // The counter follows adapter order, so the keys equal the positions the row
                // listeners were bound with.
                for (LoginInfo entry : adapter.getItems()) {
                    entry.connected = selectAllBox.isChecked();
                    if (entry.connected) selectedItems.put(i, entry);
                    i++;
                }
                adapter.notifyDataSetChanged();
            }
        });
        // Does nothing when no row is checked. Otherwise the checked rows are sent in the
        // HashMap's iteration order, which need not match list order.
        findViewById(R.id.btn_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<LoginInfo> chiCangList = new ArrayList<LoginInfo>();
                if (selectedItems.size() > 0) {
                    for (Map.Entry<Integer, LoginInfo> entry : selectedItems.entrySet()) {
                        chiCangList.add(entry.getValue());
                    }
                    Intent intent = new Intent(ZhdcStructureZuHeActivity.this, ZhdcSettingActivity.class);
                    intent.putExtra("CHI_CANG_DATA", chiCangList);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Reads the count "cn" and then lines c1..cn from the section. Each line is comma-separated:
     * the field numbered 1 is the label shown in keyViews, and the field numbered 2 is the column
     * id stored in labelIndexes.
     */
    private void initLabels() {
        ScreenUtils.init(this);
        IniFile mCfg = app.getTradeCfg();
        String mSection = "opt_构建组合资金";
        int count = mCfg.getInt(mSection, "cn", 0);
        for (int i = 0; i < count; i++) {
            String secionline = mCfg.getString(mSection, String.format("c%d", i + 1), "");
            String strLabel = QuoteUtils.getField(secionline, 1, ',');
            int index = QuoteUtils.getIntField(secionline, 2, ',');
            keyViews.get(i).setText(strLabel);
            labelIndexes.add(index);
        }
        // The same config also supplies the column ids that processMessage uses for the per-row
        // fields.
        labelBar.fillLabels(mCfg, columnIndexes);
    }

    /**
     * Returns "0" for null, empty or whitespace-only text; any other value is returned untrimmed,
     * so " 1.5 " stays " 1.5 ".
     */
    public String valueOrZero(String value) {
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim()))
            return "0";
        return value;
    }

    /**
     * Each bind attaches a new listener that carries the row's item and position. The check state
     * comes from item.connected, so a recycled row view shows its own row's state.
     */
    private void initAdapter() {
        adapter = new TypedListAdapter<LoginInfo>(this, R.layout.trade_zhdc_structure_zuhe_item) {
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, LoginInfo item) {
                CheckBox cbClick = (CheckBox) holder.findView(R.id.checkbox);
                cbClick.setOnClickListener(new CheckItemClickListener(item, holder.getPosition()));
                int colorBule = getResources().getColor(R.color.text_blue);
                int color = -1;
                // A "-" anywhere in profitLoss turns every cell of the row blue; otherwise all of
                // them are red.
                if (item.profitLoss.indexOf("-") != -1) {
                    color = getResources().getColor(R.color.text_blue);
                } else {
                    color = getResources().getColor(R.color.red);
                }
                holder.setText(R.id.tv_heyue_value, valueOrZero(item.contract));
                holder.setTextColor(R.id.tv_heyue_value, color);
                holder.setText(R.id.tv_shiZhi, valueOrZero(item.marketValue));
                holder.setTextColor(R.id.tv_shiZhi, color);
                holder.setText(R.id.tv_chicang_value, String.valueOf(item.holdQty));
                holder.setTextColor(R.id.tv_chicang_value, color);
                holder.setText(R.id.tv_keyong_value, String.valueOf(item.availableQty));
                holder.setTextColor(R.id.tv_keyong_value, color);
                holder.setText(R.id.tv_keyong_value, String.valueOf(item.availableQty));
                holder.setTextColor(R.id.tv_keyong_value, color);
                holder.setText(R.id.tv_junjia_value, valueOrZero(item.avgPrice));
                holder.setTextColor(R.id.tv_junjia_value, color);
                holder.setText(R.id.tv_xianjia_value, valueOrZero(item.lastPrice));
                holder.setTextColor(R.id.tv_xianjia_value, color);
                holder.setText(R.id.tv_xianjia_value, valueOrZero(item.lastPrice));
                holder.setTextColor(R.id.tv_xianjia_value, color);
                holder.setText(R.id.tv_yk_value, valueOrZero(item.profitLoss));
                holder.setTextColor(R.id.tv_yk_value, color);
                holder.setText(R.id.tv_bl_value, valueOrZero(item.profitRatio));
                holder.setTextColor(R.id.tv_bl_value, color);
                // This comes after the listener is set, but it is safe because setChecked does not
                // fire an OnClickListener, so rebinding never changes selectedItems.
                cbClick.setChecked(item.connected);
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void processMessage(Message msg) {
        // what 100 carries trade replies: arg1 2 with arg2 5 is the account summary, and arg1 1
        // with arg2 5 is the position rows. 102 and 106 show msg.obj as text, which reads "null"
        // when obj is null.
        switch (msg.what) {
            case 100:
                Logger.info(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
                if ((msg.arg1 == 2) && (msg.arg2 == 5)) {
                    updateAccountInfo((RecordTable2) msg.obj);

                } else if ((msg.arg1 == 1) && (msg.arg2 == 5)) {
                    RecordTable2 record = (RecordTable2) msg.obj;
                    if (record != null) {
                        int mRowCount = record.size();
                        List<StockItem> lstStockBO = new ArrayList<>();
                        for (int i = 0; i < mRowCount; i++) {
                            StockItem stockBO = new StockItem();
                            record.getTailInt(i);
                            // fixed column ids
                            stockBO.code = record.getString(148);
                            stockBO.stockName = record.getString(263);
                            stockBO.count = record.getLong(22);
                            stockBO.market = record.getString(183);
                            // Each configured column is read in its own try, so one bad index or
                            // value leaves only that field unset and the row still goes on.
                            try {
                                stockBO.costPrice = record.getString(columnIndexes.get(0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                stockBO.price = record.getString(columnIndexes.get(1));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                stockBO.buyPrice = record.getLong(columnIndexes.get(2));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                stockBO.sellPrice = record.getLong(columnIndexes.get(3));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                stockBO.limitDown = record.getString(columnIndexes.get(4));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // A row joins the list only when this read succeeds. The later
                                // fields are still written to the same object after it has been
                                // added.
                                stockBO.limitUp = record.getString(columnIndexes.get(5));
                                lstStockBO.add(stockBO);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                stockBO.positionProfit = record.getString(columnIndexes.get(6));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                stockBO.profitRatio = record.getString(columnIndexes.get(7));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // A null record leaves the previous app.lstStock in place, and that
                        // list is shown again. An empty reply clears the list on screen and the
                        // selection too.
                        app.lstStock = lstStockBO;
                    }
                    if (app.lstStock != null) {
                        if (app.lstStock.isEmpty()) resetSelection();
                        refreshList(app.lstStock);
                    }
                }
                break;
            case 102:
                showMessage(msg.obj + "");
                break;
            case 106:
                showMessage(msg.obj + "");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 每次刷新页面前将多选重置到默认状态
        resetSelection();
        // 请求数据
        queryPositions();
        requestAccountInfoWithFlag();
        startRefreshTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * Stores all three configured values, but it sets only assets and market value. The
     * profit/loss cell is written by refreshList as the sum over the rows.
     */
    private void updateAccountInfo(RecordTable2 record) {
        structureInfo = new StockItem();
        structureInfo.totalAssets = record.getString(labelIndexes.get(0));
        structureInfo.profitLoss = record.getString(labelIndexes.get(1));
        structureInfo.marketValue = record.getString(labelIndexes.get(2));
        tvAssetsValue.setText(structureInfo.totalAssets);
        tvSzValue.setText(structureInfo.marketValue);
    }

    /**
     * Holds the row item and the position captured at bind time. Each click updates the item, the
     * map and the select-all box, then redraws.
     */
    private class CheckItemClickListener implements View.OnClickListener {

        private LoginInfo item;
        private int position;

        public CheckItemClickListener(LoginInfo item, int position) {
            this.item = item;
            this.position = position;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            CheckBox cb = (CheckBox) view;

            item.connected = cb.isChecked();

            if (cb.isChecked()) {
                selectedItems.put(position, item);
            } else {
                selectedItems.remove(position);
            }

            int i = 0;
            List<LoginInfo> adapterList = adapter.getItems();
            for (LoginInfo entry : adapterList) {
                if (entry.connected) i++;
            }
            // Select-all is checked only when every row is connected. Unticking any single row
            // clears it.
            if (i == adapterList.size()) {
                selectAllBox.setChecked(true);
            } else {
                selectAllBox.setChecked(false);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds fresh LoginInfo rows from the StockItem list and carries the checked state over by
     * position. It also sums profit/loss into the summary cell and replaces the adapter's items.
     */
    public void refreshList(List<StockItem> mCountList) {
        ArrayList<LoginInfo> mList = new ArrayList<>();
        double totalYk = 0;
        for (int i = 0; i < mCountList.size(); i++) {
            LoginInfo item = new LoginInfo();
            for (Map.Entry<Integer, LoginInfo> entry : selectedItems.entrySet()) {
                if (entry.getKey() == i) {
                    item.connected = entry.getValue().connected;
                    // Replacing the value under an existing key is not a structural change, so
                    // this put does not break the ongoing entrySet iteration. The map then points
                    // at the new row object that the adapter will show.
                    selectedItems.put(i, item);
                }
            }
            // StockItem fields are reused with a different meaning: price becomes market value,
            // costPrice the contract, buyPrice the held quantity, sellPrice the available
            // quantity, limitUp the last price and limitDown the average price. This must mirror
            // the column order read in processMessage.
            item.marketValue = mCountList.get(i).price;
            item.contract = mCountList.get(i).costPrice;
            item.profitLoss = mCountList.get(i).positionProfit;
            item.profitRatio = mCountList.get(i).profitRatio;
            item.holdQty = mCountList.get(i).buyPrice;
            item.availableQty = String.valueOf(mCountList.get(i).sellPrice);
            item.lastPrice = mCountList.get(i).limitUp;
            item.avgPrice = mCountList.get(i).limitDown;
            item.market = ParseUtils.parseInt(mCountList.get(i).market);
            item.count = String.valueOf(mCountList.get(i).count);
            // 对冲设置的组合市值与beta按证券代码、市值计算
            item.accountName = mCountList.get(i).code;
            item.nonce = mCountList.get(i).price;
            mList.add(item);
            // A value containing "-" is parsed from the text after its first "-" and subtracted.
            // For example, rows "-12.50" and "30" give -12.5 + 30 = 17.50. Text that fails to
            // parse is skipped.
            try {
                if (item.profitLoss.contains("-")) {
                    double v = new BigDecimal(item.profitLoss.split("-")[1]).doubleValue();
                    totalYk += -v;
                } else {
                    double v = new BigDecimal(item.profitLoss).doubleValue();
                    totalYk += v;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Uses the default locale, so the decimal separator follows the device settings.
        tvYkValue.setText(String.format("%.2f", totalYk));
        adapter.clearItems();
        adapter.addItems(mList);
    }


    /**
     * Points the shared connection's replies at this screen's handler first, so the result reaches
     * processMessage. The timer also calls this on its own background thread.
     */
    public void queryPositions() {
        app.mTradegpNet.setHandler(handler);
        RecordEntry reqInfo = new RecordEntry();
        reqInfo.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        reqInfo.token = app.gpAccountInfo.basicInfo.tradePassword;
        TradeRequests.sendQuery(app.mTradegpNet, reqInfo);
    }

    /**
     * Same request fields as queryPositions, sent through the flagged query with flag "1".
     */
    private void requestAccountInfoWithFlag() {
        app.mTradegpNet.setHandler(handler);
        RecordEntry reqInfo = new RecordEntry();
        reqInfo.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        reqInfo.token = app.gpAccountInfo.basicInfo.tradePassword;
        TradeRequests.sendFlaggedQuery(app.mTradegpNet, reqInfo, "1");
    }

    private void startRefreshTimer() {
        refreshTimer = new Timer();
        // No initial delay, then a 10000 ms period; each run sends one position query.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                queryPositions();
                Logger.debug(TAG, "run: send_refresh");
            }
        }, 0, 10000);
    }

    /**
     * Also empties the adapter, so the list stays blank until the next position reply refills it.
     */
    private void resetSelection() {
        adapter.clearItems();
        selectedItems.clear();
        selectAllBox.setChecked(false);
    }
}
