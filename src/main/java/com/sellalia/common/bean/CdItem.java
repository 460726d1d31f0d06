package com.sellalia.common.bean;

/**
 * 组合策略类型 (组合规则, 各腿的方向/类型/行权价档位), 以及组合委托应答 [146,115] 中的一行.
 */
public class CdItem {
    public int legCount;
    public int marketId;
    public String marketName;
    public String strategyCode;
    public String strategyName;
    public String firstRuleCode;
    public String firstRuleName;
    public String secondRuleCode;
    public String secondRuleName;
    public String thirdRuleCode;
    public String thirdRuleName;
    public String firstLegSideCode;
    public String firstLegSideName;
    public String firstLegOptionType;
    public String firstLegOptionTypeName;
    /**
     * The strike rank is an int position, not a price.
     */
    public int firstLegStrikeRank;
    public int firstLegQuantity;
    public String secondLegSideCode;
    public String secondLegSideName;
    public String secondLegOptionType;
    public String secondLegOptionTypeName;
    public int secondLegStrikeRank;
    public int secondLegQuantity;
    public String legRelationCode;
    public int serialNo;
    public String entrustNo;
    public String strategy;
    public String securityCode;
    public String buySellFlag;
    public String combFlag;
    public String coveredLockQty;
    /**
     * Covered, filled, unfilled and cancelled quantities are all strings. currentEntrust,
     * validEntrust and entrustTime are ints, so they default to 0 until set.
     */
    public String coveredUsedQty;
    public String coveredUnlockedQty;
    public String openCloseAfterExec;
    public int currentEntrust;
    public String reservedAmount;
    public String unfilledQty;
    public String filledQty;
    public String cancelledQty;
    public int entrustTime;
    public int entrustType;
    public String entrustStatus;
    public String failReason;
    public String remark;
    public String remarkFailReason;
    public int source;
    public int validEntrust;
    public String closeMode;
}
