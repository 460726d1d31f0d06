/*
 * Test screen with a ListView that shows CombinationLeg rows through CombinationAdapter, next to a
 * horizontal scroll view, HScrollViewZHSB, taken from the layout. initLogic registers that scroll
 * view in scrollViews, creates itemCount default legs and hands them to the adapter. Messages are
 * ignored.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.lz.zs.R;
import com.sellalia.common.adapter.CombinationAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.CombinationLeg;
import com.sellalia.common.view.HScrollViewZHSB;

import java.util.ArrayList;
import java.util.List;

public class TestScrollviewActivity extends BaseActivity {

    public HScrollViewZHSB hScrollView;
    List<CombinationLeg> legs = new ArrayList<>();
    private ListView listView;
    private CombinationAdapter adapter;
    /**
     * Number of default legs initLogic creates, 50 here.
     */
    private int itemCount = 50;
    private int columnCount = 6;
    /**
     * Horizontal scroll views that belong to this screen; initLogic adds only the hsvc view.
     */
    protected List<HScrollViewZHSB> scrollViews = new ArrayList<>();

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_testscrollview);
    }

    @Override
    protected void initView() {
        hScrollView = (HScrollViewZHSB) findViewById(R.id.hsvc);

        listView = (ListView) findViewById(R.id.mListView);
        listView.setAdapter(adapter);
        //屏蔽滑动到顶部或者底部的阴影
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    protected void initLogic() {
        scrollViews.add(hScrollView);

        // Each leg is made with the default constructor, so every row starts from the same empty
        // values.
        for (int i = 0; i < itemCount; i++) {
            legs.add(new CombinationLeg());
        }
        adapter.setLegs(legs);
    }

    @Override
    protected void initListeners() {
    }

    @Override
    public void processMessage(Message msg) {
    }
}
