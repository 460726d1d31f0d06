package com.welvilio.transfer;

/**
 * http2 帧的基类
 */
public interface Http2FrameBase{
	/**
	 * 将data读进内存
	 * @param resultIndex 位置
	 * @param data 数组
	 * @return 读完本帧或数据后所在的位置
	 */
	int parse(int resultIndex,byte[] data);

	/**
	 * 记录又一段数据进入了本帧
	 */
	void incrementFrameCount(int inc);

	/**
	 * 设置最后到达时间
	 *
	 * @param stamp
	 */
	void setEndTime(long stamp);

	/**
	 * 获取当前帧打开时间
	 */
	long getStartTime();

	/**
	 * 获取当前帧结束时间
	 */
	long getEndTime();

	/**
	 * True once the frame has been fully read.
	 */
	boolean isDone();

	int getStreamId();

	int getLength();

	/**
	 * True for frames that start a block of their own.
	 */
	boolean isKnownType();
}
