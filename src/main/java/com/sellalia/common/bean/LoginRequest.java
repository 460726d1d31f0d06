package com.sellalia.common.bean;

/**
 * 交易登录请求 (期权/股票). 登录界面填写, 以 JSON 留在内存 (QlMobileApp 的 qqLoginInfo/gpLoginInfo) 供断线重登.
 */
public class LoginRequest {
    public int accountType;         //账号类型
    public int clientType;          //登陆方式
    public int flag;                //客户标识
    public String account;          //交易账号
    public String password;         //交易密码
    public String phone;            //手机号码
    public String deviceId;         //设备唯一标识
    public String macAddress;       //mac地址
    public String imei;
    public String imsi;
    public String version;          //软件版本号
    public String fundAccount;      //营业部代码
    public String deviceModel;      //手机型号,系统版本
    public int authType;            //安全方式
    public String authCode;         //验证信息
    public String fileVersion;      //配置文件版本号
    public String product;          //产品代码
    public int subType;             //产品小类
    public String idCard;
    public String remark;
    public String language;
    public String timeZone;         //时区
    public String channelCode;
}
