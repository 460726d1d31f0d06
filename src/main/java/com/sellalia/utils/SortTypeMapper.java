/*
 * Translates quote column ids into sort-type constants and header names. getSortType looks up a
 * base code per column, adds the 0x80 ascending flag when asked, and logs the result.
 * getColumnName returns header text for a narrower set of ids. The two switches are independent,
 * so a new column needs a case in each.
 */
package com.sellalia.utils;

public class SortTypeMapper {
    
    /**
     * 根据列索引和排序状态映射到排序常量
     *
     * @param columnIndex 列索引
     * @param isAscending 是否是升序
     * @return 排序类型常量
     */
    public static int getSortType(int columnIndex, boolean isAscending) {
        int sortType;
        // Codes do not follow the order of the column ids; for example, column 2 (open) maps to 24
        // while column 3 (high) maps to 16.
        switch (columnIndex) {
            case 23: // 涨幅%
                sortType = 1;
                break;
            case 1: // 昨收
                sortType = 15;
                break;
            // Column 188 has sort code 59 but no case in getColumnName, which returns an empty
            // string for it.
            case 188:
                sortType = 59;
                break;
            case 17: // 涨跌
                sortType = 2;
                break;
            case 24: // 振幅%
                sortType = 18;
                break;
            case 2: // 开盘
                sortType = 24;
                break;
            case 3: // 最高
                sortType = 16;
                break;
            case 4: // 最低
                sortType = 17;
                break;
            case 160: // 持仓
                sortType = 38;
                break;
            case 5: // 最新
                sortType = 3;
                break;
            case 72: // 买入
                sortType = 29;
                break;
            case 73: // 卖出
                sortType = 31;
                break;
            case 15:
                sortType = 4;
                break;
            case 16:
                sortType = 5;
                break;
            case 14:
                sortType = 19;
                break;
            case 6: // 总量
                sortType = 6;
                break;
            case 7:
                sortType = 7;
                break;
            case 10:
                sortType = 35;
                break;
            case 8:
                sortType = 45;
                break;
            case 9:
                // Column 9 and every unlisted id give 0, which the ascending step below leaves
                // untouched.
                sortType = 0;
                break;
            case 60:
                sortType = 30;
                break;
            case 62:
                sortType = 33;
                break;
            case 61:
                sortType = 32;
                break;

            // 期权
            case 171: // 理论价
                sortType = 52;
                break;
            case 172: // Delta
                sortType = 54;
                break;
            case 173: // Gamma
                sortType = 55;
                break;
            case 174: // Vega
                sortType = 56;
                break;
            case 175: // Theta
                sortType = 57;
                break;
            case 176: // Rho
                sortType = 58;
                break;
            case 177: // 溢价率
                sortType = 49;
                break;
            case 178: // 内在价值
                sortType = 47;
                break;
            case 179: // 时间价值
                sortType = 48;
                break;
            case 180: // 杠杆
                sortType = 50;
                break;
            case 181: // 真实杠杆
                sortType = 51;
                break;
            case 182: // 虚实度
                sortType = 46;
                break;
            case 183: // 隐波
                sortType = 53;
                break;

            default:
                sortType = 0;
                break;
        }
        
        // Ascending sets bit 0x80 (128) on the base code; otherwise the base code is kept. For
        // example, column 5 gives 3, or 3 | 0x80 = 131 when ascending, and column 172 gives 54 or
        // 182. A code of 0 stays 0 either way.
        if (isAscending && sortType != 0) {
            sortType |= 0x80;
        }

        // Logs every lookup, including the ascending flag and unmapped ids.
        Logger.debug(columnIndex + "--->sortType:" + sortType);
        return sortType;
    }
    
    /**
     * Ids such as 7, 14, 15 and 60 have sort codes but no case here, so they return an empty
     * string.
     */
    public static String getColumnName(int columnIndex) {
        String name;
        switch (columnIndex) {
            case 23: // 涨幅%
                name = "涨幅%";
                break;
            case 1: // 昨收
                name = "昨收";
                break;
            case 17: // 涨跌
                name = "涨跌";
                break;
            case 24: // 振幅%
                name = "振幅%";
                break;
            case 2: // 开盘
                name = "开盘";
                break;
            case 3: // 最高
                name = "最高";
                break;
            case 4: // 最低
                name = "最低";
                break;
            case 160: // 持仓
                name = "持仓";
                break;
            case 5: // 最新
                name = "最新";
                break;
            case 72: // 买入
                name = "买入";
                break;
            case 73: // 卖出
                name = "卖出";
                break;

            case 6: // 总量
                name = "总量";
                break;

            // 期权
            case 171: // 理论价
                name = "理论价";
                break;
            case 172: // Delta
                name = "Delta";
                break;
            case 173: // Gamma
                name = "Gamma";
                break;
            case 174: // Vega
                name = "Vega";
                break;
            case 175: // Theta
                name = "Theta";
                break;
            case 176: // Rho
                name = "Rho";
                break;
            case 177: // 溢价率
                // Premium rate, moneyness and implied volatility carry a percent sign in their
                // labels, as do change-percent and amplitude above.
                name = "溢价率%";
                break;
            case 178: // 内在价值
                name = "内在价值";
                break;
            case 179: // 时间价值
                name = "时间价值";
                break;
            case 180: // 杠杆
                name = "杠杆";
                break;
            case 181: // 真实杠杆
                name = "真实杠杆";
                break;
            case 182: // 虚实度
                name = "虚实度%";
                break;
            case 183: // 隐波
                name = "隐波%";
                break;

            default:
                // Unknown ids give an empty string, never null.
                name = "";
                break;
        }
        return name;
    }
}
