/*
 * A ListView that reports a height tall enough for all of its rows, so it can sit inside a
 * scrolling parent as a fully expanded block. When built from XML inside a TxbjActivity or a
 * QLPolicyTradeActivity, it also picks up that activity's QLMTxbjFragment.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.sellalia.hq.activity.TxbjActivity;
import com.sellalia.hq.fragment.QLMTxbjFragment;
import com.sellalia.policy.activity.QLPolicyTradeActivity;

public class CustomListView extends ListView{
    public boolean touchLocked = false;
    private QLMTxbjFragment fragment = null;
    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(context instanceof TxbjActivity){
    		// Only this two-argument constructor, the one used by layout inflation, looks up the
    		// fragment; the other constructors leave it null.
    		fragment = ((TxbjActivity)context).txbjFragment;
    	}else if(context instanceof QLPolicyTradeActivity){
    		fragment = ((QLPolicyTradeActivity)context).fragment;
    	}
    }
    public CustomListView(Context context) {
        super(context);
    }
    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if(fragment==null){
			if(ev.getAction() == MotionEvent.ACTION_UP){
    		}
    	}
    	if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            ev.getHistorySize();
        }
        // Touch handling is still left entirely to ListView.
        return super.onTouchEvent(ev);
    }
    // 高度按全部条目展开
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec's size bits, so
        // with AT_MOST the ListView measures every row and takes their total height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
