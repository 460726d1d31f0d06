package com.welvilio.anr;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.welvilio.crash.CrashModule;
import com.welvilio.logging.LogManager;

/**
 * Watches the main thread: a tick is posted to it every few seconds, and a tick that has not run
 * after five seconds of uptime is an ANR. The ANR is reported once, with the main thread's stack,
 * until the main thread answers again. "Hooked" tells whether the agent's native crash library,
 * which also catches the system's ANR signal, is loaded.
 */
public final class AnrMonitor {
    private static final long ANR_MS = 5000L;
    /**
     * Set only by the static block; stays false when the library fails to load. The watchdog runs
     * either way.
     */
    private static boolean hooked;

    static {
        try {
            System.loadLibrary("317844B0CDB0A833");
            hooked = true;
        } catch (Throwable t) {
            LogManager.getDelegate().info("anr hook library not loaded");
        }
    }

    private CrashModule crashModule;
    private volatile Thread watchdog;

    public static boolean isHooked() {
        return hooked;
    }

    public void setCrashModule(CrashModule crashModule) {
        this.crashModule = crashModule;
    }

    public synchronized void start() {
        // A second start while a watchdog runs does nothing.
        if (watchdog != null) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                watch();
            }
        }, "BR-AnrWatchdog");
        // A daemon thread, so the watchdog never keeps the process alive.
        thread.setDaemon(true);
        watchdog = thread;
        thread.start();
    }

    public synchronized void stop() {
        Thread thread = watchdog;
        // Clearing the field is what ends the loop. The interrupt only cuts a sleep short.
        watchdog = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void watch() {
        Handler main = new Handler(Looper.getMainLooper());
        boolean reported = false;
        // Exits once stop clears the field or a later start replaces it with another thread.
        while (watchdog == Thread.currentThread()) {
            // A fresh flag per tick, so a tick that runs late cannot mark a newer one answered.
            // After a missed tick, a new one is posted at once.
            final boolean[] answered = new boolean[1];
            long posted = SystemClock.uptimeMillis();
            main.post(new Runnable() {
                @Override
                public void run() {
                    answered[0] = true;
                }
            });
            // Uptime, not wall time, measures the wait, so a device asleep is not an ANR.
            while (!answered[0] && SystemClock.uptimeMillis() - posted < ANR_MS) {
                try {
                    // Polling every 500 ms means an ANR is noticed up to about half a second after
                    // the five seconds.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                if (watchdog != Thread.currentThread()) {
                    return;
                }
            }
            if (!answered[0]) {
                if (!reported) {
                    reported = true;
                    report();
                }
            } else {
                reported = false;
            }
        }
    }

    private void report() {
        CrashModule module = crashModule;
        // With no module set, the ANR is dropped, not queued.
        if (module == null) {
            return;
        }
        Thread mainThread = Looper.getMainLooper().getThread();
        // Taken while the main thread is still blocked, so the stack shows where it waits.
        StackTraceElement[] stack = mainThread.getStackTrace();
        StringBuilder trace = new StringBuilder();
        for (StackTraceElement element : stack) {
            trace.append("at ").append(element.toString()).append("\r\n");
        }
        AnrInfo info = new AnrInfo();
        info.anrMessage = "Input dispatching timed out: main thread blocked for " + ANR_MS + " ms";
        info.anrThread = mainThread.getName();
        info.anrType = "ANR";
        // stack[0] is the frame the main thread is in. An empty stack gives "main" here and an
        // empty anrPart.
        info.causedBy = "Caused by: ANR in " + (stack.length > 0 ? stack[0].toString() : "main");
        info.anrPart = stack.length > 0 ? stack[0].getClassName() : "";
        info.anrTrace = trace.toString();
        // The log is built before handleCrash so the record carries it when it is handled.
        info.setPendingLog(module.buildAnrLog(info));
        module.handleCrash(info);
    }
}
