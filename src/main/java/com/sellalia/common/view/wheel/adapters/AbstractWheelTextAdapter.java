package com.sellalia.common.view.wheel.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Item views for a WheelView: each item is inflated from itemResource and its text goes into the
 * TextView itemTextResource (or the item view itself when that id is 0). The item at currentIndex
 * gets text size currentTextSize, the others normalTextSize (sp).
 */
public abstract class AbstractWheelTextAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;
    private int currentIndex;
    private final int currentTextSize;
    private final int normalTextSize;
    private final List<DataSetObserver> observers = new ArrayList<>();

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource,
                                       int currentIndex, int currentTextSize, int normalTextSize) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
        this.currentIndex = currentIndex;
        this.currentTextSize = currentTextSize;
        this.normalTextSize = normalTextSize;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /**
     * Marks the item shown in the wheel's centre, which is then drawn in the larger text size.
     */
    public void setCurrentIndex(int index) {
        // Only the text sizes depend on currentIndex; the notification makes the wheels redraw.
        currentIndex = index;
        notifyDataChanged();
    }

    /**
     * Returns null outside 0..getItemsCount()-1. A non-null cachedView is filled in again rather
     * than inflated, so it must come from the same itemResource layout.
     */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = cachedView != null ? cachedView : inflater.inflate(itemResourceId, parent, false);
        // With an id of 0 the layout's root view must itself be a TextView, otherwise this cast
        // throws ClassCastException.
        TextView textView = itemTextResourceId == 0 ? (TextView) view
                : (TextView) view.findViewById(itemTextResourceId);
        textView.setText(getItemText(index));
        // setTextSize(float) takes sp, so both sizes are in sp.
        textView.setTextSize(index == currentIndex ? currentTextSize : normalTextSize);
        return view;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    /**
     * Tells the wheels showing this adapter that the items or their count changed.
     */
    public void notifyDataChanged() {
        // Iterates over a copy so an observer may unregister itself from onChanged without a
        // ConcurrentModificationException.
        for (DataSetObserver observer : new ArrayList<>(observers)) {
            observer.onChanged();
        }
    }
}
