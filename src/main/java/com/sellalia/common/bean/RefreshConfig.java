/*
 * Refresh settings built on the three extension strings of ExtraFields; the constructor sets the
 * interval to 60 seconds and label, text and remark to empty strings.
 */
package com.sellalia.common.bean;

/**
 * 刷新配置设置
 *
 */
public class RefreshConfig extends ExtraFields {

    public int kind;
    public String label;
    public int intervalSeconds; // 自动刷新间隔时间（秒），默认为60秒
    public int status;
    public String text;
    public String remark;
    public int position;
    public String phone;
    public String password;

    public RefreshConfig() {
        this.label = "";
        this.intervalSeconds = 60;
        this.text = "";
        this.remark = "";
    }
}
