package com.welvilio.agent.android.util;

import com.welvilio.logging.LogManager;

/**
 * Runs a task on its own thread and waits for it at most the given time, so a slow task cannot
 * hold up the caller (for example the crashing thread) for longer.
 */
public final class TimedExecutor {
    private final long timeoutMs;
    private final TimedTask task;
    private volatile Object result;

    public TimedExecutor(long timeoutMs, TimedTask task) {
        this.timeoutMs = timeoutMs;
        this.task = task;
    }

    /**
     * Returns the task's result, or null when it failed or did not finish in time.
     */
    public Object execute() {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result = task.run();
                } catch (Throwable t) {
                    LogManager.getDelegate().error("timed task failed", t);
                }
            }
        }, "BR-TimedExecutor");
        worker.start();
        try {
            // A timeout of 0 waits without limit, as Thread.join does. The worker is never
            // stopped; it keeps running past the timeout and may still set result later.
            worker.join(timeoutMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees it; whatever result holds so
            // far is returned.
            Thread.currentThread().interrupt();
        }
        return result;
    }
}
