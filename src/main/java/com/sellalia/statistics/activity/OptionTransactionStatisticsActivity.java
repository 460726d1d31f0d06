/*
 * Shows option trade statistics for one underlying and one option month, either live from quote
 * pages or for a day picked in a calendar. initLogic turns app.mTMenu into underlying names and
 * per-underlying month labels, then initView builds the table rows from the trade config and wires
 * the spinners and the adapter. Choosing an underlying rebuilds the month spinner; choosing a
 * month calls requestData, and replies come back through processMessage. isListMode decides which
 * replies count: true accepts live page data and pushes, false accepts the calendar's summary and
 * chart replies. statMode, set in the settings dialog, is passed to QuoteUtils.fillStatistics on
 * every table refresh.
 */
package com.sellalia.statistics.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.statistics.adapter.StringSpinnerAdapter;
import com.sellalia.statistics.adapter.TransactionStatisticsAdapter;
import com.sellalia.statistics.model.StatisticsRecord;
import com.sellalia.statistics.model.StatisticsRow;
import com.sellalia.statistics.view.CalendarPopup;
import com.sellalia.statistics.view.StatisticsHorizontalScrollView;
import com.sellalia.statistics.view.StatisticsLinearLayout;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询期权成交统计
 */

public class OptionTransactionStatisticsActivity extends BaseActivity {

    private static final String TAG = "OptionTransactionStatisticsActivity";

    private ImageView calendarButton;
    private ListView listView;
    private TextView backButton;
    private Spinner spinnerName;
    private Spinner spinnerDate;
    private TextView volumeText;
    private TextView amountText;
    private TextView positionText;
    private CalendarPopup calendarPopup;
    private TextView dateText;
    private StatisticsHorizontalScrollView scrollView;
    private StatisticsLinearLayout statisticsLayout;
    private Dialog settingDialog;

    private String[] nameItems;
    private String[] dateItems;

    /**
     * Set to 0 or 1 from the settings dialog's radio buttons and passed to
     * QuoteUtils.fillStatistics with each table refresh.
     */
    public int statMode = 0;

    /**
     * Stays null when app.mTMenu has no items; requestData then returns without sending anything.
     */
    private UnderlyingItem selectedMenu;
    /**
     * Holds one of selectedMenu's extraCodes, not a spinner index; it is sent as contractDate and
     * trimmed for calendar queries.
     */
    private int selectedDate;

    /**
     * 每个标的对应的期权月份列表
     */
    private List<String[]> dateItemsByMenu = new ArrayList<>();

    /**
     * 成交统计
     */
    private List<StatisticsRow> statisticItems = new ArrayList<>();

    private TransactionStatisticsAdapter adapter;
    /**
     * Set only when a calendar date is picked; from then on queryData also resends the statistics
     * and chart queries for it.
     */
    private StatisticsRecord queryParams;
    /**
     * Filled by requestData from the selected underlying's code and copied into each calendar
     * query.
     */
    private String tradeCode;

    /**
     * True after any spinner selection, false after a calendar pick; processMessage uses it to
     * drop replies from the other source.
     */
    private boolean isListMode = true;

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume resends the page request, which also points the quote connection's handler
        // back at this activity.
        requestData();
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.trade_statistics_transaction_activity);
    }

    @Override
    protected void initView() {
        // Runs first so that nameItems and selectedDate exist before the spinners and the
        // CalendarPopup, which takes selectedDate, are created.
        initLogic();
        backButton = (TextView) findViewById(R.id.tv_back);
        listView = (ListView) findViewById(R.id.listview);
        spinnerName = (Spinner) findViewById(R.id.spinner_name);
        spinnerDate = (Spinner) findViewById(R.id.spinner_date);
        volumeText = (TextView) findViewById(R.id.tv_volume);
        amountText = (TextView) findViewById(R.id.tv_amount);
        positionText = (TextView) findViewById(R.id.tv_chiCang);
        scrollView = (StatisticsHorizontalScrollView) findViewById(R.id.horizontalScrollView);
        statisticsLayout = (StatisticsLinearLayout) findViewById(R.id.statisticsLinearLayout);
        calendarPopup = new CalendarPopup(this, findViewById(R.id.rl_title), selectedDate);
        calendarButton = (ImageView) findViewById(R.id.iv_click_calendar);

        dateText = (TextView) findViewById(R.id.tv_date);
        // The date label starts at today, matching the live data that requestData loads.
        showDate(Integer.valueOf(DateUtils.getTodayDate()));

        // Builds the table rows from the trade config. They must exist
        // before initAdapter wraps them in the adapter.
        loadRows();
        // The month spinner is built only from this spinner's selection callback, so dateItems
        // stays null until an underlying is selected.
        initNameSpinner();
        // Creates the list adapter over the rows built above.
        initAdapter();
        // Attaches the click listener to the scroll view.
        initModeSwitch();
    }

    @Override
    protected void initLogic() {
        StockList menuList = app.mTMenu;
        // With an empty menu nameItems stays null and selectedMenu is never set.
        if (menuList.items.size() > 0) {
            nameItems = new String[menuList.items.size()];// 标的名称
            int position = 0;
            for (UnderlyingItem item : menuList.items) {
                // 期权标的可选期权月
                String[] dates = new String[item.extraCodes.size()];
                int j = 0;
                // Labels are built in extraCodes order, so a month spinner position maps back to
                // the same index in extraCodes.
                for (int extraCode : item.extraCodes) {
                    dates[j] = DateUtils.getChineseYearMonth(extraCode);
                    j++;
                }
                nameItems[position] = item.name;
                // Added in menu order, so dateItemsByMenu.get(position) matches
                // app.mTMenu.items.get(position).
                dateItemsByMenu.add(dates);
                position++;
            }
            selectedMenu = app.mTMenu.items.get(0);
            // Requires the first underlying to have at least one extra code, or get(0) throws.
            selectedDate = selectedMenu.extraCodes.get(0);
        }
    }

    private void initModeSwitch() {
        scrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode comes from the clicked view's tag, which must hold an Integer for this
                // cast.
                statisticsLayout.setMode((Integer) v.getTag());
            }
        });
    }

    private void loadRows() {
        IniFile iniFile = app.getTradeCfg();
        // The "cn" key gives the row count; when it is missing the default 0 builds no rows and
        // the table stays empty.
        int count = iniFile.getInt("opt_期权成交统计", "cn", 0);
        for (int i = 0; i < count; i++) {
            StatisticsRow item = new StatisticsRow();
            // Row keys run c1 to cN, one per row.
            String key = "c" + (i + 1);
            String line = iniFile.getString("opt_期权成交统计", key, "");
            // Each row line holds four comma-separated fields: type, call, put and total, at
            // positions 1 to 4.
            String type = QuoteUtils.getField(line, 1, ',');
            String call = QuoteUtils.getField(line, 2, ',');
            String put = QuoteUtils.getField(line, 3, ',');
            String all = QuoteUtils.getField(line, 4, ',');
            item.setType(type);
            item.setCall(call);
            item.setPut(put);
            item.setTotal(all);
            // The first row is the 30dp header; the last row differs from the middle rows only in
            // hiding the call and put text. With a count of 1 only the header branch runs.
            if (i == 0) {
                //表头
                item.setTypeBackground(ContextCompat.getColor(this, R.color.gray_2));
                item.setCallBackground(ContextCompat.getColor(this, R.color.ql_txbj_subscribe_bg));
                item.setPutBackground(ContextCompat.getColor(this, R.color.ql_txbj_put_bg));
                item.setTotalBackground(ContextCompat.getColor(this, R.color.ql_txbj_zxj));
                item.setTypeTextColor(ContextCompat.getColor(this, R.color.transparent));
                item.setCallTextColor(ContextCompat.getColor(this, R.color.sub_text_white));
                item.setPutTextColor(ContextCompat.getColor(this, R.color.sub_text_white));
                item.setTotalTextColor(ContextCompat.getColor(this, R.color.sub_text_white));
                item.setHeight(DensityUtils.dp2px(this, 30));
            } else if (i == count - 1) {
                item.setTypeBackground(ContextCompat.getColor(this, R.color.ql_page_bg));
                item.setCallBackground(ContextCompat.getColor(this, R.color.ql_txbj_subscribe_filed_bg));
                item.setPutBackground(ContextCompat.getColor(this, R.color.ql_page_bg));
                item.setTotalBackground(ContextCompat.getColor(this, R.color.ql_txbj_zxj_default_bg));
                item.setTypeTextColor(ContextCompat.getColor(this, R.color.ql_text_main));
                item.setCallTextColor(ContextCompat.getColor(this, R.color.transparent));
                item.setPutTextColor(ContextCompat.getColor(this, R.color.transparent));
                item.setTotalTextColor(ContextCompat.getColor(this, R.color.ql_txbj_subscribe_text));
                item.setHeight(DensityUtils.dp2px(this, 35));
            } else {
                item.setTypeBackground(ContextCompat.getColor(this, R.color.ql_page_bg));
                item.setCallBackground(ContextCompat.getColor(this, R.color.ql_txbj_subscribe_filed_bg));
                item.setPutBackground(ContextCompat.getColor(this, R.color.ql_page_bg));
                item.setTotalBackground(ContextCompat.getColor(this, R.color.ql_txbj_zxj_default_bg));
                item.setTypeTextColor(ContextCompat.getColor(this, R.color.ql_text_main));
                item.setCallTextColor(ContextCompat.getColor(this, R.color.ql_txbj_subscribe_text));
                item.setPutTextColor(ContextCompat.getColor(this, R.color.ql_txbj_subscribe_text));
                item.setTotalTextColor(ContextCompat.getColor(this, R.color.ql_txbj_subscribe_text));
                item.setHeight(DensityUtils.dp2px(this, 35));
            }
            statisticItems.add(item);
        }
    }

    @Override
    protected void initListeners() {
        calendarPopup.setListener(new CalendarPopup.DateSelectedListener() {
            @Override
            public void onDateSelected(StatisticsRecord dayTime) {
                // Leaves live mode first, so page replies from the requestData inside queryData
                // are ignored and only the calendar results fill the table.
                isListMode = false;
                dayTime.tradeCode = tradeCode;
                // 期权月去掉末两位
                dayTime.month = Long.valueOf(String.valueOf(selectedDate).substring(0, String.valueOf(selectedDate).length() - 2));
                queryParams = dayTime;
                queryData();
                // Setting the layout's current mode again refreshes it for the new query.
                statisticsLayout.setMode(statisticsLayout.mode);
                showDate((int) dayTime.date);
            }
        });

        findViewById(R.id.tv_tjSettings).setOnClickListener(clickListener);
        calendarButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
    }

    /**
     * Shared by the settings, calendar and back views; it is created with the activity, so it
     * already exists when initListeners attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_click_calendar:
                    calendarPopup.show(findViewById(R.id.rl_title));
                    break;
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.tv_tjSettings: //统计设置
                    showSettingDialog();
                    break;
            }
        }
    };

    private void initAdapter() {
        // The adapter copies statisticItems, so this list stays the unfilled template that every
        // fillStatistics call starts from.
        adapter = new TransactionStatisticsAdapter(this, statisticItems);
        listView.setAdapter(adapter);
    }

    private void initNameSpinner() {
        setupSpinner(nameItems, spinnerName, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting an underlying returns to live mode; the rebuilt month spinner's own
                // callback then issues the request.
                isListMode = true;
                selectedMenu = app.mTMenu.items.get(position);
                dateItems = dateItemsByMenu.get(position);
                initDateSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initDateSpinner() {
        setupSpinner(dateItems, spinnerDate, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                isListMode = true;
                // Maps the spinner position back to the extra code, relying on the order kept in
                // initLogic.
                selectedDate = selectedMenu.extraCodes.get(position);
                requestData();
                // Live data is current, so the label goes back to today after a calendar pick.
                showDate(Integer.valueOf(DateUtils.getTodayDate()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void processMessage(Message msg) {
        // Code 100 carries query replies and 101 carries pushes; within each, arg1 and arg2 pick
        // which reply it is.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 27 && msg.arg2 == 0x91) {
                    // Live page replies are applied only while isListMode is true, so a late reply
                    // cannot overwrite a calendar result.
                    if (msg.obj instanceof SelectionState && isListMode) {
                        SelectionState ss = (SelectionState) msg.obj;
                        Logger.info(TAG, "------------>数据加载更新----->" + ss.items.size());
                        updateTradeSummary(ss.items);
                    }
                } else if (msg.arg1 == 54 && msg.arg2 == 0x0d && !isListMode) {
                    if (msg.obj instanceof StatisticsRecord) {
                        updateStatisticSummary((StatisticsRecord) msg.obj);
                    }
                } else if (msg.arg1 == 55 && msg.arg2 == 0x0d && !isListMode) {
                    if (msg.obj instanceof List) {
                        List<StatisticsRecord> records = (List<StatisticsRecord>) msg.obj;
                        updateChart(records);
                    }
                }
                break;
            case 101://推送
                if (msg.arg2 == 0x91 && msg.arg1 == 27 && isListMode) {

                    if (msg.obj instanceof SelectionState) {
                        Logger.info(TAG, "------------>数据推送");
                        SelectionState selectionState = (SelectionState) msg.obj;
                        // A push updates the table only when its total field equals 3.
                        if (selectionState.total == 3) {
                            updateTradeSummary(selectionState.items);
                        }
                    }
                }
                break;
        }
    }

    private void updateTradeSummary(List<StockInfo> infoList) {
        // An empty or null list leaves the previous totals and rows on screen.
        if(null == infoList || infoList.isEmpty()){
            return;
        }
        float sumVolume = 0;
        long sumAmount = 0;
        float sumHolding = 0;
        for (StockInfo stockTemp : infoList) {
            // Volume and holding are divided by each item's volume unit, as the rows are. A scale
            // of 0 gives Infinity or NaN in the float sums.
            float scale = stockTemp.volumeUnit;
            // scale is a float, so this division keeps fractions; for example a volume of 5000
            // with a unit of 100 adds 50 contracts.
            sumVolume += stockTemp.volume / scale;
            // The amount is divided by 100 before it is added to the long total shown in 元.
            sumAmount += stockTemp.amount / 100;
            sumHolding += stockTemp.openInterest / scale;
        }
        volumeText.setText(String.format("成交量 %.0f张", sumVolume));
        amountText.setText(String.format("成交金额 %d元", sumAmount));
        positionText.setText(String.format("总持仓 %.0f张", sumHolding));

        // Passing the quote list with a null record fills the rows from live data;
        // updateStatisticSummary does the opposite.
        List<StatisticsRow> statisticsRows = QuoteUtils.fillStatistics(statisticItems, infoList, null
                , statMode);
        adapter.replaceItems(statisticsRows);
        statisticsLayout.setQuotes(infoList);
    }

    private void updateStatisticSummary(StatisticsRecord report) {
        if (report == null) {
            return;
        }
        // Buy and sell sides are added: a buy volume of 120 and a sell volume of 80 show as "成交量
        // 200张".
        double sumVolume = report.buyVolume + report.sellVolume;
        double sumAmount = report.buyAmount + report.sellAmount;
        double sumHolding = report.buyHolding + report.sellHolding;
        volumeText.setText(String.format("成交量 %.0f张", sumVolume));
        amountText.setText(String.format("成交金额 %.0f元", sumAmount));
        positionText.setText(String.format("总持仓 %.0f张", sumHolding));

        List<StatisticsRow> statisticsRows = QuoteUtils.fillStatistics(statisticItems, null, report
                , statMode);
        adapter.replaceItems(statisticsRows);
    }

    private void updateChart(List<StatisticsRecord> records) {
        // A null list leaves the chart as it was.
        if (records == null) {
            return;
        }
        statisticsLayout.setItems(records);
    }

    private void queryData() {
        // Resends the page request first, which also reinstalls the handler, before the calendar
        // queries whose replies use that handler.
        requestData();
        if (queryParams != null) {
            //由日历返回来的统计信息
            QuoteRequests.sendStatisticsQuery(QlMobileApp.getInstance().mHqNet, queryParams);
            QuoteRequests.sendStatisticsChartQuery(QlMobileApp.getInstance().mHqNet, queryParams);
        }
    }

    private void requestData() {
        if (selectedMenu == null) {
            return;
        }
        UnderlyingItem pCondition = new UnderlyingItem();
        pCondition.market = selectedMenu.market;
        pCondition.code = tradeCode = selectedMenu.code;
        pCondition.contractDate = selectedDate;
        // Asks for the page from the first item, with requestCount -1 passed as given.
        pCondition.startPos = 0;
        pCondition.requestCount = -1;

        QlMobileApp.getInstance().mHqNet.setHandler(handler);
        List<Integer> columnList = app.spUtils.getTxbjFields();
        // the summary sums positions (field 8) and divides them and the volume by each
        // contract's lot size (field 40); 持仓变化 reads the positions' change (field 84)
        columnList.add(8);
        columnList.add(40);
        columnList.add(84);
        QuoteRequests.sendPageRequest(QlMobileApp.getInstance().mHqNet, pCondition, columnList, 0x03, true);
    }

    private void setupSpinner(String[] items, Spinner spinner, AdapterView.OnItemSelectedListener listener) {
        StringSpinnerAdapter adapter = new StringSpinnerAdapter(this, items);
        // The first item is selected before the adapter and listener are attached.
        spinner.setSelection(0, true);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(listener);
    }

    void showDate(int date) {
        // Expects a yyyyMMdd number and shows it as "(yyyy.MM.dd)".
        String dateStr = DateUtils.convertDateFormat(String.valueOf(date), "yyyyMMdd", "yyyy.MM.dd");
        dateText.setText(String.format("(%s)", dateStr));
    }

    private void showSettingDialog() {
        // Built once and reused, so the radio buttons keep their last checked state between
        // openings.
        if (settingDialog == null) {
            settingDialog = new Dialog(this, R.style.dialog_transparent);
            settingDialog.setContentView(R.layout.trade_statistics_dialog_setting);
            final RadioGroup radioGroup = (RadioGroup) settingDialog.findViewById(R.id.rgp);
            final RadioButton statMode1 = (RadioButton) settingDialog.findViewById(R.id.rbtn_1);
            final RadioButton statMode2 = (RadioButton) settingDialog.findViewById(R.id.rbtn_2);
            TextView confirmTextView = (TextView) settingDialog.findViewById(R.id.tv_confirm);
            confirmTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If neither button is checked, statMode keeps its previous value.
                    if (statMode1.isChecked()) {
                        statMode = 0;
                    } else if (statMode2.isChecked()) {
                        statMode = 1;
                    }
                    // Refetches with the new mode; the calendar queries are resent only if a date
                    // has been picked before.
                    queryData();
                    settingDialog.dismiss();
                }
            });
        }
        settingDialog.show();
    }

}
