package com.welvilio.transfer;

import com.welvilio.buffer.RequestContext;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.core.AgentConfig;
import com.welvilio.devicestate.DeviceMonitor;

/**
 * 会话数据的基类，记录时间、长度、处理位置与解析状态
 */
public abstract class Http2StreamBase {

	/** 会话数据的开始时间 */
	private long startTime = 0L;
	/** 会话数据的结束时间 */
	private long endTime = 0L;
	/** 解析到的会话数据长度，以字节为单位 */
	private int count = 0;
	/** 处理到的会话数据的位置 */
	private int position = 0;
	/** 数据解析的状态 */
	private byte state = 0;
	/**
	 * Fixed at construction and only readable through getKind; HttpTransferData always passes 1.
	 */
	private byte kind = 0;
	private RequestContext context;

	/**
	 * 构造方法
	 *
	 * @param startTime  数据的开始时间
	 * @param endTime    数据的结束时间
	 * @param count      会话数据总长度
	 * @param position   当前处理到的会话数据的位置
	 * @param selectTime 未使用
	 * @param kind       数据类型
	 */
	public Http2StreamBase(final long startTime, final long endTime, final int count, final int position, int selectTime, byte kind) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.count = count;
		this.position = position;
		this.kind = kind;
		// The network snapshot is taken at construction, so it reflects the device state when this
		// object was created, not when parsing ends.
		this.context = new RequestContext(DeviceMonitor.getNetType(), DeviceMonitor.getNetworkStandard(), DeviceMonitor.getPingAverage(), DeviceMonitor.getOperatorName());
	}

	/**
	 * @param startTime  数据开始时间
	 * @param endTime    数据结束时间
	 * @param count      解析到的数据总长度，以字节为单位
	 * @param selectTime 未使用
	 * @param kind       数据类型
	 */
	public Http2StreamBase(final long startTime, final long endTime, final int count, int selectTime, byte kind) {
		// Delegates with position 0, so parsing starts at the beginning of the data.
		this(startTime, endTime, count, 0, selectTime, kind);
	}

	/**
	 * 获取request对应的额外信息
	 *
	 * @return the context
	 */
	public final RequestContext getContext() {
		return context;
	}

	/**
	 * @return 数据开始的时间
	 */
	public final long getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime 数据开始的时间
	 */
	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return 返回数据的花费时间
	 */
	public final int getElapsed() {
		// Narrowed to int; a span over about 2^31 units wraps around, and it is negative while
		// endTime is still 0 after startTime was set.
		return (int)(endTime - startTime);
	}

	/**
	 * @return 数据的结束时间
	 */
	public final long getEndTime() {
		return endTime;
	}

	/**
	 * 设置数据最后到达时间
	 *
	 * @param endTime the finishTime to set
	 */
	public final void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * 返回当前数据处理到的位置
	 */
	public final int getPosition() {
		return position;
	}


	/**
	 * Adds a relative step to the position and never resets it; a negative value moves the
	 * position back.
	 */
	public final void advancePosition(int value) {
		this.position += value;
	}

	public final void addCount(int value) {
		this.count += value;
	}

	public final byte getKind() {
		return kind;
	}

	/**
	 * @param data 数据
	 * @return 剩余的字节数, 数据为空时返回0
	 */
	public int parse(final byte[] data) {
		return parse(data, 0);
	}

	/**
	 * @param data  数据
	 * @param index 开始解析的位置
	 * @return 从index起剩余的字节数, 数据为空或index越界时返回0
	 */
	public int parse(final byte[] data, final int index) {
		if (data == null || data.length == 0) {
			return 0;
		}
		// An index equal to data.length gives 0, and a negative index gives more than data.length;
		// only an index past the end is logged.
		int next = data.length - index;
		if (next < 0) {
			if (AgentConfig.getInstance().isLogEnable())
				ConfigHelper.logError("parse data error," + "data.length:" + data.length + "," + "fromIndex:" + index);
			return 0;
		}
		return next;
	}

	/**
	 * @return 获取状态
	 */
	public final byte getState() {
		return state;
	}

	/**
	 * @param state 设置状态
	 */
	public final void setState(byte state) {
		this.state = state;
	}

	/**
	 * 是否解析结束
	 *
	 * @return true: 结束 , false: 未结束
	 */
	public boolean isDone() {
		// -1 is the terminal state; subclasses set it once parsing has finished.
		return state == -1;
	}

	public int getStatusCode() {
		return 0;
	}

	public String getRawText() {
		return null;
	}

}
