package com.sellalia.common.view.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Starts a drag in its DragSortListView when a touch goes down on a row's drag handle (the view
 * with id dragHandleId, or the whole row when it is 0), and floats a snapshot of the row under the
 * finger. Set it as both the list's FloatViewManager and its OnTouchListener.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    private final DragSortListView listView;
    private int dragHandleId;
    private boolean sortEnabled = true;
    /**
     * Removal settings the screens give; rows are only removed through a remove listener, which
     * this list does not offer, so they do not change what a drag does.
     */
    private boolean removeEnabled;
    private int removeMode;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a down event can start a drag, and not while one is already running.
        if (!sortEnabled || event.getActionMasked() != MotionEvent.ACTION_DOWN || listView.isDragging()) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        int position = listView.pointToPosition(x, y);
        // Header rows can never be dragged.
        if (position == DragSortListView.INVALID_POSITION || position < listView.getHeaderViewsCount()) {
            return false;
        }
        // Child indexes count from the first visible row, not from adapter position 0.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = dragHandleId == 0 ? row : row.findViewById(dragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        int left = row.getLeft();
        int top = row.getTop();
        // Adds up the offsets from the handle up to the row to get the handle's place in list
        // coordinates. When the handle is the row itself, the loop does not run.
        for (View view = handle; view != row; view = (View) view.getParent()) {
            left += view.getLeft();
            top += view.getTop();
        }
        // The bounds are half-open, so a touch exactly on the handle's right or bottom edge does
        // not start a drag.
        if (x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight()) {
            // Passes the finger's offset within the row, so the floating row stays at the same
            // place under the finger.
            listView.startDrag(position, y - row.getTop());
        }
        // Always false, so the list still handles the down event as usual, whether or not a drag
        // started.
        return false;
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return null;
        }
        // Cleared before the snapshot, so the floating copy does not show the pressed highlight.
        row.setPressed(false);
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        ImageView image = new ImageView(listView.getContext());
        image.setBackgroundColor(Color.LTGRAY);
        image.setImageBitmap(bitmap);
        return image;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        // Drops the bitmap reference once the drag ends.
        if (floatView instanceof ImageView) {
            ((ImageView) floatView).setImageDrawable(null);
        }
    }
}
