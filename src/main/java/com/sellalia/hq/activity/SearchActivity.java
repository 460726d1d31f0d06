/*
 * Lets the user search for stocks by code and shows either the server's matches or a stored
 * history of past picks as rows in itemLayout. Each edit of the query sends a code request over
 * app.mHqNet. The reply reaches processMessage, which fills searchResults and calls showResults to
 * redraw. The visibility of clearHistoryText marks which mode is on screen: visible for history,
 * gone for live results, and toggleSelfSelect reads it to decide how to refresh. Tapping a row's
 * code or name records it in history, stores it as JSON under "hyinfo", opens SubMainActivity and
 * closes this screen.
 */
package com.sellalia.hq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.bean.VersionInfo;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.constant.TradeCodes;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.KeyboardUtil;
import com.sellalia.utils.Logger;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = SearchActivity.class.getSimpleName();

	private TextView backText;
	private ImageView searchIcon;
	private EditText searchEdit;
	private ImageView clearIcon;
	private LinearLayout itemLayout;
	private TextView clearHistoryText;
	private LinearLayout existedView;

	/**
	 * Created in initView; the field's touch listener rebuilds it if it is ever null.
	 */
	private KeyboardUtil searchHelper;
	/**
	 * Backing list for the rows. initLogic and toggleSelfSelect replace it with the stored history
	 * list, while setResults and the clear actions empty and refill it in place.
	 */
	private List<StockInfo> searchResults = new ArrayList<>();

	@Override
	protected void initLayout() {
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// The views looked up in initView come from this layout.
		setContentView(R.layout.ql_activity_search);
	}

	@Override
	protected void initView() {
		backText = (TextView) findViewById(R.id.tv_back);
		searchIcon = (ImageView) findViewById(R.id.img_serch);
		searchEdit = (EditText) findViewById(R.id.edt_search);
		clearIcon = (ImageView) findViewById(R.id.img_clear);
		itemLayout = (LinearLayout) findViewById(R.id.lv_item);
		clearHistoryText = (TextView) findViewById(R.id.tv_clearhistory);
		existedView = (LinearLayout) findViewById(R.id.existed_view);

		searchHelper = new KeyboardUtil(activity, searchEdit);
		searchHelper.hideSystemKeyboard();
		searchHelper.showKeyboard();
		searchEdit.setCursorVisible(true);
		searchEdit.setLongClickable(false);
		searchHelper.showKeyboard();
		// Each touch shows the helper's keyboard again. Returning false lets the EditText still
		// handle the touch itself, such as placing the cursor.
		searchEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (searchHelper == null) {
					searchHelper = new KeyboardUtil(activity, searchEdit);
					searchHelper.hideSystemKeyboard();
					searchHelper.showKeyboard();
				} else {
					searchHelper.showKeyboard();
				}
				return false;
			}
		});
		searchHelper.setKeyboardListener(new KeyboardUtil.KeyboardListener() {

			@Override
			public void onKeyboardAction() {
			}
		});
	}

	@Override
	protected void initLogic() {
		// History is shown first, and the clear-history link appears only when stored history has
		// entries.
		searchResults =  loadHistory().items;
		if (searchResults != null && searchResults.size() > 0) {
			clearHistoryText.setVisibility(View.VISIBLE);
		}
		showResults();
		// Touching the result area hides the keyboard. Returning false leaves the touch to the
		// normal handling.
		itemLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchHelper.hideKeyboard();
				return false;
			}
		});
	}

	@Override
	protected void initListeners() {
		backText.setOnClickListener(this);
		searchIcon.setOnClickListener(this);
		clearIcon.setOnClickListener(this);
		clearHistoryText.setOnClickListener(this);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows only while the query is non-empty.
				if ("".equals(s.toString())) {
					clearIcon.setVisibility(View.INVISIBLE);
				}else {
					clearIcon.setVisibility(View.VISIBLE);
				}
				// Every text change sends a request, including the empty text left by the clear
				// button. The handler is attached to the network object just before each send.
				QlMobileApp.queryCodeType = 2;
				app.mHqNet.setHandler(handler);
				QuoteRequests.sendCodeRequest(app.mHqNet,s.toString(),TradeCodes.cancelCodes);
			}
		});
	}

	@Override
	public void processMessage(Message msg) {
		Logger.info(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
		switch (msg.what) {
			// Only replies with arg1 11 are handled here, and a null SelectionState is ignored.
			case 100://搜索请求的回调
				if (msg.arg1 == 11) {
					SelectionState selectionState = (SelectionState) msg.obj;
					if (selectionState != null) {
						List<StockInfo> items = selectionState.items;
						// An empty reply falls back to history. For example, a query with no
						// matches and three stored picks shows those three rows with the clear
						// link visible. A reply with two matches shows two rows and hides the
						// link.
						if (items == null || items.size() == 0) {
							items = loadHistory().items;
							if (items == null || items.size() == 0) {
								setResults(new ArrayList<StockInfo>());
								clearHistoryText.setVisibility(View.GONE);
							} else {
								setResults(items);
								clearHistoryText.setVisibility(View.VISIBLE);
							}
						} else {
							setResults(items);
							clearHistoryText.setVisibility(View.GONE);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Copies into the existing list, so both searchResults and items must be non-null.
	 */
	private void setResults(List<StockInfo> items) {
		searchResults.clear();
		searchResults.addAll(items);
		showResults();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Clears the rows on screen first, then writes an empty history back to storage.
			case R.id.tv_clearhistory:// 删除数据允许，隐藏条目
				clearHistoryText.setVisibility(View.GONE);
				searchResults.clear();
				showResults();
				clearHistory();
				break;
			case R.id.tv_back://返回按钮
				finish();
				break;
			case R.id.img_clear://清空输入按钮
				// setText("") fires afterTextChanged, which hides the icon and sends an
				// empty-query request. The rows are cleared here at once.
				searchEdit.setText("");
				searchResults.clear();
				showResults();
				clearIcon.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
		}
	}

	/**
	 * Rebuilds every row from searchResults; a null or empty list leaves the container empty. A
	 * row counts as added when a watch-list entry's name holds its code.
	 */
	private void showResults() {
		if (searchResults == null || searchResults.size() == 0) {

			itemLayout.removeAllViews();
		}
		else {
			// One result builds the same row as the loop below with index 0 and returns early.
			if (searchResults.size() == 1) {
				itemLayout.removeAllViews();

				View item = LayoutInflater.from(this).inflate(R.layout.ql_item_search_list_item, null);
				ViewHolder holder = new ViewHolder();

				holder.codeView = (TextView) item.findViewById(R.id.code);
				holder.nameView = (TextView) item.findViewById(R.id.name);
				holder.operatorButton = (ImageButton) item.findViewById(R.id.btn_operator);

				holder.codeView.setText(searchResults.get(0).code);
				holder.nameView.setText(searchResults.get(0).name);

				boolean isAdded = false;
				// Entries that toggleSelfSelect adds store the code in name, so this comparison
				// matches them.
				for (StockOrder stock : app.mZxStockInfos) {
					if (TextUtils.equals(stock.name, searchResults.get(0).code)) {
						isAdded = true;
						break;
					}
				}

				holder.operatorButton.setImageResource(isAdded ? R.mipmap.sh_trade_sub : R.mipmap.sh_trade_plus);

				itemLayout.addView(item);

				// The listener captures the index and added state at build time, so the row must
				// be rebuilt after a toggle for them to stay correct.
				ItemClickListener listener = new ItemClickListener(0, isAdded);
				holder.codeView.setOnClickListener(listener);
				holder.nameView.setOnClickListener(listener);
				holder.operatorButton.setOnClickListener(listener);
				return;
			} else {
				itemLayout.removeAllViews();
				for (int i = 0; i < searchResults.size(); i++) {
					View item = LayoutInflater.from(this).inflate(R.layout.ql_item_search_list_item, null);

					ViewHolder holder = new ViewHolder();
					holder.codeView = (TextView) item.findViewById(R.id.code);
					holder.nameView = (TextView) item.findViewById(R.id.name);
					holder.operatorButton = (ImageButton) item.findViewById(R.id.btn_operator);

					holder.codeView.setText(searchResults.get(i).code);
					holder.nameView.setText(searchResults.get(i).name);

					boolean isAdded = false;
					for (StockOrder stock : app.mZxStockInfos) {
						if (TextUtils.equals(stock.name, searchResults.get(i).code)) {
							isAdded = true;
							break;
						}
					}

					holder.operatorButton.setImageResource(isAdded ? R.mipmap.sh_trade_sub : R.mipmap.sh_trade_plus);

					itemLayout.addView(item);

					ItemClickListener listener = new ItemClickListener(i, isAdded);

					holder.codeView.setOnClickListener(listener);
					holder.nameView.setOnClickListener(listener);
					holder.operatorButton.setOnClickListener(listener);
				}
			}
		}
	}

	/**
	 * position indexes searchResults as it was when showResults built the row, and selected is the
	 * watch-list state at that time.
	 */
	private class ItemClickListener implements View.OnClickListener {
		private int position;
		private boolean selected;

		private ItemClickListener(int position, boolean selected) {
			this.position = position;
			this.selected = selected;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.code:
					// History is written before the detail screen opens, and finish closes the
					// search once navigation starts.
					addHistory(searchResults.get(position));
					openStockDetail(position, 2);
					finish();
					break;
				case R.id.name:
					addHistory(searchResults.get(position));
					openStockDetail(position, 2);
					finish();
					break;
				case R.id.btn_operator:
					// Shows the add or remove icon state chosen when the row was built.
					toggleSelfSelect(selected, searchResults.get(position));
					break;
			}
		}
	}

	/**
	 * Hands the chosen stock to SubMainActivity through preferences rather than the Intent. The
	 * code is copied into both code and name. remark becomes "C" when optionType is 0 and "P"
	 * otherwise. select is passed as "sub_index", and both callers pass 2.
	 */
	private void openStockDetail(int position, int select) {
		StockInfo info = new StockInfo();
		info = searchResults.get(position);
		StockOrder privateData = new StockOrder();
		privateData.code = info.code;
		privateData.name = info.code;
		privateData.market = info.market;
		privateData.remark = info.optionType == 0 ? "C" : "P";
		privateData.type = info.type;
		SpUtils.getInstance(this).putString("hyinfo", new Gson().toJson(privateData));
		Intent intent = new Intent(this, SubMainActivity.class);
		intent.putExtra("sub_index", select);
		startActivity(intent);
	}

	/**
	 * Adds or removes the stock from the in-memory watch list by code, sends the resulting code
	 * list to the server, then refreshes: history mode reloads from storage, search mode repeats
	 * the current query.
	 */
	public void toggleSelfSelect(boolean selected, StockInfo stockInfo) {
		Logger.debug(TAG, "是否已加入自选:" + selected);
		if (stockInfo == null)
			return;
		// Removes the first entry whose name equals the code. The break stops the for-each right
		// after the list is changed, which would otherwise throw ConcurrentModificationException.
		if (selected) {
			for (StockOrder stockInfo1 : app.mZxStockInfos) {
				if (TextUtils.equals(stockInfo1.name, stockInfo.code)) {
					app.mZxStockInfos.remove(stockInfo1);
					break;
				}
			}
		} else {
			StockOrder privateData = new StockOrder();
			privateData.name = stockInfo.code;
			privateData.market = stockInfo.market;
			privateData.code = stockInfo.code;
			app.mZxStockInfos.add(privateData);
		}
		// The whole watch list is sent as the code list in appName, or as "" when the list is
		// empty or null.
		VersionInfo versionInfo = new VersionInfo();
		versionInfo.appName = app.getZxCodeList();
		if (TextUtils.isEmpty(versionInfo.appName)) {
			versionInfo.appName = "";
		}
		QuoteRequests.sendStatusRequest(app.mHqNet,versionInfo);

		// isShown is true only in history mode, so history mode reloads from storage and search
		// mode asks the server again for the current text.
		if (clearHistoryText.isShown()) {
			searchResults = loadHistory().items;
			showResults();
		}else {
			QuoteRequests.sendCodeRequest(app.mHqNet,searchEdit.getText().toString(),TradeCodes.cancelCodes);
		}
	}

	/**
	 * Keeps the newest pick first and skips any stock whose name is already stored, leaving that
	 * entry where it is. For example, history [A,B] plus C becomes [C,A,B]. With 20 stored, adding
	 * a 21st drops the oldest from the tail.
	 */
	private void addHistory(StockInfo stockInfo) {
		SelectionState history = loadHistory();
		List<StockInfo> datas = history.items;
		for (int i = 0; i < datas.size(); i++) {
			if (datas.get(i).name.equals(stockInfo.name)) {
				return;
			}
		}
		List<StockInfo> backups = new ArrayList<>();
		backups.addAll(datas);
		datas.clear();
		datas.add(stockInfo);
		if (backups.size() > 0) {
			for (int i = 0; i < backups.size(); i++) {
				datas.add(backups.get(i));
			}
		}
		// 最多保留20条历史记录
		int count = datas.size();
		// Trims from the end, so the oldest entries go first.
		if (count > 20) {
			while (count > 20) {
				datas.remove(count - 1);
				count--;
			}
		}
		history.items = datas;
		SpUtils.getInstance(this).putString("add_history", new Gson().toJson(history));
	}

	/**
	 * Reads a fresh copy on every call. A missing or empty value gives an empty list, and callers
	 * change the copy and write it back.
	 */
	private SelectionState loadHistory() {
		String json = SpUtils.getInstance(this).getString("add_history");
		SelectionState history;
		if (json == null || "".equals(json)) {
			history = new SelectionState();
			history.items = new ArrayList<>();
		} else {
			history = new Gson().fromJson(json, SelectionState.class);
		}
		return history;
	}

	/**
	 * Stores an empty list under the key rather than removing it.
	 */
	private void clearHistory() {
		SelectionState history = loadHistory();
		history.items.clear();
		SpUtils.getInstance(this).putString("add_history", new Gson().toJson(history));
	}

	/**
	 * Made for each row only while showResults builds it; it is not attached to the view.
	 */
	private class ViewHolder {
		TextView codeView;
		TextView nameView;
		ImageButton operatorButton;
	}
}
