/*
 * Shows an editable list of StockOrder entries; each row has the code with a market icon, a
 * toggleable text, a delete icon and a move-to-top icon. The row listeners change the shared items
 * list in place, by removing an entry, flipping its selected flag or moving it to the front, and
 * then call notifyDataSetChanged so every row is rebound. Deletion happens only after a
 * confirmation dialog's OK callback. Because setItems keeps the caller's list, these edits show up
 * in that same list.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.Logger;

import java.util.List;

public class ManageZxAdapter extends BaseAdapter {

    private Context context;
    /**
     * The list reference from setItems, changed in place by the delete, toggle and move-to-top
     * listeners.
     */
    private List<StockOrder> items;
    private LayoutInflater inflater;

    public ManageZxAdapter(Context context) {
        this.context = context;

        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<StockOrder> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the StockOrder at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ManageItemHolder holder;
        if (null == convertView) {
            convertView = this.inflater.inflate(R.layout.ql_item_listview_manage_zx, parent, false);

            holder = new ManageItemHolder();
            holder.delView = convertView.findViewById(R.id.iv_del);
            holder.nameView = convertView.findViewById(R.id.tv_name);
            holder.remindView = convertView.findViewById(R.id.tv_remind);
            holder.topView = convertView.findViewById(R.id.iv_top);

            convertView.setTag(holder);
        } else {
            holder = (ManageItemHolder) convertView.getTag();
        }

        // A new listener bound to the current position is attached on each bind, so recycled rows
        // act on their new entry.
        holder.delView.setOnClickListener(new DeleteClickListener(position));

        StockOrder order = this.items.get(position);

        holder.nameView.setText(order.code);
        // Markets 1 and 18 get one icon and 2 and 19 the other, drawn at the start of the name
        // with its left edge 5 px in from the text's left.
        if (order.market == 1 || order.market == 18) {
            Drawable drawable= context.getResources().getDrawable(R.mipmap.hu);
            drawable.setBounds(5, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
            holder.nameView.setCompoundDrawables(drawable,null,null,null);
            holder.nameView.setCompoundDrawablePadding(5);
        } else if (order.market == 2 || order.market == 19) {
            Drawable drawable= context.getResources().getDrawable(R.mipmap.sheng);
            drawable.setBounds(5, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
            holder.nameView.setCompoundDrawables(drawable,null,null,null);
            holder.nameView.setCompoundDrawablePadding(5);
        }

        // The selected flag alone decides whether the text is shown or blank; tapping it flips the
        // flag.
        holder.remindView.setText(order.selected ? "栏目建设中" : "");
        holder.remindView.setOnClickListener(new FavoriteToggleListener(position));

        holder.topView.setOnClickListener(new TopClickListener(position));

        return convertView;
    }

    private class ManageItemHolder {
        public ImageView delView;
        public TextView nameView;
        public TextView remindView;
        public ImageView topView;
    }

    private class DeleteClickListener implements View.OnClickListener {
        private int position;

        public DeleteClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Nothing changes when the dialog opens; the entry is removed only from the OK
            // callback.
            DialogUtils utils = new DialogUtils(ManageZxAdapter.this.context, "是否确认删除该自选？", "", null, false);
            utils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {

                }

                @Override
                public void onClickOk() {
                    // position is an int, so this calls List.remove(int) and removes by index,
                    // using the position captured when the row was bound.
                    ManageZxAdapter.this.items.remove(DeleteClickListener.this.position);
                    ManageZxAdapter.this.notifyDataSetChanged();
                }
            });
            utils.show();
        }
    }

    private class FavoriteToggleListener implements View.OnClickListener {
        private int position;

        public FavoriteToggleListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            StockOrder order = ManageZxAdapter.this.items.get(position);
            // Flips the flag in place; the rebind that follows shows or clears the text.
            order.selected = !order.selected;
            ManageZxAdapter.this.notifyDataSetChanged();
        }
    }

    private class TopClickListener implements View.OnClickListener {
        private int position;

        public TopClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Logger.debug("click pos=" + this.position);
            // Position 0 is already first and is left alone. Otherwise, for position 3, the order
            // is removed, entries 0 to 2 shift to 1 to 3, and the order is inserted at 0.
            if (this.position != 0) {
                StockOrder order = ManageZxAdapter.this.items.get(this.position);
                ManageZxAdapter.this.items.remove(this.position);
                ManageZxAdapter.this.items.add(0, order);
                ManageZxAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
