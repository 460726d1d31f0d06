/*
 * Lists contracts for selection and returns the tapped one to the calling activity; each row is a
 * name and a horizontally scrolling strip of styled cells. setContracts keeps the contract list
 * and builds names and per-contract ColumnColors cell styles in parallel, which getView reads by
 * position, so it must run before the list draws. New rows pass their scroll view to the fragment
 * through addHeaderScrollView. A tap either shows a notice dialog or saves the chosen order as
 * JSON in preferences, sets result 989 and finishes the activity.
 */
package com.sellalia.common.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.view.HScrollViewZx;
import com.sellalia.options.fragment.ChooseMineContractFragment;
import com.sellalia.utils.ColumnColors;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

public class MineContractAdapter extends BaseAdapter {

    private int columnWidth = 0;
    private List<SparseArray<PriceData>> cellStyles = new ArrayList<>();
    private List<String> names = new ArrayList<>();
    private List<StockInfo> contracts;
    private Context context;
    /**
     * Public and replaced by each showDialog call; the dialog's buttons dismiss whichever dialog
     * this field holds when they are pressed.
     */
    public DialogUtils dialog;
    private List<Integer> columnIndexes;
    private Activity activity;
    private ChooseMineContractFragment fragment;
    private boolean selectable = false;

    public MineContractAdapter(Context context, Activity activity, int columnWidth, List<Integer> columnIndexes, ChooseMineContractFragment fragment) {
        this.context = context;
        this.activity = activity;
        this.columnWidth = columnWidth;
        this.columnIndexes = columnIndexes;
        this.fragment = fragment;
    }

    public void setSelectable( boolean selectable){
        this.selectable = selectable;
    }

    @Override
    public int getCount() {

        return names == null ? 0 : names.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContractViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_zx, parent,false);
            holder = new ContractViewHolder();
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.ll_main);
            holder.scrollView = (HScrollViewZx) convertView.findViewById(R.id.hsvc);
            holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if (this.fragment != null) {
                this.fragment.addHeaderScrollView(holder.scrollView);
            }
            holder.cellContainer = (LinearLayout) convertView.findViewById(R.id.ll_group);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            // Cells are created once per inflated row, one per configured column, each a fifth of
            // columnWidth wide and 40dp tall. Child i later shows column columnIndexes.get(i).
            for (int i = 0, j = columnIndexes.size(); i < j; i++) {
                TextView cell = new TextView(context);
                cell.setLayoutParams(new LinearLayout.LayoutParams(this.columnWidth / 5, DensityUtils.dp2px(context, 40.0F)));
                cell.setGravity(Gravity.CENTER);
                holder.cellContainer.addView(cell);
            }
            convertView.setTag(holder);
        } else {
            holder = (ContractViewHolder) convertView.getTag();
        }
        holder.nameView.setText(names.get(position));
        holder.nameView.setTextColor(context.getResources().getColor(R.color.text_red));
        // New listeners on each bind capture this row's position. The cell strip gets its own, so
        // taps on the cells select the contract too.
        holder.rowLayout.setOnClickListener(new ContractClickListener(position));
        holder.rowLayout.setOnLongClickListener(new NoopLongClickListener(position));
        holder.cellContainer.setOnClickListener(new ContractClickListener(position));
        holder.cellContainer.setOnLongClickListener(new NoopLongClickListener(position));
        for (int i = 0; i < holder.cellContainer.getChildCount(); i++) {

            View cellView = holder.cellContainer.getChildAt(i);
            if (cellView instanceof TextView) {
                TextView cell = (TextView) cellView;
                int propertyIndex = this.columnIndexes.get(i);
                // Text, text colour and any highlight come from this column's PriceData. A status
                // of -1 means no highlight, and then the background is not touched.
                if (cellStyles.get(position) != null) {
                    PriceData prData = cellStyles.get(position).get(propertyIndex);
                    cell.setText(prData.text);
                    cell.setTextColor(prData.value);
                    if (prData.status != -1) {
                        cell.setBackgroundColor(cellStyles.get(position).get(propertyIndex).status);
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Builds a new DialogUtils with the given title and message, shows it, then wires both buttons
     * to dismiss it. Exceptions raised while creating or showing it are logged, not thrown.
     */
    public void showDialog(String title,String message) {
        try {
            dialog = new DialogUtils(activity,
                    title,
                    message,
                    null, true);
            dialog.show();
            dialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {
                    dialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            Logger.info("BaseActivity--->DialogShow:" + e.toString());
        }

    }

    /**
     * Long-click listener that does nothing.
     */
    private class NoopLongClickListener implements View.OnLongClickListener {

        private NoopLongClickListener(int position) {
            //no-op
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unconsumed.
            return false;
        }

    }

    private class ContractClickListener implements View.OnClickListener {

        private int position;

        private ContractClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
          StockInfo info = contracts.get(position);
            // A code shorter than seven characters is refused with a notice that a stock
            // underlying can't be chosen for an order. For example, a six-character code shows the
            // dialog and nothing is saved.
            if(info.code.length() < 7){
                showDialog("提示","不能选择股票标的下单。");
            }else{
                StockOrder stockOrder = new StockOrder();
                // Here code receives the contract's name and name receives its code; remark is C
                // when optionType is 0, otherwise P.
                stockOrder.code = info.name;
                stockOrder.market = info.market;
                stockOrder.name = info.code;
                stockOrder.remark = info.optionType == 0?"C":"P";
                stockOrder.type = info.type;
                SpUtils.getInstance(context).putString("hyinfo",new Gson().toJson(stockOrder));
                // Sets result code 989 before finishing, so the activity that started this one
                // receives that code.
                activity.setResult(989);
                activity.finish();
            }
        }
    }


    public void setContracts(List<StockInfo> contracts) {
        // A null list is ignored, and the previous rows stay in place.
        if (contracts == null) return;
        names.clear();
        cellStyles.clear();
        this.contracts = contracts;
        for (StockInfo info : contracts) {
            names.add(info.name);
            SparseArray<PriceData> sa = ColumnColors.buildColumnColors(context, info, columnIndexes);
            cellStyles.add(sa);
        }
        notifyDataSetChanged();
    }

        public final class ContractViewHolder {

            public HScrollViewZx scrollView;
            public LinearLayout rowLayout;
            public TextView nameView;
            public LinearLayout cellContainer;
        }

}
