/*
 * Abstract list adapter whose constructors pass straight to BaseListAdapter and whose
 * createViewHolder gets an AdapterViewHolder for each row.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class TypedListAdapter<T> extends BaseListAdapter<T, AdapterViewHolder> {

    public TypedListAdapter(Context context, MultiItemTypeSupport<T> multiItemTypeSupport) {
        super(context, null, multiItemTypeSupport);
    }

    public TypedListAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public TypedListAdapter(Context context, int layoutId, List<T> items) {
        super(context, layoutId, items);
    }

    public TypedListAdapter(Context context, ArrayList<T> items, MultiItemTypeSupport<T> itemSupport) {
        super(context, items, itemSupport);
    }

    @Override
    protected AdapterViewHolder createViewHolder(int position, View convertView, ViewGroup parent) {
        // When a MultiItemTypeSupport is set, the layout id is chosen per row from its position
        // and item. Without one, the base class's itemWidth field is passed in that argument's
        // place.
        return resolver != null ? AdapterViewHolder.get(context, convertView, parent, resolver.getLayoutId(position, items.get(position)), position)
                : AdapterViewHolder.get(context, convertView, parent, itemWidth, position);
    }

}
