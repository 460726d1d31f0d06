package com.welvilio.net;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The URLs the app requested through instrumented calls, with the time of the call. Captured
 * sockets only know host, IP and port; this gives them the full URL of the call that made them,
 * and tells the app's own requests from those of web pages.
 */
public final class RequestUrlCache {
    /** entries older than this are dropped on refresh */
    private static final long KEEP_MS = 5 * 60 * 1000L;
    /** a capture matches a call at most this far apart */
    private static final long MATCH_MS = 30 * 1000L;
    private static final int MAX_ENTRIES = 200;
    private static final RequestUrlCache INSTANCE = new RequestUrlCache();

    /**
     * In insertion order; guarded by this object's lock.
     */
    private final List<Entry> entries = new LinkedList<Entry>();
    /**
     * Has its own lock because flush and addWebviewUrls run without the cache lock.
     */
    private final List<String> webviewUrls = Collections.synchronizedList(new ArrayList<String>());
    private long latestMs;

    private static final class Entry {
        final String url;
        final String host;
        final int port;
        final long timeMs;

        Entry(String url, String host, int port, long timeMs) {
            this.url = url;
            this.host = host;
            this.port = port;
            this.timeMs = timeMs;
        }
    }

    private RequestUrlCache() {
    }

    public static RequestUrlCache getInstance() {
        return INSTANCE;
    }

    /** Remembers the URL of a call made timeMs after the agent's start; returns it as text. */
    public String encodeUrl(URL url, long timeMs) {
        if (url == null) {
            return "";
        }
        // Falls back to the scheme's default port, for example 443 for https.
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        add(new Entry(url.toString(), url.getHost(), port, timeMs));
        return url.toString();
    }

    public String encodeUri(URI uri, long timeMs) {
        if (uri == null) {
            return "";
        }
        int port = uri.getPort();
        if (port == -1) {
            // URI gives no default port, so any scheme but https is taken as 80.
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        add(new Entry(uri.toString(), uri.getHost(), port, timeMs));
        return uri.toString();
    }

    private synchronized void add(Entry entry) {
        entries.add(entry);
        latestMs = Math.max(latestMs, entry.timeMs);
        // The oldest added entry goes first: the 201st call drops the first one.
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
    }

    /** Drops calls older than five minutes before the latest one. */
    public synchronized void refresh() {
        // Age is measured against the latest call, not the clock, and only from the head: an entry
        // at 0 ms is dropped once a call at 300001 ms arrives.
        while (!entries.isEmpty() && latestMs - entries.get(0).timeMs > KEEP_MS) {
            entries.remove(0);
        }
        while (webviewUrls.size() > MAX_ENTRIES) {
            webviewUrls.remove(0);
        }
    }

    /** Forgets the page URLs; the app's calls stay for matching. */
    public void flush() {
        webviewUrls.clear();
    }

    public synchronized void clear() {
        entries.clear();
        webviewUrls.clear();
        latestMs = 0;
    }

    /** URLs of the app's own calls, page URLs excluded. */
    public synchronized List<String> getAppRequestUrls() {
        List<String> urls = new ArrayList<String>();
        for (Entry entry : entries) {
            // Page URLs are matched by exact string.
            if (!webviewUrls.contains(entry.url)) {
                urls.add(entry.url);
            }
        }
        return urls;
    }

    public void addWebviewUrls(List<String> urls) {
        if (urls != null) {
            webviewUrls.addAll(urls);
        }
    }

    /** The URL of the call to domain closest to timeUs, else the domain itself. */
    public String buildDnsUrl(String domain, long timeUs) {
        // Port -1 matches any port; microseconds become milliseconds.
        Entry entry = find(domain, null, -1, timeUs / 1000L);
        return entry != null ? entry.url : domain;
    }

    /**
     * The URL of the call to host (or ip) and port closest to timeUs; host itself when no call
     * matches.
     */
    public String buildUrl(String host, String ip, int port, long timeUs) {
        Entry entry = find(host, ip, port, timeUs / 1000L);
        return entry != null ? entry.url : host;
    }

    private synchronized Entry find(String host, String ip, int port, long timeMs) {
        Entry best = null;
        for (Entry entry : entries) {
            // The host compares ignoring case and the IP exactly; ip may be null.
            boolean sameHost = entry.host != null && (entry.host.equalsIgnoreCase(host) || entry.host.equals(ip));
            if (!sameHost || (port >= 0 && entry.port != port)) {
                continue;
            }
            long gap = Math.abs(entry.timeMs - timeMs);
            // Only calls within 30 s count and the nearest wins; on equal gaps the earlier added
            // entry is kept.
            if (gap <= MATCH_MS && (best == null || gap < Math.abs(best.timeMs - timeMs))) {
                best = entry;
            }
        }
        return best;
    }
}
