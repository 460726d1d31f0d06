/*
 * Indicator settings: a mode and level string, a start/end index pair defaulting to 1 and 4, and
 * eight period lists that each begin as "5", "10", "20". The lists are anonymous ArrayList
 * subclasses filled by instance initializers, so each IndicatorConfig gets its own mutable lists
 * and each list keeps a reference to its IndicatorConfig.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class IndicatorConfig {

    public String mode;
    public String level;
    public int startIndex = 1;
    public int endIndex = 4;
    /**
     * Because each list is its own anonymous subclass, getClass() == ArrayList.class is false for
     * it, even though it behaves as an ArrayList.
     */
    public List<String> shortPeriods = new ArrayList<String>() {
        {
            this.add("5");
            this.add("10");
            this.add("20");
        }
    };
    public List<String> midPeriods = new ArrayList<String>() {
        {
            this.add("5");
            this.add("10");
            this.add("20");
        }
    };
    public List<String> longPeriods = new ArrayList<String>() {
        {
            this.add("5");
            this.add("10");
            this.add("20");
        }
    };
    public List<String> fastPeriods = new ArrayList<String>() {
        {
            this.add("5");
            this.add("10");
            this.add("20");
        }
    };
    public List<String> slowPeriods = new ArrayList<String>() {
        {
            this.add("5");
            this.add("10");
            this.add("20");
        }
    };
    public List<String> signalPeriods = new ArrayList<String>() {
        {
            this.add("5");
            this.add("10");
            this.add("20");
        }
    };
    public List<String> volumePeriods = new ArrayList<String>() {
        {
            this.add("5");
            this.add("10");
            this.add("20");
        }
    };
    public List<String> extraPeriods = new ArrayList<String>() {
        {
            this.add("5");
            this.add("10");
            this.add("20");
        }
    };

    /**
     * Mode starts at "0" and level at "2"; both are kept as strings.
     */
    public IndicatorConfig() {
        this.mode = "0";
        this.level = "2";
    }
}
