package com.sellalia.common.view.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical container around a scrolling view (the refreshable view) with a LoadingLayout above
 * and below it. When the refreshable view sits at its top (or bottom) and the user drags further,
 * the header (or footer) opens; released past its content height it shows the refreshing label
 * and calls the OnRefreshListener, and stays open until onRefreshComplete(). Children declared in
 * XML go into the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * DISABLED makes both touch methods return false at once, so no pull is ever detected.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The layouts open by half the finger's travel.
     */
    private static final float FRICTION = 2.0f;

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final int touchSlop;

    private Mode mode = Mode.PULL_FROM_START;
    /**
     * Only ever PULL_FROM_START or PULL_FROM_END. It keeps its last value after the pull ends.
     */
    private Mode currentMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> refreshListener;
    private boolean refreshing;
    private boolean beingDragged;
    private boolean releaseReady;
    private float initialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerLayout = new LoadingLayout(context);
        footerLayout = new LoadingLayout(context);
        // Runs inside this constructor, before the subclass's own fields are initialised, so
        // overrides must not rely on them.
        refreshableView = createRefreshableView(context, attrs);
        // super.addView because this class's addView sends children into the refreshable view.
        // Header and footer start at height 0, and weight 1 gives the rest of the height to the
        // refreshable view.
        super.addView(headerLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        super.addView(footerLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the refreshable view shows its first content at the top.
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * True when the refreshable view shows its last content at the bottom.
     */
    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return refreshableView;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Every addView overload ends here, so children inflated from XML go into the refreshable
        // view. A refreshable view that is not a ViewGroup throws instead.
        if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
        }
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * The end being pulled or refreshed: PULL_FROM_START or PULL_FROM_END.
     */
    public Mode getCurrentMode() {
        return currentMode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    /**
     * The header (includeStart) or footer (includeEnd) whose labels a screen sets; with both
     * flags the header is returned.
     */
    public LoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        // With neither flag set, the header is returned.
        return includeStart || !includeEnd ? headerLayout : footerLayout;
    }

    /**
     * Closes the header and footer after a refresh or load has finished.
     */
    public void onRefreshComplete() {
        refreshing = false;
        releaseReady = false;
        headerLayout.reset();
        footerLayout.reset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, every touch passes through to the refreshable view.
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkForDrag(event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        // Turns true once a pull is recognised. The rest of the gesture then goes to onTouchEvent.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                // Claims the down only if a pull is possible now. Otherwise the gesture reaches
                // this class only through onInterceptTouchEvent.
                return (mode.permitsPullFromStart() && isReadyForPullStart())
                        || (mode.permitsPullFromEnd() && isReadyForPullEnd());
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    checkForDrag(event.getY());
                }
                if (beingDragged) {
                    pullTo(event.getY() - initialY);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    // A cancel, or a release short of contentSize, closes both layouts without
                    // refreshing.
                    if (releaseReady && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefreshing();
                    } else {
                        onRefreshComplete();
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    private void checkForDrag(float y) {
        float dy = y - initialY;
        // Moving down more than the slop pulls from the start; moving up pulls from the end. Start
        // is checked first.
        if (dy > touchSlop && mode.permitsPullFromStart() && isReadyForPullStart()) {
            beingDragged = true;
            currentMode = Mode.PULL_FROM_START;
        } else if (dy < -touchSlop && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
            beingDragged = true;
            currentMode = Mode.PULL_FROM_END;
        }
    }

    private void pullTo(float dy) {
        boolean fromStart = currentMode == Mode.PULL_FROM_START;
        // Dragging back past the starting point closes the layout instead of opening the other.
        float travel = fromStart ? Math.max(0, dy) : Math.max(0, -dy);
        LoadingLayout layout = fromStart ? headerLayout : footerLayout;
        // Example: 300 px of finger travel opens 150 px. With a 168 px contentSize, the finger
        // must travel 336 px before release is ready.
        int height = Math.round(travel / FRICTION);
        layout.setVisibleHeight(height);
        // Recomputed on every move, so pulling back below the threshold undoes it.
        releaseReady = height >= layout.getContentSize();
        if (releaseReady) {
            layout.releaseToRefresh();
        } else {
            layout.pullToRefresh();
        }
    }

    private void startRefreshing() {
        // Set before the listener runs, so an onRefreshComplete called during onRefresh still ends
        // the refresh.
        refreshing = true;
        LoadingLayout layout = currentMode == Mode.PULL_FROM_START ? headerLayout : footerLayout;
        // Snaps the open layout to exactly its content height while refreshing.
        layout.setVisibleHeight(layout.getContentSize());
        layout.refreshing();
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }
}
