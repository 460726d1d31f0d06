/*
 * Shows a list of contracts, each row a name with a market badge and a horizontally scrolling
 * strip of styled cells, and opens a detail screen on tap. setContracts must run before the list
 * draws. It keeps the contract list and builds two parallel lists from it, names and per-contract
 * cell styles from ColumnColors, which getView reads by the same position. Each new row's scroll
 * view is passed through addScrollView to the hosting HybjActivity, when the context is one. Taps
 * and long presses both call openDetail, which saves the chosen contract as JSON in preferences
 * and starts SubMainActivity with a mode extra.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.view.HScrollViewContract;
import com.sellalia.hq.activity.HybjActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.ColumnColors;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

public class HybjContractAdapter extends BaseAdapter {

    private int columnWidth = 0;
    private List<SparseArray<PriceData>> cellStyles = new ArrayList<>();
    private List<String> names = new ArrayList<>();
    private List<StockInfo> contracts;
    private Context context;
    private List<Integer> columnIndexes;
    private HybjActivity activity;

    /**
     * Replaced by setContracts each time a new list arrives.
     */
    private int sortType = 1;

    public HybjContractAdapter(Context context, int columnWidth, List<Integer> columnIndexes) {
        this.context = context;
        this.columnWidth = columnWidth;
        this.columnIndexes = columnIndexes;
        if(context instanceof HybjActivity){
            activity = (HybjActivity)context;
        }
    }

    @Override
    public int getCount() {

        // The row count comes from names, which setContracts fills with one entry per contract, so
        // it matches the contract list.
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
        StockInfo info = contracts.get(position);
        HybjViewHolder holder ;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_hybj, parent,false);
            holder = new HybjViewHolder();
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.ll_main);
            holder.scrollView = (HScrollViewContract) convertView.findViewById(R.id.hsvc);
            holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if (this.activity != null) {
                this.activity.addScrollView(holder.scrollView);
            }
            holder.cellContainer = (LinearLayout) convertView.findViewById(R.id.ll_group);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            // One TextView per configured column index, created only when the row is inflated. The
            // cells keep their order, so child i shows column columnIndexes.get(i).
            for (int i = 0, j = columnIndexes.size(); i < j; i++) {
                TextView cell = new TextView(context);
                // Each cell is a fifth of columnWidth wide and 40dp high; for example, a
                // columnWidth of 1000px gives 200px cells.
                cell.setLayoutParams(new LinearLayout.LayoutParams(this.columnWidth/5, DensityUtils.dp2px(context,40.0F)));
                cell.setGravity(Gravity.CENTER);
                holder.cellContainer.addView(cell);
            }
            convertView.setTag(holder);
        } else {
            holder = (HybjViewHolder) convertView.getTag();
        }
        holder.nameView.setText(names.get(position));
        holder.nameView.setTextColor(context.getResources().getColor(R.color.text_red));
        //名字带合约图片
        if(info.market == 1 || info.market == 18){//上海
            // The badge's bounds run from x=5 to the drawable's minimum width and height, and it
            // is drawn to the left of the name with 5px between them.
            Drawable headDrawable = context.getResources().getDrawable(R.mipmap.hu);
            headDrawable.setBounds(5, 0, headDrawable.getMinimumWidth(), headDrawable.getMinimumHeight());
            holder.nameView.setCompoundDrawables(headDrawable, null, null, null);
            holder.nameView.setCompoundDrawablePadding(5);
        }else if(info.market == 2 || info.market == 19){//深圳
            Drawable headDrawable = context.getResources().getDrawable(R.mipmap.sheng);
            headDrawable.setBounds(5, 0, headDrawable.getMinimumWidth(), headDrawable.getMinimumHeight());
            holder.nameView.setCompoundDrawables(headDrawable, null, null, null);
            holder.nameView.setCompoundDrawablePadding(5);
        }
        for (int i = 0; i < holder.cellContainer.getChildCount(); i++) {

            View cellView = holder.cellContainer.getChildAt(i);
            if (cellView instanceof TextView) {
                TextView cell = (TextView) cellView;
                int normalColor = context.getResources().getColor(R.color.ql_text_main);
                int propertyIndex = this.columnIndexes.get(i);
                // Cell text, text colour and background come from the PriceData stored under this
                // column's index. A status of -1 means no highlight, so the background is set to
                // transparent, which also clears a highlight left on a recycled view.
                if (cellStyles.get(position) != null) {
                    PriceData prData = cellStyles.get(position).get(propertyIndex);
                    String text = prData.text;
                    int textColor = prData.value;
                    cell.setText(text);
                    cell.setTextColor(textColor);
                    if (prData.status != -1) {
                        cell.setBackgroundColor(cellStyles.get(position).get(propertyIndex).status);
                    } else {
                        cell.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        }
        // The row and the cell strip each get their own listeners, so a tap on the scrolling cells
        // also opens the detail. Each listener captures the current position.
        holder.rowLayout.setOnClickListener(new OpenDetailClickListener(position));
        holder.rowLayout.setOnLongClickListener(new OpenDetailLongClickListener(position));
        holder.cellContainer.setOnClickListener(new OpenDetailClickListener(position));
        holder.cellContainer.setOnLongClickListener(new OpenDetailLongClickListener(position));
        return convertView;
    }

    private class OpenDetailLongClickListener implements View.OnLongClickListener{

        private int position;

        private OpenDetailLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press opens the detail screen with sub_index 4 and returns true, so the
            // press is consumed.
            openDetail(position, 4);
            return true;
        }
    }

    private class OpenDetailClickListener implements View.OnClickListener {

        private int position;

        private OpenDetailClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // A plain tap opens the detail screen with sub_index 2.
            openDetail(position, 2);
        }
    }

    /**
     * Builds a StockOrder from the contract at the given position. The code is copied into both
     * code and name, and remark is C when optionType is 0 and P otherwise. The order is saved as
     * JSON under the hyinfo key, then SubMainActivity starts with mode as its sub_index extra.
     */
    private void openDetail(int ContractIndex, int mode){
        StockInfo info = new StockInfo();
        info = contracts.get(ContractIndex);
        StockOrder stockOrder = new StockOrder();
        stockOrder.code = info.code;
        stockOrder.market = info.market;
        stockOrder.name = info.code;
        stockOrder.remark = info.optionType == 0?"C":"P";
        stockOrder.type = info.type;
        SpUtils.getInstance(context).putString("hyinfo",new Gson().toJson(stockOrder));

        Intent intent = new Intent(context, SubMainActivity.class);
        intent.putExtra("sub_index", mode);
        context.startActivity(intent);
    }

    public void setContracts(List<StockInfo> contracts, int sortType) {
        // A null list is ignored, and the current rows stay as they are.
        if (contracts == null) return;
        this.sortType = sortType;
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



    public final class HybjViewHolder {

        public HScrollViewContract scrollView;
        public LinearLayout rowLayout;
        public TextView nameView;
        public LinearLayout cellContainer;
    }

}
