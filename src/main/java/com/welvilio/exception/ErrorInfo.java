package com.welvilio.exception;

import com.welvilio.crash.CrashRecord;

/**
 * An uncaught exception on a thread other than the main thread.
 */
public final class ErrorInfo extends CrashRecord {
    /**
     * Set by ExceptionMonitor to the root cause's simple class name and the full dump.
     */
    public String errorName;
    public String errorDump;
}
