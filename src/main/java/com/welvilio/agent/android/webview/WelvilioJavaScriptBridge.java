package com.welvilio.agent.android.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The object pages talk to (added to a WebView as a JavaScript interface): page timings and
 * JavaScript errors come in here and go to the webview thread. A page load is taken once per
 * upload round; its key stays in mPageKeyList until the next upload clears the list.
 */
public final class WelvilioJavaScriptBridge {
    /** the name pages reach the bridge by */
    public static final String NAME = "WelvilioBridge";
    /**
     * The page probe, run in the page with the WebView's name as "n": it reports the page's timing
     * once the page has loaded (times from navigationStart) and every script error after it ran.
     */
    private static final String PROBE = "(function(b,n){if(!b||window.__welvilio)return;window.__welvilio=1;"
            + "window.addEventListener('error',function(e){b.javascriptError(e.message,e.filename,''+e.lineno,''+e.colno,"
            + "e.error&&e.error.stack||'',n,Date.now(),navigator.userAgent)});"
            + "function r(){var t=performance.timing,s=t.navigationStart;function d(k){return t[k]>0?t[k]-s:0}"
            + "function g(a,c){return ''+(t[a]>0&&t[c]>0?t[a]-t[c]:0)}"
            + "b.logView(s,d('loadEventEnd'),location.href,''+d('domContentLoadedEventStart'),g('unloadEventEnd','unloadEventStart'),"
            + "g('redirectEnd','redirectStart'),g('domainLookupStart','fetchStart'),g('domainLookupEnd','domainLookupStart'),"
            + "g('connectEnd','connectStart'),g('responseStart','requestStart'),g('responseEnd','responseStart'),"
            + "g('domContentLoadedEventEnd','domLoading'),g('loadEventEnd','domContentLoadedEventEnd'),d('domComplete'),"
            + "d('domContentLoadedEventStart'),d('domContentLoadedEventEnd'),n,'',d('unloadEventEnd'),d('unloadEventStart'),"
            + "d('redirectStart'),d('redirectEnd'),d('domainLookupStart'),d('domainLookupEnd'),d('fetchStart'),d('requestStart'),"
            + "d('connectStart'),d('connectEnd'),d('responseStart'),d('responseEnd'),d('domLoading'),d('secureConnectionStart'),"
            + "d('domInteractive'),d('loadEventStart'))}"
            + "if(document.readyState=='complete')setTimeout(r,0);else window.addEventListener('load',function(){setTimeout(r,0)})"
            + "})(window." + NAME + ",";

    /**
     * Keys of the page loads already taken this round. logView still locks the list so the
     * contains check and the add run as one step.
     */
    public final List<String> mPageKeyList = Collections.synchronizedList(new ArrayList<String>());

    WelvilioJavaScriptBridge(byte unused) {
    }

    public static WelvilioJavaScriptBridge getInstance() {
        return BridgeHolder.bridge;
    }

    public void release() {
        // Once cleared, any page load can be taken again in the next round.
        mPageKeyList.clear();
    }

    /**
     * Adds the bridge to every WebView under the view and runs the probe in the page each shows;
     * the bridge reaches a page loaded after it was added, the probe only the page shown.
     */
    public void attach(View view, String webviewName) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            webView.addJavascriptInterface(this, NAME);
            // Must run on the thread the WebView belongs to, as WebView methods require. The probe
            // sets window.__welvilio, so running it again on the same page does nothing.
            webView.evaluateJavascript(PROBE + "'" + webviewName + "')", null);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses into every child, so a WebView nested at any depth is reached. Other views
            // are passed over.
            for (int i = 0; i < group.getChildCount(); i++) {
                attach(group.getChildAt(i), webviewName);
            }
        }
    }

    @JavascriptInterface
    public void javascriptError(String message, String url, String line, String column, String stack, String webviewName,
                                long time, String userAgent) {
        // Without a stack, builds one frame in stack form. For example, message "boom", url
        // "a.js", line "3", column "7" gives "boom\n    at a.js:3:7".
        String dump = (stack == null || stack.length() == 0) ? message + "\n    at " + url + ":" + line + ":" + column : stack;
        // The page's Date.now() becomes startTime, and the bare message becomes causedBy.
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
        // The probe always sends pageKey as '', so the key is URL plus navigation start: "a.html"
        // started at 1000 gives "a.html@1000". A reload has a new start and counts as a new load.
        String key = (pageKey == null || pageKey.length() == 0) ? url + "@" + navigationStart : pageKey;
        // Holding the lock across contains and add keeps two calls with the same key from both
        // passing.
        synchronized (mPageKeyList) {
            if (mPageKeyList.contains(key)) {
                return;
            }
            mPageKeyList.add(key);
        }
        // The int marks widen to long here. JavaScript interface calls arrive on a WebView
        // background thread, not the main thread.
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
