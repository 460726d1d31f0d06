/*
 * Three free-form extension strings that start as empty strings rather than null; RefreshConfig
 * inherits them.
 */
package com.sellalia.common.bean;

public class ExtraFields {

    public String extraOne;	//扩展参数1
    public String extraTwo;	//扩展参数2
    public String extraThree;	//扩展参数3

    public ExtraFields() {
        this.extraOne = "";
        this.extraTwo = "";
        this.extraThree = "";
    }
}
