package com.welvilio.agent.android.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The navigation timing of one page load: the timing marks in ms from navigation start (reportTime
 * is navigation start, wall clock), and the durations as the probe computed them, as text.
 */
final class NavigationTimingSource implements Parcelable {
    /**
     * Timing marks, as ms from navigation start. The probe sends 0 for a mark the page never
     * reached, so 0 means absent, not instant.
     */
    long loadEventEnd;
    /**
     * Navigation start itself in wall-clock ms, not an offset. A mark of 1200 with reportTime T
     * happened at T + 1200.
     */
    long reportTime;
    long domContentLoadedEventStart;
    long domContentLoadedEventEnd;
    long domComplete;
    long secureConnectionStart;
    long unloadEventStart;
    long unloadEventEnd;
    long redirectStart;
    long redirectEnd;
    long fetchStart;
    long domainLookupStart;
    long domainLookupEnd;
    long connectStart;
    long connectEnd;
    long requestStart;
    long responseStart;
    long responseEnd;
    long domLoading;
    long domInteractive;
    long loadEventStart;
    /**
     * Durations as decimal text computed in the page. For example, dnsTime is domainLookupEnd
     * minus domainLookupStart: 112 minus 100 gives "12", and "0" when either mark was 0.
     * firstPaintTime carries the domContentLoadedEventStart offset as text, as the probe sends it.
     */
    String firstPaintTime;
    String unloadTime;
    String redirectTime;
    String cacheTime;
    String dnsTime;
    String connectTime;
    String requestTime;
    String responseTime;
    String domLoadingTime;
    String pageRenderingTime;
    /**
     * The name given to attach, and the page's location.href.
     */
    String webviewName;
    String requestUrl;

    /**
     * Fields are set directly by the bridge and by CREATOR. An unset mark stays 0 and an unset
     * text stays null, and both survive the parcel.
     */
    NavigationTimingSource() {
    }

    long getLoadEventEnd() {
        return loadEventEnd;
    }

    long getReportTime() {
        return reportTime;
    }

    long getDomContentLoadedEventStart() {
        return domContentLoadedEventStart;
    }

    long getDomContentLoadedEventEnd() {
        return domContentLoadedEventEnd;
    }

    long getDomComplete() {
        return domComplete;
    }

    long getSecureConnectionStart() {
        return secureConnectionStart;
    }

    long getUnloadEventStart() {
        return unloadEventStart;
    }

    long getUnloadEventEnd() {
        return unloadEventEnd;
    }

    long getRedirectStart() {
        return redirectStart;
    }

    long getRedirectEnd() {
        return redirectEnd;
    }

    long getFetchStart() {
        return fetchStart;
    }

    long getDomainLookupStart() {
        return domainLookupStart;
    }

    long getDomainLookupEnd() {
        return domainLookupEnd;
    }

    long getConnectStart() {
        return connectStart;
    }

    long getConnectEnd() {
        return connectEnd;
    }

    long getRequestStart() {
        return requestStart;
    }

    long getResponseStart() {
        return responseStart;
    }

    long getResponseEnd() {
        return responseEnd;
    }

    long getDomLoading() {
        return domLoading;
    }

    long getDomInteractive() {
        return domInteractive;
    }

    long getLoadEventStart() {
        return loadEventStart;
    }

    String getFirstPaintTime() {
        return firstPaintTime;
    }

    String getUnloadTime() {
        return unloadTime;
    }

    String getRedirectTime() {
        return redirectTime;
    }

    String getCacheTime() {
        return cacheTime;
    }

    String getDnsTime() {
        return dnsTime;
    }

    String getConnectTime() {
        return connectTime;
    }

    String getRequestTime() {
        return requestTime;
    }

    String getResponseTime() {
        return responseTime;
    }

    String getDomLoadingTime() {
        return domLoadingTime;
    }

    String getPageRenderingTime() {
        return pageRenderingTime;
    }

    String getWebviewName() {
        return webviewName;
    }

    String getRequestUrl() {
        return requestUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the parcel format: 21 longs, then 12 strings. CREATOR must read them
        // in exactly this order, so a field that is added or moved must change in both places.
        dest.writeLong(loadEventEnd);
        dest.writeLong(reportTime);
        dest.writeLong(domContentLoadedEventStart);
        dest.writeLong(domContentLoadedEventEnd);
        dest.writeLong(domComplete);
        dest.writeLong(secureConnectionStart);
        dest.writeLong(unloadEventStart);
        dest.writeLong(unloadEventEnd);
        dest.writeLong(redirectStart);
        dest.writeLong(redirectEnd);
        dest.writeLong(fetchStart);
        dest.writeLong(domainLookupStart);
        dest.writeLong(domainLookupEnd);
        dest.writeLong(connectStart);
        dest.writeLong(connectEnd);
        dest.writeLong(requestStart);
        dest.writeLong(responseStart);
        dest.writeLong(responseEnd);
        dest.writeLong(domLoading);
        dest.writeLong(domInteractive);
        dest.writeLong(loadEventStart);
        dest.writeString(firstPaintTime);
        dest.writeString(unloadTime);
        dest.writeString(redirectTime);
        dest.writeString(cacheTime);
        dest.writeString(dnsTime);
        dest.writeString(connectTime);
        dest.writeString(requestTime);
        dest.writeString(responseTime);
        dest.writeString(domLoadingTime);
        dest.writeString(pageRenderingTime);
        dest.writeString(webviewName);
        dest.writeString(requestUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NavigationTimingSource> CREATOR = new Creator<NavigationTimingSource>() {
        @Override
        public NavigationTimingSource createFromParcel(Parcel in) {
            // Reads mirror writeToParcel line for line. reportTime is second, not first.
            NavigationTimingSource t = new NavigationTimingSource();
            t.loadEventEnd = in.readLong();
            t.reportTime = in.readLong();
            t.domContentLoadedEventStart = in.readLong();
            t.domContentLoadedEventEnd = in.readLong();
            t.domComplete = in.readLong();
            t.secureConnectionStart = in.readLong();
            t.unloadEventStart = in.readLong();
            t.unloadEventEnd = in.readLong();
            t.redirectStart = in.readLong();
            t.redirectEnd = in.readLong();
            t.fetchStart = in.readLong();
            t.domainLookupStart = in.readLong();
            t.domainLookupEnd = in.readLong();
            t.connectStart = in.readLong();
            t.connectEnd = in.readLong();
            t.requestStart = in.readLong();
            t.responseStart = in.readLong();
            t.responseEnd = in.readLong();
            t.domLoading = in.readLong();
            t.domInteractive = in.readLong();
            t.loadEventStart = in.readLong();
            t.firstPaintTime = in.readString();
            t.unloadTime = in.readString();
            t.redirectTime = in.readString();
            t.cacheTime = in.readString();
            t.dnsTime = in.readString();
            t.connectTime = in.readString();
            t.requestTime = in.readString();
            t.responseTime = in.readString();
            t.domLoadingTime = in.readString();
            t.pageRenderingTime = in.readString();
            t.webviewName = in.readString();
            t.requestUrl = in.readString();
            return t;
        }

        @Override
        public NavigationTimingSource[] newArray(int size) {
            return new NavigationTimingSource[size];
        }
    };
}
