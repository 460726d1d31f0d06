package com.sellalia.common.bean;

import java.io.Serializable;

/**
 * 组合申报的一项: 组合策略, 两条腿的持仓, 可组合数量与保证金变化.
 */
public class CombinationLeg implements Serializable, Comparable<CombinationLeg> {
    public String title;
    public String strategyCode;     //组合策略代码
    public String strategyName;     //组合策略名称
    public String underlyingName;   //标的名称
    public int tradeType;
    public LoginInfo firstLeg;      //第一腿持仓
    public LoginInfo secondLeg;     //第二腿持仓
    public String combineCount;     //可申报数量
    public String unitAmount;       //单位占用保证金
    public String offsetAmount;     //单位释放保证金
    public String totalAmount;
    public boolean showAmount;
    public boolean showOffset;
    public String marginText;

    /**
     * 按标的名称排列, 同一标的的组合排在一起
     */
    @Override
    public int compareTo(CombinationLeg another) {
        // A null underlying name counts as empty, so it sorts ahead of any named underlying.
        String a = underlyingName == null ? "" : underlyingName;
        String b = another.underlyingName == null ? "" : another.underlyingName;
        // This orders by String.compareTo, character code by character code, not by locale. A null
        // argument throws NullPointerException.
        return a.compareTo(b);
    }
}
