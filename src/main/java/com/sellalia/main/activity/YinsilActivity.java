/*
 * Shows a titled agreement page, either as a web page in an embedded WebView or as plain text read
 * from the YinSiXieYi.txt asset. initLayout copies three intent extras into fields. initView binds
 * the views, configures the WebView and uses isUrlAddress to pick which of the two areas is
 * visible. initLogic then sets the title and fills the chosen area. The mode flag is shared state,
 * so initLayout must run before initView and initLogic for the extras to take effect; otherwise
 * the flag stays false and the text mode is used.
 */
package com.sellalia.main.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import android.text.TextUtils;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.AssetFileUtils;

public class YinsilActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "YinsilActivity";

    private TextView backView; // 返回
    private TextView titleView; // 标题
    private ScrollView contentScroll; // 隐私协议滚动框
    private RelativeLayout yinsiLayout; // 隐私协议网页区域
    private TextView contentView; // 内容
    private WebView webView; // 显示网页内容
    private ProgressBar loadingBar; // 显示网页进度条
    /**
     * Defaults to false, so the asset text is shown unless the caller passes isUrlAddress as true.
     */
    private boolean isUrlAddress = false;
    /**
     * Can become null after initLayout, because getStringExtra returns null for a missing extra;
     * initLogic maps that to an empty string before loading.
     */
    private String addressUrl = "";
    private String title;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.yinsi_activity);
        initView();
    }

    @Override
    public Intent getIntent() {
        return super.getIntent();
    }

    @Override
    public void processMessage(Message msg) {
    }

    @Override
    public void initView() {
        backView = findViewById(R.id.tv_back);
        contentView = findViewById(R.id.tv_content);
        contentScroll = findViewById(R.id.scrollView);
        titleView = findViewById(R.id.tv_title);
        yinsiLayout = findViewById(R.id.relative_yinsixiey);
        webView = findViewById(R.id.webview);
        loadingBar = findViewById(R.id.pb_loading);

        initWebView();
        // Only one area is visible at a time: the web area when a URL was requested, otherwise the
        // scrolling text.
        if(isUrlAddress){
            contentScroll.setVisibility(View.GONE);
            yinsiLayout.setVisibility(View.VISIBLE);
        }else{
            contentScroll.setVisibility(View.VISIBLE);
            yinsiLayout.setVisibility(View.GONE);
        }
    }

    private void initWebView(){
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); // 设置支持JavaScript
        settings.setDomStorageEnabled(true); // 开启DOM storage
        // 8*1024*1024 = 8,388,608 bytes.
        settings.setAppCacheMaxSize(8*1024*1024); // 应用程序缓存最大8M
        settings.setAllowFileAccess(true); // 允许访问文件
        settings.setDatabaseEnabled(true); // 开启数据库
        settings.setJavaScriptCanOpenWindowsAutomatically(true); // 开启JavaScript自动打开窗口
        settings.setDefaultTextEncodingName("utf-8"); // 设置编码格式

        //点击的是网页上的链接时在当前WebView中打开
        webView.setWebViewClient(new WebViewClient() {
            // Loads every clicked link in this same WebView and returns true, so the link is not
            // handed to an external browser and the page keeps its progress bar handling.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The bar is shown at each page start and hidden again by either onPageFinished or
                // onReceivedError below.
                loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Hides the bar on a load error too, so it does not stay visible after a failure.
                loadingBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void initLogic() {
        // A missing or empty title extra shows as an empty title instead of null.
        titleView.setText(TextUtils.isEmpty(title) ? "" : title);
        if(isUrlAddress){
            webView.loadUrl(TextUtils.isEmpty(addressUrl) ? "" : addressUrl);
        }else{
            // In text mode the whole asset is read into the TextView; the WebView stays hidden and
            // loads nothing.
            contentView.setText(AssetFileUtils.readAssetAsString(this, "YinSiXieYi.txt"));
        }
    }

    @Override
    protected void initListeners() {
    	backView.setOnClickListener(this);
    }

    @Override
    protected void initLayout() {
        Intent intent = getIntent();

        if (intent != null) {
            // Without an intent, or without these extras, the flag stays false and both strings
            // may be null.
            isUrlAddress = intent.getBooleanExtra("isUrlAddress", false);
            addressUrl = intent.getStringExtra("addressUrl");
            title = intent.getStringExtra("title");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back label gets this listener, so only its id leads to an action.
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            default:
                break;
        }
    }

}
