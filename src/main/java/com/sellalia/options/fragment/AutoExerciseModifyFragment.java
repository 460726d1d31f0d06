/*
 * Shows the auto-exercise settings stored for the account and lets the user pick one or delete
 * one. initData first builds the header from the trade config section opt_协议行权, then loads the way
 * names, then sends query 232. The reply comes back through processMessage to bindExerciseList,
 * which rebuilds exerciseList, selects row 0 and passes it to an AutoExerciseFragment parent
 * through applyConfig. Row clicks move the selection and apply the new row. A row's delete icon
 * opens a confirmation dialog, and confirming sends request 231, whose reply shows a message and
 * re-runs the query. selectedIndex and the rows' selected flags are changed together, so at most
 * one row is highlighted.
 */
package com.sellalia.options.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.BaseExerciseQueryFragment;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.RecordItem;
import com.sellalia.common.bean.TradeRecord;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动行权-修改设置
 */
public class AutoExerciseModifyFragment extends BaseExerciseQueryFragment {
    private static final String TAG = "AutoExerciseModifyFragment";
    /**
     * The parent passed to newInstance; a fragment recreated by the system has none.
     */
    private BaseFragment parentFragment;//父级Fragment

    public List<QueryRow> exerciseList = new ArrayList<>();//行权设置列表
    public int selectedIndex = -1;
    private SparseArray<String> wayNames = new SparseArray<>();//设置方式集合

    /**
     * Stores the parent in the new instance instead of in arguments; a fragment recreated without
     * this call has no parent.
     */
    public static AutoExerciseModifyFragment newInstance(BaseFragment baseFragment) {
        AutoExerciseModifyFragment fragment = new AutoExerciseModifyFragment();
        fragment.parentFragment = baseFragment;
        return fragment;
    }

    @Override
    public void initData() {
        super.initData();
        // The order matters: the header step sets tagA and columnIds, which bindExerciseList
        // reads, and the way names must be loaded before a delete dialog can show them.
        initHeaderColumns();
        loadWayNames();
        requestExerciseList();
    }

    /**
     * 初始化表头字段
     */
    private void initHeaderColumns() {
        iniConfig = app.getTradeCfg();
        // If the cn key is missing the count is 0, so no header columns are added and tagA keeps
        // the value set by the base class.
        int columnNum = iniConfig.getInt("opt_协议行权", "cn", 0);
        for (int i = 0; i < columnNum; i++) {
            String nx = "c" + (i + 1);
            String column = iniConfig.getString("opt_协议行权", nx, "");
            // Each cN entry is split on commas: part 1 is the header text and part 3 is a
            // colon-separated spec, and part 1 of that spec is the record field key.
            String columnName = QuoteUtils.getField(column, 1, ',');
            String columnField = QuoteUtils.getField(column, 3, ',');
            int filedKey = QuoteUtils.getIntField(columnField, 1, ':');
            Logger.debug(TAG, "filedKey:" + filedKey);
            // The first column is not added to groupLayout; it only sets the title text and which
            // field supplies the row name.
            if (i == 0) {
                tagA = filedKey;
                titleView.setText(columnName);
            } else {
                TextView textView = new TextView(context);
                // Each extra column is a quarter of the screen width; on a 1080 px screen that is
                // 270 px per column.
                textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER);
                textView.setText(columnName);
                textView.setTextColor(getResources().getColor(R.color.text_gray));
                textView.setTextSize(14);
                groupLayout.addView(textView);

                // columnIds is kept in header order, and bindExerciseList stores each row's values
                // under these same keys.
                columnIds.add(filedKey);
            }
        }
    }

    /**
     * 加载设置方式名称
     */
    private void loadWayNames() {
        try {
            IniFile tradeMINiFile = app.getTradMIniFile();
            // Ways are read as "filed1".."filedN" from section szfs; the loop stops at the first empty
            // entry even if num is larger.
            int wayNum = tradeMINiFile.getInt("szfs", "num", 0);
            for (int i = 0; i < wayNum; i++) {
                String way = tradeMINiFile.getString("szfs", "filed" + (i + 1), "");
                if (!TextUtils.isEmpty(way) && way.length() > 0) {
                    String wayName = QuoteUtils.getField(way, 1, ',');
                    String wayType = QuoteUtils.getField(way, 2, ',');
                    // Keyed by the numeric way type, so a repeated type keeps the last name. A
                    // type that is not a number throws into the catch below, which ends loading
                    // but keeps the entries already added.
                    wayNames.put(Integer.parseInt(wayType), wayName);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    @Override
    protected void onRowClick(int position) {
        super.onRowClick(position);
        // Tapping the row that is already selected does nothing, so the parent does not re-apply
        // the same setting.
        if (selectedIndex == position) {
            return;
        }
        QueryRow item = exerciseList.get(position);
        // With any other parent only the highlight changes.
        if (parentFragment instanceof AutoExerciseFragment) {
            ((AutoExerciseFragment) parentFragment).applyConfig(item);
        }
        //高亮显示
        item.selected = true;
        // The old flag is cleared before replaceItems so that only one row shows its rl_show view.
        // selectedIndex is updated afterwards because it still points to the old row here.
        if (selectedIndex != -1) {
            exerciseList.get(selectedIndex).selected = false;
        }
        adapter.replaceItems(exerciseList);
        selectedIndex = position;
    }

    /**
     * 删除按钮点击事件
     */
    @Override
    public void bindItem(AdapterViewHolder adapterViewHolder, QueryRow queryRow) {
        // The listener captures the adapter position at bind time. That position is later used as
        // an index into exerciseList, so it must match the order of the list.
        adapterViewHolder.findView(R.id.iv_right).setOnClickListener(new DeleteClickListener(adapterViewHolder.getPosition()));
        adapterViewHolder.findView(R.id.rl_show).setVisibility(queryRow.selected ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The list is re-queried each time the fragment becomes visible, so it reflects settings
        // changed on other pages.
        if (!hidden) {
            requestExerciseList();
        }
    }

    @Override
    public void processMessage(Message msg) {
        super.processMessage(msg);
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 102: //清空列表
                // Only the clear that belongs to the settings query (arg1 232) empties the list.
                // Clears for other requests are ignored.
                if (msg.arg1 == 232) {
                    exerciseList.clear();
                    if (adapter != null) {
                        adapter.replaceItems(exerciseList);
                    }
                }
                break;
            case 100:
                if (msg.arg1 == 232) {//设置查询
                    if (msg.obj instanceof RecordTable) {
                        bindExerciseList((RecordTable) msg.obj);
                    }
                } else if (msg.arg1 == 231) {//删除数据
                    if (msg.obj instanceof RecordTable) {
                        RecordTable table = (RecordTable) msg.obj;
                        // The delete reply's text is read from field 19 of its first row. The list
                        // is then queried again, and rebinding moves the selection back to row 0.
                        table.seekFirst();
                        String result = table.getString(19);
                        showMessage(result);
                        requestExerciseList();//刷新列表
                    }
                }
                break;
        }
    }

    /**
     * 查询行权配置列表
     */
    public void requestExerciseList() {
        RecordItem item = new RecordItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        item.name = "";//获取全部
        item.code = "";//获取全部
        item.count = 0;

        // The handler is set on the shared trade connection just before the request, so the reply
        // reaches this fragment's processMessage.
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendRequest232(item);
    }

    /**
     * 绑定查询列表
     */
    private void bindExerciseList(RecordTable table) {
        // A reply that arrives after the fragment has left its activity is dropped, and the
        // current list is kept.
        if (getActivity() == null) {
            return;
        }
        // The selection is reset before the rows are rebuilt, so an old index never points into
        // the new list.
        selectedIndex = -1;
        exerciseList.clear();
        if (adapter != null) {
            adapter.clearItems();
        }

        int rowCount = table.size();
        for (int i = 0; i < rowCount; i++) {
            // Its return value is discarded; the reads that follow pass only a field number, not a
            // row index.
            table.getTailInt(i);
            QueryRow item = new QueryRow();
            // The row name comes from the first config column, whose field key initHeaderColumns
            // stored in tagA.
            item.name = table.getString(tagA).trim();

            item.values.clear();
            for (Integer filed : columnIds) {
                item.values.put(filed, table.getString(filed).trim());
            }

            item.settingWay = table.getInt(25);//设置方式
            item.contractCode = table.getString(20);//合约代码
            item.holderAccount = table.getString(5);//股东账户
            item.market = table.getInt(7);//市场类别

            item.riskLevel = table.getString(21);//风险度

            item.exerciseDays = table.getInt(29);//行权前天数
            item.settingType = table.getInt(22);//设置类别
            item.strategyType = table.getInt(33);//策略类别
            item.strategyValue = table.getString(23);//策略值
            item.strategyNo = table.getInt(30);//策略序号
            item.extraInfo = table.getString(37);// 预留信息
            item.optionType = table.getString(28);//合约类型

            item.holderCode = table.getString(36);//席位代码
            exerciseList.add(item);
        }
        // Row 0 is selected and applied automatically only when the parent is an
        // AutoExerciseFragment. Otherwise nothing is highlighted and selectedIndex stays at -1.
        if (exerciseList.size() > 0 && parentFragment instanceof AutoExerciseFragment) {
            ((AutoExerciseFragment) parentFragment).applyConfig(exerciseList.get(0));

            exerciseList.get(0).selected = true;
            selectedIndex = 0;
        }
        if (adapter != null) {
            adapter.replaceItems(exerciseList);
        }
    }

    /**
     * 删除行权设置
     */
    private void deleteSetting(int index) {
        // The index is looked up in exerciseList when the user confirms, so it refers to whatever
        // row holds that position in the current list.
        TradeRecord record = new TradeRecord();
        record.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        record.password = app.qqAccountInfo.basicInfo.tradePassword;
        record.accountId = exerciseList.get(index).holderAccount;//股东账户
        record.holdingCode = exerciseList.get(index).contractCode;//合约代码
        record.market = exerciseList.get(index).market;//市场类别
        record.clearType = exerciseList.get(index).settingType;//设置类别
        record.sideName = exerciseList.get(index).strategyValue;//策略值

        record.controlSwitch = 0;//控制开关
        record.typeName = exerciseList.get(index).optionType;//合约类型

        // The delete request uses the setting way stored on the row.
        record.settingWay = exerciseList.get(index).settingWay;//设置方式
        Logger.info(TAG, "资金账号:" + record.fundAccount
                + " 股东账户:" + record.accountId + "  合约代码:" + record.holdingCode + " 市场:"
                + record.market + " 设置方式:" + record.settingWay + " 合约类型:" + record.typeName);
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendRequest231(record);
    }

    /**
     * 弹出删除确认框
     */
    private void showDeleteConfirm(int pos) {
        try {
            // An index outside the list throws here. The exception is only logged and no dialog is
            // shown.
            QueryRow printItem = exerciseList.get(pos);
            ArrayList<String> strList = new ArrayList<>();
            Bundle bundle = new Bundle();
            strList.add("资金账号：" + app.qqAccountInfo.basicInfo.accountId);
            strList.add("股东账号：" + printItem.holderAccount);
            // Market 1 is shown as Shanghai options; any other value is shown as Shenzhen options.
            strList.add("市场类别：" + (1 == printItem.market ? "上海期权" : "深圳期权"));
            // The dialog shows the same way that deleteSetting sends, so the confirmation
            // matches the request.
            strList.add("设置方式：" + wayNames.get(printItem.settingWay));
            strList.add("策略类别：" + printItem.strategyType);
            strList.add("策略值：" + printItem.strategyValue);
            // If the row name is 全部, only 全部 is shown. Otherwise the code and name are combined,
            // for example contract 10000001 named ABC gives 10000001(ABC).
            strList.add("合约代码：" + (TextUtils.equals(printItem.name, "全部") ? "全部" : printItem.contractCode + "(" + printItem.name + ")"));
            strList.add("操作类别：删除设置");
            // OrderConfirmDialog reads the lines under the key order_content.
            bundle.putStringArrayList("order_content", strList);

            OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
            // The delete request is sent only from the dialog's confirm callback, never directly
            // from the icon click.
            dialog.setConfirmListener(new DeleteConfirmListener(pos));
            dialog.show(getFragmentManager(), "orderConfirmDialog");
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
        }
    }

    /**
     * 点击删除按钮监听
     */
    private class DeleteClickListener implements View.OnClickListener {
        /**
         * The row index captured when the view was bound.
         */
        private int position;

        private DeleteClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            showDeleteConfirm(position);
        }
    }

    /**
     * 删除确认回调
     */
    private class DeleteConfirmListener implements OrderConfirmDialog.ConfirmListener {
        /**
         * The row index passed on from the click listener to deleteSetting.
         */
        private int position;

        private DeleteConfirmListener(int position) {
            this.position = position;
        }

        @Override
        public void onConfirm() {
            deleteSetting(position);
        }
    }
}
