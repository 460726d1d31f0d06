/*
 * Lets the user exercise an option: an order is picked from one of the tab fragments, the
 * exercisable count is shown, and an exercise order is submitted after confirmation. initData
 * builds one radio tab per title (two, or one when brokerType is 85), then calls initFragments and
 * initCursor, and checks the first tab so its fragment is added. onOrderSelected sends a holding
 * query and a contract query, and their replies fill the input hint and the price fields in
 * processMessage. The button runs exercise, which can first show a warning on expiry day, then the
 * confirm dialog, then submitExercise. After a success reply, the current tab is asked to query
 * again two seconds later.
 */
package com.sellalia.options.fragment;

import android.content.res.ColorStateList;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.EntrustInfo;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.RangeItem;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.Logger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ExerciseFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "ExerciseFragment";
	private TextView nameView;
	private EditText numberInput;
	private Button confirmButton;
	private RadioGroup tabGroup;
	private String[] tabTitles;
	/**
	 * Index of the tab whose fragment is shown, or -1 until the first tab is checked; it also
	 * indexes tabFragments.
	 */
	private int currentTab = -1;
	private int tabWidth = 0;
	private List<BaseFragment> tabFragments;
	private QueryRow selectedOrder;
	/**
	 * Read from the qsdm entry of the login section. It decides the tab count and the offsetFlag
	 * branch.
	 */
	private int brokerType;
	/**
	 * Set from field 28 of the price reply. buildWarningMessage matches it against menu item
	 * codes, not against selectedOrder.contractCode.
	 */
	private String contractCode;
	/**
	 * Its items carry the prevClose values used by buildWarningMessage, which checks menu for
	 * null.
	 */
	private StockList menu;
	/**
	 * Taken from field 27 of the price reply, or 0 when that field is empty.
	 */
	private double latestPrice;
	/**
	 * Pixels from a tab's left edge to its centred cursor, set in initCursor.
	 */
	private int cursorOffset = 0;
	private int cursorWidthDp = 60;
	private ImageView cursor;

	@Override
	public int getLayoutId() {
		return R.layout.ql_fragment_exercise;
	}

	@Override
	public void initViews() {
		nameView = (TextView) rootView.findViewById(R.id.tv_name);
		numberInput = (EditText) rootView.findViewById(R.id.et_num);
		confirmButton = (Button) rootView.findViewById(R.id.btn_ok);
		confirmButton.setOnClickListener(this);
		tabGroup = (RadioGroup) rootView.findViewById(R.id.rl_tab);

		// Uses the in-memory menu when it has items; otherwise it parses the copy saved as JSON
		// under txbj_menu.
		if(app.mTMenu.items.size()<=0){
			menu = new Gson().fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
		}else {
			menu = app.mTMenu;
		}
	}

	@Override
	public void initData() {
		brokerType = app.getMIniFile().getInt("login", "qsdm", 0);
		ColorStateList main_red_color = cn.feng.skin.manager.loader.SkinManager.getInstance().getColorStateList(R.color.text_main_red_selector);
		// With brokerType 85 only the first title is shown, though initFragments still builds both
		// fragments.
		if (brokerType != 85) {
			tabTitles = new String[] {"持仓", "被指派"};
		} else {
			tabTitles = new String[]{"持仓"};
		}
		for (int i = 0, n = tabTitles.length; i < n; i++) {
			RadioButton radioButton = new RadioButton(context);
			// The button id is its index, so checkedId in TabCheckedListener directly indexes
			// tabFragments and positions the cursor.
			radioButton.setId(i);
			radioButton.setButtonDrawable(android.R.color.transparent);
			radioButton.setGravity(Gravity.CENTER);
			radioButton.setText(tabTitles[i]);
			radioButton.setTextColor(main_red_color);
			radioButton.setTextSize(18F);
			tabGroup.addView(radioButton, screenWidth / n, LinearLayout.LayoutParams.MATCH_PARENT);
		}
		// initCursor must run before the listener is created. TabCheckedListener reads
		// cursorOffset in its field initialiser, and checking the first child below fires that
		// listener at once.
		initFragments();
		initCursor();
		tabGroup.setOnCheckedChangeListener(new TabCheckedListener());
		View firstChild = tabGroup.getChildAt(0);
		if (firstChild instanceof RadioButton) {
			((RadioButton) firstChild).setChecked(true);
		}

	}

	private class TabCheckedListener implements RadioGroup.OnCheckedChangeListener {

		/**
		 * Width of one tab step: twice the offset plus the cursor. Example: on a 1080 px screen
		 * with two tabs and 60 dp = 180 px at density 3, the offset is (540-180)/2 = 180, so the
		 * step is 540 px, one tab width.
		 */
		private int mOneCursorWidth = cursorOffset * 2 + DensityUtils.dp2px(context, cursorWidthDp);

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// On the first check currentTab is -1, so the cursor slides in from one step left of
			// tab 0. setFillAfter keeps it at the end position.
			TranslateAnimation animation = new TranslateAnimation(mOneCursorWidth * currentTab, mOneCursorWidth * checkedId, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(300);
			cursor.startAnimation(animation);
			// Re-checking the current tab only replays the animation. A fragment is added once and
			// afterwards only hidden and shown, so its state survives tab switches.
			if (currentTab != checkedId) {
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				if (currentTab != -1) {
					t.hide(tabFragments.get(currentTab));
				}
				if (!tabFragments.get(checkedId).isAdded()) {
					t.add(R.id.fl_query, tabFragments.get(checkedId));
				}
				t.show(tabFragments.get(checkedId)).commit();
				currentTab = checkedId;
			}
		}
	}

	@Override
	public void processMessage(Message msg) {
		Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
		switch (msg.what) {
			case 100:
				// arg1 tells the replies apart: 2, 252 and 3 are the ids used by
				// queryContractInfo, queryHolding and submitExercise.
				switch (msg.arg1) {
					case 2:
						if (msg.obj instanceof RangeItem) {
							showAvailableFromBean((RangeItem) msg.obj);
						}
						break;
					case 212:
						if (msg.obj instanceof RecordTable) {
							showAvailableFromQuote((RecordTable) msg.obj);
						}
						break;
					case 252:
						if (msg.obj instanceof RecordTable) {
							applyPriceInfo((RecordTable) msg.obj);
						}
						break;

					case 213:
						if (msg.obj instanceof String) {
							String orderResult = (String) msg.obj;
							Toast.makeText(context, "委托成功！委托编号：" + orderResult, Toast.LENGTH_LONG).show();
						}
						// The refresh thread starts even when obj is not a String. It sleeps two
						// seconds, then asks whichever tab is current at that moment to query
						// again.
						new Thread() {
							@Override
							public void run() {
								super.run();
								try {
									Thread.sleep(2000);
									BaseFragment fragment = tabFragments.get(currentTab);
									if (fragment instanceof ExercisePositionFragment) {
										((ExercisePositionFragment) fragment).queryPositions();
									} else if (fragment instanceof ExerciseAssignedFragment) {
										((ExerciseAssignedFragment) fragment).queryAssigned();
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}.start();
						break;
					case 3:
						if (msg.obj instanceof RecordTable2) {
							RecordTable2 orderResult = (RecordTable2) msg.obj;
							String orderId = orderResult.getString(193);
							Toast.makeText(context, "委托成功！委托编号：" + orderId, Toast.LENGTH_LONG).show();
						}
						// Same delayed refresh as the 213 branch, aimed at the tab that is current
						// after the wait.
						new Thread() {
							@Override
							public void run() {
								super.run();
								try {
									Thread.sleep(2000);
									BaseFragment fragment = tabFragments.get(currentTab);
									if (fragment instanceof ExercisePositionFragment) {
										((ExercisePositionFragment) fragment).queryPositions();
									} else if (fragment instanceof ExerciseAssignedFragment) {
										((ExerciseAssignedFragment) fragment).queryAssigned();
									}

								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}.start();
						break;
				}
				break;
		}
	}

	private void initCursor() {

		cursor = (ImageView) rootView.findViewById(R.id.cursor);
		// Uses the same title count as the radio buttons, so the cursor step matches the tab
		// width.
		tabWidth = screenWidth / tabTitles.length;
		// 计算偏移值 px
		cursorOffset = (int) ((tabWidth - DensityUtils.dp2px(context, cursorWidthDp)) / 2f);
		Matrix matrix = new Matrix();
		// Shifts the cursor image right by the offset so it sits centred under the first tab.
		matrix.postTranslate(cursorOffset, 0);
		cursor.setImageMatrix(matrix);
	}


	private void initFragments() {
		tabFragments = new ArrayList<BaseFragment>();
		// The position fragment receives this fragment through newInstance; the assigned fragment
		// is created without it.
		BaseFragment positionFragment = ExercisePositionFragment.newInstance(this);
		BaseFragment assignedFragment = new ExerciseAssignedFragment();
		tabFragments.add(positionFragment);
		tabFragments.add(assignedFragment);
	}

	private void showAvailableFromQuote(RecordTable rt){
		// Field 27 of a 212 reply is shown in the hint as the exercisable count.
		String availableNum = rt.getString(27);
		numberInput.setHint("可行权"+availableNum+"张");
	}

	private void showAvailableFromBean(RangeItem rt){
		// A RangeItem reply shows its end value in the hint as the exercisable count.
		numberInput.setHint("可行权"+rt.end+"张");
	}

	public void onOrderSelected(QueryRow order) {
		// Clears the quantity and shows 0 as the exercisable count until a reply updates the hint.
		// The two queries go out back to back, and the 252 reply later overwrites
		// selectedOrder.price, contractDate and the contractCode field.
		numberInput.setText("");
		selectedOrder = order;
		nameView.setText(order.name);
		queryHolding(order.market, order.contractCode);
		numberInput.setHint("可行权0张");
		queryContractInfo();
	}

	private void queryContractInfo(){
		if (selectedOrder == null) return;
		EntrustInfo info = new EntrustInfo();
		info.fundAccount = app.qqAccountInfo.basicInfo.accountId;
		info.password = app.qqAccountInfo.basicInfo.tradePassword;

		info.holderAccount = selectedOrder.holderAccount;//股东账号
		info.code = selectedOrder.contractCode;// 合约代码
		info.market = selectedOrder.market;
		// Side 39 is the same direction that submitExercise sends. The price is whatever
		// selectedOrder holds at this moment, which may change when the 252 reply arrives.
		info.side = 39;

		info.note = selectedOrder.optionType;// 权限类别
		info.offsetFlag = 0;
		if (brokerType == 78) {
			info.offsetFlag = 0;
		}
		info.reserved = 0;
		info.price = selectedOrder.price;// 行权价格
		app.mTradeqqNet.setHandler(handler);
		app.mTradeqqNet.sendRequest(16, 2, info);
	}

	private void queryHolding(int market, String contractCode) {
		Logger.debug(TAG, market + " hydm:" + contractCode);
		String account = app.qqAccountInfo.basicInfo.accountId;
		app.mTradeqqNet.setHandler(handler);
		app.mTradeqqNet.sendRequest252(account, market, contractCode, null);
	}

	private void applyPriceInfo(RecordTable rt){
		// Moves to the first record before reading; only that record is used.
		rt.seekFirst();
		if(TextUtils.isEmpty(rt.getString(27))){
			// With an empty field, price becomes the text 0.0, and buildWarningMessage's C check
			// then gets 0 from profitPercent and does not warn.
			latestPrice = 0;
		}else{
			latestPrice = Double.parseDouble(rt.getString(27));
		}
		// Overwrites the order's price with the latest price as text, e.g. 3.5 becomes "3.5". The
		// confirm dialog shows this value and submitExercise sends it.
		selectedOrder.price = latestPrice + "";
		// the expiry, on which day buildWarningMessage checks the moneyness
		selectedOrder.contractDate = rt.getString(41);
		contractCode = rt.getString(28);
		Logger.debug(TAG,rt.getString(27));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ok:
				// Empty input and text that is not an integer both stop here with a toast. The
				// catch also covers any exception thrown inside exercise, which then shows the
				// same toast.
				String sNum = numberInput.getText().toString().trim();
				if (TextUtils.isEmpty(sNum)) {
					Toast.makeText(context, "请输入行权数量", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					int num = Integer.parseInt(sNum);
					exercise(num);
				} catch (Exception e) {
					Toast.makeText(context, "请输入正确的行权数量", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	private class ConfirmCallback implements OrderConfirmDialog.ConfirmListener {

		/**
		 * index holds the quantity given to showConfirmDialog and is passed on to submitExercise.
		 */
		private int index;

		private ConfirmCallback(int index) {
			this.index = index;
		}

		@Override
		public void onConfirm() {
			submitExercise(index);
		}
	}

	private void submitExercise(int num) {
		// Returns without sending when no order has been selected.
		if (selectedOrder == null) return;

		app.mTradeqqNet.setHandler(handler);
		OrderRequest orderParam = new OrderRequest();
		orderParam.fundAccount = app.qqAccountInfo.basicInfo.accountId;
		orderParam.password = app.qqAccountInfo.basicInfo.tradePassword;

		orderParam.account = selectedOrder.holderAccount;//股东账号
		orderParam.contractCode = selectedOrder.contractCode;//合约代码
		orderParam.market = selectedOrder.market;
		orderParam.remark = selectedOrder.optionType;

		orderParam.direction = 39;//订单方向
		orderParam.price = selectedOrder.price;//委托价格
		//委托数量
		orderParam.quantity = num;//行权数量

		// The second id, 3, is the arg1 that processMessage matches to show the result and start
		// the delayed refresh.
		app.mTradeqqNet.sendOrderBean(16, 3, orderParam);
	}

	private void showConfirmDialog(int num) {
		// Requires selectedOrder to be set. The quantity shown here is the one sent if the user
		// confirms.
		ArrayList<String> contents = new ArrayList<>();
		Bundle bundle = new Bundle();
		contents.add("资金账号：" + app.qqAccountInfo.basicInfo.accountId);
		contents.add("股东账号：" + selectedOrder.holderAccount);
		contents.add("合约代码：" + selectedOrder.contractCode + "(" + selectedOrder.name + ")");
		contents.add("行权类型：" + selectedOrder.optionType);
		contents.add("行权价格：" + selectedOrder.price);
		contents.add("行权数量：" + num);
		bundle.putStringArrayList("order_content", contents);
		OrderConfirmDialog confirmDialog = OrderConfirmDialog.newInstance(bundle);
		confirmDialog.setConfirmListener(new ConfirmCallback(num));
		confirmDialog.show(getFragmentManager(), "orderConfirmDialog");
	}

	/**
	 * Percent change of a relative to b, rounded half-up to one decimal. Example: a=10.5 and b=10
	 * give 5.0; a=9.87 and b=10 give -1.3. Returns 0 when b is 0 or when a equals b.
	 */
	public double profitPercent(double a, double b) {
		if (b == 0) {
			return 0;
		} else if (a == b) {
			return 0;
		}
		// new BigDecimal takes the exact binary value of the double, which can differ slightly
		// from the printed value until it is rounded below.
		BigDecimal bigDecimal = new BigDecimal((a - b) / b * 100);
		Logger.debug("a=" + a + ",---b=" + b);
		bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);//设置精度，第一个参数设置保留小数，第二个参数设置小数的保留方式
		return bigDecimal.doubleValue();

	}


	/**
	 * Returns the warning only when contractDate is today. It compares latestPrice with the
	 * prevClose of the menu item whose code equals contractCode, or with 0 if there is none. For
	 * C, prevClose 2.9 and latestPrice 3.0 give -3.3, so it warns. Other types swap the arguments,
	 * so they warn when latestPrice is below prevClose. With prevClose 0, a C order warns whenever
	 * latestPrice is positive, since the result is -100.
	 */
	private String buildWarningMessage() {
		if (TextUtils.equals(selectedOrder.contractDate,DateUtils.getTodayDate())){
			double stockPrevClose = 0;
			if (menu != null) {
				for (UnderlyingItem info : menu.items) {
					if(TextUtils.equals(info.code,contractCode)){
						stockPrevClose = info.prevClose;
						break;
					}
				}
			}
			if (TextUtils.equals(selectedOrder.optionType,"C")){
				Logger.debug("认购虚实度=="+profitPercent(stockPrevClose,latestPrice));
				if (profitPercent(stockPrevClose,latestPrice)<0){
					return "您行权的是虚值期权,请确认是否要行权!";
				}else {
					return "";
				}

			}else {
				Logger.debug("认沽虚实度=="+profitPercent(latestPrice,stockPrevClose));
				if (profitPercent(latestPrice,stockPrevClose)<0){
					return "您行权的是虚值期权,请确认是否要行权!";
				}else {
					return "";
				}
			}
		}else {
			return "";
		}
	}

	private void exercise(final int num) {
		// An empty warning goes straight to the confirm dialog. Otherwise the warning dialog's OK
		// opens it, and Cancel only dismisses, so nothing is sent.
		String warningMessage = buildWarningMessage();
		if (TextUtils.isEmpty(warningMessage)) {
			showConfirmDialog(num);
		} else {
			final DialogUtils dialog = new DialogUtils(context, "提醒", warningMessage, null, false);
			dialog.show();
			dialog.setonClick(new IClickCallBack() {

				@Override
				public void onClickOk() {
					showConfirmDialog(num);
				}

				@Override
				public void onClickCancel() {
					dialog.dismiss();
				}
			});
		}
	}

}
