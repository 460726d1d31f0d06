/*
 * Shows the quote for one chosen underlying above a list of strategy buttons, and sends a button
 * tap either to the GP login screen or to QLPolicyTradeActivity. initLogic builds policyRows from
 * the trade ini file's "policy" entries and fills the sorted stockList, then initAdapter binds the
 * rows. onResume sends a board quote request for stockList[selectedIndex], and the reply reaches
 * showQuote through processMessage. Tapping the underlying bar opens QLPolicyTitleActivity, whose
 * returned position replaces selectedIndex before the next onResume requests the quote again. The
 * hasStock flag is shared by row building, padding and button-index mapping, so all three must
 * agree on row positions.
 */
package com.sellalia.policy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.MultiItemTypeSupport;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 期权策略
 */
public class QLPolicySelectActivity extends BaseActivity {

    private static final String TAG = QLPolicySelectActivity.class.getSimpleName();

    private LinearLayout entryLayout;
    private TextView nameText, priceText, changeText, rangeText;
    private ListView policyList;

    /**
     * Position in stockList of the underlying to show, 0 until QLPolicyTitleActivity returns one;
     * that position is valid here only because that screen sorts the same app.mTMenu.items with
     * identical sortStocks code.
     */
    private int selectedIndex = 0;
    /**
     * Sorted copy of app.mTMenu.items, built once in initLogic; selectUnderlying does nothing
     * while it is empty.
     */
    private List<UnderlyingItem> stockList = new ArrayList<>();
    /**
     * Flat adapter data mixing group title rows and two-button content rows; a row's index here is
     * the position bindViewHolder maps back to button indices.
     */
    private ArrayList<PolicyRow> policyRows = new ArrayList<>();
    /**
     * Underlying last chosen in selectUnderlying; passed as "sub_index" to the next screen and null
     * until stockList has an entry.
     */
    private UnderlyingItem select_sub = null;
    /**
     * True only when the main ini file has HaveStock/isHave equal to 1; then the 期现策略 group is
     * left out and every later row moves up by two positions.
     */
    private boolean hasStock = false;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The content view must be set here before initView runs, or its findViewById lookups find
        // no views.
        setContentView(R.layout.ql_activity_policy_select);
    }

    @Override
    protected void initView() {
        TextView mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText("策略选择");
        entryLayout = (LinearLayout) findViewById(R.id.ll_entry);
        nameText = (TextView) findViewById(R.id.tv_name);
        priceText = (TextView) findViewById(R.id.tv_nowPrice);
        changeText = (TextView) findViewById(R.id.tv_zd);
        rangeText = (TextView) findViewById(R.id.tv_fd);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        policyList = (ListView) findViewById(R.id.lv_policy);
    }

    @Override
    protected void initLogic() {
        IniFile mIniFile = app.getTradMIniFile();
        // Count of filedN keys in the "policy" section; the rows below read indices 0 through 13,
        // so fewer than 14 entries makes runeLinkList.get throw, even when hasStock skips indices
        // 0 and 1.
        int runeNum = mIniFile.getInt("policy", "num", 0);
        IniFile myMIniFile = app.getMIniFile();
        // Any value other than 1, including the default 0 when the key is missing, leaves hasStock
        // false.
        int ret = myMIniFile.getInt("HaveStock", "isHave", 0);
        if (ret == 1) {
            hasStock = true;
        }
        List<String> runeLinkList = new ArrayList<>();
        for (int i = 0; i < runeNum; i++) {
            String filedN = mIniFile.getString("policy", "filed" + (i + 1), "");
            // Only comma-separated field 1 of each entry is kept as a button label; list index i
            // comes from key filed(i+1), so filed1 gives index 0.
            runeLinkList.add(QuoteUtils.getField(filedN, 1, ','));
        }
        stockList.clear();
        stockList.addAll(sortStocks(app.mTMenu.items));

        String des_expPolicy = "期现策略";
        String des_speculationPolicy = "投机策略";
        String des_arbitragePolicy = "套利策略";
        String empty = "";

        // Rows are appended in display order; with hasStock false the positions are 0 title, 1
        // content (0,1), 2 title, 3 (2,3), 4 (4,5), 5 title, then 6 to 9 holding (6,7) through
        // (12,13), the table bindViewHolder hard-codes.
        if (!hasStock) {
            policyRows.add(new PolicyRow(true, des_expPolicy, empty, empty));
            policyRows.add(new PolicyRow(false, empty, runeLinkList.get(0), runeLinkList.get(1)));
        }

        // With hasStock true the list starts here, so this title is row 0, its contents rows 1 and
        // 2, the next title row 3 and the last four content rows 4 to 7.
        policyRows.add(new PolicyRow(true, des_speculationPolicy, empty, empty));
        policyRows.add(new PolicyRow(false, empty, runeLinkList.get(2), runeLinkList.get(3)));
        policyRows.add(new PolicyRow(false, empty, runeLinkList.get(4), runeLinkList.get(5)));

        policyRows.add(new PolicyRow(true, des_arbitragePolicy, empty, empty));
        policyRows.add(new PolicyRow(false, empty, runeLinkList.get(6), runeLinkList.get(7)));
        policyRows.add(new PolicyRow(false, empty, runeLinkList.get(8), runeLinkList.get(9)));
        policyRows.add(new PolicyRow(false, empty, runeLinkList.get(10), runeLinkList.get(11)));
        policyRows.add(new PolicyRow(false, empty, runeLinkList.get(12), runeLinkList.get(13)));

        initAdapter();
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initListeners() {
        entryLayout.setOnClickListener(mEntryClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including right after onActivityResult, so a newly
        // chosen underlying gets its name shown and its quote requested.
        selectUnderlying();
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        int what = msg.what;
        int arg1 = msg.arg1;
        // Codes 100 and 101 are handled alike; a message is shown only when arg1 is 10 and obj is
        // a StockInfo, and is ignored otherwise.
        switch (what) {
            case 100:
                if (arg1 == 10 && msg.obj instanceof StockInfo) {
                    showQuote((StockInfo) msg.obj);
                }
                break;
            case 101:
                if (arg1 == 10 && msg.obj instanceof StockInfo) {
                    showQuote((StockInfo) msg.obj);
                }
                break;
        }
    }

    /**
     * 根据数据,构造动态适配列表(Binding)
     */
    private void initAdapter() {

        // The layout ids are matched against holder.layoutId in bindViewHolder; the item view
        // types are the small constants 1 and 2.
        final MultiItemTypeSupport<PolicyRow> typeSupport = new MultiItemTypeSupport<PolicyRow>() {
            @Override
            public int getLayoutId(int position, PolicyRow policyRow) {
                if (policyRow.isTitle) {
                    return R.layout.ql_item_listview_policy_title;
                } else {
                    return R.layout.ql_item_listview_policy_content;
                }
            }

            @Override
            public int getItemViewType(int position, PolicyRow policyRow) {
                if (policyRow.isTitle) {
                    return 1;
                } else {
                    return 2;
                }
            }

            @Override
            public int getTypeCount() {
                // Two row kinds, matching the two values getItemViewType returns.
                return 2;
            }
        };

        TypedListAdapter<PolicyRow> mAdapter = new TypedListAdapter<PolicyRow>(QLPolicySelectActivity.this, policyRows, typeSupport) {
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, PolicyRow policyRow) {

                if (holder.layoutId == R.layout.ql_item_listview_policy_title) {
                    holder.setText(R.id.tv_title, policyRow.title);
                }
                else if (holder.layoutId == R.layout.ql_item_listview_policy_content) {
                    final Button leftBtn = (Button) holder.findView(R.id.btn_red);
                    leftBtn.setText(policyRow.leftText);
                    // The row position drives both the padding and the button indices below, so it
                    // must follow the row order built in initLogic.
                    int row = holder.getPosition();
                    LinearLayout linerLayout = (LinearLayout) holder.findView(R.id.ll_content);
                    int padding_spacing = DensityUtils.dp2px(QLPolicySelectActivity.this.context, 10.0F);
                    // Full bottom padding goes only on the last content row of each group (rows 1,
                    // 4, 9, or 2 and 7 with hasStock); other content rows get no bottom padding.
                    if (!hasStock) {
                        if (row == 1 || row == 4 || row == 9) {
                            linerLayout.setPadding(padding_spacing, padding_spacing, padding_spacing, padding_spacing);
                        } else {
                            linerLayout.setPadding(padding_spacing, padding_spacing, padding_spacing, 0);
                        }
                    } else {
                        if (row == 2 || row == 7) {
                            linerLayout.setPadding(padding_spacing, padding_spacing, padding_spacing, padding_spacing);
                        } else {
                            linerLayout.setPadding(padding_spacing, padding_spacing, padding_spacing, 0);
                        }
                    }

                    final Button rightBtn = (Button) holder.findView(R.id.btn_green);
                    rightBtn.setText(policyRow.rightText);
                    // Defaults 0 and 1 apply to any row not matched below; for example with
                    // hasStock true, row 4 maps to 6 and 7, the same runeLinkList indices whose
                    // labels initLogic put on that row's buttons.
                    int leftNum = 0;
                    int rightNum = 1;
                    if (!hasStock) {
                        if (row == 1) {
                            leftNum = 0;
                            rightNum = 1;
                        } else if (row == 3) {
                            leftNum = 2;
                            rightNum = 3;
                        } else if (row == 4) {
                            leftNum = 4;
                            rightNum = 5;
                        } else if (row == 6) {
                            leftNum = 6;
                            rightNum = 7;
                        } else if (row == 7) {
                            leftNum = 8;
                            rightNum = 9;
                        } else if (row == 8) {
                            leftNum = 10;
                            rightNum = 11;
                        } else if (row == 9) {
                            leftNum = 12;
                            rightNum = 13;
                        }
                    } else {
                        if (row == 1) {
                            leftNum = 2;
                            rightNum = 3;
                        } else if (row == 2) {
                            leftNum = 4;
                            rightNum = 5;
                        } else if (row == 4) {
                            leftNum = 6;
                            rightNum = 7;
                        } else if (row == 5) {
                            leftNum = 8;
                            rightNum = 9;
                        } else if (row == 6) {
                            leftNum = 10;
                            rightNum = 11;
                        } else if (row == 7) {
                            leftNum = 12;
                            rightNum = 13;
                        }
                    }
                    // New listeners are made on each bind, so a reused row view carries the
                    // indices of the row it now shows.
                    leftBtn.setOnClickListener(new OptionClickListener(leftNum));

                    rightBtn.setOnClickListener(new OptionClickListener(rightNum));

                }
            }
        };

        policyList.setAdapter(mAdapter);
    }

    private void selectUnderlying() {
        // With no underlyings nothing is shown or requested, and select_sub stays null.
        if (stockList == null || stockList.size() == 0) {
            return;
        }
        try {

            // A selectedIndex outside stockList throws here and is caught below, leaving the
            // previous name and select_sub in place.
            select_sub = stockList.get(selectedIndex);
            nameText.setText(select_sub.name);
            byte market = select_sub.market;
            String code = select_sub.code;
            // 发送报价请求
            app.mHqNet.setHandler(handler);
            QuoteRequests.sendBoardRequest(app.mHqNet, market, code);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    private void showQuote(StockInfo stockInfo) {
        // lastPrice is formatted against preClose, and each returned value field is used as the
        // text color; change uses the stock's own decimals while changePercent always uses 2
        // decimals with a "%" added.
        PriceData priceData = QuoteUtils.buildPriceItem(context, stockInfo.lastPrice, stockInfo.preClose, stockInfo.decimals, stockInfo.decimals);
        priceText.setText(priceData.text);
        priceText.setTextColor(priceData.value);
        PriceData changeData = QuoteUtils.buildSignedItem(context, stockInfo.change, stockInfo.decimals, stockInfo.decimals, true);
        changeText.setText(changeData.text);
        changeText.setTextColor(changeData.value);
        PriceData changeRateData = QuoteUtils.buildSignedItem(context, stockInfo.changePercent, 2, 2, true);
        rangeText.setText(changeRateData.text + "%");
        rangeText.setTextColor(changeRateData.value);

    }

    /**
     * 进入标的选择页面
     */
    private View.OnClickListener mEntryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mIntent = new Intent(QLPolicySelectActivity.this, QLPolicyTitleActivity.class);
            // Request code 100; the chosen position is read in onActivityResult.
            startActivityForResult(mIntent, 100);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK updates the index; QLPolicyTitleActivity's back view finishes without
        // setting a result, so the previous selection stays.
        if (resultCode == RESULT_OK) {
            // 如果是标的选择界面返回的，则获取被选中的位置
            if (data != null) {
                // The new index takes effect in onResume, which Android calls after
                // onActivityResult.
                selectedIndex = data.getIntExtra("position", 0);
            }
        }
    }

    /**
     * 对标的列表分组排序：flag为5且market为1的、flag为5的其余、market为1的、其余；
     * 有510300时159919排在它之后，否则归入flag为5的其余一组
     */
    private List<UnderlyingItem> sortStocks(List<UnderlyingItem> data) {
        List<UnderlyingItem> result = new ArrayList<>();

        List<UnderlyingItem> list1 = new ArrayList<>(); // flag为5且market为1
        List<UnderlyingItem> list2 = new ArrayList<>(); // market为1
        List<UnderlyingItem> list3 = new ArrayList<>(); // flag为5
        List<UnderlyingItem> list4 = new ArrayList<>(); // 其余

        // etf50 is the flag-5, market-1 item with code "510300", the last one seen if repeated;
        // etf300 receives the set-aside "159919" item after the scan.
        UnderlyingItem etf50 = null;
        UnderlyingItem etf300 = null;

        if (data != null && data.size() > 0) {
            UnderlyingItem tmp;
            // Only the last flag-5, non-market-1 item with code "159919" is kept, outside list3 so
            // it can be placed next to "510300"; any earlier one with that code is dropped from
            // every group.
            UnderlyingItem etf150 = null;
            for (int i = 0, size = data.size(); i < size; i++) {
                tmp = data.get(i);
                // Null entries and entries with an empty name, as tested by
                // TextUtils.isEmpty, are dropped from every group.
                if (tmp != null) {
                    if (TextUtils.isEmpty(tmp.name)) {
                        continue;
                    }
                    if (tmp.flag == 5) {
                        if (tmp.market == 1) {
                            list1.add(tmp);
                            if (tmp.code.equals("510300")) {
                                etf50 = tmp;
                            }
                            continue;
                        } else {
                            if (tmp.code.equals("159919")) {
                                etf150 = tmp;
                            } else {
                                list3.add(tmp);
                            }
                            continue;
                        }
                    }
                    if (tmp.market == 1) {
                        list2.add(tmp);
                    } else {
                        list4.add(tmp);
                    }
                }
            }
            etf300 = etf150;
        }

        // list1 is sorted before the insertion and not again, so "159919" stays right after
        // "510300" in the result.
        Collections.sort(list1);
        int pos = -1;
        // Example: sorted list1 [A, 510300, B] becomes [A, 510300, 159919, B]; without a "510300"
        // entry, "159919" joins list3 and is sorted with it.
        if (etf300 != null) {
            if (etf50 != null) {
                UnderlyingItem temp;
                // Whenever etf50 is set it sits in list1 with a non-empty code, so pos is found;
                // with several "510300" items, pos is the last one in sorted order.
                for (int i = 0; i < list1.size(); i++) {
                    temp = list1.get(i);
                    if (temp == null || TextUtils.isEmpty(temp.code)) {
                        continue;
                    }
                    if (TextUtils.equals("510300", temp.code)) {
                        pos = i;
                    }
                }
                if (pos != -1) {
                    // Adding at the end when pos is the last index is the same as inserting at pos
                    // + 1, so both branches put "159919" directly after "510300".
                    if (pos == list1.size() - 1) {
                        list1.add(etf300);
                    } else {
                        list1.add(pos + 1, etf300);
                    }
                }
            } else {
                list3.add(etf300);
            }
        }
        Collections.sort(list2);
        Collections.sort(list3);
        Collections.sort(list4);

        // Output order is list1, list3, list2, list4, not numeric order; each group uses
        // UnderlyingItem's natural ordering.
        if (list1.size() > 0) {
            result.addAll(list1);
        }
        if (list3.size() > 0) {
            result.addAll(list3);
        }
        if (list2.size() > 0) {
            result.addAll(list2);
        }
        if (list4.size() > 0) {
            result.addAll(list4);
        }
        return result;
    }

    /**
     * Either a group title row (title set, button texts empty) or a content row holding the two
     * button labels; isTitle picks the layout and view type.
     */
    private class PolicyRow {
        private boolean isTitle;
        private String title;
        private String leftText;
        private String rightText;

        public PolicyRow(boolean isTitle, String title, String leftText, String rightText) {
            this.isTitle = isTitle;
            this.title = title;
            this.leftText = leftText;
            this.rightText = rightText;
        }
    }

    /**
     * Button listener holding the runeLinkList index of the tapped label, sent on as
     * "visible_index".
     */
    private class OptionClickListener implements View.OnClickListener {
        private int index = 0;

        public OptionClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("visible_index", index);
            // select_sub is read at click time, so the intent carries the underlying shown now, or
            // null if stockList was empty.
            intent.putExtra("sub_index", select_sub);
            // Indices 0 and 1 occur only on the 期现策略 row, present when hasStock is false, and only
            // they need a GP login.
            if (index == 0 || index == 1) {
                // If the GP account id is non-empty and differs from the qq account's id, the GP
                // session is closed and marked logged out, forcing a new GP login below.
                if (!TextUtils.isEmpty(app.gpAccountInfo.basicInfo.accountId) && !TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
                    app.isGpLogin = false;
                    app.mTradegpNet.closeSession();
                }
            }
            if ((index == 0 || index == 1) && !app.isGpLogin) {
                intent.setClass(QLPolicySelectActivity.this, LoginForGPActivity.class);
                // The login screen gets the same extras, tagged with from_which_page 18.
                intent.putExtra("from_which_page", 18);
                startActivity(intent);
            } else {
                //已经登录成功 直接进入策略交易界面
                intent.setClass(QLPolicySelectActivity.this, QLPolicyTradeActivity.class);
                startActivity(intent);
            }
        }
    }
}
