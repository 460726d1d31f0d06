/*
 * Holds three fixed byte code sets; both retryCodes, 18 and 19, also appear in cancelCodes.
 */
package com.sellalia.common.constant;

public class TradeCodes {

    public static final byte[] supportedCodes = new byte[]{
            4, 6, 7, 11, 12, 13, 14, 15,
    };

    public static final byte[] cancelCodes = new byte[]{
            1, 2, 18, 19,
    };

    public static final byte[] retryCodes = new byte[]{
            18, 19,
    };
}
