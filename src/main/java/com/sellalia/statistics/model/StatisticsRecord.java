package com.sellalia.statistics.model;

/**
 * 期权成交统计 record of the quote server, and the query that asks for it. The calendar fills
 * date, the statistics screen tradeCode and month; [13,54] answers with one summary of the
 * underlying's month on that day (buy = 认购 side, sell = 认沽 side), [13,55] with one record
 * per exercise price.
 */
public class StatisticsRecord {
    /**
     * Underlying code of the query.
     */
    public String tradeCode;
    /**
     * Contract month of the query, yyyyMM.
     */
    public long month;
    /**
     * Day of the query, yyyyMMdd.
     */
    public long date;
    /**
     * Request id of the reply (its head's pageId).
     */
    public int pageId;

    // [13,54] summary
    public double buyVolume;
    public double sellVolume;
    public double buyAmount;
    public double sellAmount;
    public double buyNetInflow;
    public double sellNetInflow;
    public double buyHolding;
    public double sellHolding;
    public double buyHoldingChange;
    public double sellHoldingChange;
    /**
     * Balance point of the day, scaled by 10000.
     */
    public int balancePoint;
    /**
     * Rates are floats, unlike the double volumes and amounts above.
     */
    public float buyAvgRate;
    public float sellAvgRate;
    public float buyWeightedRate;
    public float sellWeightedRate;

    // [13,55] one exercise price
    public int exercisePrice;
    public double callVolume;
    public double putVolume;
    public double callAmount;
    public double putAmount;
    public double callNetBuy;
    public double putNetBuy;
    public double callOpenInterest;
    public double putOpenInterest;
    public double callOpenInterestChange;
    public double putOpenInterestChange;
    public float callImpliedVolatility;
    public float putImpliedVolatility;
    public float callPainValue;
    public float putPainValue;
}
