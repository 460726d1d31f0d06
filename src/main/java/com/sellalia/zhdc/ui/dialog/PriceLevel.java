/*
 * Plain holder for one label with its price, quantity and ratio.
 */
package com.sellalia.zhdc.ui.dialog;

public class PriceLevel {
    public String label;
    public double price;
    public double quantity;
    public double ratio;
}
