/*
 * Backs a list view with an internal copy of the supplied items plus an optional trailing progress
 * row, and leaves row creation and binding to subclasses. For each data row, getView calls
 * createViewHolder and then bindViewHolder, tags the holder with its item and returns the holder's
 * view. When showFooter is set, getCount adds one row past the data. getItemViewType reports that
 * row as type 0, getItem returns null for it and isEnabled disables it. Each mutator changes the
 * list and then calls notifyDataSetChanged so the view refreshes.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T, H extends AdapterViewHolder> extends BaseAdapter {
    protected static final String TAG = "e";
    protected MultiItemTypeSupport<T> resolver;
    protected final List<T> items;
    protected final Context context;
    protected boolean showFooter = false;
    protected int itemWidth;

    public BaseListAdapter(Context context, int itemWidth, List<T> items) {
        // The list is copied, so later changes to the caller's list don't reach the adapter; a
        // null list becomes an empty one.
        this.items = (items == null) ? new ArrayList<T>() : new ArrayList<T>(items);
        this.context = context;
        this.itemWidth = itemWidth;
    }

    public BaseListAdapter(Context context,ArrayList<T> items,MultiItemTypeSupport<T> resolver){
        this.resolver = resolver;
        this.items = (items == null) ? new ArrayList<T>() : new ArrayList<T>(items);
        this.context = context;
    }

    public BaseListAdapter(Context context,int itemWidth){
        this(context,itemWidth,null);
    }

    @Override
    public int getViewTypeCount() {
        // One extra type is reserved for the footer, type 0. Without a resolver there are two
        // types: 0 for the footer and 1 for data rows.
        if(this.resolver != null) {
            return this.resolver.getTypeCount() + 1;
        } else {
            return 2;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (this.showFooter) {
            if (this.resolver != null) {
                // Example: with 10 items and the footer shown, position 10 is the footer and gets
                // type 0. Positions 0 to 9 go to the resolver, or become type 1 when there is
                // none.
                return position < this.items.size() ? this.resolver.getItemViewType(position, this.items.get(position)) : 0;
            } else {
                return position < this.items.size() ? 1 : 0;
            }
        } else {
            // With no footer every position is a data row, so the resolver is asked directly.
            return this.resolver != null?this.resolver.getItemViewType(position, this.items.get(position)):(position < this.items.size() ? 1 : 0);
        }
    }

    @Override
    public int getCount() {
        return this.showFooter?(this.items.size() + 1):this.items.size();
    }

    @Override
    public T getItem(int position) {
        // Return null when position is past the last item (the footer)
        return position >= items.size() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (getItemViewType(position) == 0) {
            // The footer view is a FrameLayout holding a ProgressBar, built only when no recycled
            // view is handed back; otherwise the recycled view is returned as is.
            convertView = cloneProgressView(convertView, viewGroup);
        } else {
            H holder = createViewHolder(position, convertView, viewGroup);
            final T item = this.getItem(position);
            holder.setTag(item);
            this.bindViewHolder(holder, item);
            convertView = holder.getItemView();
        }
        return convertView;
    }

    protected abstract void bindViewHolder(H holder, T data);
    protected abstract H createViewHolder(int position, View convertView, ViewGroup viewGroup);

    private View cloneProgressView(View convertView, ViewGroup viewGroup) {
        if (null == convertView) {
            FrameLayout fv = new FrameLayout(this.context);
            fv.setForegroundGravity(Gravity.CENTER);
            fv.addView(new ProgressBar(this.context));
            convertView = fv;
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < items.size();
    }

    public void addItem(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addItems(List<T> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setItem(int location, T item) {
        items.set(location, item);
        notifyDataSetChanged();
    }

    public void replaceItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, not a copy, so changes made through it skip
     * notifyDataSetChanged.
     */
    public List<T> getItems() {
        if (items == null)
            return new ArrayList<T>();
        else
            return items;
    }
}
