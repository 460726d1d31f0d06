/*
 * Four string labels that start empty rather than null and have no behavior.
 */
package com.sellalia.policy.balance;

public class ProfitLabels {
    public String first = "";
    public String second = "";
    public String third = "";
    public String fourth = "";
}
