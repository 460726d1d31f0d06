/*
 * Empty class with no fields or methods; its instances carry no data.
 */
package com.sellalia.common.bean;

public class PlaceholderBean {
}
