/*
 * Plain holder for one record's string fields, plus a SparseArray of extra strings keyed by int.
 */
package com.sellalia.common.bean;

import android.util.SparseArray;

public class ExtraDataBean {
    public String date;
    public String column4;
    public String serialNo;
    public String amount;
    public String account;
    public String status;
    public String column1;
    public String column2;
    public String column3;
    public String column5;

    public String name;
    public String value;
    public String description;
    public String unit;
    public String remark;

    /**
     * Transient, so Java serialization skips it; it starts as an empty array.
     */
    public transient SparseArray<String> keyValues = new SparseArray<>();
}
