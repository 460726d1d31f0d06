/*
 * Shows a risk-level query screen. The title comes from the intent's "title_name" extra, and the
 * content area is replaced with a QueryFragment.
 */
package com.sellalia.ui.xinan.sdx;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.options.fragment.QueryFragment;

public class XinNanRiskCheckSearchActivity extends BaseActivity {

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.xinan_activity_rise_check_search);
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without setting a result, unlike the questionnaire screen.
                finish();
            }
        });
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            tv_title.setText(bundle.getString("title_name"));
        }
        Bundle bundle = new Bundle();
        // The fragment receives a fixed query type under the key "query_type". It does not depend
        // on anything in the intent.
        String titleName = "opt_期权风险等级查询";
        bundle.putString("query_type",titleName);
        getSupportFragmentManager().beginTransaction().replace(R.id.relative_content, QueryFragment.newInstance(bundle)).commit();
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initLogic() {

    }

    @Override
    protected void initLayout() {
    }
}
