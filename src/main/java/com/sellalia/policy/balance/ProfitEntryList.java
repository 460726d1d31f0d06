/*
 * Serializable wrapper holding the ordered ProfitEntry legs of one order.
 */
package com.sellalia.policy.balance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProfitEntryList implements Serializable {
    public List<ProfitEntry> legs = new ArrayList<>();
}
