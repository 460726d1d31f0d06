/*
 * Holds one shared DataMakerTest, built when this class first loads.
 */
package com.welvilio.agent.android.comm.upload;

/**
 * 数据提交策略的单例持有者
 */
final class DataMakerHolder {
    final static DataMakerTest instance = new DataMakerTest((byte) 0);
}
