/*
 * Base for a fragment that shows query rows as a table: a fixed name cell and a horizontally
 * scrolling group of value cells on each row. The header and every row stay at the same horizontal
 * offset. initViews finds the header views and registers the header scroll view. initData then
 * builds the adapter, whose bind step draws each row from rows and columnIds and registers that
 * row's scroll view; scrolling any registered view calls onScrolled, which moves all the others.
 * Subclasses fill rows and columnIds, finish each row in bindItem, may handle taps in onRowClick
 * and can use calcProfit to turn an option position into a profit string.
 */
package com.sellalia.common.base;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.common.view.RiskTipHelper;
import com.sellalia.utils.Logger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseExerciseQueryFragment extends BaseFragment implements LinkageHScrollView.OnScrollViewListener {
    private static final String TAG = "BaseQueryFragment1";

    protected List<QueryRow> rows = new ArrayList<>();
    /**
     * Keys into each row's values, one cell per entry, in display order.
     */
    protected List<Integer> columnIds = new ArrayList<>();
    protected LinearLayout groupLayout;
    /**
     * The header's scroll view plus every row scroll view bound so far; onScrolled moves all of
     * them together.
     */
    protected List<LinkageHScrollView> scrollViews = new ArrayList<>();

    protected TypedListAdapter<QueryRow> adapter;
    protected ListView listView;
    private LinkageHScrollView scrollView;
    protected TextView titleView;
    protected int tagA, tagB, tagC, tagD;

    private int bgColor;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_base_query1;
    }

    @Override
    public void initViews() {
        // Skin divider colour, used as the background of the header name cell and the header cell
        // group.
        bgColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_divider);
        scrollView = (LinkageHScrollView) rootView.findViewById (R.id.lhsv);
        // The header's scroll view joins the linked set, so rows follow it when the user scrolls
        // the header.
        addScrollView (scrollView);
        titleView = (TextView) rootView.findViewById (R.id.tv_name);
        titleView.setBackgroundColor (bgColor);
        groupLayout = (LinearLayout) rootView.findViewById (R.id.ll_group);
        groupLayout.setBackgroundColor (bgColor);
        listView = (ListView) rootView.findViewById (R.id.lv_query);
    }

    @Override
    public void initData() {
        adapter = new TypedListAdapter<QueryRow> (getActivity (), R.layout.ql_item_listview_basequery1, rows) {
            @Override
            public void bindViewHolder(AdapterViewHolder holder, QueryRow row) {

                LinearLayout linearLayout = (LinearLayout) holder.findView (R.id.ll_main);
                TextView title = (TextView) holder.findView (R.id.tv_name);
                title.setText (row.name);

                //按市场显示图标
                if (row.market == 1 || row.market == 18) {
                    Drawable drawable = getResources().getDrawable(R.mipmap.hu);
                    // Bounds start 5 px in from the left and use the drawable's minimum size;
                    // setCompoundDrawables draws nothing unless bounds are set first.
                    drawable.setBounds(5, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    title.setCompoundDrawables(drawable, null, null, null);
                    title.setCompoundDrawablePadding(5);
                } else if (row.market == 2 || row.market == 19) {
                    Drawable drawable = getResources().getDrawable(R.mipmap.sheng);
                    drawable.setBounds(5, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    title.setCompoundDrawables(drawable, null, null, null);
                    title.setCompoundDrawablePadding(5);
                }
                // The row's profit picks the colour: text containing "-" is drawn blue, otherwise red.
                // Highlighted rows use white text on bg_red.
                if (row.profit.contains ("-"))
                    title.setTextColor (row.selected ? 0xFFFFFFFF : Color.parseColor ("#1467ba"));
                else
                    title.setTextColor (row.selected ? 0xFFFFFFFF : Color.parseColor ("#a52424"));

                LinkageHScrollView scrollView = (LinkageHScrollView) holder.findView (R.id.lhsv);
                scrollView.setOverScrollMode (View.OVER_SCROLL_NEVER);
                // Registered once per row view so the row follows the current horizontal offset.
                if (!scrollViews.contains (scrollView))
                    addScrollView (scrollView);

                LinearLayout group = (LinearLayout) holder.findView (R.id.ll_group);
                // Row views are recycled, so the cells from the previous binding are removed
                // before this row's cells are added.
                group.removeAllViews ();

                for (int columnId : columnIds) {
                    TextView textView = new TextView (context);
                    // Each cell is a quarter of the screen width, e.g. 270 px on a 1080 px wide
                    // screen.
                    textView.setLayoutParams (new LinearLayout.LayoutParams (screenWidth / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                    textView.setGravity (Gravity.CENTER);
                    int color = context.getResources ().getColor (R.color.ql_text_main);
                    if (row.profit.contains ("-"))
                        color = row.selected ? 0xFFFFFFFF : Color.parseColor ("#1467ba");
                    else
                        color = row.selected ? 0xFFFFFFFF : Color.parseColor ("#a52424");

                    textView.setTextColor (color);
                    String content = row.values.get (columnId);
                    textView.setText (content);
                    group.addView (textView);
                }
                View btn_show = holder.findView (R.id.rl_show);
                btn_show.setVisibility (View.GONE);
                // A zero colour clears the background, so a recycled view loses the red it had for
                // an earlier selected row.
                title.setBackgroundColor (row.selected ? getActivity ().getResources ().getColor (R.color.bg_red) : 0);
                group.setBackgroundColor (row.selected ? getActivity ().getResources ().getColor (R.color.bg_red) : 0);
                // Both the main row area and the cell group get a listener, so a tap on either
                // part reaches onRowClick with the position read at bind time.
                linearLayout.setOnClickListener (new RowClickListener (holder.getPosition ()));
                group.setOnClickListener (new RowClickListener (holder.getPosition ()));

                // Runs after the base binding, so a subclass can change anything set above.
                bindItem (holder, row);
            }
        };

        listView.setAdapter (adapter);
    }

    public abstract void bindItem(AdapterViewHolder contentHolder, QueryRow row);

    /**
     * Keeps the adapter position captured when the row was bound and forwards each click to
     * onRowClick.
     */
    private class RowClickListener implements View.OnClickListener {
        private int position;

        private RowClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            onRowClick (position);
        }
    }

    /**
     * Empty by default; subclasses override it to act on the tapped row's index.
     */
    protected void onRowClick(int position) {

    }

    /**
     * Adds the view without a duplicate check; the adapter's bind step checks contains before
     * calling this.
     */
    public void addScrollView(LinkageHScrollView scrollView) {
        scrollView.setOnScrollViewListener (this);
        scrollViews.add (scrollView);
    }

    @Override
    public void onScrolled(LinkageHScrollView linkageHScrollView, int l, int t, int oldl, int oldt) {
        for (LinkageHScrollView scrollView : scrollViews) {
            if (linkageHScrollView != scrollView) {
                scrollView.scrollTo (l, t);
            }
        }
    }

    @Override
    public void processMessage(Message msg) {
        // Only a message with arg1 243 that carries a RecordTable shows the risk tip; every other
        // message is ignored here.
        if (msg.arg1 == 243 && msg.obj != null) {
            if (msg.obj instanceof RecordTable) {
                RiskTipHelper.getInstance().showRiskTip(getActivity(), (RecordTable) msg.obj);
            }
        }
    }

    /**
     * 行权盈亏计算公式
     *
     * @param item      权益行信息
     * @param strikePrice 行权价
     * @param underlyingPrice 标的现价
     * @param contractUnit 合约单位
     */
    protected String calcProfit(QueryRow item, float strikePrice, float underlyingPrice, int contractUnit) {
        Logger.info (TAG, "标的现价：" + underlyingPrice + "  成交均价:" + item.avgPrice + " 行权价：" + strikePrice + " 张数:" + item.quantity + " 合约单位:" + contractUnit);
        float unitProfit = 0, totalProfit = 0;
        // positionSide 0 takes the intrinsic value (underlying minus strike for C, strike minus
        // underlying for P, never below 0) minus the absolute average price, and positionSide 1
        // takes the same amount with the opposite sign. Any other optionType or positionSide
        // leaves the unit profit at 0, so the result is "0.00".
        if (TextUtils.equals (item.optionType, "C")) { //认购
            if (item.positionSide == 0) {
                unitProfit = Math.max (underlyingPrice - strikePrice, 0) - Math.abs (item.avgPrice);
            } else if (item.positionSide == 1) {
                unitProfit = -Math.max (underlyingPrice - strikePrice, 0) + Math.abs (item.avgPrice);
            }
        } else if (TextUtils.equals (item.optionType, "P")) {//认沽
            if (item.positionSide == 0) {
                unitProfit = Math.max (strikePrice - underlyingPrice, 0) - Math.abs (item.avgPrice);
            } else if (item.positionSide == 1) {
                unitProfit = -Math.max (strikePrice - underlyingPrice, 0) + Math.abs (item.avgPrice);
            }
        }
        // Example: a C row with positionSide 0, avgPrice 0.25 and quantity "2", strike 2.5,
        // underlying 3.0 and contractUnit 10000 gives 0.5 - 0.25 = 0.25 per unit and 0.25 * 2 *
        // 10000 = 5000, returned as "5000.00". A quantity that is not a number makes parseFloat
        // throw NumberFormatException.
        totalProfit = unitProfit * Float.parseFloat(item.quantity) * contractUnit;
        BigDecimal bigDecimal = new BigDecimal (totalProfit);
        // Rounds to two decimals with halves going away from zero, so 0.125 becomes "0.13".
        bigDecimal = bigDecimal.setScale (2, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.toString ();
    }
}
