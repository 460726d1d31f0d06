/*
 * Shows the user's option combination positions and lets the user split one into its legs.
 * refreshData sends a combination position query (packet 114, filtered by the selected strategy or
 * by none) and a per-contract holdings query (218). Holdings replies fill the holdings list and
 * trigger a quote request whose reply adds prices, strike, multiplier and expiry to each holding.
 * Tapping a combination row finds the holding for each leg and requests a quote per leg; when
 * every expected reply has arrived, calculateLegPrices fills the combination's prices and opens a
 * dialog whose confirmation sends the split order (113). Replies arrive through processMessage,
 * keyed by what, arg1 and arg2.
 */
package com.sellalia.options.fragment;

import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.SeparateListAdapter;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.ComboItem;
import com.sellalia.common.bean.CdItem;
import com.sellalia.common.bean.ContractDetail;
import com.sellalia.common.bean.QueryFlagItem;
import com.sellalia.common.bean.GroupDepositBean;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.common.view.SeparateDialog;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also acts as the scroll listener that keeps the header row and every other registered horizontal
 * scroll view at the same offset.
 */
public class SeparateFragment extends BaseFragment implements LinkageHScrollView.OnScrollViewListener {
	private static final String TAG = "SeparateFragment";

	private LinearLayout groupLayout;
	private TextView nameView;
	private ListView queryList;
	private RelativeLayout bufferLayout;
	/**
	 * Filled by loadColumns from the second configured column on; the list adapter gets the same
	 * list, and onQueryResult reads one value per key into each row.
	 */
	private List<Integer> fieldCodes = new ArrayList<>(); //表头对应key值，数据排序
	private List<LinkageHScrollView> scrollViews = new ArrayList<>();
	private LinkageHScrollView headerScroll;
	/**
	 * Field key of the first configured column; onQueryResult reads it into each row's label.
	 */
	private int columnKey; //首列key值
	private int dividerColor;
	private GridView typeGrid;
	int queryType = 107;
	private TypedListAdapter<CdItem> typeAdapter;
	private SeparateListAdapter queryAdapter;
	/**
	 * Values 1 and 2 are sent as the market directly, 18 maps to 1 and anything else to 2 (see
	 * queryPosition).
	 */
	private int positionType = 18;//查询类型 合约类型
	private List<CdItem> typeList = new ArrayList<>();
	/**
	 * -1 together with a null selectedType means "all strategies", and refreshData then queries
	 * with an empty strategy code.
	 */
	private int selectedTypeIndex = -1;
	private CdItem selectedType = null;

	// 用户持仓合约
	private List<LoginInfo> holdings = new ArrayList<>();
	/**
	 * Built in parallel with holdings (filled just above) from each 218 reply, one entry per
	 * holding, and sent as the code list of the quote request.
	 */
	List<StockInfo> stockList = new ArrayList<>();
	/**
	 * Number of leg quote replies still awaited after a row tap; set to 0 and raised once per leg
	 * that has a code, lowered once per leg quote reply, and the leg prices are computed when it
	 * returns to 0.
	 */
	private int pendingCount = -1; // 用于控制单腿报价异步返回
	ComboItem selectedItem;
	/**
	 * Holdings matched to the tapped row's legs; the leg quote replies write ask, bid and close
	 * prices into these objects.
	 */
	LoginInfo firstLeg;
	LoginInfo secondLeg;

	// 查询结果
	List<ComboItem> queryResults = new ArrayList<>();

	@Override
	public int getLayoutId() {return R.layout.ql_fragment_separate;}

	@Override
	public void initViews() {
		dividerColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_divider);
		nameView = (TextView) rootView.findViewById(R.id.tv_name);
		nameView.setBackgroundColor(dividerColor);
		headerScroll = (LinkageHScrollView) rootView.findViewById(R.id.lhsv);
		addScrollView(headerScroll);
		groupLayout = (LinearLayout) rootView.findViewById(R.id.ll_group);
		queryList = (ListView) rootView.findViewById(R.id.lv_query);
		bufferLayout = (RelativeLayout) rootView.findViewById(R.id.rl_buffer);
		typeGrid = (GridView) rootView.findViewById(R.id.lv_type);
	}

	/**
	 * Results are cleared only once initData has created the adapter; a new query is not sent
	 * here.
	 */
	public void setPositionType(int positionType) {
		this.positionType = positionType;
		if (queryAdapter != null) {
			queryResults.clear();
			queryAdapter.setItems(queryResults);
		}
	}

	/**
	 * Null entries, entries with an empty strategy code and the strategies "ZBD" and "ZXJ" are
	 * kept out of the grid.
	 */
	public void updateTypes(List<CdItem> types) {
		if (typeList == null) {
			types = new ArrayList<CdItem>();
		}
		typeList.clear();
		for (int i = 0; i < types.size(); i++) {
			CdItem type = types.get(i);
			if (type == null) continue;
			if (TextUtils.isEmpty(type.strategyCode)) continue;
			// 排除不适用查询的合约
			if (TextUtils.equals("ZBD", type.strategyCode)
				|| TextUtils.equals("ZXJ", type.strategyCode)) {
				continue;
			}
			typeList.add(type);
		}
		// Only after initData; the selection falls back to "all" because the old index may not
		// exist in the new list.
		if (typeAdapter != null) {
			typeAdapter.replaceItems(typeList);
			selectedTypeIndex = -1;
			selectedType = null;

			if (!isHidden()) {
				// 重新请求持仓数据
				refreshData();
			}
		}
	}


	@Override
	public void initData() {
		// Must run before the adapter is built, since it fills fieldCodes and the header views
		// that the adapter uses.
		loadColumns("opt_组合持仓");
		typeAdapter = new TypedListAdapter<CdItem>(context, R.layout.ql_item_deposit_type) {
			@Override
			protected void bindViewHolder(AdapterViewHolder holder, CdItem item) {
				holder.setText(R.id.tv_type, item.strategyName);
				// The cell at selectedTypeIndex gets the filled background and every other cell
				// the gray one; refreshData calls notifyDataSetChanged so this is redrawn after a
				// selection change.
				holder.findView(R.id.ll_group).setBackgroundDrawable(selectedTypeIndex == holder.getPosition() ?
					getResources().getDrawable(R.drawable.btn_jichuzuhe_item_full) : getResources().getDrawable(R.drawable.btn_gray1_full));
			}
		};
		queryAdapter = new SeparateListAdapter(getActivity(), screenWidth, fieldCodes, this);
		typeGrid.setAdapter(typeAdapter);
		queryList.setAdapter(queryAdapter);

		// Shows any types that updateTypes stored before the adapter existed.
		typeAdapter.replaceItems(typeList);
		typeGrid.setOnItemClickListener(typeClickListener);
		queryAdapter.setOnRowClickListener(new SeparateListAdapter.OnRowClickListener() {
			@Override
			public void onRowClick(ComboItem item) {
				selectedItem = item;
				// Reset on every tap, so quote replies still outstanding for an earlier row are
				// counted against the new one.
				pendingCount = 0;
				firstLeg = null;
				secondLeg = null;

				if (item == null) {
					return;
				}

				// A leg counts as expected when its code is non-empty, even if no holding matches
				// it below.
				if (!TextUtils.isEmpty(item.firstLegCode)) {
					pendingCount++;
					firstLeg = findHolding(item.firstLegCode, item.firstLegSide);

				}
				if (!TextUtils.isEmpty(item.secondLegCode)) {
					pendingCount++;
					secondLeg = findHolding(item.secondLegCode, item.secondLegSide);
				}
				// Quotes are requested only for legs with a matching holding.
				if (firstLeg != null) {
					queryQuote(firstLeg);
				}
				if (secondLeg != null) {
					queryQuote(secondLeg);
				}
			}
		});
	}

	/**
	 * Matches on both code and side; with no break, the last matching holding wins, so two
	 * holdings of the same code and side return the later one.
	 */
	private LoginInfo findHolding(String code, int bs) {
		if (TextUtils.isEmpty(code)) return null;
		if (holdings == null) return null;

		LoginInfo found = null;
		for (LoginInfo info : holdings) {
			if (TextUtils.isEmpty(info.code)) {
				continue;
			}

			if (TextUtils.equals(code, info.code) && bs == info.side) {
				found = info;
			}
		}
		return found;
	}

	/**
	 * Reads config section func: key "cn" gives the column count and keys "c1" to "cN" each give a
	 * comma-separated spec whose field 1 is the title and field 3 holds the field key before its
	 * first ':'. With cn = 3, c1 becomes the fixed name column and c2 and c3 become two header
	 * cells with two entries in fieldCodes.
	 */
	private void loadColumns(String func) {
		iniConfig = app.getTradeCfg();
		int cn = iniConfig.getInt(func, "cn", 0);
		for (int i = 0; i < cn; i++) {
			String cnKey = "c" + (i + 1);
			String clumnStr = iniConfig.getString(func, cnKey, "");
			String columnName = QuoteUtils.getField(clumnStr, 1, ',');
			String columnKeyStr = QuoteUtils.getField(clumnStr, 3, ',');
			int columnKey = QuoteUtils.getIntField(columnKeyStr, 1, ':');
			Logger.debug(TAG, "filedKey:"+ columnKey);
			if (i != 0) {
				TextView columnText = new TextView(context);
				// Each scrollable header cell is a quarter of the screen wide.
				columnText.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 4, ViewGroup.LayoutParams.MATCH_PARENT));
				columnText.setGravity(Gravity.CENTER);
				columnText.setText(columnName);
				columnText.setTextColor(getResources().getColor(R.color.text_gray));
				columnText.setTextSize(14f);
				columnText.setBackgroundColor(dividerColor);
				groupLayout.addView(columnText);
				fieldCodes.add(columnKey);
			} else {
				// The first column is not scrollable; its title goes in the fixed name view and
				// its key is kept for the row label.
				this.columnKey = columnKey;
				nameView.setText(columnName);
			}
		}
	}

	/**
	 * Tapping the already selected type does nothing; otherwise the selection is stored and both
	 * queries are sent again.
	 */
	private  AdapterView.OnItemClickListener typeClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			if (selectedTypeIndex != position) {
				if (typeList != null && typeList.size() > 0) {
					selectedTypeIndex = position;
					selectedType = typeList.get(position);
					refreshData();
				}
			}
		}
	};

	/**
	 * Sends the combination position query (114); type is the strategy code, or "" for all
	 * strategies.
	 */
	private void queryPosition(String type) {
		// 查询组合持仓
		GroupDepositBean requestParam = new GroupDepositBean();
		requestParam.zjzh = app.qqAccountInfo.basicInfo.accountId;
		requestParam.password = app.qqAccountInfo.basicInfo.tradePassword;
		// positionType 1 or 2 is sent as is, 18 is sent as 1 and every other value as 2; for
		// example 19 is sent as 2.
		if (positionType == 1 || positionType == 2) {
			requestParam.market = positionType;
		} else {
			if (positionType == 18) {
				requestParam.market = 1;
			} else {
				requestParam.market = 2;
			}
		}
		requestParam.comboCode = type;
		// The reply comes back to processMessage as arg1 114, arg2 16.
		app.mTradeqqNet.setHandler(handler);
		app.mTradeqqNet.sendPacket114(requestParam);
		Logger.debug(requestParam.toString());
	}

	/**
	 * Builds the split order (113) from a row that calculateLegPrices has prepared; the
	 * confirmation dialog calls it.
	 */
	private void sendOrder(ComboItem item) {
		// 组合拆分委托
		GroupDepositBean requestParam = new GroupDepositBean();
		requestParam.zjzh = app.qqAccountInfo.basicInfo.accountId;
		requestParam.password = app.qqAccountInfo.basicInfo.tradePassword;
		// 市场类型
		requestParam.market = item.market;
		int channel;
		// The row market picks the channel used to look up the branch name: 1 and 2 as is, 18 to
		// 1, 19 to 2, anything else to 1.
		if (item.market == 1 || item.market == 2) {
			channel = requestParam.market;
		} else if (item.market == 18) {
			channel = 1;
		} else if (item.market == 19) {
			channel = 2;
		} else {
			channel = 1;
		}
		requestParam.branch = app.qqAccountInfo.findUniqueName(channel);
		// 组合类型
		requestParam.comboCode = item.strategyCode;
		// 组合数量
		requestParam.wtNum = item.comboAmount;
		// 组合委托方式
		requestParam.type = 46;
		// 首腿代码
		requestParam.legCode1 = item.firstLegCode;
		// 首腿买卖
		requestParam.legDirect1 = item.firstLegSide;
		// 次腿代码
		requestParam.legCode2 = item.secondLegCode;
		// 次腿买卖
		requestParam.legDirect2 = item.secondLegSide;
		requestParam.price = item.comboPrice;
		app.mTradeqqNet.setHandler(handler);
		app.mTradeqqNet.sendPacket113(requestParam);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes only while logged in and visible; onHiddenChanged covers the fragment being
		// shown again.
		if (app.isTradeLogin && !isHidden()) {
			refreshData();
		}
	}

	// 个股持仓查询
	public void queryStockPositions() {
		Logger.debug(TAG, "[146,218] 个股持仓查询");

		// The reply comes back as what 100, arg1 218 with a RecordTable.
		app.mTradeqqNet.setHandler(handler);
		QueryFlagItem flagItem = new QueryFlagItem();
		flagItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
		flagItem.password = app.qqAccountInfo.basicInfo.tradePassword;
		app.mTradeqqNet.sendRequest218(flagItem);
	}

	/**
	 * Replaces holdings and stockList with one entry per reply row, then asks for quotes on all of
	 * them.
	 */
	public void onHoldingsReceived(RecordTable recordTable) {
		holdings.clear();
		stockList.clear();
		int count = recordTable.size();
		for (int i = 0; i < count; i++) {
			// Called for each row before the column reads, which take no row index.
			recordTable.getTailInt(i);
			LoginInfo item = new LoginInfo();
			item.market = recordTable.getInt(7);
			item.channelId = recordTable.getString(5);
			item.entrustPrice = recordTable.getString(22);
			item.code = recordTable.getString(20);
			item.holdAmount = recordTable.getString(27);
			item.validAmount = recordTable.getString(31);
			item.usableAmount = recordTable.getString(32);
			item.netPosition = recordTable.getString(34);
			item.optionType = recordTable.getString(23);
			item.contractName = recordTable.getString(21);
			item.positionKind = recordTable.getInt(28);
			item.coveredFlag = recordTable.getString(29);
			item.remark = recordTable.getString(54);
			item.positionText = recordTable.getString(34);
			item.frozenAmount = recordTable.getString(35);
			item.marginAmount = recordTable.getString(40);
			item.costAmount = recordTable.getString(33);
			item.profitLoss = recordTable.getString(52);
			item.marketValue = recordTable.getString(37);
			item.floatingProfit = recordTable.getString(38);
			item.profitRatio = recordTable.getString(39);
			item.todayOpenAmount = recordTable.getString(36);
			item.side = recordTable.getInt(26);
			item.exerciseDate = recordTable.getString(41);
			item.coveredAmount = recordTable.getString(48);

			holdings.add(item);
			StockInfo info = new StockInfo();
			info.code = item.code;
			// Market 1 is requested as 18 and every other market as 19, the reverse of the mapping
			// used when sending orders.
			info.market = (byte) (item.market == 1 ? 18 : 19);
			stockList.add(info);
		}

		// 发送持仓行情请求
		List<Integer> field = new ArrayList<>();
		// Quote fields to request; the last three are strike price, contract unit and expiry,
		// which the arg1 36 branch of processMessage copies into holdings.
		field.add(10);
		field.add(32);
		field.add(19);
		field.add(188);
		field.add(5);
		field.add(72);
		field.add(73);
		field.add(163);
		field.add(189);
		// 行权价, 合约单位, 到期日
		field.add(23);
		field.add(24);
		field.add(25);
		// The quote reply reaches this fragment either through this handler or through
		// onEvent(MessageEvent), both ending in the arg1 36 branch.
		app.mHqNet.setHandler(handler);
		QuoteRequests.sendCodeList(app.mHqNet, stockList, field);
	}

	/**
	 * Requests a quote for one leg holding (packet 1) with the account credentials and the
	 * holding's channel, code, price and name; the reply is expected as arg1 1, arg2 16.
	 */
	private void queryQuote(LoginInfo holding) {
		ContractDetail detail = new ContractDetail();
		detail.code = app.qqAccountInfo.basicInfo.accountId;
		detail.name = app.qqAccountInfo.basicInfo.tradePassword;
		// Market 1 or 2 is used as is, 18 maps to 1 and 19 to 2; any other market leaves precision
		// unset.
		if (holding.market == 1 || holding.market == 2) {
			detail.precision = holding.market;
		} else {
			if (holding.market == 18) {
				detail.precision = 1;
			} else if (holding.market == 19) {
				detail.precision = 2;
			}
		}
		detail.market = holding.channelId;
		detail.sector = holding.code;
		detail.type = holding.entrustPrice;
		detail.remark = holding.contractName;

		app.mTradeqqNet.sendPacket1(detail);
	}

	@Override
	public void processMessage(Message msg) {
		Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);

		// what 100 carries reply data, told apart by arg1 (request type) and arg2; what 102 only
		// takes down the loading layout.
		switch (msg.what) {
			case 100: {
				// Holdings reply; its handler goes on to send the quote request answered below.
				if (msg.arg1 == 218 && msg.obj instanceof RecordTable) {
					onHoldingsReceived((RecordTable) msg.obj);
				} else if (msg.arg1 == 36) {
					// Quote list reply: every holding whose code matches a quoted code gets its
					// prices formatted to the quote's decimals, plus multiplier, expiry and days
					// to expiry.
					List<StockInfo> list = (List<StockInfo>) msg.obj;
					for (StockInfo info : list) {
						for (int i = 0; i < holdings.size(); i++) {
							LoginInfo item = holdings.get(i);
							if (TextUtils.equals(info.code, item.code)) {
								item.lastPrice = NumberUtils.formatPrice((float) info.lastPrice, info.decimals, info.decimals);
								item.limitUpPrice = NumberUtils.formatPrice((float) info.upLimit, info.decimals, info.decimals);
								item.limitDownPrice = NumberUtils.formatPrice((float) info.downLimit, info.decimals, info.decimals);
								item.marginUnit = NumberUtils.formatPrice((float) info.marginUnit, info.decimals, info.decimals);
								item.strikePrice = NumberUtils.formatPrice((float) info.strikePrice, info.decimals, info.decimals);
								item.multiplier = info.contractUnit.shortValue();
								item.expireDate = String.valueOf(info.expireDate);
								new SimpleDateFormat("yy-MM-dd");
								// Days between the expiry date and today.
								item.remainingDays = DateUtils.daysBetween(String.valueOf(info.expireDate), DateUtils.getTodayDate());
							}
						}

					}
				} else if (msg.arg1 == 1
					&& msg.arg2 == 16 && msg.obj instanceof RecordTable2) {
					// Each leg quote reply counts down, whichever leg it matches.
					pendingCount--;
					RecordTable2 recordTable = (RecordTable2) msg.obj;
					String id = recordTable.getString(736);
					String askPrice = recordTable.getString(183);
					String bidPrice = recordTable.getString(184);
					String closePrice = recordTable.getString(1714);
					// Field 736 identifies the quoted contract; if both legs share that code, both
					// are updated.
					if (firstLeg != null && !TextUtils.isEmpty(firstLeg.code) && TextUtils.equals(firstLeg.code, id)) {
						firstLeg.askPrice = askPrice;
						firstLeg.bidPrice = bidPrice;
						firstLeg.closePrice = closePrice;
					}
					if (secondLeg != null && !TextUtils.isEmpty(secondLeg.code) && TextUtils.equals(secondLeg.code, id)) {
						secondLeg.askPrice = askPrice;
						secondLeg.bidPrice = bidPrice;
						secondLeg.closePrice = closePrice;
					}
					// With two legs this waits for both replies; with one leg it fires on the
					// first.
					if (pendingCount == 0) {
						calculateLegPrices(selectedItem, firstLeg, secondLeg);
					}
				} else if (msg.arg1 == 113 && msg.arg2 == 16) {
					// Split order reply: shows field 193 of the reply as the order number and
					// reloads the data, so the split combination drops out of the list.
					showMessage("委托编号:" + ((RecordTable2) msg.obj).getString(193));
					refreshData();
				} else if (msg.arg1 == 114 && msg.arg2 == 16) {
					// Combination query reply: the list replaces the loading layout even when the
					// reply holds no table.
					bufferLayout.setVisibility(View.GONE);
					queryList.setVisibility(View.VISIBLE);
					if (msg.obj instanceof RecordTable2) {
						onQueryResult((RecordTable2) msg.obj);
					}
				}
			}
			break;
			// Takes down the loading layout without touching the rows.
			case 102:
				bufferLayout.setVisibility(View.GONE);
				queryList.setVisibility(View.VISIBLE);
				break;
		}
	}


	/**
	 * Each registered view reports its scrolls to onScrolled, which moves all the others.
	 */
	public void addScrollView(LinkageHScrollView scrollView) {
		scrollView.setOnScrollViewListener(this);
		scrollViews.add(scrollView);
	}

	@Override
	public void onScrolled(LinkageHScrollView scrollView, int scrollX, int scrollY, int oldX, int oldY) {
		// The view that scrolled is skipped so it does not get its own offset back.
		for (LinkageHScrollView view : scrollViews) {
			if (scrollView != view) {
				view.scrollTo(scrollX, scrollY);
			}
		}
	}

	/**
	 * Rebuilds the rows from the combination query reply and hands the whole list to the adapter.
	 */
	private void onQueryResult(RecordTable2 result) {
		queryResults.clear();
		int count = result.size();
		for (int i = 0; i < count; i++) {
			result.getTailInt(i);
			ComboItem item = new ComboItem();
			// Row numbers start at 1.
			item.index = i + 1;
			item.label = result.getString(columnKey).trim();
			item.comboCode = result.getString(397);
			item.market = result.getInt(22);
			item.strategyCode = result.getString(1767);
			item.strategyName = result.getString(1772).trim();
			// 首腿信息
			item.firstLegSide = result.getInt(1770);
			item.firstLegCode = result.getString(1769);
			item.firstLegFlag = result.getString(1727);
			// 次腿信息
			item.secondLegSide = result.getInt(1700);
			item.secondLegCode = result.getString(1771);
			item.secondLegFlag = result.getString(1732);
			item.comboPrice = result.getString(212);
			item.comboAmount = result.getString(1768);
			// One display value per header column, keyed by the same field keys the adapter was
			// given.
			for (Integer code : fieldCodes) {
				int intValue = code;
				item.values.put(intValue, result.getString(intValue).trim());
			}
			queryResults.add(item);
		}
		queryAdapter.setItems(queryResults);

	}

	/**
	 * Fills unitMargin, totalPrice and legCount for the selected strategy and then shows the split
	 * dialog. Any failed leg check returns early, so no dialog appears. In every strategy, a leg's
	 * average price is costAmount / validAmount to 2 places, for example 1200 / 10 = 120.00, and
	 * it falls back to closePrice when either value is 0. Double.parseDouble throws on null or
	 * non-numeric amounts.
	 */
	private void calculateLegPrices(ComboItem combo, LoginInfo firstLeg, LoginInfo secondLeg) {

		if (combo == null) return;
		// The two CNSJC legs must both be calls and have opposite sides; two legs on the same side
		// leave one slot null and return.
		if (TextUtils.equals("CNSJC", combo.strategyCode)) {
			if (firstLeg == null || secondLeg == null) return;
			if (!TextUtils.equals(firstLeg.optionType, "C") || !TextUtils.equals(secondLeg.optionType, "C")) {
				return;
			}
			LoginInfo bybs = null;
			LoginInfo csbs = null;
			// Side 1 goes to bybs and side 0 to csbs; if both legs have the same side, the second
			// leg overwrites the first.
			if (firstLeg.side == 1) {
				bybs = firstLeg;
			} else if (firstLeg.side == 0) {
				csbs = firstLeg;
			}
			if (secondLeg.side == 1) {
				bybs = secondLeg;
			} else if (secondLeg.side == 0) {
				csbs = secondLeg;
			}
			if (bybs == null || csbs == null) return;

			// 计算价格
			combo.unitMargin = (Double.parseDouble(bybs.validAmount) != 0)
				&& (Double.parseDouble(bybs.costAmount) != 0)
				? NumberUtils.divide(bybs.costAmount, bybs.validAmount, 2) : bybs.closePrice;
			// The total is the row's combination price (comboPrice) times the per-unit value.
			combo.totalPrice = NumberUtils.multiply(String.valueOf(combo.comboPrice), combo.unitMargin, 2);

			combo.legCount = 2;
		} else if (TextUtils.equals("CXSJC", combo.strategyCode)) {
			if (firstLeg == null || secondLeg == null) return;
			if (!TextUtils.equals(firstLeg.optionType, "C") || !TextUtils.equals(secondLeg.optionType, "C")) {
				return;
			}
			LoginInfo bybs = null;
			LoginInfo csbs = null;
			if (firstLeg.side == 1) {
				bybs = firstLeg;
			} else if (firstLeg.side == 0) {
				csbs = firstLeg;
			}
			if (secondLeg.side == 1) {
				bybs = secondLeg;
			} else if (secondLeg.side == 0) {
				csbs = secondLeg;
			}
			if (bybs == null || csbs == null) return;

			// 计算价格
			String chaxj = NumberUtils.subtract(csbs.strikePrice, bybs.strikePrice);
			// Strike difference (side-0 leg minus side-1 leg) times the side-1 leg's multiplier;
			// for example strikes 3.0 and 2.8 with multiplier 10000 give 0.2 × 10000 = 2000.00.
			String query = NumberUtils.multiply(chaxj, String.valueOf(bybs.multiplier), 2);
			// Per-unit value is the side-1 leg's average price minus that amount; with an average
			// of 120.00 it is 120.00 - 2000.00 = -1880.00.
			combo.unitMargin = NumberUtils.subtract((Double.parseDouble(bybs.validAmount) != 0)
				&& (Double.parseDouble(bybs.costAmount) != 0)
				? NumberUtils.divide(bybs.costAmount, bybs.validAmount, 2) : bybs.closePrice, query);
			combo.totalPrice = NumberUtils.multiply(combo.unitMargin, String.valueOf(combo.comboPrice), 2);

			combo.legCount = 2;
		} else if (TextUtils.equals("PNSJC", combo.strategyCode)) {
			// PNSJC uses two puts with opposite sides; the strike difference here is side-1 strike
			// minus side-0 strike.
			if (firstLeg == null || secondLeg == null) return;
			if (!TextUtils.equals(firstLeg.optionType, "P") || !TextUtils.equals(secondLeg.optionType, "P")) {
				return;
			}

			LoginInfo bybs = null;
			LoginInfo csbs = null;
			if (firstLeg.side == 1) {
				bybs = firstLeg;
			} else if (firstLeg.side == 0) {
				csbs = firstLeg;
			}
			if (secondLeg.side == 1) {
				bybs = secondLeg;
			} else if (secondLeg.side == 0) {
				csbs = secondLeg;
			}
			if (bybs == null || csbs == null) return;

			// 计算价格
			String chaxj = NumberUtils.multiply(NumberUtils.subtract(bybs.strikePrice, csbs.strikePrice), String.valueOf(bybs.multiplier), 2);
			combo.unitMargin = NumberUtils.subtract((Double.parseDouble(bybs.validAmount) != 0)
				&& (Double.parseDouble(bybs.costAmount) != 0)
				? NumberUtils.divide(bybs.costAmount, bybs.validAmount, 2) : bybs.closePrice, chaxj);
			combo.totalPrice = NumberUtils.multiply(combo.unitMargin, String.valueOf(combo.comboPrice), 2);

			combo.legCount = 2;
		} else if (TextUtils.equals("PXSJC", combo.strategyCode)) {
			// PXSJC only needs one side-1 leg among two puts; when both are side 1, the first leg
			// is used.
			if (firstLeg == null || secondLeg == null) return;
			if (!TextUtils.equals(firstLeg.optionType, "P") || !TextUtils.equals(secondLeg.optionType, "P")) {
				return;
			}
			LoginInfo bybs = null;
			if (firstLeg.side == 1) {
				bybs = firstLeg;
			} else if (secondLeg.side == 1) {
				bybs = secondLeg;
			}
			if (bybs == null) return;

			// 计算价格
			combo.unitMargin = (Double.parseDouble(bybs.validAmount) != 0)
				&& (Double.parseDouble(bybs.costAmount) != 0)
				? NumberUtils.divide(bybs.costAmount, bybs.validAmount, 2) : bybs.closePrice;
			combo.totalPrice = NumberUtils.multiply(String.valueOf(combo.comboPrice), combo.unitMargin, 2);

			combo.legCount = 2;
		} else if (TextUtils.equals("KS", combo.strategyCode)) {
			if (firstLeg == null || secondLeg == null) return;
			// KS and KKS need both legs on side 1, one call and one put.
			if (firstLeg.side != 1 || secondLeg.side != 1) {
				return;
			}

			LoginInfo bybs = null;
			LoginInfo csbs = null;
			if (TextUtils.equals(firstLeg.optionType, "C")) {
				bybs = firstLeg;
			} else if (TextUtils.equals(firstLeg.optionType, "P")) {
				csbs = firstLeg;
			}
			if (TextUtils.equals(secondLeg.optionType, "C")) {
				bybs = secondLeg;
			} else if (TextUtils.equals(secondLeg.optionType, "P")) {
				csbs = secondLeg;
			}
			if (bybs == null || csbs == null) return;

			// Unlike the spread branches, these averages come from firstLeg and secondLeg directly
			// and fall back to closePrice unless both cost and valid amount are greater than 0.
			double bj = Double.parseDouble(firstLeg.costAmount);
			double qj = Double.parseDouble(firstLeg.validAmount);
			double fqmkj = (qj > 0 && bj > 0 ? bj / qj : Double.valueOf(firstLeg.closePrice));

			double bj1 = Double.parseDouble(secondLeg.costAmount);
			double qj1 = Double.parseDouble(secondLeg.validAmount);
			double fqmkj1 = (qj1 > 0 && bj1 > 0 ? bj1 / qj1 : Double.valueOf(secondLeg.closePrice));
			double kyj;
			// The margin unit comes from the leg with the lower average price, or the smaller of
			// the two when the averages are equal.
			if (fqmkj == fqmkj1) {
				kyj = Double.parseDouble(NumberUtils.min(firstLeg.marginUnit, secondLeg.marginUnit));
			} else {
				kyj = (fqmkj > fqmkj1 ? Double.parseDouble(secondLeg.marginUnit) : Double.parseDouble(firstLeg.marginUnit));
			}

			// 计算价格
			double pl = fqmkj + fqmkj1;
			double sl = Math.max(fqmkj, fqmkj1);
			// pl minus (sl + kyj × multiplier) equals the lower average minus kyj × multiplier;
			// averages 120 and 80, second margin unit 0.3 and multiplier 10 give 200 - (120 + 3) =
			// 77.00.
			combo.unitMargin = (NumberUtils.add(String.valueOf(pl - (sl + kyj * firstLeg.multiplier)), "0", 2));
			combo.totalPrice = (NumberUtils.multiply(combo.unitMargin, String.valueOf(combo.comboPrice), 2));

			combo.legCount = 2;
		} else if (TextUtils.equals("KKS", combo.strategyCode)) {
			// KKS is computed exactly as KS above.
			if (firstLeg == null || secondLeg == null) return;
			if (firstLeg.side != 1 || secondLeg.side != 1) {
				return;
			}

			LoginInfo bybs = null;
			LoginInfo csbs = null;
			if (TextUtils.equals(firstLeg.optionType, "C")) {
				bybs = firstLeg;
			} else if (TextUtils.equals(firstLeg.optionType, "P")) {
				csbs = firstLeg;
			}
			if (TextUtils.equals(secondLeg.optionType, "C")) {
				bybs = secondLeg;
			} else if (TextUtils.equals(secondLeg.optionType, "P")) {
				csbs = secondLeg;
			}
			if (bybs == null || csbs == null) return;

			double bj = Double.parseDouble(firstLeg.costAmount);
			double qj = Double.parseDouble(firstLeg.validAmount);
			double fqmkj = (qj > 0 && bj > 0 ? bj / qj : Double.valueOf(firstLeg.closePrice));

			double bj1 = Double.parseDouble(secondLeg.costAmount);
			double qj1 = Double.parseDouble(secondLeg.validAmount);
			double fqmkj1 = (qj1 > 0 && bj1 > 0 ? bj1 / qj1 : Double.valueOf(secondLeg.closePrice));

			double kyj;
			if (fqmkj == fqmkj1) {
				kyj = Double.parseDouble(NumberUtils.min(firstLeg.marginUnit, secondLeg.marginUnit));
			} else {
				kyj = (fqmkj > fqmkj1 ? Double.parseDouble(secondLeg.marginUnit) : Double.parseDouble(firstLeg.marginUnit));
			}

			// 计算价格
			double pl = fqmkj + fqmkj1;
			double sl = Math.max(fqmkj, fqmkj1);
			combo.unitMargin = (NumberUtils.add(String.valueOf(pl - (sl + kyj * firstLeg.multiplier)), "0", 2));
			combo.totalPrice = (NumberUtils.multiply(combo.unitMargin, String.valueOf(combo.comboPrice), 2));

			combo.legCount = 2;
		} else if (TextUtils.equals("ZBD", combo.strategyCode)) {
			// ZBD uses one leg that must be a side-1 call with positionKind 0.
			if (firstLeg == null) return;
			if (firstLeg.positionKind != 0) return;
			if (firstLeg.side != 1) return;
			if (!TextUtils.equals(firstLeg.optionType, "C")) return;

			// 计算价格
			combo.unitMargin = (Double.parseDouble(firstLeg.validAmount) != 0)
				&& (Double.parseDouble(firstLeg.costAmount) != 0)
				? NumberUtils.divide(firstLeg.costAmount, firstLeg.validAmount, 2) : firstLeg.closePrice;
			combo.totalPrice = NumberUtils.multiply(combo.unitMargin, String.valueOf(combo.comboPrice), 2);

			combo.legCount = 1;
		} else if (TextUtils.equals("ZXJ", combo.strategyCode)) {
			// ZXJ uses one leg that must be a side-1 call with positionKind 1, and its prices are
			// fixed at "0".
			if (firstLeg == null) return;
			if (firstLeg.positionKind != 1) return;
			if (firstLeg.side != 1) return;
			if (!TextUtils.equals(firstLeg.optionType, "C")) return;

			// 计算价格
			combo.unitMargin = "0";
			combo.totalPrice = "0";

			combo.legCount = 1;
		}

		// Reached by every strategy that passes its checks, and by codes no branch matches, whose
		// price fields are left as they were.
		if (combo != null) {
			showSeparateDialog(combo);
		}
	}

	/**
	 * Confirming the dialog sends the split order for the item the dialog hands back.
	 */
	public void showSeparateDialog(ComboItem item) {
		SeparateDialog dialog = SeparateDialog.newInstance(item);
		dialog.setListener(new SeparateDialog.OnSeparateConfirmListener() {

			@Override
			public void onConfirm(ComboItem item) {
				sendOrder(item);
			}
		});
		dialog.show(getFragmentManager(), "SeparateDialog");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Reloads when the fragment becomes visible while logged in.
		if (app.isTradeLogin && !isHidden()) {
			// 重新请求持仓数据
			refreshData();
		}
	}

	/**
	 * Sends both the combination query and the holdings query. A selected type is looked up
	 * through selectedType, so it must be non-null whenever selectedTypeIndex is not -1.
	 */
	private void refreshData() {
		// 全部
		if (selectedTypeIndex == -1 && selectedType == null) {
			// 默认选中全部
			selectedTypeIndex = -1;
			selectedType = null;
			// 重新请求持仓数据
			queryPosition("");
		} else {
			// 重新请求持仓数据
			queryPosition(selectedType.strategyCode);
		}
		// Redraws the type grid so the selected cell's highlight matches selectedTypeIndex.
		typeAdapter.notifyDataSetChanged();
		// Old rows are removed until the 114 reply refills the list.
		queryAdapter.clear();
		queryStockPositions();
	}

	@Override
	public void onEvent(AppEvent event) {
		super.onEvent(event);
		int code = event.getCode();
		switch (code) {
			// Code 3 with the status text "DisconnectQQSucceed" reloads the data, but only while
			// logged in, visible and resumed.
			case 3: {
				Object payload = event.getPayload();
				if (payload instanceof String) {
					String status = (String) payload;
					if (TextUtils.equals("DisconnectQQSucceed", status)) {
						if (app.isTradeLogin && !isHidden() && isResumed) {
							refreshData();
						}
					}
				}
			}
			break;
		}
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(MessageEvent event) {
		event.getWhat();
		int arg1 = event.getArg1();
		int arg2 = event.getArg3();
		int arg3 = event.getArg2();
		// Only events whose getArg2 is 145 and getArg3 is 36 are forwarded, as a message with arg1
		// 36, arg2 145 and what taken from getArg1; processMessage handles it as a quote reply
		// only when that what is 100.
		if (arg3 == 145 && arg2 == 36) {
			Message msg = new Message();
			msg.arg1 = arg2;
			msg.arg2 = arg3;
			msg.obj = event.getObj();
			msg.what = arg1;
			processMessage(msg);
		}
	}
}
