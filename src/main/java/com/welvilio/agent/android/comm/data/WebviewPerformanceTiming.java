package com.welvilio.agent.android.comm.data;

/**
 * 页面的 W3C navigation timing，ns 为导航开始的绝对时间(ms)，其余为相对值(ms)
 */
public class WebviewPerformanceTiming {
    public long ns;
    /**
     * These are ms offsets from ns. An int holds up to 2,147,483,647 ms, about 24.8 days.
     */
    public int fs, reqs, rsps, rspe, dcles, dclee, di, dc, dl, les, lee, ues, uee, cs, ce, dls, dle, rds, rde, scs;
}
