/*
 * Carries one bus message with its module category and page id, built through Builder. Its fields
 * are mirrored into an android.os.Message for callbacks that take a Message.
 */
package com.sellalia.common.message;

import android.os.Message;

public class MessageEvent {
    // 模块类别, 如行情、交易等
    public int category;
    // 消息类别
    public int code;
    // arg2
    public int arg2;
    // 消息子类别
    public int childType;
    // 消息内容
    public Object obj;
    // 模块内页面类别
    public int pageId;

    public Message message;

    public MessageEvent(Builder builder) {
        this.category = builder.category;
        this.code = builder.code;
        this.arg2 = builder.arg2;
        // The builder's arg1 is stored as childType and goes back out as Message.arg1.
        this.childType = builder.arg1;
        this.obj = builder.obj;
        this.pageId = builder.pageId;

        // The Message gets what = code, arg1, arg2 and obj; category and pageId exist only on the
        // event. Any field the builder never set stays 0 or null.
        message = new Message();
        message.obj = this.obj;
        message.arg1 = this.childType;
        message.arg2 = this.arg2;
        message.what = this.code;
    }
    
    /**
     * Each setter returns the builder for chaining, and each call to build gives a new event.
     */
    public static class Builder {
        public int category;
        public int code;
        public int arg2;
        public int arg1;
        public Object obj;
        public int pageId;

        public Builder setCategory(int category) {
            this.category = category;
            return this;
        }

        public Builder setCode(int code) {
            this.code = code;
            return this;
        }
        
        public Builder setArg2(int arg2) {
            this.arg2 = arg2;
            return this;
        }
        
        public Builder setArg1(int arg1) {
        	this.arg1 = arg1;
        	return this;
        }

        public Builder setObj(Object obj) {
            this.obj = obj;
            return this;
        }

        public Builder setPageId(int pageId) {
            this.pageId = pageId;
            return this;
        }

        public MessageEvent build() {
            return new MessageEvent(this);
        }
    }
}
