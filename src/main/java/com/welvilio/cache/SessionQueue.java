/*
 * Unbounded concurrent queue of custom events: offerEvent stamps and appends each event, and
 * DataReporter.drainSessions polls them out through the live queue that getEvents returns.
 */
package com.welvilio.cache;

import com.welvilio.core.AgentConfig;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 * <p>
 * 说明：Session对象保存结果
 */
final class SessionQueue extends StoreBase {

    private Queue<SessionEvent> events = null;// 事件对象队列

    // 供持有类创建单例
    SessionQueue(byte unused) {
        this();
    }

    private SessionQueue() {
        events = new ConcurrentLinkedQueue<SessionEvent>();
    }

    /**
     * 说明：自定义事件插入事件队列
     * 
     * @param eventId
     *            事件编号
     * @param eventName
     *            事件名称
     * @return boolean 操作是否成功
     */
    public final boolean offerEvent(String eventId, String eventName, Map<String, Object> params) {
        // A null or empty id is rejected. A null name or null params are accepted, and params is
        // kept as the same map, not a copy.
        if (eventId == null || eventId.length() <= 0) return false;

        SessionEvent entry = new SessionEvent(this);
        entry.eventId = eventId;
        entry.eventName = eventName;
        entry.params = params;
        // The timestamp is taken at enqueue time from AgentConfig.uptimeUs().
        entry.startTimeUs = AgentConfig.uptimeUs();
        return events.offer(entry);
    }

    /**
     * Getter method
     * 
     * @return events 返回事件对象队列值.
     */
    public final Queue<SessionEvent> getEvents() {
        return events;
    }
}
