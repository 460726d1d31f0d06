/*
 * Lets the user reorder a list of integer field ids by dragging. The list is loaded from
 * app.spUtils in initLogic, reordered in place by dropListener, and saved together with a
 * "txbj_is_save" flag in onDestroy.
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

public class TxbjFiledManageActivity extends BaseActivity {
	/**
	 * The list given to the adapter and changed by dropListener; onDestroy saves it.
	 */
	private List<Integer> fieldOrder;
	private TextView titleView;
	private DragSortListView listView;
	private FileSortAdapter adapter;
	private DragSortController floatManager;

	public boolean sortEnabled = true;
	public boolean dragEnabled = true;
	public int removeMode = 0;

	@Override
	protected void initLayout() {
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.ql_activity_txbj_filedmanage);
	}

	@Override
	protected void initView() {
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText("T型报价字段管理");
		listView = (DragSortListView) findViewById(R.id.dslv);
		// One controller serves as both float manager and touch listener, and drags start from the
		// iv_handle view.
		floatManager = createFloatManager(listView);
		listView.setFloatViewManager(floatManager);
		listView.setOnTouchListener(floatManager);
		listView.setDragEnabled(dragEnabled);
		listView.setDropListener(dropListener);
	}

	@Override
	protected void initLogic() {
		fieldOrder = app.spUtils.getTxbjFields();
		adapter = new FileSortAdapter(context);
		adapter.setItems(fieldOrder);
		listView.setAdapter(adapter);
	}

	/**
	 * sortEnabled and removeMode are read only here, so changing them after initView does not
	 * affect the controller.
	 */
	public DragSortController createFloatManager(DragSortListView listView) {
		DragSortController dfc = new DragSortController(listView);
		dfc.setDragHandleId(R.id.iv_handle);
		dfc.setSortEnabled(sortEnabled);
		dfc.setRemoveMode(removeMode);
		return dfc;
	}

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
	protected void onDestroy() {
		super.onDestroy();
		// Saved on every destroy, even when nothing was moved.
		app.spUtils.saveTxbjFields(fieldOrder);
		app.spUtils.putBoolean("txbj_is_save", true);
	}

	@Override
	public void processMessage(Message msg) {

	}

	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Dropping at the same position changes nothing. For example, [5,7,9] dragged from 0
			// to 2 becomes [7,9] after the removal, then [7,9,5] after the insert.
			if (from != to) {
				int id = fieldOrder.get(from);
				fieldOrder.remove(from);
				fieldOrder.add(to, id);
				adapter.setItems(fieldOrder);
			}
		}
	};
}
