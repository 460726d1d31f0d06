/*
 * Binds a list of CombinationLeg entries to list rows, each showing a 1-based index and strategy
 * name, then a top section filled from firstLeg, a middle margin line, and a bottom section filled
 * from secondLeg. getView inflates a row once, caches its views in a RowHolder, sizes its columns
 * from the screen width and registers its horizontal scroll view with the fragment. Every later
 * call rebinds the cached views. Each leg section is coloured as a whole by the sign of the number
 * parsed from its ipAddress text. Taps on a row's index or main layout go to the
 * OnLegClickListener with the leg, its position and the tapped view.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.bean.CombinationLeg;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.view.HScrollViewZHSB;
import com.sellalia.options.fragment.CombinationFragment;
import com.sellalia.utils.ScreenUtils;

import java.util.List;

/**
 * List adapter for combination legs: each row scrolls sideways with the header and has an index and
 * name column, then the top and bottom leg sections with a middle margin line between them.
 */
public class CombinationAdapter extends BaseAdapter {

    /**
     * Used for the inflater, the screen width, and colour lookups in getView.
     */
    Context context;
    /**
     * Held by reference, replaced as a whole by setLegs, and read by position in getView and in
     * the click listeners.
     */
    List<CombinationLeg> legs;
    private LayoutInflater mInflater;
    /**
     * May be null, in which case LegClickListener ignores taps.
     */
    private OnLegClickListener listener;
    /**
     * May be null, in which case row scroll views are not registered anywhere.
     */
    private CombinationFragment fragment;

    public CombinationAdapter(Context context, CombinationFragment fragment, OnLegClickListener listener) {
        this.context = context;
        this.fragment = fragment;
        this.listener = listener;

        mInflater = LayoutInflater.from(context);
    }

    /**
     * Stores the caller's list itself, not a copy, and signals observers that the data is
     * invalidated rather than merely changed.
     */
    public void setLegs(List<CombinationLeg> legs) {
        this.legs = legs;
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows before setLegs is called.
        return legs == null ? 0 : legs.size();
    }

    @Override
    public Object getItem(int i) {
        return legs.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids shift whenever entries are added, removed or
        // reordered.
        return i;
    }

    @Override
    public View getView(int idx, View view, ViewGroup viewGroup) {
        // Only a freshly inflated row does the view lookups, the column sizing and the scroll-view
        // registration. A recycled row takes its holder from the tag, and both paths then reset
        // visibility and rebind all texts, colours and listeners for this position.
        RowHolder holder;
        if (null == view) {
            view = mInflater.inflate(R.layout.lin_content, viewGroup, false);
            holder = new RowHolder();
            holder.mainLayout = (LinearLayout)view.findViewById(R.id.ll_main);
            holder.scrollView = (HScrollViewZHSB)view.findViewById(R.id.hsvc);
            holder.seqView = (TextView)view.findViewById(R.id.tv_xuhao);
            holder.nameView = (TextView)view.findViewById(R.id.tv_celuename);

            holder.topLeftLayout = (LinearLayout)view.findViewById(R.id.ll_top_left);
            holder.topNameView = (TextView)view.findViewById(R.id.top_tv_hymc);
            holder.topTypeView = (TextView)view.findViewById(R.id.top_tv_qqlb);
            holder.topSideView = (TextView)view.findViewById(R.id.top_tv_cclb);
            holder.topAvailView = (TextView)view.findViewById(R.id.top_tv_kysl);
            holder.topPositionView = (TextView)view.findViewById(R.id.top_tv_sjcc);
            holder.topLimitView = (TextView)view.findViewById(R.id.top_tv_zhdjsl);

            holder.bottomLeftLayout = (LinearLayout)view.findViewById(R.id.ll_bottom_left);
            holder.bottomNameView = (TextView)view.findViewById(R.id.bottom_tv_hymc);
            holder.bottomTypeView = (TextView)view.findViewById(R.id.bottom_tv_qqlb);
            holder.bottomSideView = (TextView)view.findViewById(R.id.bottom_tv_cclb);
            holder.bottomAvailView = (TextView)view.findViewById(R.id.bottom_tv_kysl);
            holder.bottomPositionView = (TextView)view.findViewById(R.id.bottom_tv_sjcc);
            holder.bottomLimitView = (TextView)view.findViewById(R.id.bottom_tv_zhdjsl);
            holder.marginView = (TextView)view.findViewById(R.id.tv_sfbzj);

            holder.topRightLayout = (LinearLayout)view.findViewById(R.id.ll_top_right);
            holder.topLastView = (TextView)view.findViewById(R.id.top_tv_zxj);
            holder.topCostView = (TextView)view.findViewById(R.id.top_tv_cbj);
            holder.topPnlView = (TextView)view.findViewById(R.id.top_tv_fdyk);
            holder.topMarginView = (TextView)view.findViewById(R.id.top_tv_ywczybzj);

            holder.bottomRightLayout = (LinearLayout)view.findViewById(R.id.ll_bottom_right);
            holder.bottomLastView = (TextView)view.findViewById(R.id.bottom_tv_zxj);
            holder.bottomCostView = (TextView)view.findViewById(R.id.bottom_tv_cbj);
            holder.bottomPnlView = (TextView)view.findViewById(R.id.bottom_tv_fdyk);
            holder.bottomMarginView = (TextView)view.findViewById(R.id.bottom_tv_ywczybzj);

            // Columns as wide as the header's: the strategy column a third of the screen, each
            // other column two ninths.
            int screenWidth = ScreenUtils.getScreenWidth(context);
            // Worked example: with a 1080 px screen and a 120 px index column, the name column
            // gets 1080 / 3 - 120 = 240 px. Index plus name then fills one third of the screen.
            holder.nameView.getLayoutParams().width = screenWidth / 3 - holder.seqView.getLayoutParams().width;
            // Every child of the four leg sections is widened, including the limit columns that
            // are hidden below. 1080 * 2 / 9 gives 240 px; multiplying before dividing matters,
            // because 2 / 9 alone is 0 in integer arithmetic.
            for (LinearLayout section : new LinearLayout[]{holder.topLeftLayout, holder.topRightLayout, holder.bottomLeftLayout, holder.bottomRightLayout}) {
                for (int i = 0; i < section.getChildCount(); i++) {
                    section.getChildAt(i).getLayoutParams().width = screenWidth * 2 / 9;
                }
            }

            holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if (null != this.fragment) {
                // Runs only when a row is inflated, so each scroll view is added to the fragment
                // once, however often the row is recycled.
                this.fragment.addScrollView(holder.scrollView);
            }

            view.setTag(holder);
        } else {
            holder = (RowHolder)view.getTag();
        }

        // 组合冻结数量列不显示
        holder.topLimitView.setVisibility(View.GONE);
        holder.bottomLimitView.setVisibility(View.GONE);

        // All four sections are made visible again first, because a recycled row may have had a
        // pair hidden by a null leg at its previous position.
        holder.topLeftLayout.setVisibility(View.VISIBLE);
        holder.bottomLeftLayout.setVisibility(View.VISIBLE);
        holder.topRightLayout.setVisibility(View.VISIBLE);
        holder.bottomRightLayout.setVisibility(View.VISIBLE);

        // Assumes setLegs has supplied a list. A null entry skips all text binding, but the click
        // listeners below are still attached.
        CombinationLeg leg = this.legs.get(idx);
        if (leg != null) {

            // 第一部分固定列 - 序号, 策略名称
            holder.seqView.setText(String.valueOf(idx + 1));
            holder.nameView.setText(TextUtils.isEmpty(leg.strategyName) ? "- - -" : leg.strategyName);

            // 第二部分可滑动列（顶部)
            LoginInfo top = leg.firstLeg;
            // A null first leg hides both top sections; the bottom ones stay as set above.
            if (null != top) {
                holder.topNameView.setText(TextUtils.isEmpty(top.clientId) ? "- - -" : top.clientId);

                // Only "C" and "P" map to the two type labels; an empty value shows the
                // placeholder.
                if (TextUtils.isEmpty(top.macAddress)) {
                    holder.topTypeView.setText("- - -");
                } else {
                    if (TextUtils.equals(top.macAddress, "C")) {
                        holder.topTypeView.setText("认购");
                    } else if (TextUtils.equals(top.macAddress, "P")) {
                        holder.topTypeView.setText("认沽");
                    }
                }

                // retryCount 0 and 1 select the two side labels; other values leave the text
                // unchanged.
                if (top.retryCount == 0) {
                    holder.topSideView.setText("权利方");
                } else if (top.retryCount == 1) {
                    holder.topSideView.setText("义务方");
                }

                holder.topAvailView.setText(TextUtils.isEmpty(top.channel) ? "- - -" : top.channel);
                holder.topPositionView.setText(TextUtils.isEmpty(top.port) ? "- - -" : top.port);
                // frozenQty is shown as a plain number with no placeholder, even though this view
                // is hidden above.
                holder.topLimitView.setText(String.valueOf(top.frozenQty));
                holder.topLastView.setText(TextUtils.isEmpty(top.fundAccount) ? "- - -" : top.fundAccount);
                holder.topCostView.setText(TextUtils.isEmpty(top.note) ? "- - -" : top.note);
                holder.topPnlView.setText(TextUtils.isEmpty(top.ipAddress) ? "- - -" : top.ipAddress);
                holder.topMarginView.setText(TextUtils.isEmpty(top.mode) ? "- - -" : top.mode);

                // The value shown in the P&L column is parsed here. Null, empty or non-numeric
                // text throws, and the catch leaves 0. For example "12.5" gives the up colour,
                // "-3" the down colour, and "abc" the main text colour.
                double pnl = 0;
                try {
                    pnl = Double.valueOf(top.ipAddress);
                } catch (Exception ex) {
                    // 非数字时按0处理
                }

                // One colour is chosen per leg and applied to all ten of its text views, including
                // the hidden limit view.
                int color = context.getResources().getColor(R.color.ql_text_main);
                if (pnl > 0) {
                    color = context.getResources().getColor(R.color.ql_price_up);
                } else if (pnl < 0) {
                    color = context.getResources().getColor(R.color.ql_price_down);
                }
                holder.topNameView.setTextColor(color);
                holder.topTypeView.setTextColor(color);
                holder.topSideView.setTextColor(color);
                holder.topAvailView.setTextColor(color);
                holder.topPositionView.setTextColor(color);
                holder.topLimitView.setTextColor(color);
                holder.topLastView.setTextColor(color);
                holder.topCostView.setTextColor(color);
                holder.topPnlView.setTextColor(color);
                holder.topMarginView.setTextColor(color);

            } else {
                holder.topLeftLayout.setVisibility(View.GONE);
                holder.topRightLayout.setVisibility(View.GONE);
            }

            // 中间行，为空时显示无仓位
            holder.marginView.setText(TextUtils.isEmpty(leg.marginText) ? "无仓位" : leg.marginText);

            // 第二部分可滑动列（底部)
            LoginInfo bottom = leg.secondLeg;
            // Mirrors the top section for the second leg: a null leg hides both bottom sections,
            // and otherwise the same placeholders, label mappings and sign-based colouring apply.
            if (null != bottom) {
                holder.bottomNameView.setText(TextUtils.isEmpty(bottom.clientId) ? "- - -" : bottom.clientId);

                if (TextUtils.isEmpty(bottom.macAddress)) {
                    holder.bottomTypeView.setText("- - -");
                } else {
                    if (TextUtils.equals(bottom.macAddress, "C")) {
                        holder.bottomTypeView.setText("认购");
                    } else if (TextUtils.equals(bottom.macAddress, "P")) {
                        holder.bottomTypeView.setText("认沽");
                    }
                }

                if (bottom.retryCount == 0) {
                    holder.bottomSideView.setText("权利方");
                } else if (bottom.retryCount == 1) {
                    holder.bottomSideView.setText("义务方");
                }

                holder.bottomAvailView.setText(TextUtils.isEmpty(bottom.channel) ? "- - -" : bottom.channel);
                holder.bottomPositionView.setText(TextUtils.isEmpty(bottom.port) ? "- - -" : bottom.port);
                holder.bottomLimitView.setText(String.valueOf(bottom.frozenQty));
                holder.bottomLastView.setText(TextUtils.isEmpty(bottom.fundAccount) ? "- - -" : bottom.fundAccount);
                holder.bottomCostView.setText(TextUtils.isEmpty(bottom.note) ? "- - -" : bottom.note);
                holder.bottomPnlView.setText(TextUtils.isEmpty(bottom.ipAddress) ? "- - -" : bottom.ipAddress);
                holder.bottomMarginView.setText(TextUtils.isEmpty(bottom.mode) ? "- - -" : bottom.mode);

                // The same parse as for the first leg: text that is not a number counts as 0 and
                // gives the main text colour.
                double pnl = 0;
                try {
                    pnl = Double.valueOf(bottom.ipAddress);
                } catch (Exception ex) {
                    // 非数字时按0处理
                }
                int color = context.getResources().getColor(R.color.ql_text_main);
                if (pnl > 0) {
                    color = context.getResources().getColor(R.color.ql_price_up);
                } else if (pnl < 0) {
                    color = context.getResources().getColor(R.color.ql_price_down);
                }

                holder.bottomNameView.setTextColor(color);
                holder.bottomTypeView.setTextColor(color);
                holder.bottomSideView.setTextColor(color);
                holder.bottomAvailView.setTextColor(color);
                holder.bottomPositionView.setTextColor(color);
                holder.bottomLimitView.setTextColor(color);
                holder.bottomLastView.setTextColor(color);
                holder.bottomCostView.setTextColor(color);
                holder.bottomPnlView.setTextColor(color);
                holder.bottomMarginView.setTextColor(color);
            } else {
                holder.bottomLeftLayout.setVisibility(View.GONE);
                holder.bottomRightLayout.setVisibility(View.GONE);
            }
        }

        // Fresh listeners carrying the current index are attached on every bind, so a recycled row
        // reports its new position rather than the one it was inflated for.
        holder.seqView.setOnClickListener(new LegClickListener(idx));
        holder.mainLayout.setOnClickListener(new LegClickListener(idx));

        return view;
    }

    /**
     * Holds only the position and looks the leg up in the adapter's current list when the tap
     * happens, not when the row was bound.
     */
    private class LegClickListener implements View.OnClickListener {

        private int position;

        private LegClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (null != listener) {
                listener.onLegClick(CombinationAdapter.this.legs.get(this.position), this.position, v);
            }
        }
    }

    /**
     * Caches one inflated row's view lookups so that rebinding needs no findViewById calls; it is
     * created once per row and stored as the row's tag.
     */
    private class RowHolder {
        LinearLayout mainLayout;
        HScrollViewZHSB scrollView;
        TextView seqView;
        TextView nameView;

        LinearLayout topLeftLayout;
        TextView topNameView;
        TextView topTypeView;
        TextView topSideView;
        TextView topAvailView;
        TextView topPositionView;
        TextView topLimitView;

        LinearLayout bottomLeftLayout;
        TextView bottomNameView;
        TextView bottomTypeView;
        TextView bottomSideView;
        TextView bottomAvailView;
        TextView bottomPositionView;
        TextView bottomLimitView;

        TextView marginView;

        LinearLayout topRightLayout;
        TextView topLastView;
        TextView topCostView;
        TextView topPnlView;
        TextView topMarginView;

        LinearLayout bottomRightLayout;
        TextView bottomLastView;
        TextView bottomCostView;
        TextView bottomPnlView;
        TextView bottomMarginView;
    }

    /**
     * Receives the tapped leg, its 0-based position and the view that was tapped (the index view
     * or the row's main layout).
     */
    public interface OnLegClickListener {
        void onLegClick(CombinationLeg leg, int idx, View view);
    }
}
