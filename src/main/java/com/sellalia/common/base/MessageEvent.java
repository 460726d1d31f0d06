/*
 * Immutable carrier for one event: a message code `what`, three integer arguments, an arbitrary
 * payload `obj` and, optionally, an android.os.Message. Every field is set only by a constructor
 * and read through getters. The five-argument constructor leaves `message` null.
 */
package com.sellalia.common.base;

import android.os.Message;

/**
 * 串联call up 的bean
 */
public class MessageEvent {

    private int what;
    private int arg1;
    private int arg2;
    private int arg3;
    /**
     * Null unless the six-argument constructor was used.
     */
    private Message message;
    private Object obj;

    public MessageEvent(int what, int arg1, int arg2, int arg3, Object obj) {
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.obj = obj;
    }

    public MessageEvent(int what, int arg1, int arg2, int arg3, Object obj, Message message) {
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.obj = obj;
        this.message = message;
    }

    public int getWhat() {
        return what;
    }

    public int getArg1() {
        return arg1;
    }

    public int getArg3() {
        return arg3;
    }

    public int getArg2() {
        return arg2;
    }

    public Object getObj() {
        return obj;
    }

    public Message getMessage() {
        return message;
    }
}
