/*
 * Opens the page named by the ini_url extra in a WebView, titled by the title extra. All link
 * navigation stays inside that view, and a spinner shows while a page loads. When the app config
 * disables screenshots, the window is marked secure.
 */
package com.sellalia.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.Logger;

public class NoticeWebViewActivity extends Activity {
    private static final String TAG = "NoticeWebViewActivity";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdx_webview);
        if (QlMobileApp.getInstance().mConfigInfo.isScreenshotsDisabled()) {
            // FLAG_SECURE blocks screenshots and screen recording of this window and hides its
            // content in the recent apps view.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 设置JS代码是否可以打开新窗口
        Intent intent = getIntent();
        // With no intent nothing is loaded and the layout's title stays.
        if (intent != null) {
            String title = intent.getStringExtra("title");
            String url = intent.getStringExtra("ini_url");
            Logger.info(TAG, "iniUrl--->" + url + ", title--->" + title);
            ((TextView) findViewById(R.id.tv_title)).setText(title);
            webView.loadUrl(url);
        }
        final ProgressBar progressBar = findViewById(R.id.pb_loading);
        // 该类的帮助使得当前的WebView而不是启动一个新的浏览器来响应事件
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url); // 使用当前WebView处理跳转
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner is shown again on every page start, so redirects and link clicks
                // bring it back.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload also runs for failed subresources, so any failed load hides the
                // spinner; the system only calls it on API 23 and later.
                super.onReceivedError(view, request, error);
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
