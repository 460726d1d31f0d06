/*
 * Base screen for a futures query that shows a fixed name column beside a row of value columns
 * that scroll sideways, both in the header and in every list row. initViews finds the header
 * views, colours them and links the header's scroll view. initData builds the list adapter over
 * `records`, so it needs the `listView` found in initViews and must run after it. Each row's
 * scroll view is linked as it is bound, and onScrolled then moves every other linked scroll view
 * to the same offset, which keeps the columns lined up. Subclasses add their own per-row binding
 * in bindItem.
 */
package com.sellalia.futures.trade.fragment;

import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.futures.trade.bean.FuturesRecord;

import java.util.ArrayList;
import java.util.List;

public abstract class FuturesBaseQueryFragment extends BaseFragment implements LinkageHScrollView.OnScrollViewListener{

    protected RadioGroup radioGroup;
    protected TextView nameText;
    protected LinearLayout groupLayout;
    protected LinkageHScrollView scrollView;
    protected ListView listView;
    protected RelativeLayout bufferLayout;
    protected ProgressBar progressBar;
    protected TextView resultText;
    /**
     * Given to the adapter in initData as its data list; subclasses put the rows to show here.
     */
    protected List<FuturesRecord> records = new ArrayList<>();
    protected TypedListAdapter<FuturesRecord> adapter;
    /**
     * Holds the header's scroll view plus the scroll view of each row bound so far; onScrolled
     * walks this list to keep them in step.
     */
    protected List<LinkageHScrollView> scrollViews = new ArrayList<>();
    /**
     * Read from the skin manager once in initViews and used as the background of the header name
     * cell and the header column group.
     */
    private int dividerColor;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_base_orderquery;
    }

    @Override
    public void initViews() {
        // Read before any view is coloured, because the two setBackgroundColor calls below use it.
        dividerColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_divider);

        radioGroup = (RadioGroup) rootView.findViewById(R.id.rg_main);
        nameText = (TextView) rootView.findViewById(R.id.tv_name);
        nameText.setBackgroundColor(dividerColor);
        groupLayout = (LinearLayout) rootView.findViewById(R.id.ll_group);
        groupLayout.setBackgroundColor(dividerColor);
        scrollView = (LinkageHScrollView) rootView.findViewById(R.id.lhsv);
        // The header is linked first, so scrolling it also moves the rows linked later, and the
        // other way round.
        bindScrollView(scrollView);

        listView = (ListView) rootView.findViewById(R.id.lv_query);
        bufferLayout = (RelativeLayout) rootView.findViewById(R.id.rl_buffer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb);
        resultText = (TextView) rootView.findViewById(R.id.tv_result);
    }

    @Override
    public void initData() {
        adapter = new TypedListAdapter<FuturesRecord>(getActivity(), R.layout.ql_item_listview_base_orderquery, records) {
            @Override
            public void bindViewHolder(AdapterViewHolder vh, FuturesRecord positionRecord) {
                // A null or empty code shows as an empty cell instead of the text "null".
                vh.setText(R.id.tv_name, TextUtils.isEmpty( positionRecord.code) ? "": positionRecord.code);
                vh.setTextColor(R.id.tv_name, cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
                LinearLayout groupLayout = (LinearLayout) vh.findView(R.id.ll_group);
                // A row view bound before still holds its old cells, so clearing first keeps the
                // number of cells equal to this record's values.
                groupLayout.removeAllViews();
                LinkageHScrollView lhsv = (LinkageHScrollView) vh.findView(R.id.lhsv);
                bindScrollView(lhsv);
                for (String values : positionRecord.values) {
                    TextView textView = new TextView(context);
                    // Each cell is one fifth of the screen width; for example screenWidth 1080
                    // gives 216 px cells, so a record with more than five values runs past the
                    // screen and needs the horizontal scroll.
                    textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
                    textView.setText(values);
                    groupLayout.addView(textView);
                }

                // The subclass hook runs after the shared name and value cells are filled, so it
                // can override them.
                FuturesBaseQueryFragment.this.bindItem(vh, positionRecord);
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void processMessage(Message msg) {

    }

    /**
     * 使两个列表同步滚动
     * 通过调用此方法把需要同步的列表的HScrollView传过来
     */
    public void bindScrollView(LinkageHScrollView scrollView) {
        scrollView.setOnScrollViewListener(this);
        scrollViews.add(scrollView);
    }

    @Override
    public void onScrolled(LinkageHScrollView scrollView, int x, int y, int oldx, int oldy) {
        for (LinkageHScrollView hScrollView : scrollViews) {
            // The view that reported the scroll is skipped. For example, dragging the header to x
            // = 300 sends every row scroll view to 300.
            if (scrollView != hScrollView) hScrollView.smoothScrollTo(x, y);
        }
    }

    /**
     * Called once per row binding, after the shared cells are set up.
     */
    public abstract void bindItem(AdapterViewHolder vh, FuturesRecord positionRecord);
}
