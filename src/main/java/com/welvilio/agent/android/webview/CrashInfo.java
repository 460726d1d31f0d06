package com.welvilio.agent.android.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A JavaScript error of a page.
 */
final class CrashInfo implements Parcelable {
    private final String errorDump;
    private final long startTime;
    private final String webviewName;
    private final String requestUrl;
    private final String causedBy;
    private final String userAgent;

    /**
     * The argument order is the order CREATOR reads the parcel back in, so it must follow
     * writeToParcel.
     */
    CrashInfo(String errorDump, long startTime, String webviewName, String requestUrl, String causedBy, String userAgent) {
        this.errorDump = errorDump;
        this.startTime = startTime;
        this.webviewName = webviewName;
        this.requestUrl = requestUrl;
        this.causedBy = causedBy;
        this.userAgent = userAgent;
    }

    String getErrorDump() {
        return errorDump;
    }

    /** wall-clock ms */
    long getStartTime() {
        return startTime;
    }

    String getWebviewName() {
        return webviewName;
    }

    String getRequestUrl() {
        return requestUrl;
    }

    String getCausedBy() {
        return causedBy;
    }

    String getUserAgent() {
        return userAgent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel format. Five of the six fields are Strings, so a swap
        // here or in CREATOR would mix values without any error.
        dest.writeString(errorDump);
        dest.writeLong(startTime);
        dest.writeString(webviewName);
        dest.writeString(requestUrl);
        dest.writeString(causedBy);
        dest.writeString(userAgent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CrashInfo> CREATOR = new Creator<CrashInfo>() {
        @Override
        public CrashInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, which keeps these reads in the order
            // writeToParcel wrote them.
            return new CrashInfo(in.readString(), in.readLong(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public CrashInfo[] newArray(int size) {
            return new CrashInfo[size];
        }
    };
}
