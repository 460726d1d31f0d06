package com.welvilio.agent.android.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A page load error the WebView reported: the URL, its status, and what is known of the exchange.
 */
public final class UrlFilter implements Parcelable {
    public String url;
    public int statusCode;
    public String mimeType;
    public String requestHeader;
    public String responseHeader;
    /**
     * Only url and statusCode come from the constructor. The other fields stay null or 0 unless
     * set afterwards.
     */
    public int requestDataSize;
    public int responseDataSize;

    public UrlFilter(String url, int statusCode) {
        this.url = url;
        this.statusCode = statusCode;
    }

    /**
     * Reads in the same order writeToParcel writes; the two must change together.
     */
    private UrlFilter(Parcel in) {
        url = in.readString();
        statusCode = in.readInt();
        mimeType = in.readString();
        requestHeader = in.readString();
        responseHeader = in.readString();
        requestDataSize = in.readInt();
        responseDataSize = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(statusCode);
        dest.writeString(mimeType);
        dest.writeString(requestHeader);
        dest.writeString(responseHeader);
        dest.writeInt(requestDataSize);
        dest.writeInt(responseDataSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UrlFilter> CREATOR = new Creator<UrlFilter>() {
        @Override
        public UrlFilter createFromParcel(Parcel in) {
            return new UrlFilter(in);
        }

        @Override
        public UrlFilter[] newArray(int size) {
            return new UrlFilter[size];
        }
    };

    @Override
    public String toString() {
        // Headers, MIME type and sizes are left out of this text.
        return "UrlFilter [url=" + url + ", statusCode=" + statusCode + "]";
    }
}
