package com.sellalia.common.basenew;

import android.os.Message;

/**
 * 数据回调
 */
public interface DataCallback {
    /**
     * 处理数据
     */
    void handleData(Message msg);

    /**
     * 错误处理
     */
    void onDataError(String msg);
}
