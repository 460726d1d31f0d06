package com.welvilio.crashhandler;

import com.welvilio.crash.CrashRecord;

/**
 * An uncaught exception on the main thread.
 */
public final class JavaCrashInfo extends CrashRecord {
    /**
     * Both fields start as null and are assigned directly, with no checks.
     */
    public String errorName;
    public String errorDump;
}
