/*
 * Displays a two-sided quote table. Each row has a price text in the middle and a left and a right
 * cell group, each in its own horizontal scroller. updateData copies the incoming StockInfo list
 * and lets QuoteUtils fill leftCells, rightCells and rows, which getView reads by row position. A
 * left or right tap maps back to the StockInfo at 2*position or 2*position+1 and opens the detail
 * screen, with sub_index 2 for a tap and 4 for a long press. When the context is an MTxbjActivity,
 * each newly inflated row registers its scrollers and price text with it.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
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
import com.sellalia.common.view.MCHScrollView;
import com.sellalia.hq.activity.MTxbjActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TxbjAdapter extends BaseAdapter {

    private int viewType = 0;
    private Context context;
    private int totalWidth = 0; // listview item的总宽度
    private int columnCount = 0;
    private List<Integer> columnIndexes;
    private CopyOnWriteArrayList<StockInfo> quoteList;
    /**
     * Entry p of leftCells and rightCells holds the cells of row p, keyed by column index, and
     * entry p of rows holds that row's middle price. The three lists are read together by
     * position.
     */
    private CopyOnWriteArrayList<SparseArray<PriceData>> leftCells = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<SparseArray<PriceData>> rightCells = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<PriceData> rows = new CopyOnWriteArrayList<>();
    private MTxbjActivity activity;

    public TxbjAdapter(Context context, int totalWidth, int columnCount, List<Integer> columnIndexes) {
        this.context = context;
        this.totalWidth = totalWidth;
        this.columnCount = columnCount;
        this.columnIndexes = columnIndexes;
        if (context instanceof MTxbjActivity) {
            this.activity = (MTxbjActivity) context;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        return rows == null ? 0 : rows.size();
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
    public int getItemViewType(int position) {
        // viewType is private and never reassigned, so every row reports type 0 and all rows share
        // one recycling pool, even though three types are declared.
        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only Resources.NotFoundException is caught. In that case the view is returned in
        // whatever state it has reached, and any other exception reaches the caller.
        try {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_mlistview_txbj, parent, false);
                holder = new ViewHolder();
                holder.leftScroll = (MCHScrollView) convertView.findViewById(R.id.item_scroll_left);
                holder.leftScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
                holder.rightScroll = (MCHScrollView) convertView.findViewById(R.id.item_scroll_right);
                holder.rightScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
                holder.leftContainer = (LinearLayout) convertView.findViewById(R.id.ll_left);
                holder.rightContainer = (LinearLayout) convertView.findViewById(R.id.ll_right);
                holder.priceText = (TextView) convertView.findViewById(R.id.tv_zxj);

                int size = columnIndexes.size();
                for (int i = 0; i < size; i++) {
                    TextView item = new TextView(context);
                    // Each cell is totalWidth / columnCount wide, so 1000 px over 4 columns gives
                    // 250 px; columnCount must not be zero. Both sides get columnIndexes.size()
                    // cells.
                    item.setLayoutParams(new LinearLayout.LayoutParams(totalWidth / columnCount, DensityUtils.dp2px(context, 40)));
                    item.setGravity(Gravity.CENTER);
                    holder.leftContainer.addView(item);
                }
                for (int i = 0; i < size; i++) {
                    TextView item = new TextView(context);
                    item.setLayoutParams(new LinearLayout.LayoutParams(totalWidth / columnCount, DensityUtils.dp2px(context, 40)));
                    item.setGravity(Gravity.CENTER);
                    holder.rightContainer.addView(item);
                }
                if(activity != null) {
                    // true is passed for the left scroller and false for the right one.
                    // Registration happens once per inflated row, not on each bind.
                    activity.registerScrollView(holder.leftScroll, true);
                    activity.registerScrollView(holder.rightScroll, false);
                    activity.registerTitleView(holder.priceText);
                }
                // Runs only for newly inflated rows, so their left scroller starts at its right
                // end.
                scrollToEnd(holder.leftScroll);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 显示行情
            PriceData priceDataText = rows.get(position);
            holder.priceText.setText(priceDataText.text);
            // The middle PriceData fields are reused for the display: value becomes the text
            // colour and status the background colour.
            holder.priceText.setTextColor(priceDataText.value);
            holder.priceText.setBackgroundColor(priceDataText.status);
            // left columns are laid out in reverse order
            Collections.reverse(columnIndexes);
            // The reversal changes the shared columnIndexes list in place, turning [3, 5, 7] into
            // [7, 5, 3]. So left child 0 shows column 7, while right child 0 later shows column 3.
            for (int i = 0, count = holder.leftContainer.getChildCount(); i < count; i++) {
                View view = holder.leftContainer.getChildAt(i);
                if (view instanceof TextView) {
                    TextView item = (TextView) view;
                    int textColor = context.getResources().getColor(R.color.ql_text_main);
                    int columnIndex = columnIndexes.get(i);
                    if(leftCells.get(position)!=null) {
                        PriceData itemData = leftCells.get(position).get(columnIndex);
                        String text = itemData.text;
                        int color = itemData.value;
                        // Only left cells turn a "0.0000" text into "----"; right cells show their
                        // text unchanged.
                        if (TextUtils.equals(text, "0.0000")) {
                            text = "----";
                        }
                        item.setText(text);
                        item.setTextColor(color);
                        // A status of -1 means no background, so the background is cleared in
                        // that case and a recycled cell does not keep its previous colour.
                        if (itemData.status != -1) {
                            item.setBackgroundColor(leftCells.get(position).get(columnIndex).status);
                        } else {
                            item.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            }
            // Reversing again restores the original order before the right side is filled and
            // before the next bind reverses it once more.
            Collections.reverse(columnIndexes);

            for (int i = 0, count = holder.rightContainer.getChildCount(); i < count; i++) {
                View view = holder.rightContainer.getChildAt(i);
                if (view instanceof TextView) {
                    TextView item = (TextView) view;
                    int textColor = context.getResources().getColor(R.color.ql_text_main);

                    int columnIndex = columnIndexes.get(i);
                    if(rightCells.get(position)!=null) {
                        PriceData itemData = rightCells.get(position).get(columnIndex);
                        String text = itemData.text;
                        int color = itemData.value;
                        item.setText(text);
                        item.setTextColor(color);
                        if (itemData.status != -1) {
                            item.setBackgroundColor(rightCells.get(position).get(columnIndex).status);
                        } else {
                            item.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            }

            // Listeners are rebuilt on each bind, so a recycled row opens the StockInfo for its
            // current position rather than the row it showed before.
            holder.leftContainer.setOnClickListener(new ItemClickListener(position, true));
            holder.leftContainer.setOnLongClickListener(new ItemLongClickListener(position, true));
            holder.rightContainer.setOnClickListener(new ItemClickListener(position, false));
            holder.rightContainer.setOnLongClickListener(new ItemLongClickListener(position, false));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private void scrollToEnd(final MCHScrollView leftScroll) {
        // new Handler() binds to the looper of the calling thread, here the thread running
        // getView. The 5 ms delay makes the scroll run after getView has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                leftScroll.fullScroll(View.FOCUS_RIGHT);
            }
        }, 5);
    }

    // 查看合约详情
    private void openSubMain(int position, boolean isLeft, int subIndex) {
        StockInfo stockInfo = new StockInfo();
        if (isLeft) {
            // quoteList holds the two sides interleaved, so row 3 uses index 6 when isLeft is true
            // and index 7 otherwise.
            stockInfo = quoteList.get(position * 2);
        } else {
            stockInfo = quoteList.get(position * 2 + 1);
        }
        StockOrder stockOrder = new StockOrder();
        stockOrder.code = stockInfo.code;
        stockOrder.market = stockInfo.market;
        stockOrder.name = stockInfo.name;
        // An optionType of 0 gives remark "C", and any other value gives "P".
        stockOrder.remark = stockInfo.optionType == 0 ? "C" : "P";
        stockOrder.type = stockInfo.type;
        // The contract is stored as JSON through SpUtils under "hyinfo" before the activity
        // starts. The intent itself carries only sub_index.
        SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(stockOrder));
        Intent intent = new Intent(context, SubMainActivity.class);
        intent.putExtra("sub_index", subIndex);
        context.startActivity(intent);
    }

    /**
     * 更新数据
     */
    public void updateData(List<StockInfo> list) {
        // A null list leaves all data and the display unchanged.
        if (list == null) {
            return;
        }
        // 更新数据
        quoteList = new CopyOnWriteArrayList<>(list);
        QuoteUtils.buildDepthItems(context, quoteList, leftCells, rightCells, rows, columnIndexes);
        List<PriceData> datas = QuoteUtils.buildLevelItems(context, quoteList);
        // Level items are appended after buildDepthItems has written to rows, so they follow
        // whatever entries it left there.
        rows.addAll(datas);

        notifyDataSetChanged();
    }

    private class ItemClickListener implements View.OnClickListener {
        private int position;
        private boolean isLeft = true;

        private ItemClickListener(int position, boolean isLeft) {
            this.position = position;
            this.isLeft = isLeft;
        }

        @Override
        public void onClick(View v) {
            openSubMain(position, isLeft, 2);
        }
    }

    private class ItemLongClickListener implements View.OnLongClickListener {
        private int position;
        private boolean isLeft = true;

        private ItemLongClickListener(int position, boolean isLeft) {
            this.position = position;
            this.isLeft = isLeft;
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so it is not also handled as a normal
            // click.
            openSubMain(position, isLeft, 4);
            return true;
        }
    }

    private class ViewHolder {
        public MCHScrollView leftScroll;
        public MCHScrollView rightScroll;
        public LinearLayout leftContainer; // 动态根据行情节点
        public LinearLayout rightContainer; // 动态根据行情节点
        public TextView priceText; // 最新价
    }
}
