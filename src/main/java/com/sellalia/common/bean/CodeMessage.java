/*
 * Pairs an integer type with a message string, both set by the constructor.
 */
package com.sellalia.common.bean;

public class CodeMessage {

    public CodeMessage(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int type;
    public String message;
}
