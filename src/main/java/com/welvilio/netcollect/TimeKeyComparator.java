package com.welvilio.netcollect;

import java.util.Comparator;

/**
 * Orders DNS records by start time, latest first, so the first record before a session is the
 * lookup closest to it.
 */
final class TimeKeyComparator implements Comparator<Long> {
    TimeKeyComparator(NetCollector collector) {
    }

    @Override
    public int compare(Long a, Long b) {
        // This is reversed natural order: keys 5 and 9 sort as 9, then 5.
        return b.compareTo(a);
    }
}
