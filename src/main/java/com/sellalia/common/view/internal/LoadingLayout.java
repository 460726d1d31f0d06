package com.sellalia.common.view.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Header (pull from start) or footer (pull from end) of a PullToRefreshBase: an optional icon, a
 * spinner while refreshing, the state label and an optional last-updated line. Its height follows
 * the pull; contentSize is the height at which a release starts the refresh.
 */
public class LoadingLayout extends LinearLayout implements ILoadingLayout {

    private final ImageView iconView;
    private final ProgressBar progressBar;
    private final TextView labelView;
    private final TextView subLabelView;
    private final int contentSize;

    private CharSequence pullLabel = "下拉刷新";
    private CharSequence refreshingLabel = "正在刷新...";
    private CharSequence releaseLabel = "松开刷新";

    public LoadingLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        // 56 dp, e.g. 168 px at density 3. It is also the height a pull must reach for a release
        // to start a refresh.
        contentSize = (int) (56 * density);
        int iconSize = (int) (24 * density);

        iconView = new ImageView(context);
        iconView.setVisibility(View.GONE);
        // Hidden until setLoadingDrawable gives a drawable.
        addView(iconView, new LayoutParams(iconSize, iconSize));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(iconSize, iconSize));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        texts.setPadding((int) (8 * density), 0, 0, 0);
        labelView = new TextView(context);
        labelView.setTextSize(14);
        subLabelView = new TextView(context);
        subLabelView.setTextSize(12);
        subLabelView.setVisibility(View.GONE);
        texts.addView(labelView);
        texts.addView(subLabelView);
        addView(texts, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // In the constructor there are no layout params yet, so reset leaves the height alone. The
        // starting height of 0 comes from the params PullToRefreshBase adds.
        reset();
    }

    public int getContentSize() {
        return contentSize;
    }

    /**
     * Height of the visible part, 0 when hidden.
     */
    void setVisibleHeight(int height) {
        android.view.ViewGroup.LayoutParams lp = getLayoutParams();
        // Ignored before the view has layout params. Skips requestLayout when the height is
        // unchanged, since this is called on every move event.
        if (lp != null && lp.height != height) {
            lp.height = height;
            requestLayout();
        }
    }

    void pullToRefresh() {
        labelView.setText(pullLabel);
    }

    void releaseToRefresh() {
        labelView.setText(releaseLabel);
    }

    void refreshing() {
        labelView.setText(refreshingLabel);
        // While refreshing, the spinner takes the icon's place.
        progressBar.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
    }

    void reset() {
        labelView.setText(pullLabel);
        progressBar.setVisibility(View.GONE);
        // The icon comes back only if a drawable was set.
        iconView.setVisibility(iconView.getDrawable() == null ? View.GONE : View.VISIBLE);
        setVisibleHeight(0);
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        this.pullLabel = pullLabel;
        // Shown at once because the pull label is also the resting label. The refreshing and
        // release labels appear only at the next state change.
        labelView.setText(pullLabel);
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        this.refreshingLabel = refreshingLabel;
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        this.releaseLabel = releaseLabel;
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        subLabelView.setText(label);
        subLabelView.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    /**
     * A null drawable hides the icon, leaving only the labels and the refreshing spinner.
     */
    @Override
    public void setLoadingDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);
        iconView.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
    }
}
