/*
 * Supplies a RecyclerView row of subtitle labels that all share one width, computed in setItems
 * from the total width and the column count. Binding puts each StockItem's name on its label and
 * colors the label by the item's selected value. It also stores the item as the row view's tag, so
 * the click handler created in onCreateViewHolder can pass the bound item to the listener set
 * through setOnItemClickListener.
 */
package com.sellalia.stockmarket;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lz.zs.R;

import java.util.ArrayList;

public class StockSubtitleAdapter extends RecyclerView.Adapter<StockSubtitleAdapter.SubtitleViewHolder> {

    Context context;
    /**
     * Display mode 1 raises this to 10. For example, with a width of 1080 and 12 items, mode 1
     * gives 108 per cell while mode 0 gives 270.
     */
    public int columnCount = 4;
    ArrayList<StockItem> items = new ArrayList<>();
    int totalWidth;
    int itemWidth;
    int displayMode = 0;
    StockMarketActivity.ItemClickListener itemClickListener;

    public StockSubtitleAdapter(Context context, int totalWidth) {
        this.context = context;
        this.totalWidth = totalWidth;
    }

    public StockSubtitleAdapter(Context context, int totalWidth, int displayMode) {
        this.context = context;
        this.totalWidth = totalWidth;
        this.displayMode = displayMode;
        if (displayMode == 1) {
            columnCount = 10;
        }
    }

    /**
     * This must be called before binding, because it also sets the cell width. For example, a
     * width of 1080 with 3 items gives 360 per cell, and 1080 with 6 items in mode 0 gives 270. An
     * empty list uses the width of one column.
     */
    public void setItems(ArrayList<StockItem> items) {
        this.items = items;
        if (!this.items.isEmpty() && this.items.size() <= columnCount) {
            itemWidth = totalWidth / this.items.size();
        } else {
            itemWidth = totalWidth / columnCount;
        }
    }

    @Override
    public SubtitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(context).inflate(R.layout.ql_item_subtitle_item, parent, false);
        SubtitleViewHolder holder = new SubtitleViewHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be set before the first click. The tag holds the StockItem
                // bound to this view most recently, so a recycled row reports its current item.
                itemClickListener.onItemClick(v, v.getTag());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SubtitleViewHolder holder, int position) {
        holder.label.setWidth(itemWidth);
        holder.label.setText(items.get(position).getName());
        holder.itemView.setTag(items.get(position));
        // A selected value other than 0 or 1 changes neither the background nor the color, so the
        // label keeps whatever a recycled view last had. In display mode 1, only the text color
        // changes.
        if (items.get(position).getSelected() == 0) {
            if (displayMode == 0) {
                holder.label.setBackgroundResource(R.mipmap.btn_whitebar);
            }
            holder.label.setTextColor(Color.BLACK);
        } else if (items.get(position).getSelected() == 1) {
            if (displayMode == 0) {
                holder.label.setBackgroundResource(R.mipmap.btn_redbar);
            }
            holder.label.setTextColor(Color.RED);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(StockMarketActivity.ItemClickListener listener) {
        itemClickListener = listener;
    }

    public class SubtitleViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public SubtitleViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.tv_text);
        }
    }

}
