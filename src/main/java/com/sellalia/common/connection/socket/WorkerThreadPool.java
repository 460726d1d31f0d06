/*
 * Supplies a lazily created shared executor that runs the clients' blocking connect tasks.
 */
package com.sellalia.common.connection.socket;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Internal worker thread pool
 */
public class WorkerThreadPool {
    private static WorkerThreadPool instance;
    private ThreadPoolExecutor executor = null;

    public static WorkerThreadPool getInstance() {
        if (instance == null) {
            instance = new WorkerThreadPool();
        }
        return instance;
    }

    private WorkerThreadPool() {
        ensureExecutor();
    }

    private ThreadPoolExecutor ensureExecutor() {
        if (executor == null) {
            // With an unbounded queue the pool never grows past its 20 core threads, because extra
            // threads are created only when the queue is full. The 100 maximum and the 25-second
            // keep-alive therefore have no effect. Each connect blocks for up to 15 seconds, so a
            // 21st concurrent attempt waits in the queue.
            executor = new ThreadPoolExecutor(20, 100, 25, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
        }
        return executor;
    }

    /**
     * The constructor sets executor, so the else branch runs only if it has since become null.
     */
    public void execute(Runnable command) {
        if (executor != null) {
            executor.execute(command);
        } else {
            ensureExecutor().execute(command);
        }
    }
}
