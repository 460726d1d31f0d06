/*
 * Notification payload with title, URL and message id, each starting empty; toString prints them
 * in quoted key='value' form for logging.
 */
package com.sellalia.common.bean;

public class ExtraInfo {
    public String notification_title = "";
    public String message_url = "";
    public String message_id = "";

    @Override
    public String toString() {
        return "ExtraInfo{" +
                "notification_title='" + notification_title + '\'' +
                ", message_url='" + message_url + '\'' +
                ", message_id='" + message_id + '\'' +
                '}';
    }
}
