package com.sellalia.common.bean;

/**
 * 行情数据: 一个合约或证券的报价, 也用作五档中的一档.
 * 价格以整数保存, decimals 为其小数位数; 按行情应答的字段号由 PacketParser 填写.
 */
public class StockInfo implements Comparable<StockInfo> {

    public int pageId;              // 应答对应的请求号
    public String code;             // 代码
    public String name;             // 名称
    public String fullName;         // 全称
    public String title;
    public int id;
    /**
     * market, type and the other byte fields are signed, so a value above 127 reads as negative.
     */
    public byte market;             // 市场
    public byte type;               // 证券类别
    public byte typeFlag;
    public byte status;
    public byte tradeState;         // 交易状态
    public String tradeStatus;      // 交易状态代码
    public byte adjustFlag;
    public char optionType;         // 认购/认沽
    public char exerciseType;       // 行权方式
    public byte amountRule;
    public byte priceRule;
    public byte standardRule;
    public byte floatRule;
    /**
     * Prices are ints scaled by this count. lastPrice 12345 with decimals 3 stands for 12.345.
     */
    public byte decimals;           // 价格小数位数
    public short priceUnit;         // 最小变动价位
    /**
     * contractUnit and volumeUnit are boxed Shorts and may be null. Unboxing a null one throws
     * NullPointerException.
     */
    public Short contractUnit;      // 合约单位
    public Short volumeUnit;        // 每手数量
    public int divisor;
    public int altDivisor;

    public int preClose;            // 昨收
    public int openPrice;           // 开盘
    public int high;                // 最高
    public int low;                 // 最低
    public int lastPrice;           // 最新价
    public int averagePrice;        // 均价
    public int preSettle;           // 昨结算
    public int settlePrice;         // 结算价
    public int upLimit;             // 涨停价
    public int downLimit;           // 跌停价
    public int basePrice;           // 基准价
    public int strikePrice;         // 行权价
    public int theoreticalPrice;    // 理论价
    public int underlyingPrice;     // 标的价格
    public int underlyingPreClose;  // 标的昨收
    public String underlyingCode;   // 标的代码
    public int marginPrice;
    public int marginUnit;          // 单位保证金
    public int columnPrice;
    public int profitBase;
    public int ratePrice;
    public int change;              // 涨跌
    public int changePercent;       // 涨跌幅
    public int amplitude;           // 振幅
    public int turnoverRate;        // 换手率
    public int volumeRatio;         // 量比
    public int ratio;
    public int ratioValue;
    public int orderRatio;          // 委比
    public int weightRatio;
    public int speed;               // 涨速
    public int peRatio;             // 市盈率
    public int pbRatio;             // 市净率
    public int netValue;
    public int extraValue;
    public int rightNum;
    public int warrantDiff;
    public int feeRate;
    public int rate;

    public int bidPrice;            // 买价
    public int askPrice;            // 卖价
    public int bidSize;
    public int askSize;
    /**
     * Index 0 is level one. Each of the four level arrays starts with exactly five entries, all
     * zero.
     */
    public int[] bidPrices = new int[5];     // 买一至买五
    public long[] bidVolumes = new long[5];
    public int[] askPrices = new int[5];     // 卖一至卖五
    public long[] askVolumes = new long[5];
    public long bidVol1;
    public long bidVol2;
    public long bidVol3;
    public long askVol1;
    public long askVol2;
    public long askVol3;

    public long volume;             // 成交量
    public long amount;             // 成交额
    public long currentVolume;      // 现手
    public long innerVolume;        // 内盘
    public long outerVolume;        // 外盘
    public long totalBidVolume;
    public long totalAskVolume;
    public long openInterest;       // 持仓量
    public long preOpenInterest;    // 昨持仓
    public int openInterestChange;  // 日增仓
    public long positionChange;
    public long dailyIncrease;
    public long postChange;
    public long signIn;
    public long signOut;
    public long signGross;
    public long floatShares;        // 流通股本
    public long totalShares;        // 总股本
    public long marketValue;
    public long totalMarketValue;
    public long floatMarketValue;
    /**
     * inflows and outflows start null, unlike the level arrays above.
     */
    public long[] inflows;
    public long[] outflows;
    public int dealCount;

    public int impliedVolatility;   // 隐含波动率
    public int historicalVolatility;
    public int leverage;            // 杠杆
    public int realLeverage;        // 真实杠杆
    public int delta;
    public int gamma;
    public int vega;
    public int theta;
    public int rho;
    public int premiumRate;         // 溢价率
    public int intrinsicValue;      // 内在价值
    public int timeValue;           // 时间价值
    public int moneyness;           // 虚实度
    public int marginRatio;
    public double tickSize;
    public double tickValue;
    public double reserved;

    public int expireDate;          // 到期日
    public int exerciseDate;        // 行权日
    public int listDate;
    public int lastTradeDate;
    public int contractDate;
    public int date;
    public int remainingDays;       // 剩余天数
    public int tradeDays;
    public int naturalDays;
    public int quoteTime;           // 行情时间

    public long orderQuantity;
    public int orderPrice;
    public long orderTime;
    public byte orderSide;

    public char flag;               // 'H' 为选中的一档
    public char suffix;
    public int rowType;
    public int xgFlag;
    public int tpFlag;
    public int dqFlag;
    public int cqFlag;

    /**
     * 按代码的数值排序
     */
    @Override
    public int compareTo(StockInfo another) {
        // Compares codes as numbers, not as strings, so "10" sorts after "9". A null or
        // non-numeric code on either side throws.
        return Long.compare(Long.parseLong(code), Long.parseLong(another.code));
    }

    @Override
    public String toString() {
        // Prints only code, market, name, lastPrice and decimals, with the price in its raw int
        // form.
        return "StockInfo{code=" + code + ", market=" + market + ", name=" + name
                + ", lastPrice=" + lastPrice + ", decimals=" + decimals + "}";
    }
}
