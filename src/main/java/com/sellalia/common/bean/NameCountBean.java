/*
 * Pairs a name with an integer count; both fields are public.
 */
package com.sellalia.common.bean;

public class NameCountBean {

    public String name; // 名称
    public int count;
}
