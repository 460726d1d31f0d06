/*
 * Links an integer code with a name; both fields are public.
 */
package com.sellalia.common.bean;

public class PairBean {
    public int code;
    public String name;
}
