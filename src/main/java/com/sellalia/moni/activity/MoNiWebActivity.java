/*
 * Shows a web page in a WebView and turns order links from that page into the native order screen.
 * initView reads the "webtype" extra and wires the back button, then loadWebView configures the
 * WebView and loads the configured base URL with that extra appended. The two inner clients update
 * the title text and the progress bar as pages load. MoNiWebViewClient intercepts any URL whose
 * scheme contains "hueyueinfo" and keeps it in pendingOrderInfo. If the trade login flag is set,
 * openPendingOrder runs at once; otherwise the user goes to the login screen and onActivityResult
 * opens the order after a successful login.
 */
package com.sellalia.moni.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.moni.order.StrategyOrderActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MoNiWebActivity extends BaseActivity {
    public static final String TAG = "MoNiWebActivity";
    private WebView webView;
    private TextView titleView;
    private ProgressBar progressBar;
    /**
     * Suffix appended to baseUrl in loadWebView; initView replaces it with the "webtype" intent
     * extra.
     */
    private String webType = "";
    /**
     * Decoded URL of the last intercepted order link, kept across the login round trip so
     * onActivityResult can still open it.
     */
    private String pendingOrderInfo;
    private String baseUrl;

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The layout must be set before initView, because initView looks up the WebView, title,
        // progress bar and back button in it.
        setContentView(R.layout.trade_moni_web_activity);
        initView();
    }

    @Override
    protected void initLayout() {

    }

    @Override
    public void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            webType = intent.getStringExtra("webtype");
        }
        baseUrl = getString(R.string.moni_web_url);
        webView = findViewById(R.id.webview);
        titleView = findViewById(R.id.tv_title);
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadWebView();
    }

    @Override
    protected void initLogic() {
    }

    @Override
    public void processMessage(Message msg) {

    }

    /**
     * Both clients are installed before loadUrl so the first page's start, finish and title
     * callbacks already reach this activity.
     */
    private void loadWebView() {
        webView.setWebChromeClient(new MoNiWebChromeClient());
        webView.setWebViewClient(new MoNiWebViewClient());
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        // Wide viewport with overview mode fits the page to the screen width; zoom stays enabled
        // while the on-screen zoom buttons are hidden.
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setDisplayZoomControls(false);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setAllowFileAccess(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setDefaultTextEncodingName("utf-8");
        webSetting.setDomStorageEnabled(true);
        webSetting.setAppCacheMaxSize(8*1024*1024);
        // The two strings are joined with no separator added, so baseUrl must already end where
        // the suffix begins.
        webView.loadUrl(baseUrl+webType);
    }

    public class MoNiWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is only logged; the progress bar is driven by onPageStarted and
            // onPageFinished instead.
            Log.i(TAG, newProgress + "");
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.i(TAG, title);
            // Each title the page reports replaces the header text.
            titleView.setText(title);
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            Log.i(TAG, url);
        }

        /**
         * The three JavaScript dialog hooks only pass through to the default WebChromeClient
         * handling.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }
    }

    public class MoNiWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i(TAG, "onPageStarted=" + url);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "onPageFinished=" + url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "shouldOverrideUrlLoading=" + url);
            try {
                // Decoding comes first so pendingOrderInfo holds the decoded form; on an encoding
                // failure the raw URL is kept.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Uri uri = Uri.parse(url);
            // Returning true for these links stops the WebView from navigating to them; all other
            // URLs go to the default handling and load in the page.
            if(uri.getScheme().contains("hueyueinfo")){
                pendingOrderInfo = url;
                if(!app.isTradeLogin){
                    Intent intent = new Intent(MoNiWebActivity.this, LoginForQQActivity.class);
                    // Request code 1000 is the one onActivityResult checks before opening the
                    // stored order.
                    intent.putExtra("from_which_page", 21);
                    startActivityForResult(intent, 1000);
                }else{
                    openPendingOrder();
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.i(TAG, url);
        }


        @Override
        public void onPageCommitVisible(WebView view, String url) {
            Log.i(TAG, url);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed login opens nothing, but pendingOrderInfo stays set until the next
        // intercepted link replaces it.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            openPendingOrder();
        }
    }

    private void openPendingOrder(){
        // Guards against a call before any order link has been intercepted.
        if(TextUtils.isEmpty(pendingOrderInfo)){
            return;
        }
        Intent intent = new Intent(MoNiWebActivity.this, StrategyOrderActivity.class);
        intent.putExtra("info", pendingOrderInfo);
        startActivity(intent);
    }
}
