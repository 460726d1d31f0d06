/*
 * Wraps one inflated list-item layout and caches its child views by id, so repeated lookups skip
 * findViewById. The holder stores itself as the root view's tag. get reads that tag back from a
 * recycled convertView and reuses the holder when the layout id matches; otherwise it inflates a
 * new one. The chainable setters all go through the same cached lookup.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter item view holder that caches child views by id
 */
public class AdapterViewHolder {
    private final Context context;
    private View rootView;
    private int position;
    private final SparseArray<View> views;
    public int layoutId;
    Object tag;

    protected AdapterViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.context = context;
        this.position = position;
        this.layoutId = layoutId;
        this.views = new SparseArray<View>();
        rootView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // get depends on this tag: a convertView passed to it must come from a holder made here,
        // or the cast there fails.
        rootView.setTag(this);
    }

    static AdapterViewHolder get(Context context, View convertView, ViewGroup parent,
            int layoutId, int position) {
        if (convertView == null) {
            return new AdapterViewHolder(context, parent, layoutId, position);
        }
        AdapterViewHolder existingHelper = (AdapterViewHolder) convertView.getTag();
        // A recycled view from another layout would not contain this layout's ids, so a new holder
        // is inflated instead; on reuse only the position is refreshed.
        if (existingHelper.layoutId != layoutId) {
            return new AdapterViewHolder(context, parent, layoutId, position);
        }
        existingHelper.position = position;
        return existingHelper;
    }

    public <T extends View> T findView(int viewId) {
        return findViewInternal(viewId);
    }

    protected <T extends View> T findViewInternal(int viewId) {
        View view = views.get(viewId);

        if (view == null) {
            view = rootView.findViewById(viewId);
            // A missing id stores null, which reads back as a miss, so the search simply runs
            // again next time.
            views.put(viewId, view);
        }

        // Unchecked cast: asking for the wrong view type fails with ClassCastException where the
        // result is assigned.
        return ((T) view);
    }

    public AdapterViewHolder setText(int viewId, String value) {
        TextView view = findViewInternal(viewId);
        view.setText(value);
        return this;
    }

    public AdapterViewHolder setImageResource(int viewId, int imageResId) {
        ImageView view = findViewInternal(viewId);
        view.setImageResource(imageResId);
        return this;
    }

    public AdapterViewHolder setTextColor(int viewId, int textColor) {
        TextView view = findViewInternal(viewId);
        view.setTextColor(textColor);
        return this;
    }

    public AdapterViewHolder setVisible(int viewId, boolean visible) {
        View view = findViewInternal(viewId);
        // GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public View getItemView() {
        return rootView;
    }

    public int getPosition() {
        // -1 marks a holder built without a position.
        if (position == -1) {
            throw new IllegalStateException("Use BaseAdapterHelper constructor "
                    + "with position if you need to retrieve the position.");
        }
        return position;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

}
