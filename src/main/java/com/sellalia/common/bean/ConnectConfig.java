/*
 * Serializable connection settings: a flag, a command-code string, a reserved short and a
 * reconnect count; flag and reserved start at zero, retries at five.
 */
package com.sellalia.common.bean;

import java.io.Serializable;

public class ConnectConfig implements Serializable {

    public byte flag;           // 标记
    public String data;         // 命令码
    public short reserved;
    public short retryCount;    // 重连次数

    public ConnectConfig() {
        this.flag = 0;
        this.data = "0000000000000000000000000000000000000000";
        this.reserved = 0;
        this.retryCount = 5;
    }
}
