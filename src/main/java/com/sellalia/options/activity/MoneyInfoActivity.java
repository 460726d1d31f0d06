/*
 * Shows option funds for the qq account from section "opt_银衍资金表" of the trade config. queryFunds
 * reads the section's func entries and sends a [146,217] or [146,254] query for each entry that
 * names one, with this activity's handler as receiver. processMessage routes replies by child
 * type. 254 replies are read as fixed label/value column pairs and fall back to a 217 query when
 * they hold nothing. 217 replies are read through a field-id-to-label map that loadFieldConfig
 * rebuilds from c1..cN on every reply.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public class MoneyInfoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MoneyInfoActivity";

    private TextView titleView;
    private TextView backView;
    private ListView listView;

    private TypedListAdapter<MoneyInfoEntry> adapter;
    private int textColor;

    /**
     * Loaded lazily by queryFunds or loadFieldConfig, whichever runs first.
     */
    private IniFile tradeCfg = null;
    private List<MoneyInfoEntry> rows = new ArrayList<>();
    /**
     * Field id to label, rebuilt before each 217 parse; SparseArray iterates ids in ascending
     * order, so rows follow id order and not config order.
     */
    private SparseArray<String> fieldNames = new SparseArray<>();

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_money_info);
    }

    @Override
    protected void initView() {
        listView = (ListView) findViewById(R.id.lv_money_info);
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        textColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);
    }

    @Override
    protected void initLogic() {
        titleView.setText("资金信息");

        adapter = new TypedListAdapter<MoneyInfoEntry>(context, R.layout.ql_item_money_info) {
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, MoneyInfoEntry item) {
                holder.setText(R.id.tv_des_info, item.description);
                holder.setTextColor(R.id.tv_des_info, textColor);
                holder.setText(R.id.tv_value, item.value);
                holder.setTextColor(R.id.tv_value, textColor);
            }
        };
        listView.setAdapter(adapter);

        queryFunds();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                // Result code 578 is handed back to the caller before finishing.
                setResult(578);
                finish();
                break;
        }
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
    }

    @Override
    protected void initLayout() {

    }

    /**
     * 按配置发送资金查询请求
     */
    private void queryFunds() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String qtnType = "opt_银衍资金表";
        // Requests use "funcnum" and func1..funcN, while field entries use "cn" and c1..cN from
        // the same section; a missing count reads as 0 and sends nothing.
        int nFuncNum = tradeCfg.getInt(qtnType, "funcnum", 0);
        for (int i = 0; i < nFuncNum; i++) {
            String funcKey = "func" + (i + 1);
            String sendData = tradeCfg.getString(qtnType, funcKey, "");
            int mainType = QuoteUtils.getIntField(sendData, 1, ',');
            int childType = QuoteUtils.getIntField(sendData, 2, ',');
            Logger.info(TAG, "mainType:" + mainType + " childType:" + childType);
            // Other type pairs are ignored. Both checks run for every entry, so a section naming
            // both sends both queries, and each parse replaces the shown list.
            if (mainType == 146 && childType == 217) {
                queryFund217();
            }
            if (mainType == 146 && childType == 254) {
                queryFund254();
            }
        }

    }

    // 资金查询[146,254]
    private void queryFund254() {
        Logger.info(TAG, "个股期权资金查询[146,254]");
        // Setting the handler first routes the reply into processMessage.
        app.mTradeqqNet.setHandler(handler);
        TradeRecordBase tradeRecord = new TradeRecordBase();
        tradeRecord.fundAccount = app.qqAccountInfo.basicInfo.accountId; // 资金账号
        tradeRecord.password = app.qqAccountInfo.basicInfo.tradePassword; // 登录密码
        app.mTradeqqNet.sendRequest254(tradeRecord);
    }

    // 资金查询[146,217]
    private void queryFund217() {
        Logger.info(TAG, "个股期权资金查询[146,217]");
        app.mTradeqqNet.setHandler(handler);
        TradeRecordBase tradeRecord = new TradeRecordBase();
        tradeRecord.fundAccount = app.qqAccountInfo.basicInfo.accountId; // 资金账号
        tradeRecord.password = app.qqAccountInfo.basicInfo.tradePassword; // 登录密码
        app.mTradeqqNet.sendTradeQuery217(tradeRecord);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 254) {
                    if (msg.obj instanceof RecordTable) {
                        RecordTable recordTable = (RecordTable) msg.obj;
                        parseDetail(recordTable);
                    }
                } else if (msg.arg1 == 217) {
                    if (msg.obj instanceof RecordTable) {
                        RecordTable recordTable = (RecordTable) msg.obj;
                        parseFields(recordTable);
                    }
                }
                break;
            case 102:
                // A what of 102 for the 254 query also falls back to the 217 query.
                if (msg.arg1 == 254) {
                    queryFund217();
                }
                break;
        }
    }

    /**
     * 解析[146,217]返回的数据
     */
    private void parseFields(RecordTable table) {
        // The map is reloaded from the config on every reply before parsing, so it reflects the
        // section at parse time.
        loadFieldConfig();
        rows.clear();

        table.seekFirst();
        int num = table.size();
        Logger.info(TAG, "[146,217]--->num:" + num);
        int filedNum = fieldNames.size();
        Logger.info(TAG, "[146,217]--->filedNum:" + filedNum);
        // Each record adds one row per mapped field with a non-empty value; for example, 1 record
        // with 5 mapped fields, 2 of them empty, gives 3 rows.
        for (int i = 0; i < num; i++) {
            table.getTailInt(i);
            for (int j = 0; j < filedNum; j++) {
                int key = fieldNames.keyAt(j);
                String value = table.getString(key);
                if (!TextUtils.isEmpty(value)) {
                    MoneyInfoEntry moneyInfoEntry = new MoneyInfoEntry();
                    moneyInfoEntry.value = value;
                    moneyInfoEntry.description = fieldNames.get(key);
                    Logger.info(TAG, "key:" + key + " value:" + moneyInfoEntry.value + " desc:" + moneyInfoEntry.description);
                    rows.add(moneyInfoEntry);
                }
            }
        }
        adapter.replaceItems(rows);
    }

    /**
     * 从配置文件中获取详细资料的字段列表
     */
    private void loadFieldConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String qtnType = "opt_银衍资金表";
        int nFuncNum = tradeCfg.getInt(qtnType, "cn", 0);

        fieldNames.clear();
        for (int i = 0; i < nFuncNum; i++) {
            String funcKey = "c" + (i + 1);
            String detalDat = tradeCfg.getString(qtnType, funcKey, "");
            String filedName = QuoteUtils.getField(detalDat, 1, ',');
            String filedKeyAndType = QuoteUtils.getField(detalDat, 3, ',');
            int filedKey = QuoteUtils.getIntField(filedKeyAndType, 1, ':');
            Logger.info(TAG, "filedName:" + filedName + " filedKey:" + filedKey);
            fieldNames.put(filedKey, filedName);
        }
    }

    /**
     * 解析[146,254]返回的数据
     */
    private void parseDetail(RecordTable table) {
        table.seekFirst();
        int num = table.size();
        Logger.info(TAG, "[146,254]--->num:" + num);
        // An empty reply triggers the 217 query and leaves the shown list unchanged.
        if (num == 0) {// 请求返回无数据 再次请求相同主类型 子类型=217的
            queryFund217();
            return;
        }

        rows.clear();
        for (int i = 0; i < num; i++) {
            table.getTailInt(i);
            MoneyInfoEntry moneyInfoEntry = new MoneyInfoEntry();
            MoneyInfoEntry moneyInfoEntry2 = new MoneyInfoEntry();
            MoneyInfoEntry moneyInfoEntry3 = new MoneyInfoEntry();
            // Columns 20/21, 22/23 and 24/25 are label/value pairs; a pair is kept when either
            // side is non-empty, so one record gives 0 to 3 rows.
            moneyInfoEntry.description = table.getString(20);
            moneyInfoEntry.value = table.getString(21);
            moneyInfoEntry2.description = table.getString(22);
            moneyInfoEntry2.value = table.getString(23);
            moneyInfoEntry3.description = table.getString(24);
            moneyInfoEntry3.value = table.getString(25);
            Logger.info("desc:" + moneyInfoEntry.description + "value:" + moneyInfoEntry.value);
            Logger.info("desc2:" + moneyInfoEntry2.description + "value:" + moneyInfoEntry2.value);
            Logger.info("desc3:" + moneyInfoEntry3.description + "value:" + moneyInfoEntry3.value);
            if (!TextUtils.isEmpty(moneyInfoEntry.description) || !TextUtils.isEmpty(moneyInfoEntry.value))
                rows.add(moneyInfoEntry);
            if (!TextUtils.isEmpty(moneyInfoEntry2.description) || !TextUtils.isEmpty(moneyInfoEntry2.value))
                rows.add(moneyInfoEntry2);
            if (!TextUtils.isEmpty(moneyInfoEntry3.description) || !TextUtils.isEmpty(moneyInfoEntry3.value))
                rows.add(moneyInfoEntry3);
        }
        // 请求返回无数据 再次请求相同主类型 子类型=217的
        if (rows.size() == 0) {
            queryFund217();
        }
        adapter.replaceItems(rows);
    }

    /**
     * 资金信息实体
     */
    private class MoneyInfoEntry {
        /**
         * 资金信息内容
         */
        public String value;
        /**
         * 资金信息描述
         */
        public String description;
    }
}
