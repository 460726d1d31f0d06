package com.sellalia.utils;

import android.util.Log;

/**
 * 日志工具: 按级别写 logcat; 只给消息的调用使用默认标签.
 */
public class Logger {

    private static final String TAG = "QLMobile";

    public static void verbose(String msg) {
        // String.valueOf turns a null message into "null". Log rejects a null message.
        Log.v(TAG, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg) {
        // These two-argument forms pass the caller's tag through unchanged, instead of using TAG.
        Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * 按给定的级别(android.util.Log.VERBOSE..ASSERT)写一条日志.
     */
    public static void log(String msg, int priority) {
        // Unlike the named methods, the level is chosen at run time, so one call site can log at
        // different levels.
        Log.println(priority, TAG, String.valueOf(msg));
    }
}
