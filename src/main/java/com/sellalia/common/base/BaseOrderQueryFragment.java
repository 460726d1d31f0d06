/*
 * Base for an order list whose rows have a name cell and a horizontally scrolling group, with the
 * header and every registered row scroll view kept at the same offset. mode picks between two
 * setups: -1 gives the plain layout, and any other value gives a layout with row checkboxes and
 * two buttons whose clicks go to onButtonClick. setMode must be called before the views are
 * created, since getLayoutId, initViews and initData all read mode. initViews registers the header
 * scroll view; initData builds the adapter, which draws the name, market icon and checkbox or
 * marker for each row and then hands the row to bindItem.
 */
package com.sellalia.common.base;

import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.common.view.RiskTipHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseOrderQueryFragment extends BaseFragment implements LinkageHScrollView.OnScrollViewListener {

    protected List<QueryRow> rows = new ArrayList<>();
    protected List<Integer> columnIds = new ArrayList<>();
    protected LinearLayout groupLayout;
    protected List<LinkageHScrollView> scrollViews = new ArrayList<>();

    protected TypedListAdapter<QueryRow> adapter;
    protected ListView listView;
    protected LinkageHScrollView scrollView;
    protected RelativeLayout bufferLayout;
    protected ProgressBar progressBar;
    protected TextView resultView;
    protected RadioGroup groupRadio;
    protected TextView nameView;

    private int bgColor;

    @Override
    public int getLayoutId() {
        if (mode != -1) {
            return R.layout.ql_fragment_base_orderquery_all;
        }
        return R.layout.ql_fragment_base_orderquery;
    }

    @Override
    public void initViews() {
        bgColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_divider);
        groupRadio = (RadioGroup) rootView.findViewById(R.id.rg_main);
        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        nameView.setBackgroundColor(bgColor);
        groupLayout = (LinearLayout) rootView.findViewById(R.id.ll_group);
        groupLayout.setBackgroundColor(bgColor);
        scrollView = (LinkageHScrollView) rootView.findViewById(R.id.lhsv);
        addScrollView(scrollView);
        listView = (ListView) rootView.findViewById(R.id.lv_query);

        bufferLayout = (RelativeLayout) rootView.findViewById(R.id.rl_buffer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb);
        resultView = (TextView) rootView.findViewById(R.id.tv_result);

        // Looked up only in the non -1 setup; with mode -1, confirmButton stays null.
        if (mode != -1) {
            Button btn_all_chedan = (Button) rootView.findViewById(R.id.btn_all_chedan);
            confirmButton = (Button) rootView.findViewById(R.id.btn_confirm_chedan);
            btn_all_chedan.setOnClickListener(clickListener);
            confirmButton.setOnClickListener(clickListener);
        }

        nameView.setTextSize(14);
    }


    @Override
    public void initData() {
        int layoutId = (mode != -1) ? R.layout.ql_item_listview_base_orderquery_checkbox : R.layout.ql_item_listview_base_orderquery;

        adapter = new TypedListAdapter<QueryRow>(getActivity(), layoutId, rows) {
            @Override
            public void bindViewHolder(AdapterViewHolder holder, final QueryRow row) {
                // Falls back to fallbackName when name is null or empty, since TextUtils.isEmpty
                // treats both the same.
                holder.setText(R.id.tv_name, TextUtils.isEmpty(row.name) ? row.fallbackName : row.name);
                holder.setTextColor(R.id.tv_name, cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));

                //按市场显示图标
                if (row.market == 1 || row.market == 18) {
                    TextView tvName = (TextView) holder.findView(R.id.tv_name);
                    Drawable drawable = getResources().getDrawable(R.mipmap.hu);
                    drawable.setBounds(5, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    tvName.setCompoundDrawables(drawable, null, null, null);
                } else if (row.market == 2 || row.market == 19) {
                    TextView tvName = (TextView) holder.findView(R.id.tv_name);
                    Drawable drawable = getResources().getDrawable(R.mipmap.sheng);
                    drawable.setBounds(5, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    tvName.setCompoundDrawables(drawable, null, null, null);
                } else {
                    // Other markets clear the icon, so a recycled view does not keep one from an
                    // earlier row.
                    TextView tvName = (TextView) holder.findView(R.id.tv_name);
                    tvName.setCompoundDrawables(null, null, null, null);
                }

                if (mode != -1) {
                    // checked decides whether the checkbox shows at all; selected decides whether
                    // it is ticked.
                    CheckBox checkBox = (CheckBox) holder.findView(R.id.checkbox);
                    checkBox.setVisibility(row.checked ? View.VISIBLE : View.GONE);
                    checkBox.setChecked(row.selected);
                } else {
                    // Without checkboxes, checked instead shows or hides the rl_show marker.
                    View btn_show = holder.findView(R.id.rl_show);
                    btn_show.setVisibility(row.checked ? View.VISIBLE : View.GONE);
                }

                bindItem(holder, row);
            }
        };

        listView.setAdapter(adapter);
    }

    public abstract void bindItem(AdapterViewHolder contentHolder, final QueryRow row);

    public void addScrollView(LinkageHScrollView scrollView) {
        scrollView.setOnScrollViewListener(this);
        // Subclasses register each row's view on every bind; a view already listed is kept once.
        if (!scrollViews.contains(scrollView)) {
            scrollViews.add(scrollView);
        }
    }

    @Override
    public void onScrolled(LinkageHScrollView linkageHScrollView, int l, int t, int oldl, int oldt) {
        // The other views follow with smoothScrollTo, an animated move, rather than jumping
        // straight to (l, t).
        for (LinkageHScrollView scrollView : scrollViews) {
            if (linkageHScrollView != scrollView) {
                scrollView.smoothScrollTo(l, t);
            }
        }
    }

    @Override
    public void processMessage(Message msg) {
        // Only a RecordTable in a message with arg1 243 is handled, by showing the risk tip.
        if (msg.arg1 == 243 && msg.obj != null) {
            if (msg.obj instanceof RecordTable) {
                RiskTipHelper.getInstance().showRiskTip(getActivity(), (RecordTable) msg.obj);
            }
        }
    }

    /**
     * Shared by both buttons; it passes the clicked view on, so an override of onButtonClick can
     * tell the buttons apart.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onButtonClick(view);
        }
    };

    /**
     * Empty by default; subclasses override it to handle the two buttons.
     */
    public void onButtonClick(View view) {

    }

    public int mode = -1;
    public Button confirmButton;

    public void setMode(int mode) {
        this.mode = mode;
    }

}
