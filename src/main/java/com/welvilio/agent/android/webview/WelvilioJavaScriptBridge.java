package com.welvilio.agent.android.webview;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The object pages talk to (added to a WebView as a JavaScript interface): page timings and
 * JavaScript errors come in here and go to the webview thread. A page load is taken once per
 * upload round; its key stays in mPageKeyList until the next upload clears the list.
 */
public final class WelvilioJavaScriptBridge {
    public final List<String> mPageKeyList = Collections.synchronizedList(new ArrayList<String>());

    WelvilioJavaScriptBridge(byte unused) {
    }

    public static WelvilioJavaScriptBridge getInstance() {
        return BridgeHolder.bridge;
    }

    public void release() {
        mPageKeyList.clear();
    }

    @JavascriptInterface
    public void javascriptError(String message, String url, String line, String column, String stack, String webviewName,
                                long time, String userAgent) {
        String dump = (stack == null || stack.length() == 0) ? message + "\n    at " + url + ":" + line + ":" + column : stack;
        MessengerHolder.instance.sendJsError(new CrashInfo(dump, time, webviewName, url, message, userAgent));
    }

    /**
     * navigationStart is wall-clock ms; the other marks are ms from it. The durations come
     * computed as text.
     */
    @JavascriptInterface
    public void logView(long navigationStart, int loadEventEnd, String url, String firstPaintTime, String unloadTime,
                        String redirectTime, String cacheTime, String dnsTime, String connectTime, String requestTime,
                        String responseTime, String domLoadingTime, String pageRenderingTime, int domComplete,
                        int domContentLoadedEventStart, int domContentLoadedEventEnd, String webviewName, String pageKey,
                        int unloadEventEnd, int unloadEventStart, int redirectStart, int redirectEnd, int domainLookupStart,
                        int domainLookupEnd, int fetchStart, int requestStart, int connectStart, int connectEnd,
                        int responseStart, int responseEnd, int domLoading, int secureConnectionStart, int domInteractive,
                        int loadEventStart) {
        String key = (pageKey == null || pageKey.length() == 0) ? url + "@" + navigationStart : pageKey;
        synchronized (mPageKeyList) {
            if (mPageKeyList.contains(key)) {
                return;
            }
            mPageKeyList.add(key);
        }
        NavigationTimingSource t = new NavigationTimingSource();
        t.reportTime = navigationStart;
        t.loadEventEnd = loadEventEnd;
        t.requestUrl = url;
        t.firstPaintTime = firstPaintTime;
        t.unloadTime = unloadTime;
        t.redirectTime = redirectTime;
        t.cacheTime = cacheTime;
        t.dnsTime = dnsTime;
        t.connectTime = connectTime;
        t.requestTime = requestTime;
        t.responseTime = responseTime;
        t.domLoadingTime = domLoadingTime;
        t.pageRenderingTime = pageRenderingTime;
        t.domComplete = domComplete;
        t.domContentLoadedEventStart = domContentLoadedEventStart;
        t.domContentLoadedEventEnd = domContentLoadedEventEnd;
        t.webviewName = webviewName;
        t.unloadEventEnd = unloadEventEnd;
        t.unloadEventStart = unloadEventStart;
        t.redirectStart = redirectStart;
        t.redirectEnd = redirectEnd;
        t.domainLookupStart = domainLookupStart;
        t.domainLookupEnd = domainLookupEnd;
        t.fetchStart = fetchStart;
        t.requestStart = requestStart;
        t.connectStart = connectStart;
        t.connectEnd = connectEnd;
        t.responseStart = responseStart;
        t.responseEnd = responseEnd;
        t.domLoading = domLoading;
        t.secureConnectionStart = secureConnectionStart;
        t.domInteractive = domInteractive;
        t.loadEventStart = loadEventStart;
        MessengerHolder.instance.sendWebViewPage(t);
    }
}
