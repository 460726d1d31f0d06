/*
 * Wraps one PairBean given at construction; getInfo returns it and the reference cannot be
 * replaced.
 */
package com.sellalia.common.bean;

public class WrapperBean {
    private PairBean info;

    public WrapperBean(PairBean info) {
        this.info = info;
    }

    public PairBean getInfo() {
        return info;
    }
}
