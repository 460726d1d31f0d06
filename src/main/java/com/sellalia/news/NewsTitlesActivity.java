/*
 * Lists news titles for the stock saved as JSON under "hyinfo". initLogic shows its code as the
 * header, binds the adapter, registers the presenter and asks for titles. The presenter then calls
 * buildQuery, and later showTitles with the result. Tapping a title opens NewsDetailActivity with
 * that title's code as "bh_name". The presenter is unregistered in onDestroy.
 */
package com.sellalia.news;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.StockOrder;

import java.util.List;

/**
 * 资讯列表。
 */
public class NewsTitlesActivity extends BaseActivity implements NewsTitlesView {

    private TextView titleView;
    private ListView listView;

    private TypedListAdapter<NewsTitle> adapter = null;
    private NewsPresenter<NewsTitlesActivity> presenter = null;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(NewsTitlesActivity.this, NewsDetailActivity.class);
            // position is used directly as the adapter index, with no offset.
            intent.putExtra("bh_name", adapter.getItem(position).code);
            startActivity(intent);
        }
    };

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_news_titles);
    }

    @Override
    protected void initView() {
        titleView = (TextView) findViewById(R.id.tv_title);
        listView = (ListView) findViewById(R.id.lv_news);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsTitlesActivity.this.finish();
            }
        });
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initLogic() {
        StockOrder ret = loadHyInfo();

        String code = ret == null ? null : ret.code;
        titleView.setText(TextUtils.isEmpty(code) ? "" : code);

        adapter = new TypedListAdapter<NewsTitle>(context, R.layout.ql_item_listview_news_title) {
            @Override
            protected void bindViewHolder(AdapterViewHolder cache, NewsTitle data) {
                cache.setText(R.id.tv_label, data.title);
                cache.setText(R.id.tv_date, data.date);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        presenter = new NewsPresenter<>(this);
        presenter.register();
        // Runs after setAdapter, because the reply is written into the adapter through showTitles.
        presenter.requestNewsTitles();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.unregister();
    }

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    public NewsQuery buildQuery() {

        // Reloads the saved order on each call instead of reusing the one read in initLogic. With
        // no saved order, the presenter sends nothing.
        StockOrder ret = loadHyInfo();
        if (ret == null) {
            return null;
        }
        NewsQuery query = new NewsQuery();
        query.market = ret.market;
        // stockCode is taken from the order's name, while the header shows its code.
        query.stockCode = ret.name;
        query.pageSize = -1;
        return query;
    }

    @Override
    public void showTitles(List<NewsTitle> titles) {
        // A null or empty list, including the null sent on errorNo 102, leaves the current rows as
        // they are.
        if (titles == null || titles.size() == 0) {
            return;
        }
        adapter.replaceItems(titles);
    }

    /**
     * Returns null when nothing is stored; otherwise parses the JSON with Gson, which throws on
     * malformed input.
     */
    public StockOrder loadHyInfo() {
        String result = QlMobileApp.getInstance().spUtils.getString("hyinfo");
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        return new Gson().fromJson(result, StockOrder.class);
    }
}
