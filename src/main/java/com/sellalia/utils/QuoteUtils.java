/*
 * Static helpers for the quote screens. They parse delimited text fields and key/value strings,
 * read and compare zero-terminated byte and two-byte character buffers, and turn raw integer
 * prices into PriceData items that carry display text, a colour and a status. Option levels are
 * lined up by strike price, with optionType 0 on one side and every other type on the other, both
 * for the strike list with its highlighted row near the underlying price and for the depth
 * columns. fillStatistics adds up call and put figures, either from a contract list or from a
 * prepared StatisticsRecord, and writes them into StatisticsRow entries. No state is kept between
 * calls; colours come from the given Context, the skin manager or the application context.
 */
package com.sellalia.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.protocol.ByteReader;
import com.sellalia.statistics.model.StatisticsRecord;
import com.sellalia.statistics.model.StatisticsRow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 行情工具类
 */
public final class QuoteUtils {

    /**
     * 10的1次方到18次方
     */
    public static final long[] powersOfTen = new long[]{
            10,
            100,
            1000,
            10000,
            10 * 10000,
            100 * 10000,
            1000 * 10000,
            10000 * 10000,
            100000 * 10000,
            1000000L * 10000,
            10000000L * 10000,
            100000000L * 10000,
            1000000000L * 10000,
            10000000000L * 10000,
            100000000000L * 10000,
            1000000000000L * 10000,
            10000000000000L * 10000,
            100000000000000L * 10000
    };


    // 如果找到,返回位置;如果找不到,返回-1
    public static final int indexOfChar(String text, int offset, int length, char search) {
        // Scans exactly length characters starting at offset and returns the absolute index, not
        // one relative to offset; e.g. text "a,b", offset 1, length 2, search ',' returns 1. The
        // caller must keep offset + length within the string or charAt throws.
        for (int i = 0; i < length; i++) {
            if (text.charAt(offset + i) == search) return offset + i;
        }

        return -1;
    }

    /**
     * 从形如{key1=value1;key2=value2}的字串中取key对应的值，取不到返回空串
     * assign为key与值之间的分隔符，separator为各项之间的分隔符
     */
    public final static String getKeyValue(String str, String key, char assign, char separator) {
        // A null source yields "" instead of throwing, but a null key still throws at
        // key.length().
        if (str == null) {
            return "";
        }
        int keyLen = key.length();
        // Only the first occurrence of key is examined; if it is not at the start and not preceded
        // by separator, the result is "" even when a proper entry appears later.
        int pos = str.indexOf(key);
        if (pos >= 0) {
            if (pos > 0 && str.charAt(pos - 1) != separator) return "";
            int start = pos + keyLen;
            // The key must be followed directly by assign; a key at the end of the string or
            // followed by any other character gives "".
            if (start >= str.length() || str.charAt(start) != assign) return "";
            start++;
            int len = str.length();
            int end;
            // The value runs to the next separator or the string end. Example: "a=1;b=2" with key
            // "b", '=' and ';' finds pos 4, checks ';' at 3 and '=' at 5, and returns "2".
            for (end = start; end < len && str.charAt(end) != separator; end++) ;
            // An empty value such as in "b=;" returns "".
            if (end > start) return str.substring(start, end);
        }
        return "";
    }

    /**
     * 取key对应的值，并格式化为整型数，失败返回0
     */
    public final static int getIntKeyValue(String str, String key, char assign, char separator) {
        int value = 0;

        try {
            // A missing key, an empty value and non-numeric text all raise NumberFormatException
            // and leave 0, so a 0 result cannot tell an absent key from a real zero.
            value = Integer.parseInt(getKeyValue(str, key, assign, separator));
        } catch (NumberFormatException nfe) {
            ;
        }

        return value;
    }

    /**
     * 对于格式如{Abcd efgh ijlk}
     * str="Abcd efgh ijlk";key=' ';index=2 将返回efgh
     */
    public final static String getField(String str, int index, char key) {
        // (char) 0 as endKey means only a NUL character ends the field early, besides key and
        // newline.
        return getTrimmedField(str, index, key, (char) 0);
    }

    /**
     * Fields are numbered from 1, and index 1 or lower returns the first one. Example: "Abcd efgh
     * ijlk", index 2, key ' ': the skip loop stops at the space at 4 with pos 5, the end scan
     * stops at the space at 9, and "efgh" is returned.
     */
    public final static String getTrimmedField(String str, int index, char key, char endKey) {
        char ch;
        int pos = 0, len = str.length(), start, end;

        // Each key seen lowers index; the loop stops once index - 1 separators have been passed,
        // leaving pos just after the last one, or at the string end when there are too few fields.
        if (index > 1) {
            while (pos < len) {
                ch = str.charAt(pos++);
                if (ch == '\n') break;
                if (ch == endKey) break;
                if (ch != key) continue;
                if (--index == 1) break;
            }
        }

        // From pos the field extends up to the next key, newline or endKey, whichever comes first.
        start = end = pos;

        for (; end < len; ++end) {
            ch = str.charAt(end);
            if (ch == '\n') break;
            if (ch == endKey) break;
            if (ch != key) continue;
            break;
        }

        /* 去掉首尾的空格 */
        while ((start < end) && ((ch = str.charAt(start)) == ' ')) start += 1;
        while ((end > start) && (ch = str.charAt(end - 1)) == ' ') --end;

        // A missing or blank field returns "" rather than null.
        return start < end ? str.substring(start, end) : "";
    }

    /**
     * 按照指定的标志符获取字段内容，并格式化为整型数
     */
    public final static int getIntField(String str, int index, char key) {
        // Delegates with a NUL endKey; parse failures give 0.
        return getIntField(str, index, key, (char) 0);
    }

    public final static int getIntField(String str, int index, char key, char endKey) {
        int value = 0;

        try {
            // Unparsable or empty fields leave value at 0.
            value = Integer.parseInt(getTrimmedField(str, index, key, endKey));
        } catch (NumberFormatException nfe) {
            ;
        }

        return value;
    }

    /**
     * 取冒号部分
     *
     * @param txt   输入字串
     * @param index 0:前半部，1:后半部
     * @return 冒号对应的数值
     */
    public static String getColonPart(String txt, int index) {
        String strLeft;
        String strRight;
        // With no colon, or null or empty input, the left part is "" and the right part "0", so
        // index 1 still yields a numeric default.
        if (TextUtils.isEmpty(txt) || !txt.contains(":")) {
            strLeft = "";
            strRight = "0";
        } else {
            // lastIndexOf splits at the final colon: "a:b:c" gives left "a:b" and right "c". Any
            // index other than 0 returns the right part.
            int nIndex = txt.lastIndexOf(":");
            strLeft = txt.substring(0, nIndex);
            strRight = txt.substring(nIndex + 1);
        }
        return index == 0 ? strLeft : strRight;
    }

    /**
     * 按照指定的标志符获取字段内容，并格式化为整型数,如失败返回默认值v
     */
    public final static int getIntFieldOr(String str, int index, char key, int v) {
        // Same as the five-argument form with NUL as endKey.
        return getIntFieldOr(str, index, key, (char) 0, v);
    }

    public final static int getIntFieldOr(String str, int index, char key, char endKey, int v) {
        try {
            // v is overwritten only on a successful parse, so an empty or non-numeric field
            // returns the caller's default.
            v = Integer.parseInt(getTrimmedField(str, index, key, endKey));
        } catch (NumberFormatException nfe) {
            ;
        }

        return v;
    }

    /**
     * 格式化时间，以mm:ss的形式返回
     *
     * @param timeInSecond 时间，单位是秒
     */
    public final static String formatMinutesSeconds(int timeInSecond) {
        StringBuffer result = new StringBuffer();
        // Adding 100 forces at least three digits, so dropping the leading '1' leaves a
        // zero-padded pair. Example for 125 s: 2 + 100 gives "102", deleting index 0 leaves "02",
        // 5 + 100 appends "105" for "02105", and index 2 becomes ':' for "02:05". The minutes come
        // out right only below 100.
        result.append((timeInSecond / 60) + 100);
        result.deleteCharAt(0);
        result.append((timeInSecond % 60) + 100);
        // The seconds also get +100 so that their leading '1' sits at index 2, where the colon
        // replaces it.
        result.setCharAt(2, ':');
        return result.toString();
    }


    /**
     * Decodes two bytes per char through ByteReader.readChar and writes at most nchars chars, or
     * fewer if out has less free space. A zero char is stored too but stops the loop, so the
     * return value is the count before it, e.g. 3 for "abc\0".
     */
    public final static int readCharsFromBytes(char[] out, int outOffset, byte[] in, int inOffset, int nchars) {
        int i, n = Math.min(out.length - outOffset, nchars);

        for (i = 0; i < n; ++i) {
            if ((out[outOffset + i] = ByteReader.readChar(in, inOffset + (i << 1))) == '\0') break;
        }

        return i;
    }

    /**
     * Reads up to nchars characters from a byte array, starting at inOffset, two bytes per
     * character, and stops at the first zero character.
     *
     * @return String read from byte array
     */
    public final static String decodeString(byte[] text, int inOffset, int nchars) {
        // The buffer holds nchars chars, so with no zero char it can be filled completely, reading
        // up to 2 * nchars bytes from text.
        char[] str = new char[nchars];
        int len = readCharsFromBytes(str, 0, text, inOffset, nchars);
        return new String(str, 0, len);
    }

    // compares C-style zero terminated strings

    /**
     * @pre str1.length > limit; str2.length > limit
     */
    public static final int compareBytes(byte[] str1, byte[] str2, int limit) {
        int c, i;
        for (i = 0; i < limit; i++) {
            // Java bytes are signed, so values of 0x80 and above compare as negative; the result
            // is reduced to -1, 0 or 1.
            c = (int) str1[i] - (int) str2[i];
            if (c < 0) return -1;
            if (c > 0) return 1;
            // The zero check comes after the difference test, so a zero here means both strings
            // end at the same place and are equal.
            if (str1[i] == '\0') return 0;
        }
        // No difference within limit bytes also counts as equal.
        return 0;
    }

    /**
     * @pre str2.length > limit
     */
    public static final int compareStringRegion(String str1, String str2, int offset2, int limit) {
        int c, i;
        // Compares str1 with the limit-char region of str2 starting at offset2, only over the
        // shorter of the two lengths.
        int n = Math.min(str1.length(), limit);

        for (i = 0; i < n; i++) {
            c = (int) str1.charAt(i) - (int) str2.charAt(offset2 + i);
            if (c < 0) return -1;
            if (c > 0) return 1;
        }

        // After an equal common part the longer side wins: str1 longer than limit gives 1, shorter
        // gives -1. Example: str1 "ab", str2 "xabc", offset2 1, limit 3 matches "ab" and returns
        // -1.
        if (n < str1.length()) return 1;
        if (n < limit) return -1;

        return 0;
    }

    /**
     * Returns the length up to the first zero byte, bounded both by maxlength and by the array
     * end; with no zero the bound itself is returned.
     */
    public static int cStringLength(byte[] cString, int offset, int maxlength) {
        int i;
        int maxlen = Math.min(cString.length - offset, maxlength);
        for (i = 0; i < maxlen; i++) if (cString[i + offset] == 0) return i;
        return i;
    }

    public static int cStringLength(byte[] cString) {
        // Scans the whole array from index 0.
        return cStringLength(cString, 0, cString.length);
    }

    /**
     * 将src的内容copy到dst的offset处
     */
    public static void copyBytes(byte[] dst, byte[] src, int offset, int len) {
        // Clears from offset to the array end, because clearBytes caps the length, so bytes after
        // the copied ones stay zero and end the string when there is room. src needs at least len
        // bytes and dst at least offset + len.
        QuoteUtils.clearBytes(dst, offset, dst.length);

        for (int i = 0; i < len; i++) dst[i + offset] = src[i];
    }

    /**
     * 将整型数组清零
     *
     * @param ints   整型数组
     * @param offset 偏移量
     * @param len    长度
     */
    public static void clearInts(int[] ints, int offset, int len) {
        // Capping at ints.length - offset lets callers pass a len past the end; a zero or negative
        // len clears nothing.
        int n = Math.min(ints.length - offset, len);
        for (int i = 0; i < n; i++) ints[offset + i] = 0;
    }

    public static void clearBytes(byte[] bytes, int offset, int len) {
        // Same capping as clearInts, so an oversized len is accepted.
        int n = Math.min(bytes.length - offset, len);
        for (int i = 0; i < n; i++) bytes[offset + i] = 0;
    }

    /**
     * Unlike cStringLength this does not cap at the array end, so offset + maxLength must stay
     * inside the array unless a zero byte comes first; with no zero it returns maxLength.
     */
    public static int cStringLengthLimited(byte[] cString, int offset, int maxLength) {
        int i;
        for (i = 0; i < maxLength; i++) if (cString[offset + i] == 0) return i;
        return maxLength;
    }

    /**
     * @param str     byte array.
     * @param offset  location to start searching from.
     * @param target  pattern to search for.
     * @param maxSize maximum number of elements to search in str; the search also stops at a zero byte.
     * @return index of target if found, -1 otherwise
     */
    public static int indexOfBytes(byte[] str, int offset, byte[] target, int maxSize) {
        // Only the bytes of target before its first zero take part, capped at maxSize.
        int limit = Math.min(cStringLength(target), maxSize);

        int i = offset;
        int sizeLeft = maxSize;
        // The scan stops at a zero byte in str, after maxSize positions, or when fewer than limit
        // positions remain in the window offset to offset + maxSize.
        while (str[i] != 0 && sizeLeft > 0 && (maxSize + offset - i) >= limit) {
            if (str[i] == target[0]) {
                int j;
                // j counts matched bytes from the second one, and a full match leaves j == limit.
                // Example: str bytes a b c d 0, target c d 0, offset 0, maxSize 5: limit is 2, i =
                // 2 matches 'c' and 'd', and 2 is returned.
                for (j = 1; (j < limit) && (str[i + j] == target[j]); ++j) ;
                if (limit == j) {
                    return i;
                }
            }
            i++;
            sizeLeft--;
            // Stops before str[i] would run past the array.
            if (i >= str.length) break;
        }
        return -1;
    }

    public static PriceData buildPriceItem(Context context, long currentPrice, int preClose, int power, int rounding) {
        PriceData priceItem = new PriceData();
        // A zero price shows the "- - - -" placeholder but is still coloured by its comparison
        // with preClose.
        if (currentPrice == 0) {
            priceItem.text = "- - - -";
        } else {
            priceItem.text = NumberUtils.formatPrice((float) currentPrice, power, rounding);
        }
        // Equal, higher and lower prices set status -1, 0 and -2. The equal colour comes from the
        // skin manager and the other two from context resources.
        if (currentPrice == preClose) {
            priceItem.status = -1;
            priceItem.value = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);
        } else if (currentPrice > preClose) {
            priceItem.status = 0;
            priceItem.value = context.getResources().getColor(R.color.ql_price_up);
        } else {
            priceItem.status = -2;
            priceItem.value = context.getResources().getColor(R.color.ql_price_down);
        }
        return priceItem;
    }

    public static PriceData buildPercentItem(Context context, int currentPrice, int preClose) {
        PriceData priceItem = new PriceData();
        if (TextUtils.isEmpty(preClose + "")) {
            priceItem.text = "- - - -";
        } else {
            if (currentPrice == preClose) {
                priceItem.text = "0.0%";
            } else {
                try {
                    // Percent change against preClose, rounded half up to two places; e.g. 1050
                    // against 1000 gives 5.0 and the text "5.0%". A zero preClose makes percent
                    // infinite, new BigDecimal rejects it, and the catch shows "0.0%".
                    float percent = (currentPrice - preClose) * 1.0f / preClose * 100;
                    priceItem.text = new BigDecimal(percent).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + "%";
                } catch (Exception e) {
                    Log.d(QuoteUtils.class.getSimpleName(), "getStockItemByOpenClose: " + e.getLocalizedMessage());
                    priceItem.text = "0.0%";
                }
            }
        }
        // Same three-way status as buildPriceItem, but here the equal colour is also read from
        // context resources.
        if (currentPrice == preClose) {
            priceItem.status = -1;
            priceItem.value = context.getResources().getColor(R.color.ql_text_main);
        } else if (currentPrice > preClose) {
            priceItem.status = 0;
            priceItem.value = context.getResources().getColor(R.color.ql_price_up);
        } else {
            priceItem.status = -2;
            priceItem.value = context.getResources().getColor(R.color.ql_price_down);
        }
        return priceItem;
    }

    public static PriceData buildChangeItem(Context context, int currentPrice, int preClose, int power, int rounding) {
        PriceData priceItem = new PriceData();
        // Equal prices skip formatting and show "0.0"; otherwise the difference, e.g. -20 for 980
        // against 1000, goes through NumberUtils.formatPrice with power and rounding.
        if (currentPrice == preClose) {
            priceItem.text = "0.0";
        } else {
            priceItem.text = NumberUtils.formatPrice((float) (currentPrice - preClose), power, rounding);
        }
        if (preClose == currentPrice) {
            priceItem.status = -1;
            priceItem.value = context.getResources().getColor(R.color.ql_text_main);
        } else if (currentPrice > preClose) {
            priceItem.status = 0;
            priceItem.value = context.getResources().getColor(R.color.ql_price_up);
        } else {
            priceItem.status = -2;
            priceItem.value = context.getResources().getColor(R.color.ql_price_down);
        }
        return priceItem;
    }

    /**
     * Int-price counterpart of buildPriceItem, with the same placeholder for zero and the same
     * status and colour rules.
     */
    public static PriceData buildPriceItemAlt(Context context, int currentPrice, int preClose, int power, int rounding) {
        PriceData priceItem = new PriceData();
        if (currentPrice == 0) {
            priceItem.text = "- - - -";
        } else {
            priceItem.text = NumberUtils.formatPrice((float) currentPrice, power, rounding);
        }
        if (currentPrice == preClose) {
            priceItem.status = -1;
            priceItem.value = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);
        } else if (currentPrice > preClose) {
            priceItem.status = 0;
            priceItem.value = context.getResources().getColor(R.color.ql_price_up);
        } else {
            priceItem.status = -2;
            priceItem.value = context.getResources().getColor(R.color.ql_price_down);
        }
        return priceItem;
    }

    /**
     * The colour follows the sign of the value only when hasColor is set; otherwise, and for zero,
     * the skin manager's main text colour is used. status is not assigned here.
     */
    public static PriceData buildSignedItem(Context context, int currentPrice, int power, int rounding, boolean hasColor) {
        PriceData priceItem = new PriceData();
        priceItem.text = NumberUtils.formatPrice((float) currentPrice, power, rounding);
        if (hasColor) {
            if (currentPrice > 0) {
                priceItem.value = context.getResources().getColor(R.color.ql_price_up);
            } else if (currentPrice < 0) {
                priceItem.value = context.getResources().getColor(R.color.ql_price_down);
            } else {
                priceItem.value = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);
            }
        } else {
            priceItem.value = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);
        }
        return priceItem;
    }

    /**
     * Same sign colouring as buildSignedItem with colour always on, and the formatted value gets a
     * trailing "%".
     */
    public static PriceData buildPercentSignItem(Context context, int currentPrice, int power, int rounding) {
        PriceData priceItem = new PriceData();
        if (currentPrice > 0) {
            priceItem.value = context.getResources().getColor(R.color.ql_price_up);
        } else if (currentPrice < 0) {
            priceItem.value = context.getResources().getColor(R.color.ql_price_down);
        } else {
            priceItem.value = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);
        }
        priceItem.text = NumberUtils.formatPrice((float) currentPrice, power, rounding) + "%";

        return priceItem;
    }

    /**
     * Builds one strike row per distinct strikePrice in ascending order and selects at most one
     * row. Both lined-up lists below get exactly one entry per price, so their sizes match and
     * dataList is always advanceAskList.
     */
    public static CopyOnWriteArrayList<PriceData> buildLevelItems(Context context, CopyOnWriteArrayList<StockInfo> levels) {
        CopyOnWriteArrayList<PriceData> priceItemList = new CopyOnWriteArrayList<>();
        List<StockInfo> bidList = new ArrayList<>();
        List<StockInfo> askList = new ArrayList<>();
        List<StockInfo> advanceBidList = new ArrayList<>();
        List<StockInfo> advanceAskList = new ArrayList<>();
        List<Integer> priceList = new ArrayList<>();
        for (StockInfo level : levels) {
            // priceList.contains keeps only distinct strikes; optionType 0 goes to bidList and
            // every other value to askList.
            if (!priceList.contains(level.strikePrice)) priceList.add(level.strikePrice);
            if (level.optionType == 0) bidList.add(level);
            else askList.add(level);
        }
        Collections.sort(priceList);

        for (int i = 0; i < priceList.size(); i++) {
            int price = priceList.get(i);
            StockInfo bidStock = null;
            StockInfo askStock = null;

            // If several levels share a strike, the last one in list order wins.
            for (StockInfo item : bidList) {
                if (price == item.strikePrice) bidStock = item;
            }

            for (StockInfo item : askList) {
                if (price == item.strikePrice) askStock = item;
            }

            // A missing side falls back to the other side's level at the same strike, and to an
            // empty StockInfo only when neither side exists.
            if (bidStock != null) {
                advanceBidList.add(bidStock);
            } else {
                if (askStock != null) advanceBidList.add(askStock);
                else advanceBidList.add(new StockInfo());
            }

            if (askStock != null) {
                advanceAskList.add(askStock);
            } else {
                if (bidStock != null) advanceAskList.add(bidStock);
                else advanceAskList.add(new StockInfo());
            }
        }
        List<StockInfo> dataList = advanceBidList.size() > advanceAskList.size() ? advanceBidList : advanceAskList;
        int pos = 0;
        float lastValue = 0;
        boolean hasSelected = false;
        for (StockInfo level : dataList) {
            PriceData priceItem = new PriceData();
            char position = level.suffix;
            int price = level.strikePrice;
            int power = level.decimals;
            // flag is reset on the StockInfo itself before the selection test, so levels from the
            // input list are changed in place.
            level.flag = (char) 0;
            // Suffix 'M' shows the bare formatted strike; any other suffix is appended to it.
            priceItem.text = position == 'M' ? NumberUtils.formatPrice((float) price, power, power) : NumberUtils.formatPrice((float) price, power, power) + position;
            String priceStr = NumberUtils.formatPrice((float) price, power, power);
            // decimals 1 to 4 become multipliers 10 to 10000; any other value is used unchanged as
            // the multiplier.
            if (power == 1) {
                power = 10;
            } else if (power == 2) {
                power = 100;
            } else if (power == 3) {
                power = 1000;
            } else if (power == 4) {
                power = 10000;
            }
            float date = 0;
            try {
                // Parsing the formatted strike back and multiplying rebuilds an integer-scaled
                // strike that can be compared with lastPrevClose; a parse failure leaves 0.
                date = Float.valueOf(priceStr) * power;
            } catch (NumberFormatException e) {
                // 解析失败时按0处理
                ;
            }
            try {
                // Dividing and multiplying by the same power, then truncating to int, brings
                // underlyingPrice onto the same integer scale.
                double referencePrice = (double) level.underlyingPrice / power;
                int lastPrevClose = (int) (referencePrice * power);
                // Rules in order: the first row if its strike is at or above the underlying; the
                // last row if the underlying is at or above its strike; an exact match; else the
                // first strike above the underlying, or the previous row when the underlying is at
                // or below their midpoint. Example: dates 2400, 2500, 2600 with lastPrevClose
                // 2540: at 2600 the test 2540 > 2550 fails, so the 2500 row is selected.
                if (!hasSelected) {
                    if (pos == 0 && date >= lastPrevClose) {
                        level.flag = 'H';
                    } else if (pos == dataList.size() - 1 && lastPrevClose >= date) {
                        level.flag = 'H';
                    } else if (date == lastPrevClose) {
                        level.flag = 'H';
                    } else if (date > lastPrevClose) {
                        // date - (date - lastValue) / 2 is the midpoint between this strike and
                        // the previous one, since lastValue holds the previous row's date whenever
                        // this branch is reached.
                        if (lastPrevClose > date - (date - lastValue) / 2.0f) {
                            level.flag = 'H';
                        } else {
                            // 选中上一条数据
                            if (dataList.size() <= pos - 1) {
                                return priceItemList;
                            }
                            // The previous item, already in the list, is changed in place; pos is
                            // at least 1 here because row 0 with a strike above the underlying is
                            // caught by the first rule.
                            PriceData itemData = priceItemList.get(pos - 1);
                            itemData.selected = true;
                            itemData.value = context.getResources().getColor(R.color.ql_txbj_zxj_filed_selected);
                            itemData.bgColor = context.getResources().getColor(R.color.ql_txbj_zxj_selected_bg);
                            itemData.selected = true;
                            // hasSelected keeps every later row, this one included, from being
                            // selected.
                            hasSelected = true;
                        }
                    } else {
                        // Only rows below the underlying update lastValue.
                        lastValue = date;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A row is highlighted only if it got flag 'H' and nothing was selected before;
            // selected and default rows differ in text and background colours.
            if (level.flag == 'H' && !hasSelected) {
                priceItem.selected = true;
                priceItem.value = context.getResources().getColor(R.color.ql_txbj_zxj_filed_selected);
                priceItem.bgColor = context.getResources().getColor(R.color.ql_txbj_zxj_selected_bg);
                priceItem.selected = true;
                hasSelected = true;
            } else {
                priceItem.selected = false;
                priceItem.value = context.getResources().getColor(R.color.ql_txbj_zxj_filed_text);
                priceItem.bgColor = context.getResources().getColor(R.color.ql_txbj_zxj_default_bg);
                priceItem.selected = false;
            }
            priceItemList.add(priceItem);
            pos++;
        }
        return priceItemList;
    }

    /**
     * Clears the output lists, then adds one SparseArray per strike to the buy and sell column
     * lists, built by ColumnColors.buildColumnColors.
     */
    public static void buildDepthItems(Context context, CopyOnWriteArrayList<StockInfo> levels, CopyOnWriteArrayList<SparseArray<PriceData>> buyColumnList,
                                       CopyOnWriteArrayList<SparseArray<PriceData>> sellColumnList, CopyOnWriteArrayList<PriceData> priceList, List<Integer> detailIdList) {
        List<StockInfo> buyList = new ArrayList<>();
        List<StockInfo> sellList = new ArrayList<>();
        priceList.clear();
        buyColumnList.clear();
        sellColumnList.clear();

        buyList = splitDepthSide(levels, 0);
        sellList = splitDepthSide(levels, 1);

        // splitDepthSide gives both sides one entry per distinct strike, so sellList has as many
        // entries as buyList and each index pairs the two sides of one strike.
        int size = buyList.size();
        for (int i = 0; i < size; i++) {
            StockInfo buyItem = buyList.get(i);
            StockInfo sellItem = sellList.get(i);
            buyColumnList.add(ColumnColors.buildColumnColors(context, buyItem, detailIdList));
            sellColumnList.add(ColumnColors.buildColumnColors(context, sellItem, detailIdList));
        }
    }

    /**
     * Unlike buildLevelItems, a missing side is filled with an empty StockInfo rather than the
     * other side's level. sellIndex 0 returns the optionType 0 side and any other value the other
     * side.
     */
    public static List<StockInfo> splitDepthSide(CopyOnWriteArrayList<StockInfo> levels, int sellIndex) {
        List<StockInfo> bidList = new ArrayList<>();
        List<StockInfo> askList = new ArrayList<>();
        List<StockInfo> advanceBidList = new ArrayList<>();
        List<StockInfo> advanceAskList = new ArrayList<>();
        List<Integer> priceList = new ArrayList<>();
        for (StockInfo level : levels) {
            if (!priceList.contains(level.strikePrice)) priceList.add(level.strikePrice);
            if (level.optionType == 0) bidList.add(level);
            else askList.add(level);
        }
        Collections.sort(priceList);

        for (int i = 0; i < priceList.size(); i++) {
            int price = priceList.get(i);
            StockInfo bidStock = null;
            StockInfo askStock = null;

            // When strikes repeat, the last level with a matching strike wins.
            for (StockInfo item : bidList) {
                if (price == item.strikePrice) bidStock = item;
            }

            for (StockInfo item : askList) {
                if (price == item.strikePrice) askStock = item;
            }

            if (bidStock != null) advanceBidList.add(bidStock);
            else advanceBidList.add(new StockInfo());

            if (askStock != null) advanceAskList.add(askStock);
            else advanceAskList.add(new StockInfo());
        }

        return sellIndex == 0 ? advanceBidList : advanceAskList;
    }

    /**
     * 返回交易状态描述
     */
    public static String getTradeStatusText(String qlorgtyps) {
        // Null or empty input gives ""; otherwise at least two characters are read, the first as
        // the trading phase and the second as the halt marker.
        if (TextUtils.isEmpty(qlorgtyps)) {
            return "";
        }
        char tradeStatus = qlorgtyps.charAt(0);
        char stopTrade = qlorgtyps.charAt(1);
        StringBuilder stringBuilder = new StringBuilder();
        // A '1' in the second position overrides whatever phase the first character gives.
        if (stopTrade == '1') {
            stringBuilder.append("连续停牌");
        } else {
            // Phase characters not listed match no case and return "".
            switch (tradeStatus) {
                case 'S':
                    stringBuilder.append("启动（开市前）");
                    break;
                case 'C':
                    stringBuilder.append("集合竞价");
                    break;
                case 'T':
                    stringBuilder.append("连续交易");
                    break;
                case 'B':
                    stringBuilder.append("休市");
                    break;
                case 'E':
                    stringBuilder.append("闭市");
                    break;
                case 'P':
                    stringBuilder.append("临时停牌");
                    break;
                case 'U':
                    stringBuilder.append("收盘集合竞价");
                    break;
                case 'V':
                    stringBuilder.append("波动性中断");
                    break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 此合约持仓限制状态描述
     */
    public static String getRestrictionText(String qlorgtyps) {
        if (TextUtils.isEmpty(qlorgtyps)) {
            return "";
        }
        // The third character is read, so non-empty input must have at least three characters.
        char limitPositionStatus = qlorgtyps.charAt(2);
        StringBuilder stringBuilder = new StringBuilder();
        // Cases 3, 5, 6 and 7 list the restrictions of the values 1, 2 and 4 that add up to them,
        // so the digit works as a bit set; any other character gives "".
        switch (limitPositionStatus) {
            case '0':
                stringBuilder.append("不限制开仓");
                break;
            case '1':
                stringBuilder.append("限制备兑开仓");
                break;
            case '2':
                stringBuilder.append("限制卖出开仓");
                break;
            case '3':
                stringBuilder.append("限制卖出开仓、备兑开仓");
                break;
            case '4':
                stringBuilder.append("限制买入开仓");
                break;
            case '5':
                stringBuilder.append("限制买入开仓、备兑开仓");
                break;
            case '6':
                stringBuilder.append("限制买入开仓、卖出开仓");
                break;
            case '7':
                stringBuilder.append("限制买入开仓、卖出开仓、备兑开仓");
                break;
        }
        return stringBuilder.toString();
    }

    /**
     * 计算pre/post的百分比
     *
     * @return pre或post为0时返回"- - - -"
     */
    public static String percentString(long pre, long post) {
        String percent = "- - - -";
        // Either value being zero keeps the placeholder, which also avoids dividing by zero.
        if (pre != 0 && post != 0) {
            BigDecimal a = new BigDecimal(pre * 100);
            // pre * 100 / post is kept to two decimals, rounding half up; e.g. pre 1 and post 3
            // give 33.33 and "33.33%".
            a = a.divide(new BigDecimal(post), 2, BigDecimal.ROUND_HALF_UP);
            a.add(new BigDecimal(0.5));
            percent = a.toString() + "%";
        }
        return percent;
    }

    public static String[] splitString(String s, String sRegular) {
        // Null or empty input returns null, not an empty array.
        if (TextUtils.isEmpty(s)) {
            return null;
        }

        // sRegular is a regular expression, so characters such as '|' or '.' need escaping;
        // String.split drops trailing empty pieces.
        String[] sArray = s.split(sRegular);

        if (sArray == null || sArray.length <= 0) {
            return sArray;
        }

        return sArray;
    }

    /**
     * 统计数据
     *
     * @param statisticsRowList 待填充的统计行
     * @param stockInfos        参与统计的合约，为null时取recordMin中的数据
     * @param recordMin         汇总记录
     * @param type              0:按个数平均，其他:按持仓加权
     * @return statisticsRowList
     */
    public static List<StatisticsRow> fillStatistics(List<StatisticsRow> statisticsRowList, List<StockInfo> stockInfos, StatisticsRecord recordMin, int type) {
        QlMobileApp.getInstance().getContext();
        // TreeMap keeps candidate levels in ascending key order, which the stable sort for row 7
        // keeps among equal totals.
        Map<Double, Double> totalRev = new TreeMap<>();
        List<Map.Entry<Double, Double>> ls = new ArrayList<>();
        double buyVolume;
        double sellVolume;
        double buyAmount;
        double sellAmount;
        double buyNetInflow;
        double sellNetInflow;
        double buyHolding;
        double sellHolding;
        double buyHoldingChange;
        double sellHoldingChange;
        double buyRate;
        double sellRate;

        // With a contract list the figures are summed here; otherwise they are copied from
        // recordMin, which then must not be null.
        if (stockInfos != null) {
            int sellCount = 0;
            int buyCount = 0;
            double buyRateSum = 0;
            double sellRateSum = 0;
            buyVolume = 0;
            sellVolume = 0;
            buyAmount = 0;
            sellAmount = 0;
            buyNetInflow = 0;
            sellNetInflow = 0;
            buyHolding = 0;
            sellHolding = 0;
            buyHoldingChange = 0;
            sellHoldingChange = 0;
            double minIndex = 0;
            double buyRev = 0;
            double sellRev = 0;
            for (StockInfo stockInfo : stockInfos) {
                // Every quantity is divided by the contract's volumeUnit to count in lots, so
                // volumeUnit must not be null.
                double lot = stockInfo.volumeUnit.shortValue();
                if (stockInfo.optionType == 0) {
                    buyVolume += stockInfo.volume / lot;
                    // amount is divided by 100 in float arithmetic before it is added.
                    buyAmount += stockInfo.amount / 100.0f;
                    double minBc = 0;
                    if (stockInfo.inflows != null) {
                        for (long bc : stockInfo.inflows) {
                            minBc += bc / lot;
                        }
                    }
                    double minSc = 0;
                    if (stockInfo.outflows != null) {
                        for (long sc : stockInfo.outflows) {
                            minSc += sc / lot;
                        }
                    }
                    // Net inflow for a contract is the sum of its inflows minus the sum of its
                    // outflows, both in lots; a null array counts as 0.
                    buyNetInflow += minBc - minSc;
                    buyHolding += stockInfo.openInterest / lot;
                    // Holding change is openInterest minus preOpenInterest, both in lots.
                    buyHoldingChange += stockInfo.openInterest / lot - stockInfo.preOpenInterest / lot;
                    try {
                        // type 0 sums plain change percents for an average by count; any other
                        // type weights each one by holding in lots for an average by holding.
                        if (type == 0) {
                            buyRateSum += stockInfo.changePercent;
                        } else {
                            buyRateSum += stockInfo.changePercent * (stockInfo.openInterest / lot);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 以当前买盘价格计算轧差
                    minIndex = stockInfo.strikePrice / lot;
                    // buyRev starts from zero for each optionType 0 entry and runs over every such
                    // entry in the list.
                    buyRev = 0;
                    for (StockInfo sk : stockInfos) {
                        double index = sk.strikePrice;
                        double skLot = sk.volumeUnit.shortValue();
                        if (sk.optionType == 0) {
                            // The call (optionType 0) sum adds holding times how far each call's
                            // strike lies below the candidate. The put sum below adds holding times
                            // how far each put's strike lies above it.
                            buyRev += Math.max(minIndex - index / skLot, 0.0D) * sk.openInterest;
                        }
                    }
                    buyCount++;
                } else {
                    sellVolume += stockInfo.volume / lot;
                    sellAmount += stockInfo.amount / 100.0f;
                    double minBc = 0;
                    if (stockInfo.inflows != null) {
                        for (long bc : stockInfo.inflows) {
                            minBc += bc / lot;
                        }
                    }
                    double minSc = 0;
                    if (stockInfo.outflows != null) {
                        for (long sc : stockInfo.outflows) {
                            minSc += sc / lot;
                        }
                    }
                    sellNetInflow += minBc - minSc;
                    sellHolding += stockInfo.openInterest / lot;
                    sellHoldingChange += stockInfo.openInterest / lot - stockInfo.preOpenInterest / lot;
                    try {
                        if (type == 0) {
                            sellRateSum += stockInfo.changePercent;
                        } else {
                            sellRateSum += stockInfo.changePercent * (stockInfo.openInterest / lot);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // sellRev is measured against the current minIndex, which is the strike of the
                    // latest optionType 0 entry, or 0 if none came before.
                    sellRev = 0;
                    for (StockInfo sk : stockInfos) {
                        double index = sk.strikePrice;
                        double skLot = sk.volumeUnit.shortValue();
                        if (sk.optionType != 0) {
                            sellRev += Math.max(index / skLot - minIndex, 0.0D) * sk.openInterest;
                        }
                    }
                    sellCount++;
                }
                // A total is recorded only when both sides have been seen the same number of
                // times, which works when calls and puts alternate in the list. Equal
                // candidates overwrite one another in the TreeMap.
                if (buyCount == sellCount) {
                    totalRev.put(minIndex, buyRev + sellRev);
                }
            }

            // Counts or total holdings turn the sums into averages, which are then divided by 100.
            if (type == 0) {
                buyRate = buyRateSum / buyCount / 100.0;
                sellRate = sellRateSum / sellCount / 100.0;
            } else {
                buyRate = buyRateSum / buyHolding / 100.0;
                sellRate = sellRateSum / sellHolding / 100.0;
            }

        } else {
            buyVolume = recordMin.buyVolume;
            sellVolume = recordMin.sellVolume;
            buyAmount = recordMin.buyAmount;
            sellAmount = recordMin.sellAmount;
            buyNetInflow = recordMin.buyNetInflow;
            sellNetInflow = recordMin.sellNetInflow;
            buyHolding = recordMin.buyHolding;
            sellHolding = recordMin.sellHolding;
            buyHoldingChange = recordMin.buyHoldingChange;
            sellHoldingChange = recordMin.sellHoldingChange;
            // The record's stored rates are multiplied by 100 here, and type picks the average or
            // the weighted rate.
            if (type == 0) {
                sellRate = recordMin.sellAvgRate * 100.0;
                buyRate = recordMin.buyAvgRate * 100.0;
            } else {
                sellRate = recordMin.sellWeightedRate * 100.0;
                buyRate = recordMin.buyWeightedRate * 100.0;
            }
        }
        // Each figure is coloured up only when strictly positive, so zero gets the down colour.
        int buyVolumeColor = (buyVolume > 0) ? getPriceColor(R.color.ql_price_up) : getPriceColor(R.color.ql_price_down);
        int buyAmountColor = (buyAmount > 0) ? getPriceColor(R.color.ql_price_up) : getPriceColor(R.color.ql_price_down);
        int buyNetInflowColor = (buyNetInflow > 0) ? getPriceColor(R.color.ql_price_up) : getPriceColor(R.color.ql_price_down);
        int buyHoldingColor = (buyHolding > 0) ? getPriceColor(R.color.ql_price_up) : getPriceColor(R.color.ql_price_down);
        int buyHoldingChangeColor = (buyHoldingChange > 0) ? getPriceColor(R.color.ql_price_up) : getPriceColor(R.color.ql_price_down);
        int buyRateColor = (buyRate > 0) ? getPriceColor(R.color.ql_price_up) : getPriceColor(R.color.ql_price_down);
        int sellVolumeColor = (sellVolume > 0) ? getPriceColor(R.color.ql_price_up) : getPriceColor(R.color.ql_price_down);
        int sellAmountColor = (sellAmount > 0) ? getPriceColor(R.color.ql_price_up) : getPriceColor(R.color.ql_price_down);
        int sellNetInflowColor = (sellNetInflow > 0) ? getPriceColor(R.color.ql_price_up) : getPriceColor(R.color.ql_price_down);
        int sellHoldingColor = (sellHolding > 0) ? getPriceColor(R.color.ql_price_up) : getPriceColor(R.color.ql_price_down);
        int sellHoldingChangeColor = (sellHoldingChange > 0) ? getPriceColor(R.color.ql_price_up) : getPriceColor(R.color.ql_price_down);
        int sellRateColor = (sellRate > 0) ? getPriceColor(R.color.ql_price_up) : getPriceColor(R.color.ql_price_down);

        // index follows row position: row 0 is left untouched, rows 1 to 7 get volume, amount, net
        // inflow, holding, holding change, rate and the level with the lowest total, and rows past
        // 7 are written with null texts and colour 0.
        int index = 0;
        for (StatisticsRow statisticsRow : statisticsRowList) {
            String buy = null;
            String sell = null;
            int buyColor = 0;
            int sellColor = 0;
            String local = null;
            int totalColor = 0;
            if (index == 1) {
                // %.0f rounds to whole units, and the total column is the sell-to-buy ratio; e.g.
                // sell 300 and buy 200 give "1.50".
                buy = String.format("%.0f", buyVolume);
                sell = String.format("%.0f", sellVolume);
                local = "0";
                try {
                    // Double division by zero does not throw, so a zero buy side is checked first
                    // and keeps "0".
                    if (buyVolume != 0) local = String.format("%.2f", sellVolume / buyVolume);
                } catch (Exception e) {
                    // 保护性捕获
                }
                // The ratio colour is up only when the ratio is positive.
                totalColor = getPriceColor((sellVolume / buyVolume > 0) ? R.color.ql_price_up : R.color.ql_price_down);
                sellColor = sellVolumeColor;
                buyColor = buyVolumeColor;
            } else if (index == 2) {
                buy = String.format("%.0f", buyAmount);
                sell = String.format("%.0f", sellAmount);
                local = "0";
                try {
                    if (buyAmount != 0) local = String.format("%.2f", sellAmount / buyAmount);
                } catch (Exception e) {
                    // 保护性捕获
                }
                totalColor = getPriceColor((sellAmount / buyAmount > 0) ? R.color.ql_price_up : R.color.ql_price_down);
                sellColor = sellAmountColor;
                buyColor = buyAmountColor;
            } else if (index == 3) {
                // Net inflow rows show buy minus sell in the total column; e.g. buy 50 and sell 20
                // give "30.00".
                buy = String.format("%.0f", buyNetInflow);
                sell = String.format("%.0f", sellNetInflow);
                local = "0";
                try {
                    local = String.format("%.2f", buyNetInflow - sellNetInflow);
                } catch (Exception e) {
                    // 保护性捕获
                }
                totalColor = getPriceColor((buyNetInflow - sellNetInflow > 0) ? R.color.ql_price_up : R.color.ql_price_down);
                sellColor = sellNetInflowColor;
                buyColor = buyNetInflowColor;
            } else if (index == 4) {
                buy = String.format("%.0f", buyHolding);
                sell = String.format("%.0f", sellHolding);
                local = "0";
                try {
                    // Holding uses the same sell-to-buy ratio as volume and amount, and keeps "0"
                    // when the buy side is zero.
                    if (buyHolding != 0) local = String.format("%.2f", sellHolding / buyHolding);
                } catch (Exception e) {
                    // 保护性捕获
                }
                totalColor = getPriceColor((sellHolding / buyHolding > 0) ? R.color.ql_price_up : R.color.ql_price_down);
                sellColor = sellHoldingColor;
                buyColor = buyHoldingColor;
            } else if (index == 5) {
                buy = String.format("%.0f", buyHoldingChange);
                sell = String.format("%.0f", sellHoldingChange);
                local = "0";
                try {
                    // Holding change, like net inflow, shows buy minus sell.
                    local = String.format("%.2f", buyHoldingChange - sellHoldingChange);
                } catch (Exception e) {
                    // 保护性捕获
                }
                totalColor = getPriceColor((buyHoldingChange - sellHoldingChange > 0) ? R.color.ql_price_up : R.color.ql_price_down);
                sellColor = sellHoldingChangeColor;
                buyColor = buyHoldingChangeColor;
            } else if (index == 6) {
                // Rates are shown with two decimals and a literal '%', and the total is their
                // difference.
                buy = String.format("%.2f%%", buyRate);
                sell = String.format("%.2f%%", sellRate);
                local = "0";
                try {
                    local = String.format("%.2f%%", buyRate - sellRate);
                } catch (Exception e) {
                    // 保护性捕获
                }
                totalColor = getPriceColor((buyRate - sellRate > 0) ? R.color.ql_price_up : R.color.ql_price_down);
                sellColor = sellRateColor;
                buyColor = buyRateColor;
            } else if (index == 7) {
                if (stockInfos != null) {
                    // Entries are sorted by total ascending, so the first is the candidate level
                    // with the smallest combined sum; ties keep the lower level because the sort
                    // is stable over TreeMap order.
                    ls.addAll(totalRev.entrySet());
                    Collections.sort(ls, new Comparator() {
                        @Override
                        public int compare(Object obj1, Object obj2) {
                            // 按值升序排序
                            return compareEntries((Map.Entry) obj1, (Map.Entry) obj2);
                        }

                        // Helper of the raw Comparator: casts back to Double entries and orders
                        // them by value through Double.compareTo.
                        public int compareEntries(Map.Entry<Double, Double> obj1,
                                                  Map.Entry<Double, Double> obj2) {
                            return obj1.getValue().compareTo(obj2.getValue());
                        }
                    });
                    // With no recorded totals the method returns at once, leaving this row and any
                    // later rows unchanged.
                    if (ls.isEmpty()) {
                        return statisticsRowList;
                    }
                    Map.Entry<Double, Double> entry = ls.get(0);
                    // The key, not the total, is shown and coloured by its sign.
                    local = String.format("%.2f", entry.getKey());
                    totalColor = getPriceColor((entry.getKey() > 0) ? R.color.ql_price_up : R.color.ql_price_down);
                } else {
                    // In record mode balancePoint is divided by 10000 before formatting and
                    // colouring.
                    local = String.format("%.2f", recordMin.balancePoint / 10000.0);
                    totalColor = (recordMin.balancePoint / 10000.0 > 0) ? getPriceColor(R.color.ql_price_up) : getPriceColor(R.color.ql_price_down);
                }
            }
            // Row 0 is skipped; every other row gets its texts and colours set, possibly null and
            // 0 for rows past 7.
            if (index != 0) {
                statisticsRow.setCall(buy);
                statisticsRow.setPut(sell);
                statisticsRow.setTotal(local);
                statisticsRow.setCallTextColor(buyColor);
                statisticsRow.setPutTextColor(sellColor);
                statisticsRow.setTotalTextColor(totalColor);
            }
            index++;
        }

        return statisticsRowList;
    }

    /**
     * Resolves a colour resource through the application context from QlMobileApp, so
     * fillStatistics needs no Context parameter.
     */
    private static int getPriceColor(int resId) {
        return ContextCompat.getColor(QlMobileApp.getInstance().getContext(), resId);
    }
}
