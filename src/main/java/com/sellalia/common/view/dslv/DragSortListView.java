package com.sellalia.common.view.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. A drag is started by startDrag (the
 * DragSortController does this when a row's handle is touched); the row is lifted into a floating
 * view that follows the finger, and on release the DropListener is told the row's old position and
 * the position under the floating row, so it can move the item in its data.
 */
public class DragSortListView extends ListView {

    /**
     * Both positions exclude the header rows. from and to may be equal.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    /**
     * Makes the view that floats under the finger while position is dragged, and disposes of it.
     */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    private DropListener dropListener;
    private FloatViewManager floatViewManager;
    private OnTouchListener touchListener;
    private boolean dragEnabled = true;

    private View floatView;
    private View hiddenRow;
    /**
     * -1 whenever no drag is running.
     */
    private int dragFrom = -1;
    private int floatTop;
    private int touchOffsetY;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        super.setOnTouchListener(listener);
        // Kept so onInterceptTouchEvent can pass down events to it even when a row takes the
        // touch.
        touchListener = listener;
    }

    public boolean isDragging() {
        // A drag is running exactly while a float view exists.
        return floatView != null;
    }

    /**
     * Lifts the row at position; touchOffsetY is where the finger is within that row.
     */
    public boolean startDrag(int position, int touchOffsetY) {
        // Returns false without changing anything if a drag cannot start, including when the
        // manager gives no view.
        if (!dragEnabled || isDragging() || floatViewManager == null) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        View view = floatViewManager.onCreateFloatView(position);
        if (view == null) {
            return false;
        }
        // The float view gets the row's exact size, so the snapshot covers it one to one.
        view.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        view.layout(0, 0, row.getWidth(), row.getHeight());
        floatView = view;
        dragFrom = position;
        this.touchOffsetY = touchOffsetY;
        // Starts at the row's own top, so the lift does not jump.
        floatTop = row.getTop();
        hiddenRow = row;
        // INVISIBLE keeps the row's space, so the other rows do not shift during the drag.
        row.setVisibility(View.INVISIBLE);
        invalidate();
        return true;
    }

    /**
     * The adapter position under the middle of the floating row.
     */
    private int getDropPosition() {
        int first = getHeaderViewsCount();
        // The last non-footer position. With no data rows it falls below first, and the clamp then
        // returns first.
        int last = getCount() - getFooterViewsCount() - 1;
        int centerY = floatTop + floatView.getHeight() / 2;
        int position = pointToPosition(getWidth() / 2, centerY);
        if (position == INVALID_POSITION) {
            View top = getChildAt(0);
            // Off every row: above the first child it takes the first visible position; otherwise,
            // such as below the last row, it takes the last data row.
            position = top != null && centerY < top.getTop() ? getFirstVisiblePosition() : last;
        }
        // The clamp keeps headers and footers from ever being a drop target.
        return Math.max(first, Math.min(last, position));
    }

    private void moveDrag(int y) {
        // Keeps the finger at the same offset within the floating row.
        floatTop = y - touchOffsetY;
        // Near the top or bottom edge the list scrolls, so rows off screen can be reached.
        int edge = getHeight() / 8;
        if (y < edge) {
            scrollListBy(-floatView.getHeight() / 4);
        } else if (y > getHeight() - edge) {
            scrollListBy(floatView.getHeight() / 4);
        }
        invalidate();
    }

    private void stopDrag(boolean drop) {
        // Shown again first: pointToPosition skips hidden rows, so a drop on its own place went to the end.
        if (hiddenRow != null) {
            hiddenRow.setVisibility(View.VISIBLE);
            hiddenRow = null;
        }
        // Must run before floatView is cleared, because getDropPosition reads its height.
        int to = getDropPosition();
        int from = dragFrom;
        if (floatViewManager != null) {
            floatViewManager.onDestroyFloatView(floatView);
        }
        floatView = null;
        dragFrom = -1;
        invalidate();
        if (drop && dropListener != null) {
            // Subtracts the header count so the listener gets indexes into its own data.
            dropListener.drop(from - getHeaderViewsCount(), to - getHeaderViewsCount());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Rows may take the touch themselves, so the drag controller sees the down event here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchListener != null && !isDragging()) {
            touchListener.onTouch(this, event);
        }
        // During a drag every event is intercepted, so rows stop receiving touches.
        return isDragging() || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDragging()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveDrag((int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // One last move first, so the drop uses the release point.
                moveDrag((int) event.getY());
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel restores the row without telling the DropListener.
                stopDrag(false);
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the floating row is on top of them.
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate(0, floatTop);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
