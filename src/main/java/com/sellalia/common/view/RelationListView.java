/*
 * A ListView that mirrors its own touch events into two linked lists so that dragging one scrolls
 * all three. setRelatedListView stores the pair, and until both are non-null the view acts as a
 * plain ListView.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.sellalia.utils.Logger;

public class RelationListView extends ListView{

    private RelationListView leftListView;

    private RelationListView rightListView;

    public RelationListView(Context context, AttributeSet attrs) {
        this (context, attrs, 0);
    }

    public RelationListView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public void setRelatedListView(RelationListView leftListView, RelationListView rightListView) {

        this.leftListView = leftListView;
        this.rightListView = rightListView;
    }
    /**
     * Calls the base ListView handling directly rather than the override, so a linked list does
     * not pass the event on again and no loop forms between the lists.
     */
    public void handleRelatedTouch(MotionEvent event) {

        super.onTouchEvent(event);
        Logger.debug("onTouchEvent---3");
    }
    // Forwards the touch event to both related lists so they scroll together
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Logger.debug("onTouchEvent---1");
        // The event goes to both linked lists first, and then this list handles it and returns the
        // base result.
        if (null != leftListView && null != rightListView) {

            Logger.debug("onTouchEvent---2");
            leftListView.handleRelatedTouch(event);
            rightListView.handleRelatedTouch(event);
        }

        return super.onTouchEvent(event);
    }

}
