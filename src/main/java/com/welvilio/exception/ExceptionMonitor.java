package com.welvilio.exception;

import android.os.Looper;

import com.welvilio.crash.CrashModule;
import com.welvilio.crash.CrashRecord;
import com.welvilio.crashhandler.JavaCrashInfo;
import com.welvilio.logging.LogManager;

/**
 * The default uncaught-exception handler while crash reporting runs. It records the crash through
 * the crash module and then hands the exception to the handler that was installed before, so the
 * app ends as it would have.
 */
public final class ExceptionMonitor implements Thread.UncaughtExceptionHandler {
    private CrashModule crashModule;
    private Thread.UncaughtExceptionHandler previous;
    private volatile boolean installed;

    public void setCrashModule(CrashModule crashModule) {
        this.crashModule = crashModule;
    }

    public synchronized void start() {
        if (installed) {
            return;
        }
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The earlier handler is kept unless it is this one, so a second start after stop cannot
        // make this handler forward to itself.
        if (current != this) {
            previous = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
        installed = true;
    }

    public synchronized void stop() {
        if (!installed) {
            return;
        }
        installed = false;
        // Restores the earlier handler only if no other handler replaced this one meanwhile; a
        // later handler stays in place.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // When stopped or without a crash module, nothing is recorded, but the exception still
            // reaches the previous handler.
            if (installed && crashModule != null) {
                record(thread, throwable);
            }
        } catch (Throwable t) {
            LogManager.getDelegate().error("record crash failed", t);
        } finally {
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }

    private void record(Thread thread, Throwable throwable) {
        Throwable cause = throwable;
        // Walks to the root cause; the self-cause check stops a throwable whose cause is itself.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String causedBy = "Caused by: " + cause.toString();
        String errorName = cause.getClass().getSimpleName();
        String errorDump = causedBy + "\r\n" + dump(throwable);
        CrashRecord record;
        // Main-thread crashes become JavaCrashInfo and other threads ErrorInfo, each with its own
        // log builder.
        if (thread == Looper.getMainLooper().getThread()) {
            JavaCrashInfo info = new JavaCrashInfo();
            info.causedBy = causedBy;
            info.errorName = errorName;
            info.errorDump = errorDump;
            info.setPendingLog(crashModule.buildJavaCrashLog(info));
            record = info;
        } else {
            ErrorInfo info = new ErrorInfo();
            info.causedBy = causedBy;
            info.errorName = errorName;
            info.errorDump = errorDump;
            // The thread's id and name go to the crash module before the error log is built.
            crashModule.setIgnoredThreadId(thread.getId());
            crashModule.setThreadName(thread.getName());
            info.setPendingLog(crashModule.buildErrorLog(info));
            record = info;
        }
        crashModule.handleCrash(record);
    }

    /** The stack in "at frame" lines, causes included, each line ending in CRLF. */
    static String dump(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        // The loop ends on a null cause or a cause that is the throwable itself. The first
        // throwable gets no "Caused by" line here; record puts one for the root cause ahead of the
        // dump.
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t != throwable) {
                sb.append("Caused by: ").append(t.toString()).append("\r\n");
            }
            for (StackTraceElement element : t.getStackTrace()) {
                sb.append("at ").append(element.toString()).append("\r\n");
            }
        }
        return sb.toString();
    }
}
