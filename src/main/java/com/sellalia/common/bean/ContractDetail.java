package com.sellalia.common.bean;

/**
 * precision is the number of decimal places used when showing this contract.
 */
public class ContractDetail {
    public String code;     // 合约代码
    public String name;     // 合约名称
    public String type;     // 合约类型
    public String market;   // 市场
    public int precision;   // 小数点精度
    public String sector;   // 期权品种
    public String remark;   // 备注
}
