/*
 * Builds the column header and list adapter for a transfer query table, taking its columns from
 * trade config section opt_银衍转账 or tra_银证转账 depending on the isBank argument. Each column's field
 * key goes into fieldKeys, which is handed to BankQueryAdapter. processMessage ignores every
 * message. Every LinkageHScrollView registered through addScrollView mirrors the horizontal scroll
 * of whichever one moves.
 */
package com.sellalia.options.fragment;

import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.BankQueryAdapter;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 转账查询Fragment
 */
public class BankQueryFragment extends BaseFragment implements LinkageHScrollView.OnScrollViewListener{
    private static final String TAG = "BankQueryFragment";
    private List<Integer> fieldKeys = new ArrayList<>();
    private IniFile tradeCfg = null;
    private boolean bankMode = true;
    private List<String> columnNames;      // 列名
    private List<Integer> columnKeys;      // 字段索引

    protected List<LinkageHScrollView> scrollViews = new ArrayList<>();

    private ListView queryListView;
    private LinearLayout groupContainer;
    private View bankListItemView;
    private BankQueryAdapter queryAdapter;

    private LinkageHScrollView headerScrollView;
    private int dividerColor, textColor;


    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_bank_query;
    }

    @Override
    public void initViews() {
        // The colours come from the skin manager, so they follow the current skin rather than
        // fixed resource values.
        dividerColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_divider);
        textColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);

        rootView.findViewById(R.id.tv_name).setBackgroundColor(dividerColor);
        headerScrollView = (LinkageHScrollView) rootView.findViewById(R.id.lhsv);
        addScrollView(headerScrollView);
        groupContainer = (LinearLayout) rootView.findViewById(R.id.ll_group);
        queryListView = (ListView) rootView.findViewById(R.id.lv_query);

        bankListItemView = rootView.findViewById(R.id.view_bank_list_item);
    }

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    public void initData() {
        initColumns();
        // initColumns must run first, because the header loop reads fieldKeys and columnNames.
        bankListItemView.setVisibility(View.VISIBLE);
        for (int i = 0; i < fieldKeys.size(); i++) {
            TextView textView = new TextView(context);
            // Each header column is a fifth of the screen width, for example 216 px on a 1080 px
            // screen.
            textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER);
            textView.setText(columnNames.get(i));
            textView.setTextColor(textColor);
            textView.setPadding(0, 15, 0, 15);
            textView.setTextSize(16);
            textView.setBackgroundColor(dividerColor);
            groupContainer.addView(textView);
        }
        queryAdapter = new BankQueryAdapter(getActivity(),screenWidth,fieldKeys,this);
        queryListView.setAdapter(queryAdapter);

    }

    /**
     * 生成展示列表信息
     */
    private void initColumns() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Without arguments the fragment stays in bank mode and reads opt_银衍转账.
        if (getArguments() != null) {
            bankMode = getArguments().getBoolean("isBank");
        }
        columnNames = new ArrayList<String>();
        columnKeys = new ArrayList<Integer>();
        fieldKeys.clear();
        // The loop starts at 1, so c1 is never read. Normally c2 to c5 give four columns; when
        // configValue is 52, c2 to c4 give three.
        int colNum = 5;
        if (configValue == 52) {
            colNum = 4;
        }
        for (int i = 1; i < colNum; i++) {
            String nx = "c" + (i + 1);
            String column = "";
            if (bankMode) {
                column = tradeCfg.getString("opt_银衍转账", nx, "");
            } else {
                column = tradeCfg.getString("tra_银证转账", nx, "");
            }
            String columnName = QuoteUtils.getField(column, 1, ',');
            String columnField = QuoteUtils.getField(column, 3, ',');
            int filedKey = QuoteUtils.getIntField(columnField, 1, ':');

            columnNames.add(columnName);
            fieldKeys.add(filedKey);


        }

    }
    /**
     * The view is also set to call back this fragment, so its own scrolling is relayed to the
     * other registered views.
     */
    public void addScrollView(LinkageHScrollView scrollView) {
        scrollView.setOnScrollViewListener(this);
        scrollViews.add(scrollView);
    }

    @Override
    public void onScrolled(LinkageHScrollView scrollView, int l, int t, int oldl, int oldt) {
        for (LinkageHScrollView view : scrollViews) {
            // The view that moved is skipped, and each other registered view scrolls to the same
            // offset.
            if (scrollView != view) {
                view.smoothScrollTo(l, t);
            }
        }
    }
}
