/*
 * Shows a two-tab screen whose fragments receive a market code and a list of strategy items
 * (CdItem) for that market. refreshMarket is the central path. It writes the market label, passes
 * marketCode to both fragments, rebuilds the item list with buildContracts and hands it on through
 * updateContracts. It runs from initFragments, initLogic, onResume and each market choice in the
 * bottom popup. Item lists can also arrive as a CdList through onEvent, which repacks the event
 * into a Message for processMessage. fragments, checkedIndex, marketCode and contracts are the
 * state these callbacks share.
 */
package com.sellalia.options.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.CdList;
import com.sellalia.common.bean.CdItem;
import com.sellalia.options.fragment.CombinationFragment;
import com.sellalia.options.fragment.SeparateFragment;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 组合保证金
 */
public class GroupDepositActivity extends BaseActivity implements View.OnClickListener, PopupWindow.OnDismissListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Compared against CdList.count in processMessage, and only a list whose count equals this
     * value replaces the items. The field is public, static and not final, so any code can change
     * the value that is matched.
     */
    public static int TARGET_TYPE = 0x69;
    private static final String TAG = "GroupDepositActivity";
    /**
     * Created anew by each showMarketPopup call that finds no popup showing, and kept so the
     * market and cancel clicks in onClick can dismiss it.
     */
    private PopupWindow marketPopUp;
    private RadioGroup tabGroup;
    /**
     * Index 0 holds the CombinationFragment and index 1 the SeparateFragment, matching the indexes
     * onCheckedChanged derives from rbtn_1 and rbtn_2. It stays null until initFragments runs.
     */
    private List<BaseFragment> fragments;
    /**
     * Index of the fragment currently shown, or -1 before any tab has been selected, in which case
     * onCheckedChanged has nothing to hide.
     */
    private int checkedIndex = -1;
    private TextView backView;
    private TextView titleView;
    private TextView marketView;
    /**
     * Starts at 0x12, so the first refreshMarket shows the label getMarketName gives for 0x12 and
     * builds the seven-item list of that case.
     */
    private int marketCode = 0x12;
    /**
     * Holds the last non-null list passed to updateContracts. After the first call it is the
     * caller's list object itself, not a copy.
     */
    private List<CdItem> contracts = new ArrayList<>();

    @Override
    protected void initData(Bundle bundle) {
        // The layout has to be set here so the findViewById calls in initView can find tv_back,
        // rg_tab, tv_title and tv_market.
        setContentView(R.layout.ql_activity_group_deposit);
    }

    @Override
    protected void initLayout() {

    }

    /**
     * Fills the view fields that initLogic, initListeners and refreshMarket dereference, so it has
     * to run before any of them.
     */
    @Override
    protected void initView() {
        backView = findViewById(R.id.tv_back);
        tabGroup = findViewById(R.id.rg_tab);
        titleView = findViewById(R.id.tv_title);
        marketView = findViewById(R.id.tv_market);
        titleView.setText("组合保证金");
    }

    /**
     * Builds a fresh list on every call, so choosing a market or returning to the screen replaces
     * whatever list processMessage last delivered.
     */
    public void refreshMarket() {
        marketView.setText(getMarketName(marketCode));
        // Before initFragments has filled the list, only the label and contracts are refreshed.
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof CombinationFragment) {
                    ((CombinationFragment) fragment).setFilterType(marketCode);
                }
                if (fragment instanceof SeparateFragment) {
                    ((SeparateFragment) fragment).setPositionType(marketCode);
                }
            }
        }
        // For a code that matches no case of buildContracts the list is empty but not null, so
        // updateContracts still passes it on and the fragments receive no items.
        List<CdItem> results = buildContracts(marketCode);
        updateContracts(results);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies marketCode and the locally built list each time the activity comes to the
        // foreground, in addition to the calls made on creation.
        refreshMarket();
    }

    @Override
    protected void initLogic() {
        // initFragments already calls refreshMarket once, and the call below repeats it after the
        // first tab is checked.
        initFragments();
        // Checking the first radio button reaches onCheckedChanged through the group's
        // checked-change listener, which adds and shows fragments.get(0).
        View tabView = tabGroup.getChildAt(0);
        if (tabView instanceof RadioButton) {
            ((RadioButton) tabView).setChecked(true);
        }
        refreshMarket();
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        // Taps on the market label open the bottom popup through onClick.
        marketView.setOnClickListener(this);
        tabGroup.setOnCheckedChangeListener(this);
        this.findViewById(R.id.tv_back).setOnClickListener(this);
    }

    /**
     * Accepts only what 100 with arg1 115 that carries a CdList. Every message is logged first,
     * and anything else falls through the switches without effect.
     */
    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 115: {
                        if (msg.obj instanceof CdList) {
                            CdList contractList = (CdList) msg.obj;
                            if (contractList != null) {
                                // A list whose count differs from TARGET_TYPE is dropped, so the
                                // items already held stay in place.
                                if (contractList.count == TARGET_TYPE) {
                                    List<CdItem> results = contractList.items;
                                    updateContracts(results);
                                }
                            }
                        }
                    }
                    break;
                }
                break;
        }
    }

    /**
     * Taps while the popup is visible do nothing. Otherwise a new popup is inflated, shown at the
     * bottom of the screen and given its click handlers, and the window is dimmed.
     */
    private void showMarketPopup(View v) {
        if (marketPopUp != null && marketPopUp.isShowing()) {
            return;
        }
        // Inflated without a parent, so the popup takes its size from the width and height passed
        // to the PopupWindow below: full width, content height.
        View popupView = LayoutInflater.from(this).inflate(R.layout.view_marketpopupwindow, null);
        int h = ViewGroup.LayoutParams.WRAP_CONTENT;
        int w = ViewGroup.LayoutParams.MATCH_PARENT;
        marketPopUp = new PopupWindow(popupView, w, h);
        // The background, together with focusable and outside-touchable, lets a tap outside close
        // the popup, and that close also reaches onDismiss.
        marketPopUp.setBackgroundDrawable(new BitmapDrawable());
        marketPopUp.setFocusable(true);
        marketPopUp.setOutsideTouchable(true);
        marketPopUp.setAnimationStyle(R.style.PopupWindow);
        marketPopUp.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        // onDismiss restores full window alpha, so every way of closing the popup undoes the
        // dimming applied two lines below.
        marketPopUp.setOnDismissListener(this);
        bindPopupViews(popupView);
        setWindowAlpha(0.5f);
    }

    /**
     * Sends clicks on the Shanghai, Shenzhen and cancel views of the popup to onClick, where their
     * ids select the branch.
     */
    private void bindPopupViews(View popupView) {
        TextView marketShanghai = (TextView) popupView.findViewById(R.id.tv_market_shanghai);
        TextView marketShenZhen = (TextView) popupView.findViewById(R.id.tv_market_shegnzheng);
        TextView tvCancel = (TextView) popupView.findViewById(R.id.tv_cancel);
        marketShanghai.setOnClickListener(this);
        marketShenZhen.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    /**
     * Changes the activity window's alpha through its layout parameters. The change applies only
     * once the parameters are passed back to setAttributes, so that call must stay last.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.alpha = alpha;
        this.getWindow().addFlags(2); //FLAG_DIM_BEHIND 让窗口之后的内容变暗
        this.getWindow().setAttributes(lp);
    }

    @Override
    public void onDismiss() {
        // Called whenever the popup closes, by any path, and returns the window alpha to 1.
        setWindowAlpha(1f);
    }

    /**
     * A null list is ignored and the previous items stay. Otherwise the old list is cleared, the
     * field is pointed at the new one, and each fragment gets it through setDepositTypes or
     * updateTypes. Before initFragments the list is only stored.
     */
    private void updateContracts(List<CdItem> results) {
        if (results == null) {
            return;
        }
        contracts.clear();
        contracts = results;
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof CombinationFragment) {
                    ((CombinationFragment) fragment).setDepositTypes(results);
                }
                if (fragment instanceof SeparateFragment) {
                    ((SeparateFragment) fragment).updateTypes(results);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        int index = -1;
        if (id == R.id.rbtn_1) {
            index = 0;
        } else if (id == R.id.rbtn_2) {
            index = 1;
        }
        if (checkedIndex == index) {
            return;
        }
        // The hide, add and show steps go into one transaction so the switch is committed
        // together.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (checkedIndex != -1) {
            ft.hide(fragments.get(checkedIndex));
        }
        // Fragments are added to fl_content only the first time they are chosen and are afterwards
        // only hidden and shown, so each keeps its views across tab switches.
        if (!fragments.get(index).isAdded()) {
            ft.add(R.id.fl_content, fragments.get(index));
        }
        ft.show(fragments.get(index)).commit();
        checkedIndex = index;
    }

    /**
     * Creates both fragments new and replaces the list on each call. The order of the two add
     * calls fixes the index each tab maps to.
     */
    private void initFragments() {
        fragments = new ArrayList<>();
        CombinationFragment mCombinationFragment = new CombinationFragment();
        SeparateFragment mSeparateFragment = new SeparateFragment();
        fragments.add(mCombinationFragment);
        fragments.add(mSeparateFragment);
        // Calling refreshMarket here hands the new fragments the current market and contracts
        // before any tab is shown.
        refreshMarket();
    }

    @Override
    public void onClick(View view) {
        // Popup views share this handler with the activity's own views, and the two are told apart
        // only by id.
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_market:
                showMarketPopup(view);
                break;
            case R.id.tv_market_shanghai:
                // 0x12 is the Shanghai code; refreshMarket sets the same label again from
                // getMarketName.
                marketCode = 0x12;
                marketView.setText("上证");
                refreshMarket();
                if (marketPopUp != null) {
                    marketPopUp.dismiss();
                }
                break;
            // Same as the Shanghai branch with 0x13. Dismissing the popup then triggers onDismiss,
            // which restores the window alpha.
            case R.id.tv_market_shegnzheng:
                marketCode = 0x13;
                marketView.setText("深证");
                refreshMarket();
                if (marketPopUp != null) {
                    marketPopUp.dismiss();
                }
                break;
            // Cancel only closes the popup and leaves marketCode and the items unchanged. It then
            // falls into default, which just breaks.
            case R.id.tv_cancel:
                if (marketPopUp != null) {
                    marketPopUp.dismiss();
                }
            default:
                break;
        }
    }

    /**
     * Runs on the main thread, so processMessage can touch views and fragments. Only events with
     * arg2 16 and arg3 115 pass, and the event's arg1 becomes msg.what. Example: arg1 100, arg2
     * 16, arg3 115 yields what 100 and arg1 115, which processMessage accepts. With arg1 101 the
     * message is built, but processMessage ignores it.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent messageEvent) {
        messageEvent.getWhat();
        int arg1 = messageEvent.getArg1();
        int arg3 = messageEvent.getArg3();
        int arg2 = messageEvent.getArg2();
        if (arg2 != 16 || arg3 != 115) {
            return;
        }
        // The Message is handed straight to processMessage here rather than sent through a
        // Handler, so it is handled at once on this thread.
        Message msg = new Message();
        msg.arg1 = arg3;
        msg.arg2 = arg2;
        msg.obj = messageEvent.getObj();
        msg.what = arg1;
        processMessage(msg);
    }

    // Strategies offered for the market: 1 / 0x12 Shanghai, 2 / 0x13 Shenzhen.
    private List<CdItem> buildContracts(int code) {
        // Every call builds new CdItem objects, so no item is shared between calls. Codes 1 or
        // 0x12 yield seven items, 2 or 0x13 yield eight, and any other code yields an empty list.
        List<CdItem> items = new ArrayList<>();
        CdItem item1 = new CdItem();
        CdItem item2 = new CdItem();
        CdItem item3 = new CdItem();
        CdItem item4 = new CdItem();
        CdItem item5 = new CdItem();
        CdItem item6 = new CdItem();
        CdItem item7 = new CdItem();
        CdItem item8 = new CdItem();
        // Both market cases fill the same fields with the same values except marketId and
        // marketName, and the second case adds an eighth item.
        switch (code) {
            case 1:
            case 0x12:
                // The first four items are two-leg spreads with side code "0" on the first leg and
                // "1" on the second. Both legs share one option type and quantity 1, and
                // legRelationCode is "2". They differ in option type and in which leg has strike
                // rank 2.
                item1.marketId = 1;
                item1.marketName = "上海";
                item1.strategyCode = "CNSJC";
                item1.strategyName = "认购牛市价差";
                item1.firstRuleCode = "S";
                item1.firstRuleName = "相同";
                item1.secondRuleCode = "S";
                item1.secondRuleName = "相同";
                item1.thirdRuleCode = "S";
                item1.thirdRuleName = "相同";
                item1.legCount = 2;
                item1.firstLegSideCode = "0";
                item1.firstLegSideName = "权利方";
                item1.firstLegOptionType = "C";
                item1.firstLegOptionTypeName = "认购";
                item1.firstLegStrikeRank = 2;
                item1.firstLegQuantity = 1;
                item1.secondLegSideCode = "1";
                item1.secondLegSideName = "义务方";
                item1.secondLegOptionType = "C";
                item1.secondLegOptionTypeName = "认购";
                item1.secondLegStrikeRank = 1;
                item1.secondLegQuantity = 1;
                item1.legRelationCode = "2";
                items.add(item1);

                item2.marketId = 1;
                item2.marketName = "上海";
                item2.strategyCode = "CXSJC";
                item2.strategyName = "认购熊市价差";
                item2.firstRuleCode = "S";
                item2.firstRuleName = "相同";
                item2.secondRuleCode = "S";
                item2.secondRuleName = "相同";
                item2.thirdRuleCode = "S";
                item2.thirdRuleName = "相同";
                item2.legCount = 2;
                item2.firstLegSideCode = "0";
                item2.firstLegSideName = "权利方";
                item2.firstLegOptionType = "C";
                item2.firstLegOptionTypeName = "认购";
                item2.firstLegStrikeRank = 1;
                item2.firstLegQuantity = 1;
                item2.secondLegSideCode = "1";
                item2.secondLegSideName = "义务方";
                item2.secondLegOptionType = "C";
                item2.secondLegOptionTypeName = "认购";
                item2.secondLegStrikeRank = 2;
                item2.secondLegQuantity = 1;
                item2.legRelationCode = "2";
                items.add(item2);


                item3.marketId = 1;
                item3.marketName = "上海";
                item3.strategyCode = "PNSJC";
                item3.strategyName = "认沽牛市价差";
                item3.firstRuleCode = "S";
                item3.firstRuleName = "相同";
                item3.secondRuleCode = "S";
                item3.secondRuleName = "相同";
                item3.thirdRuleCode = "S";
                item3.thirdRuleName = "相同";
                item3.legCount = 2;
                item3.firstLegSideCode = "0";
                item3.firstLegSideName = "权利方";
                item3.firstLegOptionType = "P";
                item3.firstLegOptionTypeName = "认沽";
                item3.firstLegStrikeRank = 2;
                item3.firstLegQuantity = 1;
                item3.secondLegSideCode = "1";
                item3.secondLegSideName = "义务方";
                item3.secondLegOptionType = "P";
                item3.secondLegOptionTypeName = "认沽";
                item3.secondLegStrikeRank = 1;
                item3.secondLegQuantity = 1;
                item3.legRelationCode = "2";
                items.add(item3);

                item4.marketId = 1;
                item4.marketName = "上海";
                item4.strategyCode = "PXSJC";
                item4.strategyName = "认沽熊市价差";
                item4.firstRuleCode = "S";
                item4.firstRuleName = "相同";
                item4.secondRuleCode = "S";
                item4.secondRuleName = "相同";
                item4.thirdRuleCode = "S";
                item4.thirdRuleName = "相同";
                item4.legCount = 2;
                item4.firstLegSideCode = "0";
                item4.firstLegSideName = "权利方";
                item4.firstLegOptionType = "P";
                item4.firstLegOptionTypeName = "认沽";
                item4.firstLegStrikeRank = 1;
                item4.firstLegQuantity = 1;
                item4.secondLegSideCode = "1";
                item4.secondLegSideName = "义务方";
                item4.secondLegOptionType = "P";
                item4.secondLegOptionTypeName = "认沽";
                item4.secondLegStrikeRank = 2;
                item4.secondLegQuantity = 1;
                item4.legRelationCode = "2";
                items.add(item4);

                // Items 5 and 6 put both legs on side code "1", with a C first leg, a P second leg
                // and legRelationCode "0". Item 5 uses strike rank 1 on both legs, while item 6
                // gives the second leg rank 2.
                item5.marketId = 1;
                item5.marketName = "上海";
                item5.strategyCode = "KS";
                item5.strategyName = "跨式空头";
                item5.firstRuleCode = "S";
                item5.firstRuleName = "相同";
                item5.secondRuleCode = "S";
                item5.secondRuleName = "相同";
                item5.thirdRuleCode = "S";
                item5.thirdRuleName = "相同";
                item5.legCount = 2;
                item5.firstLegSideCode = "1";
                item5.firstLegSideName = "义务方";
                item5.firstLegOptionType = "C";
                item5.firstLegOptionTypeName = "认购";
                item5.firstLegStrikeRank = 1;
                item5.firstLegQuantity = 1;
                item5.secondLegSideCode = "1";
                item5.secondLegSideName = "义务方";
                item5.secondLegOptionType = "P";
                item5.secondLegOptionTypeName = "认沽";
                item5.secondLegStrikeRank = 1;
                item5.secondLegQuantity = 1;
                item5.legRelationCode = "0";
                items.add(item5);


                item6.marketId = 1;
                item6.marketName = "上海";
                item6.strategyCode = "KKS";
                item6.strategyName = "宽跨式空头";
                item6.firstRuleCode = "S";
                item6.firstRuleName = "相同";
                item6.secondRuleCode = "S";
                item6.secondRuleName = "相同";
                item6.thirdRuleCode = "S";
                item6.thirdRuleName = "相同";
                item6.legCount = 2;
                item6.firstLegSideCode = "1";
                item6.firstLegSideName = "义务方";
                item6.firstLegOptionType = "C";
                item6.firstLegOptionTypeName = "认购";
                item6.firstLegStrikeRank = 1;
                item6.firstLegQuantity = 1;
                item6.secondLegSideCode = "1";
                item6.secondLegSideName = "义务方";
                item6.secondLegOptionType = "P";
                item6.secondLegOptionTypeName = "认沽";
                item6.secondLegStrikeRank = 2;
                item6.secondLegQuantity = 1;
                item6.legRelationCode = "0";
                items.add(item6);

                // Item 7 has a single leg: legCount is 1 and only first-leg fields are set, so its
                // second-leg fields and legRelationCode keep whatever a new CdItem starts with.
                item7.marketId = 1;
                item7.marketName = "上海";
                item7.strategyCode = "ZBD";
                item7.strategyName = "普通转备兑";
                item7.firstRuleCode = "S";
                item7.firstRuleName = "相同";
                item7.secondRuleCode = "S";
                item7.secondRuleName = "相同";
                item7.thirdRuleCode = "S";
                item7.thirdRuleName = "相同";
                item7.legCount = 1;
                item7.firstLegSideCode = "1";
                item7.firstLegSideName = "义务方";
                item7.firstLegOptionType = "C";
                item7.firstLegOptionTypeName = "认购";
                item7.firstLegStrikeRank = 1;
                item7.firstLegQuantity = 1;
                items.add(item7);
                break;
            // Builds the same seven items with marketId 2 and marketName "深证", then adds an eighth
            // single-leg item.
            case 0x02:
            case 0x13:
                item1.marketId = 2;
                item1.marketName = "深证";
                item1.strategyCode = "CNSJC";
                item1.strategyName = "认购牛市价差";
                item1.firstRuleCode = "S";
                item1.firstRuleName = "相同";
                item1.secondRuleCode = "S";
                item1.secondRuleName = "相同";
                item1.thirdRuleCode = "S";
                item1.thirdRuleName = "相同";
                item1.legCount = 2;
                item1.firstLegSideCode = "0";
                item1.firstLegSideName = "权利方";
                item1.firstLegOptionType = "C";
                item1.firstLegOptionTypeName = "认购";
                item1.firstLegStrikeRank = 2;
                item1.firstLegQuantity = 1;
                item1.secondLegSideCode = "1";
                item1.secondLegSideName = "义务方";
                item1.secondLegOptionType = "C";
                item1.secondLegOptionTypeName = "认购";
                item1.secondLegStrikeRank = 1;
                item1.secondLegQuantity = 1;
                item1.legRelationCode = "2";
                items.add(item1);

                item2.marketId = 2;
                item2.marketName = "深证";
                item2.strategyCode = "CXSJC";
                item2.strategyName = "认购熊市价差";
                item2.firstRuleCode = "S";
                item2.firstRuleName = "相同";
                item2.secondRuleCode = "S";
                item2.secondRuleName = "相同";
                item2.thirdRuleCode = "S";
                item2.thirdRuleName = "相同";
                item2.legCount = 2;
                item2.firstLegSideCode = "0";
                item2.firstLegSideName = "权利方";
                item2.firstLegOptionType = "C";
                item2.firstLegOptionTypeName = "认购";
                item2.firstLegStrikeRank = 1;
                item2.firstLegQuantity = 1;
                item2.secondLegSideCode = "1";
                item2.secondLegSideName = "义务方";
                item2.secondLegOptionType = "C";
                item2.secondLegOptionTypeName = "认购";
                item2.secondLegStrikeRank = 2;
                item2.secondLegQuantity = 1;
                item2.legRelationCode = "2";
                items.add(item2);


                item3.marketId = 2;
                item3.marketName = "深证";
                item3.strategyCode = "PNSJC";
                item3.strategyName = "认沽牛市价差";
                item3.firstRuleCode = "S";
                item3.firstRuleName = "相同";
                item3.secondRuleCode = "S";
                item3.secondRuleName = "相同";
                item3.thirdRuleCode = "S";
                item3.thirdRuleName = "相同";
                item3.legCount = 2;
                item3.firstLegSideCode = "0";
                item3.firstLegSideName = "权利方";
                item3.firstLegOptionType = "P";
                item3.firstLegOptionTypeName = "认沽";
                item3.firstLegStrikeRank = 2;
                item3.firstLegQuantity = 1;
                item3.secondLegSideCode = "1";
                item3.secondLegSideName = "义务方";
                item3.secondLegOptionType = "P";
                item3.secondLegOptionTypeName = "认沽";
                item3.secondLegStrikeRank = 1;
                item3.secondLegQuantity = 1;
                item3.legRelationCode = "2";
                items.add(item3);

                item4.marketId = 2;
                item4.marketName = "深证";
                item4.strategyCode = "PXSJC";
                item4.strategyName = "认沽熊市价差";
                item4.firstRuleCode = "S";
                item4.firstRuleName = "相同";
                item4.secondRuleCode = "S";
                item4.secondRuleName = "相同";
                item4.thirdRuleCode = "S";
                item4.thirdRuleName = "相同";
                item4.legCount = 2;
                item4.firstLegSideCode = "0";
                item4.firstLegSideName = "权利方";
                item4.firstLegOptionType = "P";
                item4.firstLegOptionTypeName = "认沽";
                item4.firstLegStrikeRank = 1;
                item4.firstLegQuantity = 1;
                item4.secondLegSideCode = "1";
                item4.secondLegSideName = "义务方";
                item4.secondLegOptionType = "P";
                item4.secondLegOptionTypeName = "认沽";
                item4.secondLegStrikeRank = 2;
                item4.secondLegQuantity = 1;
                item4.legRelationCode = "2";
                items.add(item4);

                item5.marketId = 2;
                item5.marketName = "深证";
                item5.strategyCode = "KS";
                item5.strategyName = "跨式空头";
                item5.firstRuleCode = "S";
                item5.firstRuleName = "相同";
                item5.secondRuleCode = "S";
                item5.secondRuleName = "相同";
                item5.thirdRuleCode = "S";
                item5.thirdRuleName = "相同";
                item5.legCount = 2;
                item5.firstLegSideCode = "1";
                item5.firstLegSideName = "义务方";
                item5.firstLegOptionType = "C";
                item5.firstLegOptionTypeName = "认购";
                item5.firstLegStrikeRank = 1;
                item5.firstLegQuantity = 1;
                item5.secondLegSideCode = "1";
                item5.secondLegSideName = "义务方";
                item5.secondLegOptionType = "P";
                item5.secondLegOptionTypeName = "认沽";
                item5.secondLegStrikeRank = 1;
                item5.secondLegQuantity = 1;
                item5.legRelationCode = "0";
                items.add(item5);


                item6.marketId = 2;
                item6.marketName = "深证";
                item6.strategyCode = "KKS";
                item6.strategyName = "宽跨式空头";
                item6.firstRuleCode = "S";
                item6.firstRuleName = "相同";
                item6.secondRuleCode = "S";
                item6.secondRuleName = "相同";
                item6.thirdRuleCode = "S";
                item6.thirdRuleName = "相同";
                item6.legCount = 2;
                item6.firstLegSideCode = "1";
                item6.firstLegSideName = "义务方";
                item6.firstLegOptionType = "C";
                item6.firstLegOptionTypeName = "认购";
                item6.firstLegStrikeRank = 1;
                item6.firstLegQuantity = 1;
                item6.secondLegSideCode = "1";
                item6.secondLegSideName = "义务方";
                item6.secondLegOptionType = "P";
                item6.secondLegOptionTypeName = "认沽";
                item6.secondLegStrikeRank = 2;
                item6.secondLegQuantity = 1;
                item6.legRelationCode = "0";
                items.add(item6);

                item7.marketId = 2;
                item7.marketName = "深证";
                item7.strategyCode = "ZBD";
                item7.strategyName = "普通转备兑";
                item7.firstRuleCode = "S";
                item7.firstRuleName = "相同";
                item7.secondRuleCode = "S";
                item7.secondRuleName = "相同";
                item7.thirdRuleCode = "S";
                item7.thirdRuleName = "相同";
                item7.legCount = 1;
                item7.firstLegSideCode = "1";
                item7.firstLegSideName = "义务方";
                item7.firstLegOptionType = "C";
                item7.firstLegOptionTypeName = "认购";
                item7.firstLegStrikeRank = 1;
                item7.firstLegQuantity = 1;
                items.add(item7);

                // Only this case adds an eighth entry. Its leg fields match item 7, with a
                // different strategy code and name.
                item8.marketId = 2;
                item8.marketName = "深证";
                item8.strategyCode = "ZXJ";
                item8.strategyName = "备兑转普通";
                item8.firstRuleCode = "S";
                item8.firstRuleName = "相同";
                item8.secondRuleCode = "S";
                item8.secondRuleName = "相同";
                item8.thirdRuleCode = "S";
                item8.thirdRuleName = "相同";
                item8.legCount = 1;
                item8.firstLegSideCode = "1";
                item8.firstLegSideName = "义务方";
                item8.firstLegOptionType = "C";
                item8.firstLegOptionTypeName = "认购";
                item8.firstLegStrikeRank = 1;
                item8.firstLegQuantity = 1;
                items.add(item8);
                break;
        }

        return items;
    }

    /**
     * Returns a label only for 0x12 and 0x13. Every other code, including the 1 and 2 that
     * buildContracts also accepts, gives the empty string, so refreshMarket would show an empty
     * label while still building that code's list.
     */
    public String getMarketName(int code) {
        if (code == 0x12) {
            return "上证";
        } else if (code == 0x13) {
            return "深证";
        } else {
            return "";
        }
    }
}
