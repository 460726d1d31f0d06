/*
 * Holds fixed, ordered tables of drawable resource ids for bottom-tab icons, sort-state icons and
 * level icons.
 */
package com.sellalia.utils;

import com.lz.zs.R;

public class ResIds {

    /**
     * Holds the selected-state icon for each bottom tab. Position in each array is the lookup key,
     * so reordering entries changes which icon an index yields.
     */
    public static final int[] tabIconIds = {
            R.drawable.ql_ic_bottom_optional_selected,
            R.drawable.l2_ic_bottom_ranking_selected,
            R.drawable.ql_ic_bottom_stocks_selected,
            R.drawable.ql_ic_bottom_trading_selected,
            R.drawable.ql_ic_bottom_more_selected
    };

    public static final int[] sortIconIds = {
            R.drawable.ql_ic_sort,
            R.drawable.ql_ic_sort_normal,
            R.drawable.ql_ic_sort_top,
            R.drawable.ql_ic_sort_up,
            R.drawable.ql_ic_sort_down,
    };

    public static final int[] levelIconIds = {
            R.drawable.l2_dgt10_level_icon,
            R.drawable.l2_fast_level_icon,
            R.drawable.l2_rm_level_icon,
            R.drawable.l2_dsk_level_icon
    };
}
