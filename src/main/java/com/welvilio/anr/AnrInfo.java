package com.welvilio.anr;

import com.welvilio.crash.CrashRecord;

/**
 * One detected ANR.
 */
public final class AnrInfo extends CrashRecord {
    /**
     * Filled by AnrMonitor.report. anrTrace holds one "at" line per main-thread frame, each ending
     * in CRLF.
     */
    public String anrMessage;
    public String anrThread;
    public String anrType;
    public String causedBy;
    public String anrPart;
    public String anrTrace;
}
