/*
 * One time-share chart point with id, index, status, times, sequence and flag bytes; valid starts
 * false.
 */
package com.sellalia.common.bean;

/**
 * 分时图
 *
 */
public class TickData implements Cloneable {

    public int id;
    public int index;
    public int status;
    public long time;
    public int seq;
    public byte flag;
    public byte kind;
    public long timestamp;

    public boolean valid;

    public TickData() {
        this.valid = false;
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    /**
     * super.clone copies every field, and since all the fields are primitives the copy shares
     * nothing with the original; clone() returns the same result.
     */
    public TickData copy() {
        try {
            return (TickData) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
