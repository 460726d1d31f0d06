package com.welvilio.agent.android.comm.data;

import java.util.List;

/**
 * 页面JS探针上报的数据：PD 页面性能，RD 资源列表，ED 错误列表（每个错误为字段数组）
 */
public class ReceivedData {
    /**
     * The field names are the JSON keys themselves, with no SerializedName, so renaming a field
     * changes what is read.
     */
    private PDBean PD;
    private List<RDBean> RD;
    /**
     * Each error is a list of strings whose meaning comes from position, not from keys, so the
     * order matters to readers.
     */
    private List<List<String>> ED;

    public PDBean getPD() {
        return PD;
    }

    public List<RDBean> getRD() {
        return RD;
    }

    public List<List<String>> getED() {
        return ED;
    }

    public static class PDBean {
        /**
         * ns is long because it is an absolute ms time: a value such as 1,700,000,000,000 exceeds
         * int's 2,147,483,647. The offsets fit in int.
         */
        private long ns;
        private int fs, reqs, rsps, rspe, dcles, dclee, di, dc, dl, les, lee, ues, uee, cs, ce, dls, dle, rds, rde, scs, jen, pfl;
        private String pvid, url;

        public long getNs() { return ns; }
        public int getFs() { return fs; }
        public int getReqs() { return reqs; }
        public int getRsps() { return rsps; }
        public int getRspe() { return rspe; }
        public int getDcles() { return dcles; }
        public int getDclee() { return dclee; }
        public int getDi() { return di; }
        public int getDc() { return dc; }
        public int getDl() { return dl; }
        public int getLes() { return les; }
        public int getLee() { return lee; }
        public int getUes() { return ues; }
        public int getUee() { return uee; }
        public int getCs() { return cs; }
        public int getCe() { return ce; }
        public int getDls() { return dls; }
        public int getDle() { return dle; }
        public int getRds() { return rds; }
        public int getRde() { return rde; }
        public int getScs() { return scs; }
        public int getJen() { return jen; }
        public int getPfl() { return pfl; }
        public String getPvid() { return pvid; }
        public String getUrl() { return url; }
    }

    public static class RDBean {
        /**
         * These timings are double because resource timing reports fractional milliseconds. ts,
         * ens and des are whole numbers held as long.
         */
        private double st, dr, fs, dls, dle, cs, ce, scs, reqs, rsps, rspe;
        private String rt, name;
        private long ts, ens, des;

        public double getSt() { return st; }
        public String getRt() { return rt; }
        public String getName() { return name; }
        public double getDr() { return dr; }
        public double getFs() { return fs; }
        public double getDls() { return dls; }
        public double getDle() { return dle; }
        public double getCs() { return cs; }
        public double getCe() { return ce; }
        public double getScs() { return scs; }
        public double getReqs() { return reqs; }
        public double getRsps() { return rsps; }
        public double getRspe() { return rspe; }
        public long getTs() { return ts; }
        public long getEns() { return ens; }
        public long getDes() { return des; }
    }
}
