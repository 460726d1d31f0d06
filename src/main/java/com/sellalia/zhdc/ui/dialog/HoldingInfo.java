/*
 * Serializable holder for one holding entry, with status and flag starting at 1 and remark empty;
 * serializing it also needs every LoginInfo in positions to be serializable.
 */
package com.sellalia.zhdc.ui.dialog;

import com.sellalia.common.bean.LoginInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class HoldingInfo implements Serializable {
    public short kind;
    public short level;
    public String name;
    public byte direction;
    public String code;
    public byte status = 1;
    public byte market;
    public int amount;
    public byte flag = 1;
    public String remark = "";
    public String account;
    public ArrayList<LoginInfo> positions;
}
