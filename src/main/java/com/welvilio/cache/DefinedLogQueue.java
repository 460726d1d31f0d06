/*
 * Unbounded concurrent queue of custom log lines: offerLog stamps and appends them, and
 * DataReporter.drainDefinedLogs polls them out through the live queue that getLogs returns.
 */
package com.welvilio.cache;

import com.welvilio.core.AgentConfig;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

final class DefinedLogQueue extends StoreBase {

    private Queue<DefinedLogEntry> logs = null;// 日志对象队列

    // 供持有类创建单例
    DefinedLogQueue(byte unused) {
        this();
    }

    private DefinedLogQueue() {
        logs = new ConcurrentLinkedQueue<DefinedLogEntry>();
    }

    public final boolean offerLog(String memberId, String defineInfo) {
        // A null member id or info is rejected with false; empty strings are accepted.
        if (memberId == null || defineInfo == null)
            return false;

        return logs
                .add(new DefinedLogEntry(this, AgentConfig.uptimeUs(), memberId, defineInfo));
    }

    public final Queue<DefinedLogEntry> getLogs() {
        return logs;
    }
}
