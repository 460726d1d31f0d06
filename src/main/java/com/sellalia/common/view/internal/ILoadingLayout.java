package com.sellalia.common.view.internal;

import android.graphics.drawable.Drawable;

/**
 * The texts and icon of a pull-to-refresh header or footer that screens may change.
 */
public interface ILoadingLayout {

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);

    /**
     * LoadingLayout hides the last-updated line when this is null or empty.
     */
    void setLastUpdatedLabel(CharSequence label);

    void setLoadingDrawable(Drawable drawable);
}
