/*
 * Lets the user reorder the contract list's column codes by dragging, and saves the order when the
 * screen is destroyed. initView builds a DragSortController with createFloatController, using
 * handle R.id.iv_handle, installs it in the DragSortListView as float-view manager and touch
 * listener, and registers dropListener. initLogic loads the codes from app.spUtils.getHybjFields
 * into FileSortAdapter. Each drop moves one code within fieldCodes and hands the list back to the
 * adapter, and onDestroy writes fieldCodes back with saveHybjFields and sets the hybj_is_save
 * flag.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.FileSortAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.view.dslv.DragSortController;
import com.sellalia.common.view.dslv.DragSortListView;

import java.util.List;

/**
 * 描述：合约字段管理
 *
 */
public class HybjFiledManageActivity extends BaseActivity {
    /**
     * Read only when createFloatController runs during initView, so later changes do not reach the
     * controller; dragStartMode is passed as the remove mode.
     */
    public boolean removeEnabled = true;
    public boolean dragEnabled = true;
    public int dragStartMode = 0;
    private TextView tvTitle;

    private DragSortListView dragList;
    private DragSortController floatController;
    /**
     * Loaded in initLogic, reordered in place by drops, and saved in onDestroy.
     */
    private List<Integer> fieldCodes;
    private FileSortAdapter filedAdapter;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_txbj_filedmanage);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("合约报价字段管理");

        dragList = (DragSortListView) findViewById(R.id.dslv);
        // 据点击的项创建一个浮动View。如果不需要，或者想自定义，只须重新创建
        floatController = createFloatController(dragList);
        // The controller is both the float-view manager and the touch listener; both are needed
        // for a drag that starts on the handle.
        dragList.setFloatViewManager(floatController);
        dragList.setOnTouchListener(floatController);
        dragList.setDragEnabled(dragEnabled);
        dragList.setDropListener(dropListener);
    }

    @Override
    protected void initLogic() {
        fieldCodes = app.spUtils.getHybjFields();
        filedAdapter = new FileSortAdapter(context);
        filedAdapter.setItems(fieldCodes);
        dragList.setAdapter(filedAdapter);
    }

    public DragSortController createFloatController(DragSortListView dslv) {
        DragSortController dfc = new DragSortController(dslv);
        dfc.setDragHandleId(R.id.iv_handle);
        dfc.setRemoveEnabled(removeEnabled);
        dfc.setRemoveMode(dragStartMode);
        return dfc;
    }

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop onto its own position changes nothing. Otherwise the code is removed and
            // reinserted: with [1,2,3,4], from 0 to 2 gives [2,3,4] and then [2,3,1,4].
            if (from != to) {
                int code = fieldCodes.get(from);
                fieldCodes.remove(from);
                fieldCodes.add(to, code);
                filedAdapter.setItems(fieldCodes);
            }
        }
    };

    @Override
    protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs every time the screen is destroyed, so the current order is saved and the flag is
        // set even when no drop happened.
        app.spUtils.saveHybjFields(fieldCodes);
        app.spUtils.putBoolean("hybj_is_save", true);
    }
}
