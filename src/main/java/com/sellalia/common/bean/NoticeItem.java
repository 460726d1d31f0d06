package com.sellalia.common.bean;

/**
 * 重要提醒列表的一行: 分组标题或一条提醒.
 */
public class NoticeItem {
    public boolean isTitle;
    public String text;
    /** 提醒的合约是认购 (名称含"购") */
    public boolean isCall;

    /**
     * text holds either a group title or one notice, depending on isTitle.
     */
    public NoticeItem(boolean isTitle, String text, boolean isCall) {
        this.isTitle = isTitle;
        this.text = text;
        this.isCall = isCall;
    }
}
