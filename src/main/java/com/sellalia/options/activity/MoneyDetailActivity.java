/*
 * Lists description/value rows for a funds query whose settings live in the trade config section
 * named by the "query_type" extra. loadDetailConfig reads the request types and a
 * field-id-to-label map from that section, and requestData sends the query through the stock (gp)
 * or option (qq) net object chosen by "is_stock". Replies reach processMessage either from the
 * handler or repacked by onEvent, and are accepted only when their types match the stored mainType
 * and childType. Depending on the broker id, a reply is parsed through the field map, or through
 * fixed label/value columns with a fallback to child type 217; for brokers 13 and 52 it is
 * followed by a second option query whose rows are appended to the list.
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
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.BaseRecord;
import com.sellalia.common.bean.RecordEntry;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.net.frame.MessageListener;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MoneyDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MoneyDetailActivity";

    private TextView titleView;
    private TextView backView;
    private ListView listView;

    private TypedListAdapter<MoneyDetailEntry> adapter;
    private int textColor;
    /**
     * Config section name from the intent; loadDetailConfig reads it, so it must be set before
     * initLogic runs.
     */
    private String queryType;

    private IniFile tradeCfg = null;
    private List<MoneyDetailEntry> rows = new ArrayList<>();
    /**
     * Maps a field id in a reply record to its display label. SparseArray keeps keys in ascending
     * order, so keyAt walks fields by id rather than in config order, and a repeated id keeps only
     * the last label.
     */
    private SparseArray<String> detailFieldNames = new SparseArray<>();
    /**
     * Same kind of map for the chained option query; it is cleared only by loadDetailConfig, so
     * loadOptConfig adds to it.
     */
    private SparseArray<String> optFieldNames = new SparseArray<>();
    /**
     * Request types of the current query and also the filter processMessage applies to replies
     * (arg2 main, arg1 child); parseVipDetail can switch childType to 217.
     */
    private int mainType = 0;// 主类型
    private int childType = 0;// 子类型
    /**
     * Types of the chained option query, set by loadOptConfig; they stay 0 until it finds a config
     * entry.
     */
    private int optMainType = 0;// 期权主类型
    private int optChildType = 0;// 期权子类型
    /**
     * When true, queries go through the gp net object with a RecordEntry, and loadOptConfig sends
     * no option query.
     */
    private boolean isStock = false;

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
        titleView.setText("资金信息详情");

        adapter = new TypedListAdapter<MoneyDetailEntry>(context, R.layout.ql_item_money_info) {
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, MoneyDetailEntry item) {
                holder.setText(R.id.tv_des_info, item.description);
                holder.setTextColor(R.id.tv_des_info, textColor);
                holder.setText(R.id.tv_value, item.value);
                holder.setTextColor(R.id.tv_value, textColor);
            }
        };
        listView.setAdapter(adapter);

        loadDetailConfig();

        // The first query shows the loading indicator and uses the plain, non-option send path.
        requestData(mainType, childType, true, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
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
        if (getIntent() != null) {
            queryType = getIntent().getStringExtra("query_type");
            isStock = getIntent().getBooleanExtra("is_stock", false);
        }
    }

    @Override
    public void processMessage(Message msg) {
        // Loading is dismissed for every message, including ones the filters below ignore.
        dismissLoading();
        switch (msg.what) {
            case 100:
                // Java takes default only when no case matches, so its first position changes
                // nothing: brokers other than 78, 13 and 52 use the field-map parse.
                switch (app.mConfigInfo.getBrokerId()) {
                    default:
                        if (msg.arg2 == mainType && msg.arg1 == childType) {
                            if (msg.obj instanceof RecordTable) {
                                RecordTable recordTable = (RecordTable) msg.obj;
                                parseDetail(recordTable);
                            }
                        }
                        break;
                    case 78:
                        if (msg.arg2 == mainType && msg.arg1 == childType) {
                            if (msg.obj instanceof RecordTable) {
                                RecordTable recordTable = (RecordTable) msg.obj;
                                // Child type 254 replies carry label/value pairs in fixed columns,
                                // so they skip the field map; after a fallback, childType is 217
                                // and the retried reply lands here and goes to parseDetail.
                                if (childType == 254) {
                                    parseVipDetail(recordTable);
                                } else {
                                    parseDetail(recordTable);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (msg.arg2 == mainType && msg.arg1 == childType) {
                            if (msg.obj instanceof RecordTable) {
                                RecordTable recordTable = (RecordTable) msg.obj;
                                parseDetail(recordTable);
                                // The option query starts only after the main rows are built, so
                                // its rows land after them in rows.
                                loadOptConfig("opt_vip银衍资金表");
                            }
                        } else if (msg.arg2 == optMainType && msg.arg1 == optChildType) {
                            if (msg.obj instanceof RecordTable2) {
                                RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                                parseOptDetail(recordTable2);
                            }
                        }
                        break;
                    case 52:
                        if (msg.arg2 == mainType && msg.arg1 == childType) {
                            if (msg.obj instanceof RecordTable) {
                                RecordTable recordTable = (RecordTable) msg.obj;
                                parseDetail(recordTable);
                                loadOptConfig("opt_对冲后实时风险度");
                            }
                        } else if (msg.arg2 == optMainType && msg.arg1 == optChildType) {
                            if (msg.obj instanceof RecordTable2) {
                                RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                                parseOptDetail(recordTable2);
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * 按配置的字段解析返回的数据
     */
    private void parseDetail(RecordTable table) {
        // Rows are rebuilt from scratch: each record contributes one row per mapped field that has
        // a non-empty value. Example: 2 records and 3 mapped fields, one of them empty in both
        // records, give 4 rows.
        rows.clear();
        table.seekFirst();
        int num = table.size();
        Logger.info(TAG, String.format("[%d,%d] ---->num", mainType, mainType) + num);
        int filedNum = detailFieldNames.size();
        Logger.info(TAG, String.format("[%d,%d] ---->filedNum", mainType, mainType) + filedNum);
        for (int i = 0; i < num; i++) {
            table.getTailInt(i);
            for (int j = 0; j < filedNum; j++) {
                int key = detailFieldNames.keyAt(j);
                String value = table.getString(key);
                if (!TextUtils.isEmpty(value)) {
                    MoneyDetailEntry moneyInfoEntry = new MoneyDetailEntry();
                    moneyInfoEntry.value = value;
                    moneyInfoEntry.description = detailFieldNames.get(key);
                    Logger.info(TAG, "key:" + key + " value:" + moneyInfoEntry.value + " desc:" + moneyInfoEntry.description);
                    rows.add(moneyInfoEntry);
                }
            }
        }
        adapter.replaceItems(rows);
    }


    /**
     * 解析[146,254]返回的数据
     */
    private void parseVipDetail(RecordTable table) {
        table.seekFirst();
        int num = table.size();
        Logger.info(TAG, "[146,254]--->num:" + num);
        // With no records, the request is retried with child type 217, and the list already shown
        // is left unchanged.
        if (num == 0) {// 请求返回无数据 再次请求相同主类型 子类型=217的
            childType = 217;
            requestData(mainType, childType, true, false);
            return;
        }
        rows.clear();
        for (int i = 0; i < num; i++) {
            table.getTailInt(i);
            MoneyDetailEntry moneyInfoEntry = new MoneyDetailEntry();
            MoneyDetailEntry moneyInfoEntry2 = new MoneyDetailEntry();
            MoneyDetailEntry moneyInfoEntry3 = new MoneyDetailEntry();
            // Columns 20/21, 22/23 and 24/25 form three label/value pairs per record; a pair is
            // kept when either side is non-empty, so one record gives 0 to 3 rows.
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
            childType = 217;
            requestData(mainType, childType, true, false);
        }
        adapter.replaceItems(rows);
    }

    /**
     * 解析期权返回的数据
     */
    private void parseOptDetail(RecordTable2 table) {
        // rows is not cleared here, so option rows are appended to the rows parseDetail just
        // built, and the adapter shows both.
        table.first();
        int num = table.size();
        Logger.info(TAG, String.format("[%d,%d]--->num", optMainType, optChildType) + num);
        int filedNum = optFieldNames.size();
        Logger.info(TAG, String.format("[%d,%d]--->filedNum", optMainType, optChildType) + num);
        // configValue picks the layout: 52 keeps every field that has a label and shows "0%" for
        // an empty value, while 13 drops empty values and skips labels that are already present.
        if (configValue == 52) {
            for (int i = 0; i < num; i++) {
                table.getTailInt(i);
                for (int j = 0; j < filedNum; j++) {
                    int key = optFieldNames.keyAt(j);
                    if (TextUtils.isEmpty(optFieldNames.get(key))) {
                        continue;
                    }
                    String value = table.getString(key);
                    MoneyDetailEntry optInfoEntry = new MoneyDetailEntry();
                    if (TextUtils.isEmpty(value)) {
                        value = "0%";
                    }
                    optInfoEntry.value = value;
                    optInfoEntry.description = optFieldNames.get(key);
                    rows.add(optInfoEntry);
                }
            }
        } else if (configValue == 13) {
            for (int i = 0; i < num; i++) {
                table.getTailInt(i);
                for (int j = 0; j < filedNum; j++) {
                    int key = optFieldNames.keyAt(j);
                    String value = table.getString(key);
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }
                    MoneyDetailEntry optInfoEntry = new MoneyDetailEntry();
                    if (key == 2045) {
                        if (TextUtils.isEmpty(value)) {
                            value = "0%";
                        }
                        optInfoEntry.value = value;
                    } else {
                        optInfoEntry.value = value;
                    }
                    optInfoEntry.description = optFieldNames.get(key);
                    // 已有相同描述的条目不再重复添加
                    boolean contains = false;
                    for (int k = 0; k < rows.size(); k++) {
                        MoneyDetailEntry entry = rows.get(k);
                        if (entry != null && TextUtils.equals(entry.description, optInfoEntry.description)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        rows.add(optInfoEntry);
                    }
                }
            }
        }
        adapter.replaceItems(rows);
    }

    /**
     * 获取请求主类型、子类型
     */
    private void loadDetailConfig() {
        if (tradeCfg == null) {
            // Loaded once and then reused; loadOptConfig reads tradeCfg without this check and
            // relies on this method having run first.
            tradeCfg = app.getTradeCfg();
        }
        // Section layout: "cn" counts the field entries c1..cN, and "func1" holds the main and
        // child type as its first two comma-separated fields. A missing "cn" reads as 0, which
        // leaves the map empty, so parseDetail shows no rows.
        int nFuncNum = tradeCfg.getInt(queryType, "cn", 0);
        String sendKey = "func1";
        String sendData = tradeCfg.getString(queryType, sendKey, "");
        Logger.info(TAG, "sendKey:" + sendData);
        mainType = QuoteUtils.getIntField(sendData, 1, ',');
        childType = QuoteUtils.getIntField(sendData, 2, ',');
        Logger.info(TAG, "mianType:" + mainType + " childType:" + childType);
        detailFieldNames.clear();
        optFieldNames.clear();
        for (int i = 0; i < nFuncNum; i++) {
            String funcKey = "c" + (i + 1);
            String detalDat = tradeCfg.getString(queryType, funcKey, "");
            // Field 1 of each entry is the label; field 3 holds the id and type joined by ':', and
            // the first part of it is the id.
            String filedName = QuoteUtils.getField(detalDat, 1, ',');
            String filedKeyAndType = QuoteUtils.getField(detalDat, 3, ',');
            int filedKey = QuoteUtils.getIntField(filedKeyAndType, 1, ':');
            Logger.info(TAG, "filedName:" + filedName + " filedKey:" + filedKey);
            detailFieldNames.put(filedKey, filedName);
        }
    }

    /**
     * 从配置文件中获取期权详细资料的字段列表
     */
    private void loadOptConfig(String qtnType) {
        // Stock queries have no option part.
        if (isStock) {
            return;
        }
        int nFuncNum = tradeCfg.getInt(qtnType, "cn", 0);
        // With no field entries, the option query still goes out, using the option types already
        // stored.
        if (nFuncNum == 0) {// 取不到配置列表为0
            requestData(optMainType, optChildType, false, true);
            return;
        }

        String sendKey = "func1";
        String sendData = tradeCfg.getString(qtnType, sendKey, "");
        optMainType = QuoteUtils.getIntField(sendData, 1, ',');
        optChildType = QuoteUtils.getIntField(sendData, 2, ',');
        for (int i = 0; i < nFuncNum; i++) {
            String funcKey = "c" + (i + 1);
            String detalDat = tradeCfg.getString(qtnType, funcKey, "");
            String filedName = QuoteUtils.getField(detalDat, 1, ',');
            String filedKeyAndType = QuoteUtils.getField(detalDat, 3, ',');
            int filedKey = QuoteUtils.getIntField(filedKeyAndType, 1, ':');
            Logger.info(TAG, "filedName:" + filedName + " filedKey:" + filedKey);
            optFieldNames.put(filedKey, filedName);
        }
        requestData(optMainType, optChildType, false, true);
    }

    /**
     * The parameters shadow the fields of the same name, so callers can send either the main or
     * the option types. branch and channel carry those types in the record, and the handler is
     * reattached on every call so the reply comes back to this activity.
     */
    private void requestData(int mainType, int childType, boolean showLoading, boolean isOpt) {
        MessageListener messageListener;
        BaseRecord baseRecord;
        if (isStock) {
            messageListener = app.mTradegpNet;
            baseRecord = new RecordEntry();
            baseRecord.fundAccount = app.gpAccountInfo.basicInfo.accountId; // 资金账号
            baseRecord.password = app.gpAccountInfo.basicInfo.tradePassword; // 登录密码
        } else {
            messageListener = app.mTradeqqNet;
            baseRecord = new TradeRecordBase();
            baseRecord.fundAccount = app.qqAccountInfo.basicInfo.accountId; // 资金账号
            baseRecord.password = app.qqAccountInfo.basicInfo.tradePassword; // 登录密码
        }
        baseRecord.branch = mainType; // 请求主类型
        baseRecord.channel = childType; // 子类型
        if (showLoading)
            showLoading("请求数据,请稍后...");

        messageListener.setHandler(handler);
        if (isOpt) {
            TradeRequests.sendOptQuery(messageListener, baseRecord);
        } else {
            TradeRequests.sendQuery(messageListener, baseRecord);
        }
    }

    /**
     * Re-packs the bus event as a Message so processMessage can treat it like a handler message;
     * arg1 comes from arg3 and arg2 from arg2.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        int type = event.getWhat();
        // Event arg1 becomes Message.what, so it must be 100 for processMessage to handle the
        // reply; getWhat serves only as the type gate below.
        int what = event.getArg1();
        int arg1 = event.getArg3();
        Object obj = event.getObj();

        Message message = new Message();
        message.arg1 = arg1;
        message.arg2 = event.getArg2();
        message.obj = obj;
        message.what = what;

        Logger.info(TAG, "onEvent--->type:" + type + "--->[" + what + "," + arg1 + "]");

        // Only type 1 events pass, and only when arg2 equals mainType, or arg2 equals optMainType
        // with arg3 equal to childType, or arg3 equals optChildType; processMessage then checks
        // the types again.
        if (type == 1 && (event.getArg2() == mainType || (event.getArg2() == optMainType && event.getArg3() == childType) || (event.getArg3() == optChildType))) {
            processMessage(message);
        }
    }

    /**
     * 资金信息实体
     */
    private class MoneyDetailEntry {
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
