/*
 * Serializable login and session state mixed with position and quote fields, kept in one object so
 * it can be stored or passed in one piece. The constructor gives the connection flags, counters
 * and several strings known defaults, so a fresh instance reads as not connected, not authorized
 * and never logged in. Every other string starts null and every other number at zero.
 */
package com.sellalia.common.bean;

import com.sellalia.zhdc.ui.dialog.SerializableSparseArray;

import java.io.Serializable;

public class LoginInfo implements Serializable {
    public int side;
    public String optionType;
    public int market;
    public String validAmount;
    public String costAmount;
    /**
     * A LinkedHashMap, so iteration follows the order in which integer keys were first put; it is
     * serialized along with the rest of the object.
     */
    public java.util.Map<Integer, String> fieldValues = new java.util.LinkedHashMap<>();
    public String code;
    public String closePrice;
    public String lastPrice;
    public String marginUnit;
    public String currentPrice;
    public String costPrice;
    public String profitLoss;
    public String strikePrice;
    public short multiplier;
    public String quantity;
    public int positionKind;
    public String marketValue;
    public String profitRatio;
    public String availableQty;
    public String contractCode;
    public String frozenQty;
    public String channelId;
    public String entrustPrice;
    public String contractName;
    public String askPrice;
    public String bidPrice;
    public int direction;
    public String registerFlag;
    public String contract;
    public long holdQty;
    public String avgPrice;
    public String extraValue;
    public String bidPriceText;
    public String askPriceText;
    public String settlementPriceText;
    public String holdAmount;
    public String usableAmount;
    public String netPosition;
    public String coveredFlag;
    public String remark;
    public String positionText;
    public String frozenAmount;
    public String marginAmount;
    public String floatingProfit;
    public String todayOpenAmount;
    public String exerciseDate;
    public String coveredAmount;
    public String limitUpPrice;
    public String limitDownPrice;
    public String expireDate;
    public int remainingDays;
    public int openState;
    public String name;
    public String kind;
    public String tradeAccount;
    public String count;


    public int heartbeat;
    public int timeout;
    /**
     * Created in the constructor, so it is not null on a new instance.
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

    /**
     * Only the fields set here get non-default starting values: empty strings for serverName,
     * password, lastLoginTime and note, and "0" for mode and flags; callers reading any other
     * string must allow for null.
     */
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
