/*
 * Plain holder pairing a contract code and name with its market text.
 */
package com.sellalia.common.bean;

public class ContractItem {
    public String code;
    public String name;
    public String market;
}
