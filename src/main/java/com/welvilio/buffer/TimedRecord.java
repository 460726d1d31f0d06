/*
 * Describes one timed event: its type, start and base times and duration, plus a snapshot of
 * battery, network, screen and orientation state taken at construction. Related Http2StreamBase
 * objects are collected in two lazily created concurrent queues, primary and secondary, each
 * keeping one copy of equal objects. State, count, level and the active and enabled flags are
 * plain fields that callers set. The end time is derived as base time plus duration.
 */
package com.welvilio.buffer;

import com.welvilio.devicestate.DeviceState;
import com.welvilio.registry.ResourceRegistry;
import com.welvilio.transfer.Http2StreamBase;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TimedRecord {
    /** 事件对象队列 */
    private Queue<Http2StreamBase> primaryQueue = null;
    /**
     * Both queues stay null until the first non-null event of their kind is added, so
     * getPrimaryQueue and getSecondaryQueue can return null.
     */
    private Queue<Http2StreamBase> secondaryQueue = null;

    /** 事件类型 */
    private short type = 0;
    /** 开始时间 */
    private long startTime = 0;
    /** 基准时间 */
    private long baseTime = 0;
    /** 事件耗时 */
    private long duration;
    /** 事件状态 */
    private int state = 0;
    /** 事件数据条数 */
    private int count = 0;
    /**
     * Starts true; disable turns it off, and no method in this class turns it back on.
     */
    private boolean enabled = true;

    /** 事件等级 */
    private int level;

    /**
     * Built once in the constructor from DeviceState, so it reflects the device at creation time,
     * not when the record is read.
     */
    private EventPayload payload;

    private boolean active;

    public TimedRecord (short eventType, long startTime, long baseTime, long duration) {
        this.type = eventType;
        this.startTime = startTime;
        this.baseTime = baseTime;
        this.duration = duration;
        this.payload = new EventPayload(DeviceState.getBatteryLevel(), DeviceState
                .getNetworkType(), DeviceState.getScreenState(), DeviceState
                .getOrientation());
    }

    /**
     * Returns the payload
     *
     * @return the payload
     */
    public final EventPayload getPayload () {
        return payload;
    }

    /**
     * 创建事件的开始时间
     *
     * @return 返回创建事件的开始时间
     */
    public final long getStartTime () {
        return startTime;
    }

    /**
     * 创建事件的基准时间
     *
     * @return 创建事件的基准时间
     */
    public final long getBaseTime () {
        return baseTime;
    }

    /**
     * 创建事件的结束时间
     *
     * @return 创建事件的结束时间 baseTime + duration
     */
    public final long getEndTime () {
        // Measured from baseTime, not startTime: a base time of 1000 and a duration of 250 give
        // 1250.
        return baseTime + duration;
    }

    /**
     * 事件的类型
     *
     * @return 事件的类型
     */
    public final int getType () {
        // The short type is widened to int on return.
        return type;
    }

    /**
     * 事件状态
     *
     * @return 事件状态
     */
    public final int getState () {
        return state;
    }

    /**
     * 设置事件状态
     *
     * @param state 要设置的事件状态
     */
    public final void setState (int state) {
        this.state = state;
    }

    /**
     * 事件的数量
     *
     * @return 事件的数量
     */
    public final int getCount () {
        return count;
    }

    /**
     * 设置事件的数量
     *
     * @param count 要设置的事件数量
     */
    public final void setCount (int count) {
        this.count = count;
    }

    /**
     * 添加主事件
     *
     * @param event 主事件对象
     */
    public final void addPrimaryEvent (Http2StreamBase event) {
        if (event == null) {
            return;
        }

        if (primaryQueue == null) {
            primaryQueue = new ConcurrentLinkedQueue<Http2StreamBase>();
        }

        // contains compares with equals while scanning the queue, so adding the same event twice
        // leaves one entry.
        if (!primaryQueue.contains(event)) {
            primaryQueue.offer(event);
        }

        ResourceRegistry.getInstance();
    }

    /**
     * 添加副事件
     *
     * @param event 副事件对象
     */
    public final void addSecondaryEvent (Http2StreamBase event) {
        if (event == null) {
            return;
        }

        if (secondaryQueue == null) {
            secondaryQueue = new ConcurrentLinkedQueue<Http2StreamBase>();
        }

        // Same duplicate rule as the primary queue.
        if (!secondaryQueue.contains(event)) {
            secondaryQueue.offer(event);
        }

        ResourceRegistry.getInstance();
    }

    /**
     * @return 获取事件的耗时
     */
    public final long getDuration () {
        return duration;
    }

    /**
     * @param duration 设置事件的耗时
     */
    public final void setDuration (long duration) {
        // Changing the duration also moves the value returned by getEndTime.
        this.duration = duration;
    }

    public final int getLevel () {
        return level;
    }

    public final void setLevel (int level) {
        this.level = level;
    }

    public final Queue<Http2StreamBase> getPrimaryQueue () {
        // Returns the live queue, not a copy, so callers see later additions, and their own
        // changes affect this record.
        return primaryQueue;
    }

    public final Queue<Http2StreamBase> getSecondaryQueue () {
        return secondaryQueue;
    }

    public final boolean isEnabled () {
        return this.enabled;
    }

    public final void disable (boolean disable) {
        this.enabled = false;
    }

    public final boolean isActive () {
        return active;
    }

    public final void setActive (boolean active) {
        this.active = active;
    }
}
