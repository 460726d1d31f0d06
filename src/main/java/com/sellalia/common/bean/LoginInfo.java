package com.sellalia.common.bean;

import com.sellalia.zhdc.ui.dialog.SerializableSparseArray;

import java.io.Serializable;

/**
 * Serializable; the password field is part of the serialized state. loginTypes starts empty and
 * most strings start empty or "0".
 */
public class LoginInfo implements Serializable {

    public int heartbeat;
    public int timeout;
    /**
     * A sparse array keyed by int and kept serializable through its own wrapper type.
     */
    public SerializableSparseArray<String> loginTypes;

    public String flags;
    public int retryCount;
    public String extra;
    public boolean hasLogged;
    public String lastLoginTime;
    public String password;
    public String note;
    public String tradeTime;
    public String tradeDate;
    public int accountType;
    public String serverIp;
    public int pageSize;
    public String ipAddress;
    public String signature;
    public String deviceName;
    public String clientNames;
    public String macAddress;
    public String nonce;
    public String clientName;
    public String branchCode;
    public String lastMessage;
    public String departmentId;
    public String region;
    public String salt;
    public String clientId;
    public String lastError;
    public String serverName;
    public String mode;
    public boolean connected;
    public String token;
    public String sessionKey;
    public boolean authorized;
    public String accountName;
    public String protocol;
    public String channel;
    public int encoding;
    public String host;
    public String port;
    public int version;
    public String reserved;
    public String fundAccount;

    public LoginInfo() {
        this.loginTypes = new SerializableSparseArray<String>();
        this.connected = false;
        this.authorized = false;
        this.retryCount = 0;
        this.serverName = "";
        this.pageSize = 0;
        this.password = "";
        this.lastLoginTime = "";
        this.hasLogged = false;
        this.note = "";
        this.mode = "0";
        this.flags = "0";
    }
}
