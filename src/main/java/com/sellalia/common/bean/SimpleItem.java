/*
 * Minimal pair of a type byte and a text string.
 */
package com.sellalia.common.bean;

public class SimpleItem {

    public byte type;
    public String text;
}
