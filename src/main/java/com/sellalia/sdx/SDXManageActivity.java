package com.sellalia.sdx;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.ui.xinan.sdx.XiNanSDXManageActivity;

/**
 * 适当性管理: opens the configured broker's suitability-management screen with the caller's extras
 * (from_where, title_name) and passes that screen's result code back to its own caller.
 */
public class SDXManageActivity extends FragmentActivity {

    /**
     * Only broker 45 has a screen here. Any other broker gets no result set, so the caller sees
     * RESULT_CANCELED.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The null check lets the extras still be forwarded, or an empty intent be used, when the
        // activity was started without one.
        if (null == intent) {
            intent = new Intent();
        }
        int nBrokerID = QlMobileApp.getInstance().mConfigInfo.getQsId();
        if (nBrokerID == 45) {
            intent.setClass(this, XiNanSDXManageActivity.class);
            // Request code 1 is not checked in onActivityResult. Any result ends this activity.
            startActivityForResult(intent, 1);
        } else {
            // 该券商没有适当性管理页面
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        finish();
    }
}
