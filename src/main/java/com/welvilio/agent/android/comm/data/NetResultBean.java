package com.welvilio.agent.android.comm.data;

import com.welvilio.cache.ConfigHelper;
import com.google.gson.annotations.SerializedName;
import com.welvilio.json.JSONObject;

import java.util.List;

/**
 * 网络请求结果，时间单位为微秒
 */
public class NetResultBean {
    @SerializedName("ru")
    public String mRequestUrl;
    /**
     * Both ends are long microseconds; for example, 1,500,000 - 1,200,000 = 300,000 us gives a
     * request time of 300 ms.
     */
    @SerializedName("st")
    public long mStartTimeUs;
    @SerializedName("et")
    public long mEndTimeUs;
    /**
     * The phase durations are int microseconds, so the largest value they can hold, 2,147,483,647
     * us, is about 35.8 minutes.
     */
    @SerializedName("dt")
    public int mDnsTimeUs;
    @SerializedName("ct")
    public int mConnectTimeUs;
    @SerializedName("sst")
    public int mSslTimeUs;
    @SerializedName("rt")
    public int mRequestTimeUs;
    @SerializedName("rti")
    public int mResponseTimeUs;
    @SerializedName("dti")
    public int mDownloadTimeUs;
    @SerializedName("rds")
    public int mRequestDataSize;
    @SerializedName("rpds")
    public int mResponseDataSize;
    @SerializedName("rh")
    public String mRequestHeader;
    @SerializedName("rph")
    public String mResponseHeader;
    @SerializedName("rhg")
    public String mRequestHeaderGuid;
    @SerializedName("rphg")
    public String mResponseHeaderGuid;
    @SerializedName("ei")
    public int mErrorId;
    @SerializedName("sei")
    public int mSubErrorId;
    @SerializedName("si")
    public int mSocketId;
    @SerializedName("li")
    public long mLocalIp;
    @SerializedName("lin")
    public String mLocalIpNew;
    @SerializedName("lp")
    public int mLocalPort;
    @SerializedName("ti")
    public long mTargetIp;
    @SerializedName("tin")
    public String mTargetIpNew;
    @SerializedName("tp")
    public int mTargetPort;
    @SerializedName("lcn")
    public String mLastCName;
    @SerializedName("cna")
    public List<String> mCNameArray;
    @SerializedName("nsi")
    public NetStateInfoBean mNetStateInfo;
    @SerializedName("ns")
    public String mNetworkStandard;
    @SerializedName("pt")
    public int mProtocolType;
    @SerializedName("iw")
    public boolean mIsWebview;
    @SerializedName("ib")
    public boolean mIsBackground;
    @SerializedName("mt")
    public String mMimeType;
    @SerializedName("dld")
    public long mDeviceLocalDns;
    @SerializedName("dldi")
    public String mDeviceLocalDnsIp;
    @SerializedName("mi")
    public String mMemberId;
    @SerializedName("kv")
    public String mKeyValue;

    /**
     * 36 keys. getNetResultValues writes slot i from key KEYS[i], so both lists change together
     * and in the same order.
     */
    public static final String[] KEYS = new String[] { "ru", "st", "et", "dt", "ct", "sst", "rt", "rti", "dti", "rds", "rpds", "rh", "rph", "rhg", "rphg", "ei", "sei", "si", "li", "lin", "lp", "ti", "tin", "tp", "lcn", "cna", "nsi", "ns", "pt", "iw", "ib", "mt", "dld", "dldi", "mi", "kv" };

    /** one value row in KEYS order */
    public static Object[] getNetResultValues(JSONObject obj) {
        // Sized from KEYS, so a key added without a matching assignment below leaves its slot null
        // instead of failing.
        Object[] array = new Object[KEYS.length];
        array[0] = ConfigHelper.getJsonString(obj, "ru");
        array[1] = ConfigHelper.getJsonLong(obj, "st");
        array[2] = ConfigHelper.getJsonLong(obj, "et");
        array[3] = ConfigHelper.getJsonInt(obj, "dt");
        array[4] = ConfigHelper.getJsonInt(obj, "ct");
        array[5] = ConfigHelper.getJsonInt(obj, "sst");
        array[6] = ConfigHelper.getJsonInt(obj, "rt");
        array[7] = ConfigHelper.getJsonInt(obj, "rti");
        array[8] = ConfigHelper.getJsonInt(obj, "dti");
        array[9] = ConfigHelper.getJsonInt(obj, "rds");
        array[10] = ConfigHelper.getJsonInt(obj, "rpds");
        array[11] = ConfigHelper.getJsonString(obj, "rh");
        array[12] = ConfigHelper.getJsonString(obj, "rph");
        array[13] = ConfigHelper.getJsonString(obj, "rhg");
        array[14] = ConfigHelper.getJsonString(obj, "rphg");
        array[15] = ConfigHelper.getJsonInt(obj, "ei");
        array[16] = ConfigHelper.getJsonInt(obj, "sei");
        array[17] = ConfigHelper.getJsonInt(obj, "si");
        array[18] = ConfigHelper.getJsonLong(obj, "li");
        array[19] = ConfigHelper.getJsonString(obj, "lin");
        array[20] = ConfigHelper.getJsonInt(obj, "lp");
        array[21] = ConfigHelper.getJsonLong(obj, "ti");
        array[22] = ConfigHelper.getJsonString(obj, "tin");
        array[23] = ConfigHelper.getJsonInt(obj, "tp");
        array[24] = ConfigHelper.getJsonString(obj, "lcn");
        // cna holds a list and nsi an object, so both are read with getJsonValue instead of a
        // typed getter.
        array[25] = ConfigHelper.getJsonValue(obj, "cna");
        array[26] = ConfigHelper.getJsonValue(obj, "nsi");
        array[27] = ConfigHelper.getJsonString(obj, "ns");
        array[28] = ConfigHelper.getJsonInt(obj, "pt");
        array[29] = ConfigHelper.getJsonBoolean(obj, "iw");
        array[30] = ConfigHelper.getJsonBoolean(obj, "ib");
        array[31] = ConfigHelper.getJsonString(obj, "mt");
        array[32] = ConfigHelper.getJsonLong(obj, "dld");
        array[33] = ConfigHelper.getJsonString(obj, "dldi");
        array[34] = ConfigHelper.getJsonString(obj, "mi");
        array[35] = ConfigHelper.getJsonString(obj, "kv");
        return array;
    }

    @Override
    public String toString() {
        // Shows only the request, its timing, the outcome and the target. Headers and sizes are
        // left out of the log text.
        return "NetResultBean [RequestUrl=" + mRequestUrl + ", StartTimeUs=" + mStartTimeUs + ", EndTimeUs=" + mEndTimeUs + ", ErrorId=" + mErrorId + ", SubErrorId=" + mSubErrorId + ", Target=" + mTargetIpNew + ":" + mTargetPort + ", ProtocolType=" + mProtocolType + "]";
    }
}
