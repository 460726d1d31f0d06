/*
 * Displays a fixed QR-code sharing screen: the layout supplies the content, and the code only sets
 * the title and makes the back button close the activity.
 */
package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;

public class ShareActivity extends BaseActivity{
    private TextView backButton;
    private TextView titleView;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_share);
    }

    @Override
    protected void initView() {
        // These fields are filled here and used by initListeners and initLogic, so both depend on
        // this having run first.
        backButton = (TextView) findViewById(R.id.tv_back);
        titleView = (TextView) findViewById(R.id.tv_title);
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareActivity.this.finish();
            }
        });
    }

    @Override
    protected void initLogic() {
        titleView.setText("二维码分享");

    }

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    protected void initLayout() {

    }

}
