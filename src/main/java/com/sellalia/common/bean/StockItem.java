package com.sellalia.common.bean;

import java.io.Serializable;

/**
 * 股票交易的一项: 持仓, 资金账户汇总, 组合持仓, 以及历史查询的请求参数 (账号, 密码, 日期范围, 分页).
 */
public class StockItem implements Serializable {
    /**
     * Money and price figures are held as text, while count, buyPrice and sellPrice are long and
     * the quantity counters are int.
     */
    public String profitLoss;
    public String marketValue;
    public String totalAssets;
    public String code;
    public String floatingProfit;
    public String withdrawableFunds;
    public String availableFunds;
    public String password;
    public long count;
    public String market;
    public String costPrice;
    public String name;
    public String startDate;
    public String endDate;
    public int type;
    public int startIndex;
    public String fundAccount;
    public String quantity;
    public String queryType;
    public String price;
    public long buyPrice;
    public long sellPrice;
    public String limitDown;
    public String limitUp;
    public String positionProfit;
    public String profitRatio;
    public String statusText;
    public String accountName;
    public String currentPrice;
    public String profitRate;
    public int availableQuantity;
    public int useCount;
    public String subProfit;
    public String subName;
    public String subType;
    public String profit;
    public int subUseCount;
    public String stockName;
    /**
     * buildSettlementQuery sends token under key 2, where the other queries send a password, and
     * sends detailCode and detailName under 31 and 32.
     */
    public String token;
    public String detailCode;
    public String detailName;
    public String holderAccount;
}
