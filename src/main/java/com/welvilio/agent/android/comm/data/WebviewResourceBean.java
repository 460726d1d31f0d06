package com.welvilio.agent.android.comm.data;

/**
 * 页面加载的一个资源（resource timing）
 */
public class WebviewResourceBean {
    public long navigationStart;
    /**
     * Times are double to keep the fractional milliseconds that resource timing reports.
     */
    public double startTime;
    public String resourceType;
    public String name;
    public double duration;
    public double fetchStart;
    public double domainLookupStart;
    public double domainLookupEnd;
    public double connectStart;
    public double connectEnd;
    public double secureConnectionStart;
    public double requestStart;
    public double responseStart;
    public double responseEnd;
    /**
     * Byte sizes, held as long.
     */
    public long transferSize;
    public long encodedBodySize;
    public long decodedBodySize;

    @Override
    public String toString() {
        return "WebviewResourceBean [name=" + name + ", resourceType=" + resourceType + ", duration=" + duration + "]";
    }
}
