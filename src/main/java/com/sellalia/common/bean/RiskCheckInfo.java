package com.sellalia.common.bean;

/**
 * 风险测评信息: 客户, 协议序号, 试卷, 答案与测评结果.
 */
public class RiskCheckInfo {
    public String code;
    public String name;
    public String riskContent;
    public String riskDetail;
    public String signDate;
    public String resultCode;
    public String riskTitle;
    public String value;
    public String remark;
    /**
     * All answers are kept together in one string, not as a list.
     */
    public String answers;
    public String paperId;
    public String paperVersion;
}
