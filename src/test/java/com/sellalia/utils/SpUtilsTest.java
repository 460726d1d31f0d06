package com.sellalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The stored server address lists and field lists. */
@RunWith(RobolectricTestRunner.class)
public class SpUtilsTest {

    @Test
    public void addressListRoundTrip() {
        SpUtils sp = SpUtils.getInstance(RuntimeEnvironment.getApplication());
        List<String> addrs = Arrays.asList("127.0.0.1:17004|期权, 主站", "127.0.0.1:17005|\"股票\"");
        sp.putList(addrs, "addr_trade_qq");
        assertEquals(addrs, sp.getList("addr_trade_qq"));

        // an unknown key gives an empty list the caller can fill
        List<String> none = sp.getList("addr_message");
        assertTrue(none.isEmpty());
        none.add("127.0.0.1:17003|资讯");
    }

    @Test
    public void checkListRepairsAStoredValueThatIsNoList() {
        SpUtils sp = SpUtils.getInstance(RuntimeEnvironment.getApplication());
        sp.putString("addr_attestation", "127.0.0.1:17001");
        sp.checkList("addr_attestation");
        assertTrue(sp.getList("addr_attestation").isEmpty());

        sp.saveTxbjFields(Arrays.asList(5, 17, 23));
        assertEquals(Arrays.asList(5, 17, 23), sp.getTxbjFields());
    }
}
