/*
 * Holds a status code and an enabled switch that starts false.
 */
package com.sellalia.common.bean;

public class FlagItem {

    public int status;  // 状态
    public boolean enabled;

    public FlagItem() {
        this.enabled = false;
    }
}
