package com.sellalia.common.bean;

/**
 * 适当性/风险测评请求: 账号, 密码, 协议或试卷序号, 测评答案.
 */
public class RiskRequest {
    public String password;
    public String protocolIndex;
    public String fundAccount;
    public String market;
    public String protocol;
    public String answer;
    public String riskOption;
    public String riskValue;
}
