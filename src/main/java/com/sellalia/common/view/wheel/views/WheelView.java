package com.sellalia.common.view.wheel.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.sellalia.common.view.wheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker showing visibleItems items of its adapter with the current item in the
 * centre between two lines. Dragging or flinging moves the items; every item that passes the
 * centre becomes the current one (changing listeners are told), and when the wheel comes to rest
 * it snaps onto the nearest item and the scrolling listeners are told. A cyclic wheel wraps from
 * the last item to the first.
 */
public class WheelView extends View {

    private AbstractWheelTextAdapter viewAdapter;
    private int currentItem = 0;
    private int visibleItems = 5;
    private boolean cyclic = false;

    /** Pixels the items are moved down from their rest position, less than one item either way. */
    private int scrollOffset;
    private int itemHeight;
    private boolean scrolling;
    private float lastTouchY;
    private int lastScrollerY;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final List<View> recycledViews = new ArrayList<>();
    /** Parent handed to the adapter when inflating; the item views are drawn by this view. */
    private FrameLayout itemsParent;
    private final Paint linePaint = new Paint();
    private Scroller scroller;
    private GestureDetector gestureDetector;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The index is clamped to the new count without telling the changing listeners, and
            // the height is re-measured on the next use.
            int count = getItemsCount();
            if (count > 0 && currentItem >= count) {
                currentItem = count - 1;
            }
            itemHeight = 0;
            invalidate();
        }
    };

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        itemsParent = new FrameLayout(context);
        scroller = new Scroller(context);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(2);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollerY = 0;
                // The fling starts at 0 with near-unbounded limits; scrollBy stops it at the ends
                // of a non-cyclic wheel.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                postInvalidate();
                return true;
            }
        });
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        // Recycled views were inflated by the old adapter's layout and must not be handed to the
        // new one.
        recycledViews.clear();
        itemHeight = 0;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes index the current item and tells the changing listeners if it differs. Outside the
     * items a cyclic wheel wraps the index and any other wheel ignores it.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // Wraps into 0..count-1; for example with count 10, -1 gives 9 and 23 gives 3.
            index = ((index % count) + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
        }
        // Redraws even when the index is unchanged, since a scroll may have moved the offset.
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private int getItemHeight() {
        // 0 means not yet measured. The height is taken from item 0, else this view's height /
        // visibleItems, else 40dp.
        if (itemHeight == 0) {
            View item = viewAdapter == null ? null : viewAdapter.getItem(0, null, itemsParent);
            if (item != null) {
                item.measure(getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST)
                                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                itemHeight = item.getMeasuredHeight();
            }
            if (itemHeight == 0) {
                itemHeight = getHeight() > 0 ? getHeight() / visibleItems
                        : (int) (40 * getResources().getDisplayMetrics().density);
            }
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // By default there is room for visibleItems items. An EXACTLY height wins, and an AT_MOST
        // height caps it.
        int height = getItemHeight() * visibleItems;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Moves the items by delta pixels; each whole item passed changes the current item.
     */
    private void scrollBy(int delta) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int height = getItemHeight();
        scrollOffset += delta;
        // Integer division truncates toward zero, which keeps the offset within one item. For
        // example, with height 40 an offset of 95 gives 2 steps and leaves 15. Dragging down moves
        // to earlier items.
        int steps = scrollOffset / height;
        int target = currentItem - steps;
        if (!cyclic) {
            // At an end only the items actually passed are counted, so the offset subtracts just
            // those.
            if (target < 0) {
                steps = currentItem;
                target = 0;
            } else if (target >= count) {
                steps = currentItem - (count - 1);
                target = count - 1;
            }
        }
        scrollOffset -= steps * height;
        // A non-cyclic wheel stops at its first and last item.
        if (!cyclic && ((target == 0 && scrollOffset > 0) || (target == count - 1 && scrollOffset < 0))) {
            scrollOffset = 0;
            scroller.forceFinished(true);
        }
        // Each item passed reaches the changing listeners here.
        setCurrentItem(target);
        invalidate();
    }

    /**
     * Snaps onto the nearest item and ends the scroll.
     */
    private void finishScrolling() {
        int height = getItemHeight();
        // Past half an item the wheel moves on to the next one. For example, with height 40 an
        // offset of 25 scrolls 15 more to make one whole step; -25 scrolls -15.
        if (Math.abs(scrollOffset) > height / 2) {
            scrollBy(scrollOffset > 0 ? height - scrollOffset : -height - scrollOffset);
        }
        scrollOffset = 0;
        invalidate();
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        // The detector sees every event. A consumed event ends handling here, except ACTION_UP,
        // which still has to reach the switch below.
        if (gestureDetector.onTouchEvent(event)) {
            if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                return true;
            }
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a running fling.
                scroller.forceFinished(true);
                lastTouchY = event.getY();
                if (getParent() != null) {
                    // Keeps an enclosing scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (!scrolling) {
                    scrolling = true;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                scrollBy((int) (event.getY() - lastTouchY));
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // While a fling runs, computeScroll calls finishScrolling when it ends.
                if (scroller.isFinished()) {
                    finishScrolling();
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            // Scroller positions are absolute from 0, so the difference is the step to move.
            scrollBy(y - lastScrollerY);
            lastScrollerY = y;
            if (scroller.isFinished()) {
                finishScrolling();
            } else {
                postInvalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int height = getItemHeight();
        int centerTop = (getHeight() - height) / 2;
        // Draws one extra item above and below so that partly scrolled items fill the edges; for
        // example, 5 visible items draws offsets -3..3.
        int half = visibleItems / 2 + 1;
        int used = 0;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            // Views are reused by drawing order, one per slot drawn.
            View cached = used < recycledViews.size() ? recycledViews.get(used) : null;
            View item = viewAdapter.getItem(index, cached, itemsParent);
            if (item == null) {
                continue;
            }
            if (cached == null) {
                recycledViews.add(item);
            }
            used++;
            item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            item.layout(0, 0, getWidth(), height);
            canvas.save();
            // Item i is drawn i item heights from the centre band, moved by the scroll offset.
            canvas.translate(0, centerTop + i * height + scrollOffset);
            item.draw(canvas);
            canvas.restore();
        }
        canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
        canvas.drawLine(0, centerTop + height, getWidth(), centerTop + height, linePaint);
    }
}
