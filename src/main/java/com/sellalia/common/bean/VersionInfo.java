/*
 * Client version record; the constructor presets protocol version 2, empty device id and note,
 * fixed build stamps and version text, and zero status and reserved, while appName stays null.
 */
package com.sellalia.common.bean;

public class VersionInfo {

    public int protocolVersion; // 协议版本号
    public String deviceId;     // 设备ID
    public int buildDate;       // 建立日期
    public int buildTime;       // 建立时间
    public String versionText;  // 版本文字
    public int status;
    public int reserved;
    public String appName;
    public String note;

    public VersionInfo() {
        this.protocolVersion = 2;
        this.deviceId = "";
        this.buildDate = 20150720;
        this.buildTime = 131400;
        this.versionText = "V1.29 B001(20150720)";
        this.status = 0;
        this.reserved = 0;
        this.note = "";
    }
}
