package com.sellalia.update.download;

public class FileNameUtils {
    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf("/")+1);
    }
}
