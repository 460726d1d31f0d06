/*
 * Builds a query menu from the trade config and opens the chosen entry's screen. loadQueryMenu
 * fills two index-aligned lists from keys c1 to cN, one of labels and one of activity class names.
 * initQueryList shows the labels, and an item click uses the clicked position to pick both the
 * class to start and the label passed on as query_type. loadQueryMenu must run before
 * initQueryList and before any click.
 */
package com.sellalia.stock.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;

/**
 * Stock query menu built from the trade configuration.
 */
public class StockQueryActivity extends BaseActivity {

    /**
     * Kept index-aligned with activityNames; loadQueryMenu rebuilds both together.
     */
    private ArrayList<String> queryNames;
    private ArrayList<String> activityNames;
    private ListView listView;
    private IniFile tradeCfg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_options_query);
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("\u67e5\u8be2");
        listView = (ListView) findViewById(R.id.listview);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initLogic() {
        // Must run before initQueryList, which reads queryNames.
        loadQueryMenu();
        initQueryList();
    }

    private class QueryItem {
        public boolean checked;
        public String label;

        public QueryItem(boolean checked, String label) {
            super();
            this.checked = checked;
            this.label = label;
        }
    }

    private void initQueryList() {
        // With no configured entries no adapter is set, so the list stays empty.
        if (queryNames.size() < 1) {
            return;
        }
        ArrayList<QueryItem> queryItems = new ArrayList<QueryItem>();
        for (String name : queryNames) {
            queryItems.add(new QueryItem(false, name));
        }
        TypedListAdapter<QueryItem> adapter = new TypedListAdapter<QueryItem>(this, R.layout.ql_item_opquery_content_black, queryItems) {
            @Override
            protected void bindViewHolder(AdapterViewHolder h, final QueryItem queryItem) {
                h.setText(R.id.tv_label, queryItem.label);
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    protected void initListeners() {
        listView.setOnItemClickListener(itemClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            // The configured class name is appended to this package, so each entry must name an
            // activity in com.sellalia.stock.activity; a value "Foo" gives the component
            // com.sellalia.stock.activity.Foo.
            intent.setComponent(new ComponentName(StockQueryActivity.this, "com.sellalia.stock.activity." + activityNames.get(position)));
            // The prefix is "tra_" plus two characters, six in all, which
            // StockHistoryQueryActivity strips with substring(6) to recover the label as its
            // title.
            intent.putExtra("query_type", "tra_\u80a1\u7968" + queryNames.get(position));
            startActivity(intent);
        }

    };

    @Override
    protected void initLayout() {

    }

    @Override
    public void processMessage(Message msg) {

    }

    /**
     * Reads the query menu entries (label and activity class name) from the trade configuration.
     */
    private void loadQueryMenu() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        queryNames = new ArrayList<String>();
        activityNames = new ArrayList<String>();
        // The entry count defaults to 0, so a missing key yields an empty menu.
        int count = tradeCfg.getInt("tra_\u80a1\u7968\u67e5\u8be2\u83dc\u5355", "cn", 0);
        String key;
        String value;
        String queryName;
        String className;
        for (int index = 0; index < count; ) {
            // Pre-increment means the first pass reads key c1.
            key = "c" + (++index);
            value = tradeCfg.getString("tra_\u80a1\u7968\u67e5\u8be2\u83dc\u5355", key, "");
            // From each comma-separated value, field 1 is the label and field 3 the class name.
            queryName = QuoteUtils.getField(value, 1, ',');
            className = QuoteUtils.getField(value, 3, ',');
            queryNames.add(queryName);
            activityNames.add(className);
        }
    }

}
