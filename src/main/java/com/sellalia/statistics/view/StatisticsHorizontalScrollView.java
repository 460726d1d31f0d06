/*
 * Builds a horizontally scrolling row of seven text tabs for the statistic choices and tracks
 * which one is selected. Each tab carries its index 0 to 6 as an Integer tag, which is also its
 * key in viewMap. A tap recolours the old and new selection, then forwards the tapped view to the
 * listener stored by setOnClickListener, so the receiver reads the tag to learn the chosen
 * statistic. The first tab starts selected.
 */
package com.sellalia.statistics.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.utils.DensityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 持仓统计顶部横向滚动类
 */
public class StatisticsHorizontalScrollView extends HorizontalScrollView {
    private TextView selectedView;
    private Map<Integer,TextView> viewMap = new HashMap<>();
    private OnClickListener clickListener;

    public StatisticsHorizontalScrollView(Context context) {
        super(context);
        initViews(context);
    }

    public StatisticsHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public StatisticsHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Tab order fixes the index each tab reports, and those indices are the mode numbers the
        // chart layout switches on.
        String[] vDatas = {"成交量", "成交额", "净买量", "持仓量",
                "持仓量变化", "隐含波动率", "最痛点位"};
        int[] vIds = {0,1,2,3,4,5,6};
        int viewCount = vDatas.length;

        LinearLayout mParent = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mParent.setLayoutParams(layoutParams);
        mParent.setOrientation(LinearLayout.HORIZONTAL);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidthPixels = dm.widthPixels;
        int itemWidth = screenWidthPixels/viewCount;
        //先将dp转换为px
        int strokePaddingDp = DensityUtils.dp2px(context, 10);
        for (int i=0;i<viewCount;i++) {
            TextView mTextView = new TextView(context);
            mTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setTextSize(14);
            mTextView.setPadding(strokePaddingDp,0,strokePaddingDp,0);
            mTextView.setTextColor(ContextCompat.getColor(context, R.color.ql_text_main));
            mTextView.setText(vDatas[i]);
            // The Integer tag is the key into viewMap, so the tag and map key must stay the same
            // boxed type.
            mTextView.setTag(vIds[i]);
            mTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextView currentView = viewMap.get(view.getTag());
                    // Only the previously selected tab is reset; tapping the current tab just
                    // recolours it red again.
                    if (selectedView != currentView) {
                        selectedView.setTextColor(ContextCompat.getColor(context, R.color.ql_text_main));
                    }
                    currentView.setTextColor(ContextCompat.getColor(context, R.color.text_red));
                    selectedView = currentView;
                    // The stored listener is called without a null check, so setOnClickListener
                    // must be called before the first tap.
                    clickListener.onClick(view);
                }
            });
            mParent.addView(mTextView);
            viewMap.put(vIds[i], mTextView);
            // The first tab starts highlighted to match the default mode 0.
            if (i == 0) {
                selectedView = mTextView;
                mTextView.setTextColor(ContextCompat.getColor(context, R.color.text_red));
            }
        }
        addView(mParent);
    }

    /**
     * Replaces the scroll view's own click handling: the listener is stored and invoked with the
     * tapped tab, not this view.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }
}
