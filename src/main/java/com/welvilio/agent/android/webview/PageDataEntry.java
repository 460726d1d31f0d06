package com.welvilio.agent.android.webview;

/**
 * The data a page's probe reported (JSON read as ReceivedData). A deferred entry waits, keyed by
 * URL, until the page's errors are known.
 */
final class PageDataEntry {
    String url;
    String pageUrl;
    String data;
    String webviewName;
    /**
     * True while the entry waits for the page's errors before it goes on.
     */
    boolean deferred;
}
