package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.AssetFileUtils;

/**
 * 免责声明: the text of the asset "disclaimer", the one the first-start dialog shows.
 */
public class QLDisclaimerActivity extends BaseActivity {

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The layout supplies tv_title, tv_content and tv_back.
        setContentView(R.layout.yinsi_activity);
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("免责声明");
        ((TextView) findViewById(R.id.tv_content)).setText(AssetFileUtils.readAssetAsString(this, "disclaimer"));
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initLogic() {
    }

    /**
     * No requests are sent, so no replies arrive here.
     */
    @Override
    public void processMessage(Message msg) {
    }
}
