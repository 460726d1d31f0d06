/*
 * Horizontal scroll view that keeps two groups of peers in step. Views in its own group follow its
 * scroll offset, while views in the other group scroll to the mirrored offset, maxScroll minus
 * that offset. setSyncScrollViews must be called before the first scroll, because onScrollChanged
 * walks both lists.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.List;

public class TxbjHsclView extends HorizontalScrollView {

    private List<TxbjHsclView> sameDirectionViews;      // isForward为true时本view所在的组
    private List<TxbjHsclView> mirrorViews;     // isForward为false时本view所在的组
    /**
     * Used for mirroring: with maxScroll 300, scrolling this view to 100 puts the other group at
     * 200.
     */
    private int maxScroll = 0;
    private boolean isForward;

    public TxbjHsclView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (isForward) {
            for (TxbjHsclView view : sameDirectionViews) {
                // super.onScrollChanged runs only when this view appears in its own group list.
                if (TxbjHsclView.this != view) {
                    view.scrollTo(l, t);
                } else {
                    super.onScrollChanged(l, t, oldl, oldt);
                }
            }

            // 另一组按镜像位置滑动
            for (TxbjHsclView view : mirrorViews) {
                view.scrollTo(maxScroll - l, t);
            }
        } else {
            for (TxbjHsclView view : mirrorViews) {
                if (TxbjHsclView.this != view) {
                    view.scrollTo(l, t);
                } else {
                    super.onScrollChanged(l, t, oldl, oldt);
                }
            }

            for (TxbjHsclView view : sameDirectionViews) {
                view.scrollTo(maxScroll - l, t);
            }
        }
    }

    public void setSyncScrollViews(List<TxbjHsclView> sameDirectionViews,
                                   List<TxbjHsclView> mirrorViews, int maxWidth, boolean isForward) {
        this.sameDirectionViews = sameDirectionViews;
        this.mirrorViews = mirrorViews;
        this.maxScroll = maxWidth;
        this.isForward = isForward;
    }
}
