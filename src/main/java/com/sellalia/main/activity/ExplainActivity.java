/*
 * Shows a web page whose title and URL come from the "title" and "url" intent extras, and keeps
 * all link navigation inside its own WebView. initLayout reads the extras and initLogic uses them,
 * so initLayout has to run first. The progress bar is hidden once a page finishes loading. When
 * the page asks for a full-screen custom view, such as a video, that view goes into
 * videoContainer, the WebView is hidden and the screen is forced to landscape. Orientation changes
 * then hide or show the title bar and toggle the full-screen flags.
 */
package com.sellalia.main.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;

/*使用说明*/
public class ExplainActivity extends BaseActivity {
    private WebView webView;
    private FrameLayout videoContainer;
    private RelativeLayout titleBar;
    private TextView backView;
    private TextView titleView;
    private ProgressBar progressBar;

    private String title,url;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_web);
    }

    @Override
    protected void initView() {
        videoContainer = (FrameLayout) findViewById(R.id.mFrameLayout);
        titleBar = (RelativeLayout) findViewById(R.id.rl_title);
        backView = (TextView) findViewById(R.id.tv_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.ql_webview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    protected void initLogic() {

        titleView.setText(title);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // 支持多窗口
        webSettings.setSupportMultipleWindows(true);
        // 支持通过Javascript开启的窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // Together with setUseWideViewPort, pages are laid out at their viewport width and zoomed
        // out to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 低版本系统屏蔽掉WebView的Js接口
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
        webView.loadUrl(url);
        webView.setWebViewClient(new PageLoadWebViewClient());
        webView.setWebChromeClient(new CustomViewChromeClient());
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initLayout() {
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
    }

    private class PageLoadWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This runs on every finished page, so after the first load the WebView stays visible
            // and the progress bar stays gone.
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private class CustomViewChromeClient extends WebChromeClient {
        private View customView;
        private WebChromeClient.CustomViewCallback customViewCallback;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback viewCallback) {
            super.onShowCustomView(view, viewCallback);
            // Only one custom view can show at a time; a second request is dismissed at once
            // through its own callback.
            if (customView != null) {
                viewCallback.onCustomViewHidden();
                return;
            }
            customView = view;
            videoContainer.addView(customView);
            customViewCallback = viewCallback;
            webView.setVisibility(View.GONE);

            // When the activity handles the resulting orientation change itself,
            // onConfigurationChanged hides the title bar and switches to full screen.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        public void onHideCustomView() {
            // The WebView is made visible even when no custom view is showing. The rest reverses
            // onShowCustomView: it removes the view, notifies its callback, clears the reference
            // and returns to portrait.
            webView.setVisibility(View.VISIBLE);
            if (customView == null) return;
            customView.setVisibility(View.GONE);
            videoContainer.removeView(customView);
            customViewCallback.onCustomViewHidden();
            customView = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onHideCustomView();
        }
    }

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reloads the current page every time the activity pauses, so page state such as scroll
        // position or playback is reset when the user returns.
        webView.reload();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait restores the title bar and leaves full screen; landscape hides the title bar
        // and enters full screen. Other orientations change nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                titleBar.setVisibility(View.VISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                titleBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
    }
}
