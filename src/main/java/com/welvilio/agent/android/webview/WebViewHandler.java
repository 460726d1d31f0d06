/*
 * Runs on the messenger's handler thread and passes each payload to the owner's current
 * WebviewCollector, read afresh per message so a null listener drops it. Codes 0, 1 and 6 carry a
 * Parcelable in the data Bundle, while codes 2 to 5 carry it in message.obj. Empty page URLs,
 * empty strings and a UrlFilter without url are dropped, and unknown codes are ignored.
 */
package com.welvilio.agent.android.webview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvilio.agent.android.util.StringUtil;

final class WebViewHandler extends Handler {
    private WebViewMessenger owner;

    WebViewHandler(WebViewMessenger webViewMessenger, Looper looper) {
        super(looper);
        this.owner = webViewMessenger;
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what == 1) {
            // Bundle keys must match those WebViewMessenger writes; a missing entry gives null,
            // which is still passed to recordPerformance.
            NavigationTimingSource navigationTimingSource = (NavigationTimingSource) message.getData().getParcelable("MetaWebViewPage");
            WebviewCollector collector = this.owner.listener;
            if (collector != null) {
                collector.recordPerformance(navigationTimingSource);
            }
        } else if (message.what == 0) {
            CrashInfo crashInfo = (CrashInfo) message.getData().getParcelable("MetaJSError");
            // Any Throwable from addMetaJsError is swallowed, so a failing collector loses only
            // that one error.
            try {
                if (this.owner.listener != null) {
                    this.owner.listener.addMetaJsError(crashInfo);
                }
            } catch (Throwable th) {
                return;
            }
        } else if (message.what == 2) {
            PageDataEntry pageDataEntry = (PageDataEntry) message.obj;
            if (pageDataEntry != null) {
                if (StringUtil.isEmpty(pageDataEntry.pageUrl)) {
                    return;
                }
                WebviewCollector collector = this.owner.listener;
                if (collector == null) {
                    return;
                }
                collector.handlePageData(pageDataEntry);
            }
        } else if (message.what == 5) {
            // Codes 5, 4 and 3 all cast obj to String, and only non-empty values reach the
            // collector.
            String json = (String) message.obj;
            if (!StringUtil.isEmpty(json)) {
                WebviewCollector collector = this.owner.listener;
                if (collector != null) {
                    collector.handleWebViewError(json);
                }
            }
        } else if (message.what == 4) {
            String json = (String) message.obj;
            if (!StringUtil.isEmpty(json)) {
                WebviewCollector collector = this.owner.listener;
                if (collector != null) {
                    collector.handleXhrData(json);
                }
            }
        } else if (message.what == 3) {
            String url = (String) message.obj;
            if (!StringUtil.isEmpty(url)) {
                WebviewCollector collector = this.owner.listener;
                if (collector != null) {
                    collector.removePageData(url);
                }
            }
        } else if (message.what == 6) {
            UrlFilter urlFilter = (UrlFilter) message.getData().getParcelable("MetaWebViewError");
            if (urlFilter != null && !StringUtil.isEmpty(urlFilter.url)) {
                WebviewCollector collector = this.owner.listener;
                if (collector != null) {
                    collector.addUrlFilter(urlFilter);
                }
            }
        }
    }
}
