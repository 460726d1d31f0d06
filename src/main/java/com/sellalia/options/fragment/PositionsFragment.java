/*
 * Shows the account's option positions as a list, lets the user pick one row, and places orders
 * for it that either close the position or close it and then reopen it. A position query goes out
 * on the trade connection. The returned table becomes LoginInfo rows, the first row matching the
 * saved contract is preselected, and a quote request for all rows follows. The quote answer fills
 * prices, average price and profit before the adapter is refreshed. Tapping the selected row's
 * entrust icon opens an action popup, then a confirm dialog, then one order or a timed series of
 * split orders. Trade answers count down remainingOrders, and pendingAction and sequenceStep
 * decide whether to finish or send the reopening leg.
 */
package com.sellalia.options.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.QueryFlagItem;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.EntrustActionPopup;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 持仓列表界面
public class PositionsFragment extends BaseFragment {

	private static final String TAG = "PositionsFragment";
	private int normalColor;
	private List<TextView> headerViews = new ArrayList<>();
	/**
	 * Index into positions of the highlighted row, or -1 for none. It is reset on every load and
	 * set either by the saved-contract match or by a tap.
	 */
	public int selectedRow = -1;
	private PositionListener listener = null;
	/**
	 * Record field ids of the configured columns, in config order. Each row's six cells are bound
	 * from the first six entries by position, and the same ids decide what loadPositionList copies
	 * into fieldValues.
	 */
	protected List<Integer> columnKeys = new ArrayList<>();
	private ListView listView;
	private TypedListAdapter<LoginInfo> adapter = null;
	private StockOrder selectedStock;
	/**
	 * Rows of the latest load, kept in the same order as the quote request built from them,
	 * because updateQuotes pairs each quote with the row at the same index.
	 */
	private List<LoginInfo> positions = new ArrayList<>();
	/**
	 * Row that the popup and the order builders act on. It is set by a tap and also whenever a
	 * highlighted row is bound, so a preselected row becomes the target without a tap.
	 */
	private LoginInfo selectedPosition = null;
	/**
	 * -1 when idle, 0 for a close-only order, 1 for close then reopen; processMessage uses it to
	 * decide what a trade answer means.
	 */
	private int pendingAction = -1;
	/**
	 * Counts finished legs of the close-then-reopen sequence: 1 sends the reopening leg and 2 ends
	 * the sequence.
	 */
	private int sequenceStep = 0;
	/**
	 * Outcome texts gathered during the two-leg sequence; only the first one is shown when the
	 * sequence ends.
	 */
	private List<String> messages = new ArrayList<>();
	private EntrustActionPopup orderPopup = null;
	/**
	 * Order answers still expected for the current leg: 1 for a single order, or the piece count
	 * set by OrderSplitHandler. The answer that brings it to zero decides the outcome.
	 */
	private int remainingOrders = 1;
	/**
	 * Holds the entrust price under priceKey; the confirm builders write it and the request
	 * builders read it back.
	 */
	private Map<String, String> orderExtras = new HashMap<>();
	/**
	 * Set through setOrderParams. The margin and volume strings only feed the released-margin
	 * estimate in the confirm dialogs.
	 */
	private String entrustPrice, occupiedMargin, holdVolume;
	/**
	 * Price type put on every request; its value also picks which divide settings apply.
	 */
	private int entrustType;
	/**
	 * Whole contracts to order, recomputed from the row's field 31 text each time a dialog or
	 * request is built.
	 */
	private int orderCount;
	/**
	 * Record field ids of the average price, last price and profit columns, found by title in the
	 * column config. updateQuotes fills these cells when the record left them empty.
	 */
	private int avgPriceIndex, lastPriceIndex, profitIndex;
	private String priceKey = "wtPrice";
	/**
	 * Filled by loadDivideSettings. Orders are split only when this is enabled and orderCount is
	 * strictly above divideNumber.
	 */
	private boolean divideEnabled;
	private boolean isOrdering;
	private int divideNumber;
	/**
	 * nameIndex gives the contract name field. ccfxIndex gives the field whose value becomes
	 * retryCount, shown as 权利 for 0 and 义务 otherwise.
	 */
	private int nameIndex, ccfxIndex;
	/**
	 * Read from the login section key "qsdm"; the value 208 turns on the profit recalculation in
	 * updateQuotes.
	 */
	private int accountCode;
	/**
	 * True when entrustType is one of the listed trade-window types, which selects the "dp_sj"
	 * divide settings instead of the per-market "dp_xj" ones.
	 */
	private boolean isTradeWindow = false;
	protected RelativeLayout rlBuffer;
	protected ProgressBar pbLoading;
	protected TextView tvResult;



	@Override
	public int getLayoutId() {
		return R.layout.ql_fragment_position;
	}

	@Override
	public void initViews() {
		// Colour for normal cell text; highlighted rows use white instead.
		normalColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);
		headerViews.add((TextView) rootView.findViewById(R.id.tv_filed1));
		headerViews.add((TextView) rootView.findViewById(R.id.tv_filed2));
		headerViews.add((TextView) rootView.findViewById(R.id.tv_filed3));
		headerViews.add((TextView) rootView.findViewById(R.id.tv_filed4));
		listView = (ListView) rootView.findViewById(R.id.listview);
		rlBuffer = (RelativeLayout) rootView.findViewById(R.id.rl_buffer);
		pbLoading = (ProgressBar) rootView.findViewById(R.id.pb);
		tvResult = (TextView) rootView.findViewById(R.id.tv_result);
	}

	@Override
	public void initData() {
		// Needs the views from initViews, because it fills the four headers and attaches the
		// adapter to listView.
		loadColumnConfig();
		accountCode = app.getMIniFile().getInt("login", "qsdm", 0);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void loadColumnConfig() {
		iniConfig = app.getTradeCfg();
		// "cn" gives the column count. The header loop and the row binding below both need at
		// least six columns.
		int columnCount = this.iniConfig.getInt("opt_期权下单持仓列表",
				"cn", 0);
		ccfxIndex = this.iniConfig.getInt("opt_期权下单持仓列表",
				"ccfx", 0);
		List<String> titles = new ArrayList<>();
		StringBuilder combined = new StringBuilder();
		for (int i = 0; i < columnCount; i++) {
			String key = "c" + (i + 1);
			String stringValue = iniConfig.getString("opt_期权下单持仓列表", key, "");
			// Each "cN" value is a comma list. Field 1 is the title, and field 3 holds the record
			// key, whose colon-separated field 1 is parsed as the id.
			String title = QuoteUtils.getField(stringValue, 1, ',');
			String idxStr = QuoteUtils.getField(stringValue, 3, ',');
			int index = QuoteUtils.getIntField(idxStr, 1, ':');
			Logger.debug(TAG, "filedKey:" + index + " label:" + title);
			// Titles are matched by substring, so a later column whose title also contains the
			// word overrides an earlier one.
			if (title.contains("合约名称")) {
				this.nameIndex = index;
			}
			if (title.contains("均价")) {
				this.avgPriceIndex = index;
			}
			if (title.contains("现价")) {
				this.lastPriceIndex = index;
			}
			if (title.contains("盈亏")) {
				this.profitIndex = index;
			}
			// Columns 1 and 3 are joined to the next title with "/". Six columns titled A to F
			// give the four headers A, B/C, D/E and F, one per header view.
			if (i == 1 || i == 3) {
				combined.append(title).append("/");
			} else {
				combined.append(title);
				titles.add(combined.toString());
				combined.delete(0, combined.length());
			}
			this.columnKeys.add(index);
		}
		int titleIndex = 0;
		for (TextView tv : headerViews) {
			tv.setText(titles.get(titleIndex));
			titleIndex++;
		}
		setupAdapter();
	}

	private void setupAdapter() {
		adapter = new TypedListAdapter<LoginInfo>(context,
				R.layout.ql_item_listview_orderopen) {
			@Override
			protected void bindViewHolder(AdapterViewHolder adapterViewHolder, LoginInfo t) {
				TextView tvCcfx = (TextView) adapterViewHolder.findView(R.id.tv_ccfx);
				tvCcfx.setVisibility(View.VISIBLE);
				// pageSize 1 marks a covered row (备兑). Otherwise retryCount 0 shows 权利 and any
				// other value 义务, each with its own colour and frame. A highlighted row overrides
				// both with white.
				tvCcfx.setText(t.pageSize == 1 ? "备兑" : (t.retryCount == 0 ? "权利" : "义务"));
				tvCcfx.setTextColor(getResources().getColor(t.connected ? android.R.color.white : (t.pageSize == 1 ? R.color.ql_yellow : (t.retryCount == 0 ? R.color.ql_price_up : R.color.ql_price_down))));
				tvCcfx.setBackgroundResource(t.connected ? R.drawable.bg_rectangle_white : (t.pageSize == 1 ? R.drawable.bg_rectangle_yellow : (t.retryCount == 0 ? R.drawable.bg_rectangle_red : R.drawable.bg_rectangle_green)));
				List<TextView> texts = new ArrayList<>();
				texts.add((TextView) adapterViewHolder.findView(R.id.tv_filed1));
				texts.add((TextView) adapterViewHolder.findView(R.id.tv_filed2));
				texts.add((TextView) adapterViewHolder.findView(R.id.tv_filed3));
				texts.add((TextView) adapterViewHolder.findView(R.id.tv_filed4));
				texts.add((TextView) adapterViewHolder.findView(R.id.tv_filed5));
				texts.add((TextView) adapterViewHolder.findView(R.id.tv_filed6));
				int i = 0;
				for (TextView text : texts) {
					// Cell i shows the value stored under columnKeys i; a missing value shows as
					// empty text.
					String value = t.fieldValues.get(columnKeys.get(i));
					text.setText(TextUtils.isEmpty(value) ? "" : value);
					// Columns with record key 22 or 737 get a market icon in front. Versions 1 and
					// 18 get one image, 2 and 19 the other, and other versions get none.
					if (columnKeys.get(i) == 22 || columnKeys.get(i) == 737) {
						if (t.version == 1 || t.version == 18) {
							Drawable drawable = getResources().getDrawable(R.mipmap.hu);
							drawable.setBounds(5, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							text.setCompoundDrawables(drawable, null, null, null);
							text.setCompoundDrawablePadding(1);
						} else if (t.version == 2 || t.version == 19) {
							Drawable drawable = getResources().getDrawable(R.mipmap.sheng);
							drawable.setBounds(5, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							text.setCompoundDrawables(drawable, null, null, null);
							text.setCompoundDrawablePadding(1);
						}
					}
					// The sixth cell is coloured by sign: text containing "-" gets the down colour
					// and any other text the up colour. -1 is opaque white for highlighted rows.
					if (i == 5 && !TextUtils.isEmpty(value)) {
						text.setTextColor(t.connected ? -1 : getResources().getColor(value.contains("-") ? R.color.ql_price_down : R.color.ql_price_up));
					} else {
						text.setTextColor(t.connected ? -1 : normalColor);
					}
					i++;
				}
				// The tag carries the adapter position so EntrustClickListener can find the row
				// again.
				adapterViewHolder.findView(R.id.iv_entrust).setTag(adapterViewHolder.getPosition());
				adapterViewHolder.findView(R.id.iv_entrust).setOnClickListener(new EntrustClickListener());
				// Binding the highlighted row makes it the popup's target, which covers a row
				// preselected in loadPositionList.
				if (t.connected) {
					selectedPosition = t;
				}
				adapterViewHolder.findView(R.id.ll_group).setBackgroundColor(t.connected ? getActivity().getResources().getColor(R.color.bg_red) : 0);
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	private class EntrustClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A tap on the icon of the highlighted row opens the action popup for that row. On any
			// other row it only selects the row through itemClickListener, so a second tap is
			// needed to open the popup.
			int position = (int) v.getTag();
			if (position == selectedRow) {
				// The popup is created once and rebound to the tapped row each time.
				if (orderPopup == null) {
					orderPopup = new EntrustActionPopup(context);
					orderPopup.setListener(popupListener);
				}
				orderPopup.bind(adapter.getItem(position));
				orderPopup.show(getActivity()
						.findViewById(R.id.id_drawerLayout));
			} else {
				itemClickListener.onItemClick(null, null, position, -1);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume so the preselection follows a contract saved elsewhere in the
		// meantime.
		selectedStock = loadSavedStock();
		Logger.info(TAG, "是否隐藏:" + isHidden());
		// Queries only while logged in and visible; a standalone host queries directly.
		if (getParentFragment() == null) {
			// Hosted on its own by OptionsOpenActivity.
			if (app.isTradeLogin && !isHidden()) {
				queryPositions();
			}
		} else if (getParentFragment().getActivity() instanceof SubMainActivity) {
			SubMainActivity activity = (SubMainActivity) getParentFragment().getActivity();
			// Under SubMainActivity the query also needs checkedId 4; under any other parent
			// nothing is queried.
			if (activity.checkedId == 4 && app.isTradeLogin) {
				if (!isHidden()) {
					queryPositions();
				}
			}
		}
	}

	/**
	 * Unlike refreshPositions, this re-reads the saved contract first, so the preselection
	 * reflects it.
	 */
	public void reloadPositions() {
		selectedStock = loadSavedStock();
		queryPositions();
	}

	public void refreshPositions() {
		queryPositions();
	}

	@Override
	public void processMessage(Message message) {
		Logger.debug(TAG, "what:" + message.what + " arg1:" + message.arg1);
		switch (message.what) {
			// what 100 is a success. arg1 218 carries the position table, 217 a table handed
			// straight to the listener, and 213 an order answer.
			case 100: {
				if (message.arg1 == 218) {
					if (message.obj instanceof RecordTable) {
						loadPositionList((RecordTable) message.obj);
					}
				} else if (message.arg1 == 217) {
					if (message.obj instanceof RecordTable) {
						if (this.listener != null) {
							this.listener.onDataLoaded((RecordTable) message.obj);
						}
					}
				} else if (message.arg1 == 213) {
					// For a close-only order, the last piece's answer ends the order with a toast
					// and a fresh query. An order answer is ignored while pendingAction is -1.
					if (message.obj instanceof String) {
						if (pendingAction == 0) {
							--remainingOrders;
							if (remainingOrders == 0) {
								dismissLoading();
								showToast("委托成功");
								pendingAction = -1;
								queryPositions();
							}
						} else if (pendingAction == 1) {
							// In the two-leg sequence, a finished leg goes to continueBatchOrder.
							// That sends the reopening leg after the first leg and ends the
							// sequence after the second.
							--remainingOrders;
							if (remainingOrders == 0) {
								dismissLoading();
								messages.add("委托成功");
								continueBatchOrder();
							}
						}
					}
				}
			}
			break;
			case 102: {
				// A failed order still counts toward remainingOrders. It then returns early, so
				// the loading state and listener below are not touched for order failures. If the
				// last piece fails, the counter reaches zero and the sequence ends with a failure
				// toast and a refresh.
				if (message.arg1 == 213) {
					if (pendingAction == 1 || pendingAction == 0) {
						--remainingOrders;
						messages.add("委托失败");
						if (remainingOrders == 0) {
							dismissLoading();
							showToast("委托失败");
							messages.clear();
							sequenceStep = 0;
							pendingAction = -1;
							queryPositions();
						}
						return;
					}
				}
				// Any other failure, including an order answer while idle, hides the spinner and
				// reports an empty LoginInfo as the selection.
				pbLoading.setVisibility(View.GONE);
				if (listener != null) {
					listener.onItemSelected(new LoginInfo());
				}
			}
			break;
			default:
				break;
		}
	}

	public void queryPositions() {
		// Shows the list in place of the buffer view before the answer arrives.
		rlBuffer.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		Logger.debug(TAG, "[146,218] 个股持仓查询");
		// Nothing is sent without the trade connection or while logged out. The fragment's own
		// handler is attached to the connection before each request.
		if (this.quoteHandler != null && this.app != null && this.app.mTradeqqNet != null) {
			this.app.mTradeqqNet.setHandler(handler);
			QueryFlagItem requestBean = new QueryFlagItem();
			requestBean.fundAccount = this.app.qqAccountInfo.basicInfo.accountId;
			requestBean.password = this.app.qqAccountInfo.basicInfo.tradePassword;
			if (this.app.isTradeLogin) {
				this.app.mTradeqqNet.sendRequest218(requestBean);
			}
		}
	}

	private void loadPositionList(RecordTable table) {
		Logger.info(TAG, "开始加载持仓列表");
		// A table arriving after the fragment left its activity is dropped.
		if (getActivity() == null) {
			Logger.error(TAG, "getActivity() == null");
			return;
		}
		rlBuffer.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);

		Logger.info(TAG, "选中的market:" + selectedStock.market + "hydm:" + selectedStock.code);
		// Every load starts from an empty list and no highlight. The adapter is not refreshed
		// here, so the new rows appear only when a quote answer for child 36 is handled.
		positions.clear();
		selectedRow = -1;
		List<StockInfo> stocks = new ArrayList<>();
		StockInfo stock;
		LoginInfo info = new LoginInfo();
		int recNum = table.size();
		Logger.debug(TAG, "recNum:" + recNum);
		for (int i = 0; i < recNum; i++) {
			// Called with each record index before reading. The getString and getInt calls that
			// follow take a field id, not a row.
			table.getTailInt(i);
			info = new LoginInfo();
			info.fieldValues.clear();
			for (Integer key : columnKeys) {
				info.fieldValues.put(key, table.getString(key).trim());
			}
			// Fixed record field ids fill the LoginInfo fields used later. 20 is the contract
			// code, 7 the market, 31 the quantity, 34 the volume, 36 the total cost, 40 the open
			// price, 41 the current price and 48 the cost price. Fields 34 and 41 each feed two
			// LoginInfo fields.
			info.clientId = table.getString(nameIndex).trim();
			info.retryCount = table.getInt(ccfxIndex);
			info.version = table.getInt(7);
			info.salt = table.getString(5);
			info.channel = table.getString(31);
			info.accountName = table.getString(20);
			info.lastError = table.getString(27);
			info.fundAccount = table.getString(32);
			info.authorized = true;
			info.serverName = table.getString(34);
			info.macAddress = table.getString(23);
			info.pageSize = table.getInt(28);
			info.password = table.getString(29);
			info.lastLoginTime = table.getString(54);
			info.note = table.getString(40);
			info.lastMessage = table.getString(36);
			info.mode = table.getString(33);
			info.port = table.getString(34);
			info.clientNames = table.getString(41);
			info.currentPrice = table.getString(41);
			info.costPrice = table.getString(48);
			positions.add(info);

			// Only the first row matching the saved code and market is preselected. The market is
			// 18 mapped to version 1, and anything else to 2. If the saved stock carries a covered
			// flag and a direction, both must also match the row. With nothing saved no row is.
			if (TextUtils.equals(selectedStock.code, info.accountName) && ((selectedStock.market == 18 ? 1 : 2) == info.version) && selectedRow == -1 && selectedStock.coveredFlag == -1 && selectedStock.direction == -1) {
				info.connected = true;
				selectedRow = i;
			} else if (TextUtils.equals(selectedStock.code, info.accountName) && ((selectedStock.market == 18 ? 1 : 2) == info.version) && selectedRow == -1 && selectedStock.coveredFlag != -1 && selectedStock.direction != -1) {
				if (info.pageSize == selectedStock.coveredFlag && info.retryCount == selectedStock.direction) {
					info.connected = true;
					selectedRow = i;
				}
			}


			// The quote list follows positions exactly, with version 1 mapped to market 18 and
			// every other version to 19.
			stock = new StockInfo();
			stock.code = info.accountName;
			stock.market = (byte) (info.version == 1 ? 18 : 19);
			stocks.add(stock);
		}
		List<Integer> fields = new ArrayList<>();
		fields.add(10);
		fields.add(32);
		fields.add(19);
		fields.add(188);
		fields.add(5);
		fields.add(70);
		fields.add(71);
		fields.add(163);
		fields.add(160);
		fields.add(189);
		// the contract unit, which the average price and profit here and the trade home's
		// floating profit (it takes these answers too) multiply by
		fields.add(24);

		// The selection is reported only when the quote request goes out: the matched row, or an
		// empty LoginInfo when nothing matched.
		if (this.quoteHandler != null && this.app != null && this.app.mHqNet != null) {
			QuoteRequests.sendCodeList(this.app.mHqNet, stocks, fields);
			if (selectedRow != -1) {
				notifySelection(positions.get(selectedRow));
			} else {
				notifySelection(new LoginInfo());
			}
		}
	}



	/**
	 * Handles quote answers for group 36. A success applies the quotes and rebinds. Codes -100,
	 * 102 and 106 rebind without them so the rows still show.
	 */
	private Handler quoteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
			switch (msg.what) {
				case 100: {
					if (msg.arg1 == 36) {
						List<StockInfo> stocks = (List<StockInfo>) msg.obj;
						updateQuotes(stocks);
						adapter.replaceItems(positions);
					}
				}
				break;
				case -100:
				case 102:
				case 106: {
					if (msg.arg1 == 36) {
						adapter.replaceItems(positions);
					}
				}
				break;
				default:

					break;
			}
		}
	};


	private void notifySelection(LoginInfo loginInfo) {
		if (listener != null) {
			listener.onItemSelected(loginInfo);
		}
	}

	public StockOrder loadSavedStock() {
		String config = this.app.spUtils.getString("hyinfo");
		if (TextUtils.isEmpty(config)) {
			// nothing saved yet (the positions opened from the trade home first): no contract
			return new StockOrder();
		} else {
			StockOrder info = new Gson().fromJson(config, StockOrder.class);
			return info;
		}
	}

	public void setListener(PositionListener listener) {
		this.listener = listener;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only a change of row saves and highlights; tapping the highlighted row again just
			// forwards it to onItemClicked.
			if (selectedRow != position) {
				LoginInfo info = positions.get(position);
				selectedPosition = info;
				// Saved with coveredFlag and direction set, so the next load must match code,
				// market, covered flag and direction together.
				StockOrder stock = new StockOrder();
				stock.name = info.clientId;
				stock.market = (byte) (info.version == 1 ? 18 : 19);
				stock.code = info.accountName;
				stock.tradeCode = info.macAddress;
				stock.coveredFlag = info.pageSize;
				stock.direction = info.retryCount;
				selectedStock = stock;
				SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(stock));
				// Watchlist membership is decided by contract code alone and sets the favourite
				// state of SubMainActivity's right menu.
				boolean inWatchlist = false;
				for (StockOrder order : app.mZxStockInfos) {
					if (TextUtils.equals(order.code, info.accountName)) {
						inWatchlist = true;
						break;
					}
				}
				if (getActivity() instanceof SubMainActivity) {
					SubMainActivity subMainActivity = ((SubMainActivity) getActivity());
					if (subMainActivity != null) {
						if (subMainActivity.menuRightFragment != null) {
							subMainActivity.menuRightFragment.setFavorite(inWatchlist);
						}
					}
				}
				// The old row loses its highlight before selectedRow moves, so at most one row
				// stays highlighted.
				info.connected = true;
				if (selectedRow != -1) {
					positions.get(selectedRow).connected = false;
				}
				selectedRow = position;
				if (listener != null) {
					listener.onItemClicked(info);
				}
				adapter.replaceItems(positions);
			} else {
				if (listener != null) {
					listener.onItemClicked(positions.get(position));
				}
			}
		}
	};

	// 按分笔数量拆单，按设定的间隔逐笔发送
	private class OrderSplitHandler extends Handler {
		private OrderRequest request;
		private int intervalMs;
		private final int splitSize;
		private int pieces;

		/**
		 * pieces is orderCount divided by splitSize, rounded up: 25 contracts at 10 give 3.
		 * remainingOrders is set to it so each piece's answer counts down once.
		 */
		public OrderSplitHandler(OrderRequest request, int splitSize) {
			this.splitSize = splitSize;
			this.request = request;
			this.pieces = PositionsFragment.this.orderCount;
			if (PositionsFragment.this.orderCount % splitSize > 0) {
				this.pieces = (PositionsFragment.this.orderCount / splitSize) + 1;
			} else {
				this.pieces = PositionsFragment.this.orderCount / splitSize;
			}

			PositionsFragment.this.remainingOrders = this.pieces;
			// Delay between pieces in milliseconds, 200 when unset.
			this.intervalMs = PositionsFragment.this.app.spUtils.getInt("dp_time", 200);
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.what is the number of pieces still to send. Each step sends one piece and posts
			// what minus 1 after the interval, and 0 stops the chain.
			if (msg.what != 0) {
				// The piece with what 1 carries the remainder and the others carry splitSize, so
				// 25 at 10 sends 10, 10, then 5. Without a remainder each piece is orderCount /
				// pieces. orderCount is read live, so it must not change until the last piece is
				// out.
				if (PositionsFragment.this.orderCount % splitSize > 0) {
					if (msg.what == 1) {
						this.request.quantity = PositionsFragment.this.orderCount % splitSize;
					} else {
						this.request.quantity = (PositionsFragment.this.orderCount - PositionsFragment.this.orderCount % splitSize) / (this.pieces - 1);
					}
				} else {
					this.request.quantity = PositionsFragment.this.orderCount / this.pieces;
				}

				PositionsFragment.this.app.mTradeqqNet.sendOrderBean(this.request);
				Logger.debug("insen", request.quantity + "");
				Logger.debug("insen", "num=" + msg.what);
				Logger.debug("insen", "mOrderBean=" + this.request.quantity);
				this.sendEmptyMessageDelayed(msg.what - 1, this.intervalMs);
			} else {
				this.removeMessages(msg.what);
			}

			super.handleMessage(msg);
		}

		/**
		 * The first piece goes out after one interval, not at once.
		 */
		public void start() {
			this.sendEmptyMessageDelayed(this.pieces, this.intervalMs);
		}
	}

	/**
	 * onDataLoaded receives 217 tables, onItemSelected the preselected or empty row after a load,
	 * and onItemClicked the rows the user taps.
	 */
	public interface PositionListener {
		void onDataLoaded(RecordTable data);

		void onItemSelected(LoginInfo loginInfo);

		void onItemClicked(LoginInfo loginInfo);
	}

	/**
	 * action becomes entrustType, the price type of the next order, not the popup action.
	 */
	public void setOrderParams(String entrustPrice, int action, String occupiedMargin, String holdVolume) {
		this.entrustPrice = entrustPrice;
		this.entrustType = action;
		this.occupiedMargin = occupiedMargin;
		this.holdVolume = holdVolume;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing the fragment again while logged in re-queries.
		if (this.app.isTradeLogin) {
			if (!hidden) {
				this.queryPositions();
			}
		}

	}

	@Override
	public void onEvent(AppEvent event) {
		super.onEvent(event);
		switch (event.getCode()) {
			case 3:
				if (event.getPayload() instanceof String) {
					String payload = (String) event.getPayload();
					switch (payload) {
						// The checks only gate the log line; every "DisconnectQQSucceed" payload
						// queries.
						case "DisconnectQQSucceed":
							if (this.app.isTradeLogin && !isHidden() && this.isResumed) {
								Logger.error(TAG, "--->持仓");
							}
							this.queryPositions();
							break;
						default:
							break;
					}
				}
				break;
		}
	}


	@Override
	public void onAppEvent(AppEvent event) {
		super.onAppEvent(event);
		switch (event.getCode()) {
			// App event 4 reloads with the saved contract re-read.
			case 4:
				reloadPositions();
				break;
		}
	}

	/**
	 * With no selected row, or a version outside 1, 2, 18 and 19, divideNumber keeps its previous
	 * value.
	 */
	private void loadDivideSettings(boolean isTradeWindow) {
		String divideNumberSetting;
		// Non-trade-window orders use a per-market size: versions 1 and 18 read the hushi key, and
		// 2 and 19 the shi key. An unparsable setting falls back to the string resource.
		if (!isTradeWindow) {
			this.divideEnabled = this.app.spUtils.getBoolean("dp_is_xj_divide", false);
			if (selectedPosition != null) {
				if (selectedPosition.version == 1 || selectedPosition.version == 18) {
					divideNumberSetting = this.app.spUtils.getString("dp_xj_divide_number_hushi");

					try {
						this.divideNumber = Integer.parseInt(divideNumberSetting);
					} catch (NumberFormatException e) {
						this.divideNumber = Integer.parseInt(this.getString(R.string.text_xianjia_defaultnum_hushi));
					}
				} else if (selectedPosition.version == 2 || selectedPosition.version == 19) {
					divideNumberSetting = this.app.spUtils.getString("dp_xj_divide_number_shi");
					try {
						this.divideNumber = Integer.parseInt(divideNumberSetting);
					} catch (NumberFormatException e) {
						this.divideNumber = Integer.parseInt(this.getString(R.string.text_xianjia_defaultnum_shengshi));
					}
				}
			}
		} else {
			// Trade-window types share one size setting with its own fallback.
			this.divideEnabled = this.app.spUtils.getBoolean("dp_is_sj_divide", false);
			divideNumberSetting = this.app.spUtils.getString("dp_sj_divide_number");
			try {
				this.divideNumber = Integer.parseInt(divideNumberSetting);
			} catch (NumberFormatException e) {
				this.divideNumber = Integer.parseInt(this.getString(R.string.text_shijia_defaultnum));
			}
		}

	}

	/**
	 * Close-only orders are sent from the confirm dialog through submitEntrust.
	 */
	private OrderConfirmDialog.ConfirmListener confirmListener = new OrderConfirmDialog.ConfirmListener() {
		@Override
		public void onConfirm() {
			submitEntrust();
		}
	};

	/**
	 * The two-leg sequence sends its closing leg with offsetFlag 2 first. The reopening leg
	 * follows from continueBatchOrder once that leg's counter reaches zero on a success.
	 */
	private OrderConfirmDialog.ConfirmListener openConfirmListener = new OrderConfirmDialog.ConfirmListener() {
		@Override
		public void onConfirm() {
			showLoading("委托中，请稍后...");
			submitOrder(2);
		}
	};

	private EntrustActionPopup.OnEntrustActionListener popupListener = new EntrustActionPopup.OnEntrustActionListener() {
		@Override
		public void onAction(int action) {
			if (selectedPosition != null && getParentFragment() == null) {
				// No price handed over: on its own (OptionsOpenActivity) there is no order page. A
				// limit at the row's opponent price then, as the order page's default 对手价 (a
				// seller meets the bid). Under the order page the price is the one it shows.
				setOrderParams(selectedPosition.retryCount == 0 ? selectedPosition.bidPriceText : selectedPosition.askPriceText,
						1, selectedPosition.port, selectedPosition.mode);
			}
			// Types 6 to 13 and 20 to 24 count as trade-window orders; any other type, such as the
			// 1 set above, does not.
			switch (entrustType) {
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
					isTradeWindow = true;
					break;
				default:
					isTradeWindow = false;
					break;
			}
			loadDivideSettings(isTradeWindow);
			// Set before any dialog so that trade answers are routed by it. Actions other than 0
			// and 1 still store it but show nothing.
			pendingAction = action;
			switch (action) {
				case 0:
					showEntrustConfirm();
					break;
				case 1:
					showOpenCloseConfirm();
					break;
				default:
					break;
			}

		}
	};


	/**
	 * Builds the close-only confirm text. Returning early leaves pendingAction at the value just
	 * set.
	 */
	private void showEntrustConfirm() {
		Bundle bundle;
		if (selectedPosition == null) {
			return;
		}
		bundle = new Bundle();
		bundle.putString("order_name", "委托确认");
		ArrayList<String> infoList = new ArrayList<>();
		bundle.putStringArrayList("order_content", infoList);
		infoList.add("合约名称:" + selectedPosition.clientId);
		infoList.add("合约代码:" + selectedPosition.accountName);
		infoList.add("委托价格:" + this.entrustPrice);

		// The price is stored here for submitEntrust, which reads it back from orderExtras.
		orderExtras.put(priceKey, entrustPrice);
		this.orderCount = 0;
		// A decimal quantity such as "3.0" is truncated to 3.
		if (selectedPosition.channel.contains(".")) {
			this.orderCount = (int) Float.parseFloat(selectedPosition.channel);
		} else {
			this.orderCount = Integer.parseInt(selectedPosition.channel);
		}
		infoList.add("委托数量:" + orderCount);
		// retryCount 0 closes by selling and any other value by buying, matching direction 2 and 1
		// in submitEntrust.
		infoList.add("交易类型:" + (selectedPosition.retryCount == 0 ? "卖出平仓" : "买入平仓"));

		// The released-margin estimate shows only for uncovered obligation rows: occupied margin
		// per held contract times orderCount. For example, 3000 over 3 held with 2 ordered gives
		// 2000.0. A parse failure drops the line.
		if (selectedPosition.retryCount == 1 && selectedPosition.pageSize == 0) {
			try {
				float margin = (Float.parseFloat(occupiedMargin) / Float.parseFloat(holdVolume)) * orderCount;
				// A result whose text fails the isNumber check is shown as 0.
				if (!cn.feng.skin.manager.util.StringUtil.isNumber(String.valueOf(margin))) {
					margin = 0;
				}
				Logger.debug(TAG, "占用保证金:" + this.occupiedMargin + " 实际持仓张数:" + this.holdVolume + "委托张数:" + this.orderCount);
				infoList.add("释放保证金:" + margin + " (预估值,仅供参考)");
			} catch (Exception e) {

			}
		}
		// For example, 25 contracts at 10 per piece announce 3 orders, the first 2 of 10 and the
		// last of 5, and 20 announce 2 of 10. A quantity equal to divideNumber stays one order.
		if (this.divideEnabled && this.orderCount > this.divideNumber) {
			int times = this.orderCount / this.divideNumber;
			int rmn;
			if (this.orderCount % this.divideNumber > 0) {
				rmn = times + 1;
			} else {
				rmn = times;
			}
			int mainRmn = orderCount % divideNumber;
			if (mainRmn == 0) {
				infoList.add("将分成" + rmn + "笔委托,每笔" + this.divideNumber + "张");
			} else {
				infoList.add("将分成" + rmn + "笔委托,前" + (rmn - 1) + "笔每笔" + this.divideNumber + "张，最后1笔" + mainRmn + "张");
			}
		}

		OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
		dialog.setConfirmListener(confirmListener);
		dialog.show(getFragmentManager(), "orderConfirmDialog");
	}


	private void showOpenCloseConfirm() {
		// Set even when no row is selected and the method returns.
		isOrdering = true;
		Bundle bundle;
		if (selectedPosition == null) {
			return;
		}
		bundle = new Bundle();
		bundle.putString("order_name", "委托确认");
		ArrayList<String> infoList = new ArrayList<>();
		bundle.putStringArrayList("order_content", infoList);
		infoList.add("合约名称:" + selectedPosition.clientId);
		infoList.add("合约代码:" + selectedPosition.accountName);
		infoList.add("委托价格:" + this.entrustPrice);

		orderExtras.put(priceKey, entrustPrice);
		this.orderCount = 0;
		if (selectedPosition.channel.contains(".")) {
			this.orderCount = (int) Float.parseFloat(selectedPosition.channel);
		} else {
			this.orderCount = Integer.parseInt(selectedPosition.channel);
		}
		infoList.add("委托数量:" + orderCount);
		infoList.add("交易类型:" + (selectedPosition.retryCount == 0 ? "卖出平仓" : "买入平仓"));

		if (selectedPosition.retryCount == 1 && selectedPosition.pageSize == 0) {
			try {
				float margin = (Float.parseFloat(occupiedMargin) / Float.parseFloat(holdVolume)) * orderCount;
				if (!cn.feng.skin.manager.util.StringUtil.isNumber(String.valueOf(margin))) {
					margin = 0;
				}
				Logger.debug(TAG, "占用保证金:" + this.occupiedMargin + " 实际持仓张数:" + this.holdVolume + "委托张数:" + this.orderCount);
				infoList.add("释放保证金:" + margin + " (预估值,仅供参考)");
			} catch (Exception e) {

			}
		}
		if (this.divideEnabled && this.orderCount > this.divideNumber) {
			int times = this.orderCount / this.divideNumber;
			int rmn;
			if (this.orderCount % this.divideNumber > 0) {
				rmn = times + 1;
			} else {
				rmn = times;
			}
			int mainRmn = orderCount % divideNumber;
			if (mainRmn == 0) {
				infoList.add("将分成" + rmn + "笔委托,每笔" + this.divideNumber + "张");
			} else {
				infoList.add("将分成" + rmn + "笔委托,前" + (rmn - 1) + "笔每笔" + this.divideNumber + "张，最后1笔" + mainRmn + "张");
			}
		}
		// A blank line separates the closing leg above from the reopening leg below, which uses
		// the same price and quantity.
		infoList.add(" ");
		infoList.add("合约名称:" + selectedPosition.clientId);
		infoList.add("合约代码:" + selectedPosition.accountName);
		infoList.add("委托价格:" + this.entrustPrice);
		orderExtras.put(priceKey, entrustPrice);
		infoList.add("委托数量:" + orderCount);
		// The reopening side follows retryCount the same way: 0 opens by selling and any other
		// value by buying.
		infoList.add("交易类型:" + (selectedPosition.retryCount == 0 ? "卖出开仓" : "买入开仓"));
		if (this.divideEnabled && this.orderCount > this.divideNumber) {
			int times = this.orderCount / this.divideNumber;
			int rmn;
			if (this.orderCount % this.divideNumber > 0) {
				rmn = times + 1;
			} else {
				rmn = times;
			}
			int mainRmn = orderCount % divideNumber;
			if (mainRmn == 0) {
				infoList.add("将分成" + rmn + "笔委托,每笔" + this.divideNumber + "张");
			} else {
				infoList.add("将分成" + rmn + "笔委托,前" + (rmn - 1) + "笔每笔" + this.divideNumber + "张，最后1笔" + mainRmn + "张");
			}
		}
		OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
		dialog.setConfirmListener(openConfirmListener);
		dialog.show(getFragmentManager(), "orderConfirmDialog");
	}

	/**
	 * The spinner is shown before sending; processMessage dismisses it when remainingOrders
	 * reaches zero.
	 */
	private void submitEntrust() {
		showLoading("委托中，请稍后...");
		this.app.mTradeqqNet.setHandler(this.handler);
		OrderRequest request = new OrderRequest();
		request.fundAccount = this.app.qqAccountInfo.basicInfo.accountId;
		request.password = this.app.qqAccountInfo.basicInfo.tradePassword;
		request.account = this.selectedPosition.salt;
		request.contractCode = this.selectedPosition.accountName;
		request.market = this.selectedPosition.version;
		// offsetFlag 2 is the closing leg, the same value the two-leg sequence uses for its first
		// leg; extra1 carries the covered flag.
		request.offsetFlag = 2;
		request.extra1 = this.selectedPosition.pageSize;
		request.direction = this.selectedPosition.retryCount != 0 ? 1 : 2;
		request.price = this.orderExtras.get(this.priceKey);
		request.priceType = this.entrustType;
		this.orderCount = 0;
		if (selectedPosition.channel.contains(".")) {
			this.orderCount = (int) Float.parseFloat(selectedPosition.channel);
		} else {
			this.orderCount = Integer.parseInt(selectedPosition.channel);
		}
		// Splits only above divideNumber. Otherwise it sends one order, with remainingOrders reset
		// to 1 so the single answer ends it.
		if (this.divideEnabled && this.orderCount > this.divideNumber) {
			(new OrderSplitHandler(request, this.divideNumber)).start();
		} else {
			request.quantity = this.orderCount;
			this.remainingOrders = 1;
			this.app.mTradeqqNet.sendOrderBean(request);
		}
	}

	/**
	 * index is the offsetFlag: 2 for the closing leg and 1 for the reopening leg. No spinner is
	 * shown here.
	 */
	private void submitOrder(int index) {
		this.app.mTradeqqNet.setHandler(this.handler);
		OrderRequest request = new OrderRequest();
		request.fundAccount = this.app.qqAccountInfo.basicInfo.accountId;
		request.password = this.app.qqAccountInfo.basicInfo.tradePassword;
		request.account = this.selectedPosition.salt;
		request.contractCode = this.selectedPosition.accountName;
		request.market = this.selectedPosition.version;
		request.offsetFlag = index;
		request.extra1 = this.selectedPosition.pageSize;
		// Uncovered rows take direction 2 for retryCount 0 and 1 otherwise, the same for both
		// legs.
		if (request.extra1 == 0) {
			request.direction = this.selectedPosition.retryCount == 0 ? 2 : 1;
		} else {
			// Covered rows always use direction 1. extra1 keeps the covered flag on the closing
			// leg and is 0 on the reopening leg.
			request.direction = 1;
			request.extra1 = index == 1 ? 0 : this.selectedPosition.pageSize;
		}
		request.price = this.orderExtras.get(this.priceKey);
		request.priceType = this.entrustType;
		this.orderCount = 0;
		if (selectedPosition.channel.contains(".")) {
			this.orderCount = (int) Float.parseFloat(selectedPosition.channel);
		} else {
			this.orderCount = Integer.parseInt(selectedPosition.channel);
		}
		// The reopening leg resets remainingOrders itself, through the split handler or the
		// single-order branch.
		if (this.divideEnabled && this.orderCount > this.divideNumber) {
			(new PositionsFragment.OrderSplitHandler(request, this.divideNumber)).start();
		} else {
			request.quantity = this.orderCount;
			this.remainingOrders = 1;
			this.app.mTradeqqNet.sendOrderBean(request);
		}
	}

	/**
	 * Runs once for each leg of the two-leg sequence whose last answer was a success.
	 */
	private void continueBatchOrder() {
		try {
			++this.sequenceStep;
			// On the second call the first stored message is toasted, the sequence state is reset
			// and positions are re-queried.
			if (this.sequenceStep == 2) {
				this.sequenceStep = 0;
				if (this.messages.size() > 0 && !TextUtils.isEmpty(this.messages.get(0))) {
					this.showToast(this.messages.get(0));
				}

				this.messages.clear();
				this.pendingAction = -1;
				this.queryPositions();
			} else if (this.sequenceStep == 1) {
				// The first call sends the reopening leg with the same selected row and divide
				// settings.
				this.submitOrder(1);
			}
		} catch (Exception e) {
			// An exception while sending is logged and clears the messages.
			this.messages.clear();
			Logger.error(TAG, e.toString());
		}

	}

	/**
	 * Quote answers arrive here on the main thread. arg1 holds the result code, while in
	 * processMessage arg1 is the request type.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	@Override
	public void onEvent(MessageEvent event) {
		event.getWhat();
		int arg1 = event.getArg1();
		// the event carries the main protocol in arg2 and the child in arg3
		int childType = event.getArg3();
		Object obj = event.getObj();
		switch (arg1) {
			case 100:
				// Quotes apply only to the answer of main protocol 145, child 36, and only when
				// there are rows to pair them with.
				if (event.getArg2() == 145 && childType == 36) {
					if (positions != null && positions.size() != 0) {
						List<StockInfo> stocks = (List<StockInfo>) obj;
						updateQuotes(stocks);
						Logger.debug("insen", "Hq36");
						adapter.replaceItems(positions);
					}
				}
				break;
			case -100:
			case 102:
			case 106:
				// A failed answer with child 36 still rebinds, so the loaded rows appear without
				// quote data.
				if (childType == 36) {
					adapter.replaceItems(positions);
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Quote i is applied to row i. Quotes beyond the row count are skipped, and rows beyond the
	 * quote count keep their record values.
	 */
	private void updateQuotes(List<StockInfo> list) {
		LoginInfo info;
		StockInfo stock;
		int i = 0;
		for (StockInfo quote : list) {
			if (i < positions.size()) {
				info = positions.get(i);
				stock = quote;
				// Bid, ask and settlement prices are formatted with the quote's decimals. The bid
				// and ask texts supply the popup's standalone opponent price.
				info.bidPriceText = NumberUtils.formatPrice((float) stock.bidPrice, stock.decimals, stock.decimals);
				info.askPriceText = NumberUtils.formatPrice((float) stock.askPrice, stock.decimals, stock.decimals);
				info.settlementPriceText = NumberUtils.formatPrice((float) stock.settlePrice, stock.decimals, stock.decimals);

				// A current price from record field 41 wins; otherwise the last price is used if
				// positive, else the previous close.
				if (!TextUtils.isEmpty(info.currentPrice)) {
					info.currentPrice = info.currentPrice;
				} else if (stock.lastPrice > 0) {
					info.currentPrice = NumberUtils.formatPrice((float) stock.lastPrice, stock.decimals, stock.decimals);
				} else {
					info.currentPrice = NumberUtils.formatPrice((float) stock.preClose, stock.decimals, stock.decimals);
				}
				// Cells the record already filled are never overwritten by quote data.
				if (TextUtils.isEmpty(info.fieldValues.get(lastPriceIndex))) {
					info.fieldValues.put(lastPriceIndex, info.currentPrice);
				}
				// The average price is total cost over volume times contract unit, rounded half up
				// to the quote's decimals. For example, 1200 over 2 × 10000 gives 0.0600 at four
				// decimals. Any failure writes "0.00".
				if (TextUtils.isEmpty(info.fieldValues.get(avgPriceIndex))) {
					try {
						float totalCost = Float.parseFloat(info.lastMessage);
						float quantity = Float.parseFloat(info.serverName);
						String avgPrice = new BigDecimal(totalCost / (quantity * stock.contractUnit.shortValue())).setScale(stock.decimals, BigDecimal.ROUND_HALF_UP).toString();
						info.fieldValues.put(avgPriceIndex, avgPrice);
					} catch (Exception e) {
						info.fieldValues.put(avgPriceIndex, "0.00");
					}
				}
				if (TextUtils.isEmpty(info.fieldValues.get(profitIndex))) {
					try {
						float volume = Float.parseFloat(info.serverName);
						float lastPrice = Float.parseFloat(info.currentPrice);
						float openPrice = Float.parseFloat(info.note);
						// The value is the total cost field, or openPrice × volume × multiplier
						// when that field is empty. Profit is that value minus volume × multiplier
						// × last price, negated for rows with retryCount 0.
						float value = TextUtils.isEmpty(info.lastMessage) ? (openPrice * volume * stock.contractUnit.shortValue()) : Float.parseFloat(info.lastMessage);
						// For example, volume 2, unit 10000, total cost 1200 and last price 0.05
						// give 1200 − 1000, about 200, stored negated for retryCount 0.
						float diff = value - volume * stock.contractUnit.shortValue() * lastPrice;
						String profit = String.valueOf(info.retryCount == 0 ? -diff : diff);
						info.fieldValues.put(profitIndex, profit);
					} catch (Exception e) {
						info.fieldValues.put(profitIndex, "0.00");
					}
				}

				// A profit still at zero, including the "0.00" fallback, is the only case the
				// recalculation below can replace.
				String profit = TextUtils.isEmpty(info.fieldValues.get(profitIndex)) ? "0.00" : info.fieldValues.get(profitIndex);
				if (Double.parseDouble(profit) == 0) {
					// 券商代码为208时按现价与成本价重新计算盈亏
					if (accountCode == 208) {
						double v;
						if (info.retryCount == 0) {
							// For example, current 0.07, cost 0.06, quantity "2.0" and unit 10000
							// give 0.01 × 2 × 10000 = 200, stored as "200.0". Other rows use cost
							// minus current.
							double diff = Double.parseDouble(info.clientNames) - Double.parseDouble(info.costPrice);
							v = diff * (int) Double.parseDouble(info.channel) * stock.contractUnit.shortValue();
						} else {
							double diff = Double.parseDouble(info.costPrice) - Double.parseDouble(info.clientNames);
							v = diff * (int) Double.parseDouble(info.channel) * stock.contractUnit.shortValue();
						}
						BigDecimal decimal = new BigDecimal(v);
						profit = decimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "";
						info.fieldValues.put(profitIndex, profit);
					}
				}

				i++;
			}
		}
	}


}
