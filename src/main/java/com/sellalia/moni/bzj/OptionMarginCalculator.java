/*
 * Prices an option with Black-Scholes on a 365-day year and a standard normal CDF approximation,
 * then turns that price into an opening margin for a sold position from a user price, strike,
 * quantity and contract unit. marginAmount is the entry point: it fixes the risk-free rate at
 * 0.045 and gets the theoretical price from blackScholesPrice. That price falls back to a
 * limit-range value when inputs are not positive and to intrinsic value on the expiry day.
 * marginAmount then adds the larger of two percentage buffers. Every method is static and no state
 * is kept.
 */
package com.sellalia.moni.bzj;

public class OptionMarginCalculator {

    /**
     * 标准正态分布
     */
    public static double normalCdf(double x) {
        // With mean 0 and deviation 1, z equals x.
        double mean = 0;
        double standardDeviation = 1;
        //标准正态分布的公式
        //针对三项分布公式中的SQRT2PI
        double parttow = 1 / (Math.sqrt(2 * Math.PI));
        //计算(x-mean)/standardDeviation
        double z = (x - mean) / standardDeviation;
        //针对第一项
        double paratone = 0.00;
        //针对Z值大于0，小于0，等于0的三种情况进行拆分
        if (z > 0) {
            //针对第三项
            //针对e的指数进行计算
            double parthree = Math.exp(-0.5 * (z * z));
            double b1 = 0.31938153;
            double b2 = -0.356563782;
            double b3 = 1.781477937;
            double b4 = -1.821255978;
            double b5 = 1.330274429;
            double p = 0.2316419;
            //针对t的计算
            double t = 1.0 / (1 + p * z);
            double parttwo = t * b1 + b2 * Math.pow(t, 2) + b3 * Math.pow(t, 3) + b4 * Math.pow(t, 4)
                    + b5 * Math.pow(t, 5);
            paratone = parttwo * parthree * parttow;
            paratone = 1.0 - paratone;
        } else {
            if (z < 0) {
                double a1 = -0.5;
                double b1 = 0.31938153;
                double b2 = -0.356563782;
                double b3 = 1.781477937;
                double b4 = -1.821255978;
                double b5 = 1.330274429;
                double p = 0.2316419;
                //针对t的计算
                double t = 1.0 / (1 + p * Math.abs(z));
                double parttwo = t * b1 + b2 * Math.pow(t, 2) + b3 * Math.pow(t, 3) + b4 * Math.pow(t, 4)
                        + b5 * Math.pow(t, 5);
                double parthree = Math.exp(a1 * (z * z));
                paratone = parttwo * parthree * parttow;
            } else {
                // Comparisons with NaN are all false, so NaN input reaches the last branch and
                // returns NaN.
                if (z == 0) {
                    paratone = 0.5;
                } else {
                    //z为NaN
                    paratone = Double.NaN;
                }
            }
        }
        return paratone;
    }

    /**
     * B-S理论价格
     *
     * @param optionPrice 波动率
     * @param pre 昨日结算价
     * @param closePrice 标的的现价
     * @param userPrice 用户输入的价格
     * @param strikePrice 合约行权价格
     * @param range 区间
     * @param dayRemain 期权剩余天数
     * @param riskRate 无风险利率
     * @param callType ==0 为看涨期权，!=0为看跌期权
     */
    public static double blackScholesPrice(double optionPrice, double pre, double closePrice, double userPrice,
                                           double strikePrice, double range, int dayRemain, double riskRate, int callType, double limitHigh, double limitDown){
        // If volatility, previous settlement, underlying price or strike is not positive, the log
        // and square root of the model can't be used. The value is then the limit-range value plus
        // how far the user price lies past range: for a call max(userPrice - range, 0), for a put
        // max(range - userPrice, 0).
        if (optionPrice <=0 || pre <= 0
                || closePrice <= 0 || strikePrice <= 0) {
            return rangeIntrinsicValue(closePrice, strikePrice, callType, limitHigh, limitDown)
                    + (callType==0?Math.max(userPrice-range, 0):Math.max(range-userPrice, 0));
        }

        // On the expiry day the price is the intrinsic value.
        if (dayRemain == 0) {
            return intrinsicValue(closePrice, strikePrice, callType);
        }
        // Time in years on a 365-day basis.
        double tem = dayRemain / 365.0;
        // optionPrice is used as the volatility sigma; sigma·sqrt(T) for 30% over 73 days (T =
        // 0.2) is about 0.134.
        double stdDivTem = optionPrice * Math.sqrt(tem);
        // This is d1; d2 is d1 minus sigma·sqrt(T).
        double middle = (Math.log(closePrice / strikePrice) + (riskRate + (optionPrice * optionPrice) / 2)
                * tem)
                / stdDivTem;
        double nd1 = OptionMarginCalculator.normalCdf(middle);
        double nd2 = OptionMarginCalculator.normalCdf(middle - stdDivTem);

        double expRT = -riskRate * tem;
        double blackScholesPrice = 0.0;
        // When -r·T is below -600 the formulas are skipped and the price stays 0.0.
        if (!(expRT < -600)) {
            if (callType == 0) {
                blackScholesPrice = closePrice * nd1 - strikePrice * Math.exp(expRT) * nd2;
            } else {
                // The put uses N(-d) = 1 - N(d).
                blackScholesPrice = strikePrice * Math.exp(expRT) * (1.0 - nd2) - closePrice
                        * (1.0 - nd1);
            }
        }
        return blackScholesPrice;
    }

    /**
     * 实值
     *
     * @param underlyingPrice 标的物现价
     * @param strikePrice     行权价格
     * @param callType        call=0,put=1;
     * @return 期权实值
     */
    public static double rangeIntrinsicValue(double underlyingPrice, double strikePrice, int callType, double limitHigh, double limitDown) {
        // Any non-positive strike or limit gives 0.
        if (strikePrice <= 0 || limitHigh <= 0 || limitDown <= 0) {
            return 0;
        } else {
            // The midpoint of the two limits, minus intrinsic value: limits 0.30 and 0.10 give
            // 0.20, and a call with underlying 3.1 and strike 3.0 then returns 0.10.
            double pre = (limitHigh + limitDown) / 2.0;
            return callType == 0 ? pre - Math.max(underlyingPrice - strikePrice, 0)
                    : pre - Math.max(strikePrice - underlyingPrice, 0);
        }
    }

    /**
     * 实值
     *
     * @param callType        call=0,put=1;
     */
    public static double intrinsicValue(double underlyingPrice, double strikePrice, int callType) {
        return callType == 0 ? Math.max(underlyingPrice - strikePrice, 0)
                : Math.max(strikePrice - underlyingPrice, 0);
    }

    /**
     * 义务仓开仓保证金：
     *     看涨：(B-S理论价格 + max(0.12×用户价格 - 实值, 0.07×用户价格)) × 数量 × 合约单位
     *     看跌：min(B-S理论价格 + max(0.12×用户价格 - 实值, 0.07×行权价), 行权价) × 数量 × 合约单位
     *
     * @param userPrice       用户输入的价格
     * @param contraUnit      合约单位
     * @param qty             数量
     * @param callType        call=0,put=1;
     */
    public static double marginAmount(double optionPrice, double pre, double closePrice, double userPrice,
                                      double strikePrice, double range, int dayRemain, int qty, int callType, double contraUnit, double limitHigh, double limitDown) {
        // Fixed 4.5% risk-free rate passed to the pricing model.
        double riskRate = 0.045;
        double bs = OptionMarginCalculator.blackScholesPrice(optionPrice, pre, closePrice, userPrice, strikePrice, range, dayRemain, riskRate, callType,limitHigh,limitDown);
        double intri = OptionMarginCalculator.intrinsicValue(strikePrice, userPrice, callType);
        if (callType == 0) {
            // Call example: bs 0.1, userPrice 2.0 and intri 0.05 give max(0.19, 0.14) = 0.19, so
            // 0.29 × qty × contraUnit; with 10 and 10000 that is 29000.
            return (bs + Math.max(userPrice * 0.12 - intri, userPrice * 0.07)) * qty * contraUnit;
        } else {
            // For a put the 7% floor is on the strike, and the per-unit amount is capped at the
            // strike before scaling.
            return (Math.min(bs + Math.max(userPrice * 0.12 - intri, strikePrice * 0.07), strikePrice)* qty) * contraUnit;
        }
    }
}
