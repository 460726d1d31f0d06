/*
 * Turns numeric sort and market keys into fixed market and type codes, and loads one hq_<type>
 * section of the INI file returned by getStockHqCfg into static tables. loadConfig clears and
 * refills the shared static fields: the parallel names/codes and subNames/sortKeys arrays indexed
 * by entry, a code-to-name map, a flat list of every market code, one code list per entry, and two
 * byte lists of field ids. The lookup methods are plain switch tables and need no loaded state.
 * Callers must run loadConfig before reading the static fields, and each call replaces them
 * wholesale.
 */
package com.sellalia.stockmarket;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HqConfig {
    public static final String TAG = "e";

    /**
     * One slot per dN entry of the loaded section, indexed like sortKeys and groupCodes; holds
     * field 1 of each entry as read by the second pass of loadConfig.
     */
    public static CharSequence[] subNames;
    /**
     * names[i] and codes[i] are a pair taken from entry i+1 in the first pass, so both stay null
     * when the section's dn count is zero or missing.
     */
    public static CharSequence[] names;
    public static int[] codes;
    /**
     * Per-entry ordering key: field 3 of the entry, or the entry's first market code when that
     * field yields -1.
     */
    public static int[] sortKeys;
    /**
     * Maps each market code to its entry name; a code repeated in a later entry overwrites the
     * earlier name.
     */
    public static Map<Integer, String> marketNames = new HashMap<Integer, String>();
    /**
     * Every code from every entry in file order, up to three per entry, with duplicates kept.
     */
    public static ArrayList<Integer> allMarketCodes = new ArrayList<Integer>();
    /**
     * One list per entry read, holding that entry's codes in the order they appear, so
     * groupCodes.get(i) belongs with subNames[i].
     */
    public static ArrayList<ArrayList<Integer>> groupCodes = new ArrayList<ArrayList<Integer>>();
    /**
     * True only after a load whose dn count was zero or absent.
     */
    public static boolean useSecondaryConfig = false;

    /**
     * Field ids parsed from the comma-separated field_push and field_fix values; a value that
     * parses as neither byte nor short stays 0.
     */
    public static byte[] pushFields;
    public static byte[] fixFields;

    /**
     * Maps a sort-tab index to {market, stockType}, market first, unlike getMarketTypeCodes and
     * getSpecialMarketType. For example, 9 gives {2, 5}, 19 and 20 both give {3, 0}, and any index
     * outside 0..23 gives {0, 0}.
     */
    public static int[] getSortMarketAndType(int mSortStockType) {
        QlMobileApp.getInstance();
        int mSortMarket = 0, mStockType = 0;
        switch (mSortStockType) {
            case 0:
                mSortMarket = 100;
                mStockType = 1;
                break;
            case 1:
                mSortMarket = 100;
                mStockType = 2;
                break;
            case 2:
                mSortMarket = 100;
                mStockType = 3;
                break;
            case 3:
                mSortMarket = 1;
                mStockType = 2;
                break;
            case 4:
                mSortMarket = 1;
                mStockType = 3;
                break;
            case 5:
                mSortMarket = 1;
                mStockType = 5;
                break;
            case 6:
                mSortMarket = 1;
                mStockType = 6;
                break;
            case 7:
                mSortMarket = 2;
                mStockType = 2;
                break;
            case 8:
                mSortMarket = 2;
                mStockType = 3;
                break;
            case 9:
                mSortMarket = 2;
                mStockType = 5;
                break;
            case 10:
                mSortMarket = 2;
                mStockType = 6;
                break;
            case 11:
                mSortMarket = 2;
                mStockType = 4;
                break;
            case 12:
                mSortMarket = 2;
                mStockType = 8;
                break;
            case 13:
                mSortMarket = 2;
                mStockType = 9;
                break;
            case 14:
                mSortMarket = 3;
                mStockType = 1;
                break;
            case 15:
                mSortMarket = 3;
                mStockType = 10;
                break;
            case 16:
                mSortMarket = 3;
                mStockType = 11;
                break;
            case 17:
                mSortMarket = 3;
                mStockType = 12;
                break;
            case 18:
                mSortMarket = 3;
                mStockType = 14;
                break;
            case 19:
            case 20:
                mSortMarket = 3;
                mStockType = 0;
                break;
            case 21:
                mSortMarket = 2;
                mStockType = 7;
                break;
            case 22:
                mSortMarket = 1;
                mStockType = 18;
                break;
            case 23:
                mSortMarket = 100;
                mStockType = 19;
                break;
            default:
                break;
        }
        Logger.debug("StockMarketTool", "getSortMarket_StockType--->mSortMarket = " + mSortMarket + ", mStockType = " + mStockType);
        return new int[]{mSortMarket, mStockType};
    }

    //市场板块转成对应的市场和类型代码集合
    public static int[] getMarketTypeCodes(int sortType) {
        int mMarket = 0;//市场
        int mStockType = 0;//类型
        switch (sortType) {
            case 30:
                mMarket = 40;
                mStockType = 4;
                break;
            case 31:
                mMarket = 57;
                mStockType = 7;
                break;
            case 32:
                mMarket = 58;
                mStockType = 7;
                break;
            case 33:
                mMarket = 59;
                mStockType = 7;
                break;
            case 34:
                mMarket = 71;
                mStockType = 6;
                break;
            case 35:
                mMarket = 72;
                mStockType = 6;
                break;
            case 36:
                mMarket = 73;
                mStockType = 6;
                break;
            case 37:
                mMarket = 74;
                mStockType = 6;
                break;
            case 38:
                mMarket = 75;
                mStockType = 6;
                break;
            case 39:
                mMarket = 76;
                mStockType = 6;
                break;
            case 40:
                mMarket = 77;
                mStockType = 6;
                break;
            case 43:
                mMarket = 41;
                mStockType = 4;
                break;
            default:
                break;
        }
        // Returns {stockType, market}, type first; e.g. 31 gives {7, 57}, 43 gives {4, 41}, and an
        // unlisted key such as 41 or 42 gives {0, 0}.
        return new int[]{mStockType, mMarket};
    }

    /**
     * Covers only sort types 41 and 42, also returned as {stockType, market}: 42 gives {5, 90},
     * and anything else gives {0, 0}.
     */
    public static int[] getSpecialMarketType(int sortType) {
        int mMarket = 0;//市场
        int mStockType = 0;//类型
        switch (sortType) {
            case 41:
                mMarket = 1;
                mStockType = 10;
                break;
            case 42:
                mMarket = 90;
                mStockType = 5;
                break;
            default:
                break;
        }
        return new int[]{mStockType, mMarket};
    }

    /**
     * Only sort types 19 and 20 yield a code string; every other value returns an empty string,
     * never null.
     */
    public static String getCodeForType(int sortType) {
        String hkCode = new String();
        switch (sortType) {
            case 19:
                hkCode = "505001";
                break;
            case 20:
                hkCode = "505003";
                break;
            default:
                break;
        }
        return hkCode;
    }

    /**
     * Rebuilds the static tables from section hq_<type>, e.g. type 3 reads [hq_3]. Entries are
     * keys d1..dN, where N is the dn value. Each entry is comma-separated: a name, then up to
     * three '|'-separated code:title parts, then an optional sort key.
     */
    public static void loadConfig(int type) {
        allMarketCodes.clear();
        groupCodes.clear();
        marketNames.clear();

        // sortKeys is not cleared here and keeps its previous array when the dn count is zero.
        subNames = null;
        names = null;
        codes = null;

        String banner = "hq_" + type;
        IniFile iniFile = QlMobileApp.getInstance().getStockHqCfg();
        String sName = new String();
        String sCodes = new String();
        String sField = new String();
        String sTitles = new String();

        // A missing or non-positive dn count skips the first pass and is what later sets
        // useSecondaryConfig to true.
        int count = iniFile.getInt(banner, "dn", 0);
        boolean hqCfgLoaded = false;
        if (count > 0) {
            names = new CharSequence[count];
            codes = new int[count];

            for (int i = 0; i < count; ++i) {
                String key = "d" + (i + 1);
                sField = iniFile.getString(banner, key, "");
                // An empty or missing dN stops the pass early, leaving later slots null in names
                // and 0 in codes, so readers must allow for gaps.
                if (sField == null || sField.length() <= 0) break;
                sName = QuoteUtils.getField(sField, 1, ',');
                names[i] = sName;
                sTitles = QuoteUtils.getField(sField, 2, ',');
                // The code is the integer before the first ':' of field 2; e.g. the entry
                // 'Main,1:SH|2:SZ' stores name 'Main' with code 1.
                codes[i] = QuoteUtils.getIntField(sTitles, 1, ':');
                QuoteUtils.getField(sTitles, 2, ':');
                int marketCode = codes[i];
                String marketName = names[i].toString();
                marketNames.put(marketCode, marketName);
            }
            hqCfgLoaded = false;
        } else {
            hqCfgLoaded = true;
        }
        // Each entry holds up to three market codes separated by '|'
        count = iniFile.getInt(banner, "dn", 0);
        if (count > 0) {
            subNames = new CharSequence[count];
            sortKeys = new int[count];
            if (hqCfgLoaded == true) {
                names = new CharSequence[count];
                codes = new int[count];
            }

            for (int i = 0; i < count; ++i) {
                // A fresh list for each entry, so groups never share storage.
                ArrayList<Integer> marketGroupCodes = new ArrayList<Integer>();
                String key = "d" + (i + 1);
                sField = iniFile.getString(banner, key, "");
                if (sField == null || sField.length() <= 0) break;
                subNames[i] = sName = QuoteUtils.getField(sField, 1, ',');
                // Field 3 is optional; -1 marks it absent and is replaced by the first code below.
                // For example, 'Main,1:SH|2:SZ' gets sortKey 1, while 'Main,1:SH,7' keeps 7.
                sortKeys[i] = QuoteUtils.getIntFieldOr(sField, 3, ',', -1);
                sCodes = QuoteUtils.getField(sField, 2, ',');

                String codeTitle = QuoteUtils.getField(sCodes, 1, '|');
                // Each '|' part is used only when non-empty, so an entry with two parts
                // contributes two codes; parts after the third are ignored.
                if (codeTitle != null && codeTitle.length() > 0) {
                    int iCode = QuoteUtils.getIntField(codeTitle, 1, ':');
                    allMarketCodes.add(iCode);
                    marketGroupCodes.add(iCode);
                    if (sortKeys[i] == -1) {
                        sortKeys[i] = iCode;
                    }
                    sName = QuoteUtils.getField(codeTitle, 2, ':');
                }
                codeTitle = QuoteUtils.getField(sCodes, 2, '|');
                if (codeTitle != null && codeTitle.length() > 0) {
                    int iCode = QuoteUtils.getIntField(codeTitle, 1, ':');
                    allMarketCodes.add(iCode);
                    marketGroupCodes.add(iCode);
                    sName = QuoteUtils.getField(codeTitle, 2, ':');
                }
                codeTitle = QuoteUtils.getField(sCodes, 3, '|');
                if (codeTitle != null && codeTitle.length() > 0) {
                    int iCode = QuoteUtils.getIntField(codeTitle, 1, ':');
                    allMarketCodes.add(iCode);
                    marketGroupCodes.add(iCode);
                    sName = QuoteUtils.getField(codeTitle, 2, ':');
                }
                // Added even when every part was empty, which keeps groupCodes aligned with
                // subNames for the entries read.
                groupCodes.add(marketGroupCodes);
            }
        }
        String sFields = iniFile.getString(banner, "field_push", "");
        Logger.info(TAG, "hq_cfg field_push = " + sFields);
        // Splitting an empty or missing value still yields one empty element, so the array always
        // exists; e.g. '' gives {0} after both parses fail.
        String[] fields = sFields.split(",");
        int size = fields.length;
        if (size > 0) {
            pushFields = new byte[size];
            for (int i = 0; i < size; ++i) {
                try {
                    // Values in -128..127 parse directly, and larger short values are narrowed,
                    // e.g. '200' becomes (byte) 200, which is -56; anything else leaves the slot
                    // 0.
                    pushFields[i] = Byte.parseByte(fields[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        pushFields[i] = (byte) Short.parseShort(fields[i]);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        sFields = iniFile.getString(banner, "field_fix", "");
        Logger.info(TAG, " hq_cfg field_fix = " + sFields);
        fields = sFields.split(",");
        size = fields.length;
        if (size > 0) {
            fixFields = new byte[size];
            for (int i = 0; i < size; ++i) {
                try {
                    // Same parsing and narrowing as for field_push.
                    fixFields[i] = Byte.parseByte(fields[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        fixFields[i] = (byte) Short.parseShort(fields[i]);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Set last, after both field lists have been parsed.
        useSecondaryConfig = hqCfgLoaded;
    }

    /**
     * Maps a market code to a stock type through a fixed table; markets 42, 43 and 44 all give 23,
     * and unlisted markets give 0.
     */
    public static int getStockType(int market) {
        int stocktype = 0;
        switch (market) {
            case 1:
                stocktype = 15;
                break;
            case 2:
                stocktype = 24;
                break;
            case 3:
                stocktype = 16;
                break;
            case 4:
                stocktype = 17;
                break;
            case 5:
                stocktype = 3;
                break;
            case 6:
                stocktype = 6;
                break;
            case 7:
                stocktype = 7;
                break;
            case 8:
                stocktype = 45;
                break;
            case 10:
                stocktype = 35;
                break;
            case 14:
                stocktype = 19;
                break;
            case 15:
                stocktype = 4;
                break;
            case 16:
                stocktype = 5;
                break;
            case 17:
                stocktype = 2;
                break;
            case 18:
                stocktype = 28;
                break;
            case 23:
                stocktype = 1;
                break;
            case 24:
                stocktype = 18;
                break;
            case 25:
                stocktype = 21;
                break;
            case 26:
                stocktype = 22;
                break;
            case 40:
                stocktype = 20;
                break;
            case 42:
            case 43:
            case 44:
                stocktype = 23;
                break;
            case 46:
                stocktype = 27;
                break;
            case 60:
                stocktype = 30;
                break;
            case 61:
                stocktype = 32;
                break;
            case 62:
                stocktype = 33;
                break;
            case 72:
                stocktype = 29;
                break;
            case 73:
                stocktype = 31;
                break;
            case 75:
                stocktype = 34;
                break;
            case 84:
                stocktype = 25;
                break;
            case 85:
                stocktype = 26;
                break;
            case 101:
                stocktype = 8;
                break;
            case 102:
                stocktype = 9;
                break;
            case 103:
                stocktype = 10;
                break;
            case 104:
                stocktype = 11;
                break;
            case 105:
                stocktype = 12;
                break;
            case 106:
                stocktype = 13;
                break;
            case 107:
                stocktype = 14;
                break;
            default:
                break;
        }
        return stocktype;
    }
}
