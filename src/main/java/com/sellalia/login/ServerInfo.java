/*
 * Serializable record describing a server or account entry, plus a linear lookup by code.
 */
package com.sellalia.login;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerInfo implements Serializable {
    public int sortOrder;
    public String title;
    public String url;
    public int code;
    public int level;
    public List<Integer> ids = new ArrayList<>();
    public List<String> labels = new ArrayList<>();


    /**
     * Scans in list order and returns the first entry whose code equals actyCode. Returns null
     * when none matches or the list is empty.
     */
    public static ServerInfo findByCode(int actyCode, List<ServerInfo> accountInfos) {
        for (ServerInfo info : accountInfos) {
            if (info.code == actyCode) return info;
        }
        return null;
    }
}
