package com.welvilio.transfer;

/**
 * http2 帧的基类
 */
public interface Http2FrameBase{
	/**
	 * @return 还剩的字节
	 */
	int getAvailable();

	/**
	 * 将data读进内存
	 * @param resultIndex 位置
	 * @param data 数组
	 * @return 读入的字节数
	 */
	int readInto(int resultIndex,byte[] data);

	/**
	 * 设置当前帧状态
	 *
	 * @param value
	 */
	void setStatus(int value);


	/**
	 * 设置时间戳
	 *
	 * @param stamp
	 */
	void setTimestamp(long stamp);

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
	boolean isComplete();

	boolean isError();

	int getStatus();
}
