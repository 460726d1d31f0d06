/*
 * Shows a web page inside the app with a title bar, a back button and a loading bar. The caller
 * passes the title, the start address and an optional token as intent extras. initLayout copies
 * them into fields, and initView, which needs them already set, builds the page. JavaScript, DOM
 * storage, database storage and file access are switched on. A WebViewClient keeps every followed
 * link in this same view and shows or hides the progress bar.
 */
package com.sellalia.main.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.Logger;

public class SdxWebViewActivity extends BaseActivity {

    private static final String TAG =  SdxWebViewActivity.class.getSimpleName();

    private WebView webView;
    /**
     * Start address from the "ini_url" extra; the load in initView may append the token to it.
     */
    private String url;
    private String title;
    /**
     * Raw query text that is appended after "?" when not empty; for example, url "p" and token
     * "t=1" load "p?t=1".
     */
    private String token;

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sdx_webview);
    }

    @Override
    protected void initLayout() {
        Intent intent = getIntent();
        // With no intent the three fields stay null, the title shows empty and no token is added.
        if(intent!=null){
            title =intent.getStringExtra("title");
            url =intent.getStringExtra("ini_url");
            token =intent.getStringExtra("TOKEN_VALUE");
            Logger.debug(TAG,"iniUrl--->"+url);
        }
    }

    @Override
    protected void initView() {
        // Back only finishes the activity; it does not step back through the page history.
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.tv_title)).setText(title);

        webView = ((WebView)findViewById(R.id.webview));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 打开js功能

        //DOM Storage 应用程序接口
        //html5本地存储功能
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(8*1024*1024);
        //file. 协议，文件协议，可以访问本地文件
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        // the token, when the caller has one, goes as the page's query
        webView.loadUrl(TextUtils.isEmpty(token) ? url : url + "?" + token);

        Logger.debug(TAG,"url--->"+url);

        final ProgressBar pbLoading = (ProgressBar)findViewById(R.id.pb_loading);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown when each page starts and hidden on finish or error, so the bar follows
                // the current load.
                pbLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Hidden on error as well, so a failed load does not leave the bar visible.
                pbLoading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initLogic() {

    }
}
