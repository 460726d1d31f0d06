/*
 * Builds the options query menu from the trade configuration and opens the chosen query screen.
 * loadMenuConfig reads the menu entries into two parallel lists, labels and codes, and initAdapter
 * shows the labels. The click listener uses the tapped position to index both lists: the code
 * names the activity class to start, and the label becomes the query_type extra. The two lists
 * must keep the same length and order, since one position selects from both.
 */
package com.sellalia.options.activity;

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
import java.util.List;

public class OptionsQueryActivity extends BaseActivity {
    /**
     * Fetched from the app on first use and reused on later reads.
     */
    private IniFile tradeCfg;
    private ArrayList<String> labels;
    private ArrayList<String> codes;
    private ListView listView;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_options_query);
    }

    @Override
    protected void initLogic() {
        // Config must be read before the adapter is built, since initAdapter only consumes
        // labels.
        loadMenuConfig();
        initAdapter();
    }

    @Override
    protected void initListeners() {
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * 获取cfg配置信息
     */
    private void loadMenuConfig() {
        if(tradeCfg == null)
            tradeCfg = app.getTradeCfg();

        labels = new ArrayList<>();
        codes = new ArrayList<>();
        // The 期权查询菜单 section holds a count under cn and entries c1 through cn; a count of 0 gives
        // empty lists. With cn = 2 the loop reads c1 and c2.
        int cn = tradeCfg.getInt("opt_期权查询菜单", "cn", 0);
        for(int i=0; i<cn; i++){
            String option = tradeCfg.getString("opt_期权查询菜单", "c"+(i+1), "");
            // Each entry is comma-separated. Field 1, as getField numbers it, is the menu text and
            // field 3 is the activity class name; field 2 is not read.
            String label = QuoteUtils.getField(option, 1, ',');
            String code = QuoteUtils.getField(option, 3, ',');
            labels.add(label);
            codes.add(code);
        }
    }

    @Override
    protected void initView() {
        ((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.cha_xun));
        listView = (ListView) findViewById(R.id.listview);

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initLayout() {
    }

    private void initAdapter() {
        // With no menu entries no adapter is set, so the list stays blank.
        if(labels.size() < 1) return;
        List<SelectableItem> items = new ArrayList<>();
        for(String label:labels){
            SelectableItem item = new SelectableItem(false, label);
            items.add(item);
        }
        TypedListAdapter<SelectableItem> adapter = new TypedListAdapter<SelectableItem>(OptionsQueryActivity.this, R.layout.ql_item_opquery_content_black, items) {
            @Override
            protected void bindViewHolder(AdapterViewHolder helper, SelectableItem item) {
                helper.setText(R.id.tv_label, item.label);
            }
        };

        listView.setAdapter(adapter);
    }

    @Override
    public void processMessage(Message msg) {
    }

    /**
     * Row model for the menu; the adapter shows only label.
     */
    private class SelectableItem{
        public boolean selected;
        public String label;

        public SelectableItem(boolean selected, String label) {
            this.selected = selected;
            this.label = label;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try{
                Intent intent = new Intent();
                // 按配置中的类名启动对应的查询界面
                intent.setComponent(new ComponentName(OptionsQueryActivity.this, "com.sellalia.options.activity." + codes.get(position)));
                // The "opt_期权" prefix plus the label forms the query type that the target reads;
                // OptionsQueryManageActivity reads it from query_type.
                intent.putExtra("query_type", "opt_期权"+labels.get(position));
                startActivity(intent);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };
}
