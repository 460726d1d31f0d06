/*
 * Shows a reorderable list of integer sort keys, each drawn as the column name SortTypeMapper
 * gives for it, with a top button that moves a row to the front. setItems keeps the caller's list
 * itself rather than a copy, so the move-to-top click reorders that same list and then refreshes
 * the view. Rows reuse their views through a holder kept in the view's tag.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.utils.Logger;
import com.sellalia.utils.SortTypeMapper;

import java.util.List;

public class FileSortAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<Integer> items;

    public FileSortAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<Integer> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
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
        FileViewHolder holder;
        if (convertView == null) {
            // New rows are inflated once and their child views cached in a holder stored as the
            // view's tag; recycled rows read it back instead of searching again.
            convertView = inflater.inflate(R.layout.ql_item_listview_txbj_filedmanage, parent,false);
            holder = new FileViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.topIcon = (ImageView) convertView.findViewById(R.id.iv_top);
            holder.handleIcon = (ImageView) convertView.findViewById(R.id.iv_handle);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }
        holder.topIcon.setImageResource(R.mipmap.filed_top);
        holder.handleIcon.setImageResource(R.mipmap.filed_handle);
        int index = items.get(position);
        String type = SortTypeMapper.getColumnName(index);
        holder.nameView.setText(type);
        holder.nameView.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
        // A new listener on each bind captures this row's current position, so a recycled view
        // does not keep an old position.
        holder.topIcon.setOnClickListener(new MoveToTopListener(position));
        return convertView;
    }

    private class MoveToTopListener implements View.OnClickListener {

        private int position;

        public MoveToTopListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            Logger.debug("click pos=" + position);
            // The first row is already on top, so nothing moves. Example: with items [3, 5, 7],
            // tapping row 2 removes 7 and inserts it at index 0, giving [7, 3, 5].
            if (position == 0)  return;
            int swapId = items.get(position);
            items.remove(position);
            items.add(0, swapId);
            notifyDataSetChanged();
        }
    }

    private class FileViewHolder {

        public TextView nameView;
        public ImageView topIcon;
        public ImageView handleIcon;
    }
}
