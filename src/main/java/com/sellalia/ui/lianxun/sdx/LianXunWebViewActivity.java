/*
 * Shows the bundled protocol.html page in a WebView with JavaScript turned on; it handles no
 * messages and sets no listeners of its own.
 */
package com.sellalia.ui.lianxun.sdx;

import android.os.Bundle;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;

public class LianXunWebViewActivity extends BaseActivity {

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_webview);
    }

    @Override
    protected void initView() {

        WebView myweb = (WebView) findViewById(R.id.my_webview);
        WebSettings webSettings = myweb.getSettings();
        webSettings.setJavaScriptEnabled(true);
        myweb.loadUrl("file:///android_asset/protocol.html");
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initLogic() {

    }
}
