/*
 * Shows the app-wide watchlist, app.mZxStockInfos, in a drag-sort list that the user reorders by
 * dragging a handle. Each drop moves the entry inside that shared list and hands the list to the
 * adapter again. When the activity is destroyed, the whole list is written as JSON under
 * "zx_data", so the new order is saved only then.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.ManageZxAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.view.dslv.DragSortController;
import com.sellalia.common.view.dslv.DragSortListView;

public class ManageZxActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private DragSortListView stockListView;

    private ManageZxAdapter stockAdapter;
    private DragSortController dragController;

    /**
     * removeEnabled and removeMode are read once when the controller is built in initView;
     * changing them later has no effect on it.
     */
    public boolean removeEnabled = true;
    public boolean dragEnabled = true;          //是否可拖动换行
    public int removeMode = 0;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_manage_zx);
    }

    @Override
    protected void initView() {
        titleView= (TextView) findViewById(R.id.tv_title);
        stockListView = (DragSortListView) findViewById(R.id.dslv);

        // The same controller draws the floating row and handles touches, and drags start only
        // from the iv_handle view.
        dragController = createDragController(stockListView);
        stockListView.setFloatViewManager(dragController);
        stockListView.setOnTouchListener(dragController);
        stockListView.setDragEnabled(dragEnabled);
        // dropListener is an instance field, so it is already set when initView runs.
        stockListView.setDropListener(dropListener);

    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initLogic() {
        titleView.setText(R.string.ql_title_manage_zx);
        stockAdapter = new ManageZxAdapter(this);
        // The adapter shows the same list that drop reorders and that onDestroy saves.
        stockAdapter.setItems(app.mZxStockInfos);
        stockListView.setAdapter(stockAdapter);
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    public DragSortController createDragController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.iv_handle);
        controller.setRemoveEnabled(removeEnabled);
        controller.setRemoveMode(removeMode);
        return controller;
    }

    /**
     * Removes the item and reinserts it at the target index. For example, [A, B, C, D] with from 0
     * and to 2 becomes [B, C, D], then [B, C, A, D]. A drop onto the same position changes
     * nothing.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                StockOrder item = app.mZxStockInfos.get(from);
                app.mZxStockInfos.remove(from);
                app.mZxStockInfos.add(to, item);
                stockAdapter.setItems(app.mZxStockInfos);
            }
        }
    };

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Serializes the full list in its current order, including every drop made on this screen.
        app.spUtils.putString("zx_data", new Gson().toJson(app.mZxStockInfos));
    }
}
