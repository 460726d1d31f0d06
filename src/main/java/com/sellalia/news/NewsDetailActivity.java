/*
 * Shows the text of one news item. The header shows the code of the StockOrder saved as JSON under
 * "hyinfo", and the "bh_name" extra is sent to the presenter, whose reply arrives in showContent.
 * Without that extra no presenter is created and the content area stays empty. Otherwise the
 * presenter is registered in initLogic and unregistered in onPause.
 */
package com.sellalia.news;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.StockOrder;

/**
 * 资讯详情界面。
 */
public class NewsDetailActivity extends BaseActivity implements NewsContentView {

    private TextView titleView;
    private TextView contentView;

    private NewsPresenter<NewsDetailActivity> presenter = null;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_news_detail);
    }

    @Override
    protected void initView() {
        titleView = (TextView) findViewById(R.id.tv_title);
        contentView = (TextView) findViewById(R.id.tv_content);
        // Lets long content scroll inside the TextView itself.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initLogic() {
        final StockOrder ret = loadHyInfo();
        String code = ret == null ? null : ret.code;
        titleView.setText(TextUtils.isEmpty(code) ? "" : code);

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsDetailActivity.this.finish();
            }
        });

        final String bh_name = getIntent().getStringExtra("bh_name");
        if (TextUtils.isEmpty(bh_name)) {
            // Leaves presenter null, which is why onPause checks it before unregistering.
            return;
        }
        presenter = new NewsPresenter<>(this);
        presenter.register();
        presenter.requestNewsDetail(bh_name);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.unregister();
        }
    }

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    public void showContent(String content) {
        // Null or empty content clears the text instead of showing "null".
        contentView.setText(TextUtils.isEmpty(content) ? "" : content);
    }

    /**
     * Returns null when nothing is stored. A stored string is parsed with Gson, which throws on
     * malformed JSON.
     */
    public StockOrder loadHyInfo() {
        String result = QlMobileApp.getInstance().spUtils.getString("hyinfo");
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        return new Gson().fromJson(result, StockOrder.class);
    }
}
