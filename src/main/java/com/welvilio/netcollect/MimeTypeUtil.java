package com.welvilio.netcollect;

import android.webkit.MimeTypeMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MIME types of captured requests, from the Content-Type header or the URL's extension.
 */
final class MimeTypeUtil {
    private static final Map<String, String> byExtension = new ConcurrentHashMap<String, String>();

    private MimeTypeUtil() {
    }

    /** The type for the URL's file extension, "" when it has none or the system knows none. */
    static String fromUrl(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        // Query and fragment are cut first, so a dot in them is not taken for an extension:
        // "a.js?v=1.2" gives "js".
        int cut = indexOfAny(path, '?', '#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a directory, and a trailing dot gives no
        // extension: "/v1.0/list" returns "".
        if (dot <= slash || dot == path.length() - 1) {
            return "";
        }
        String ext = path.substring(dot + 1).toLowerCase();
        String type = byExtension.get(ext);
        if (type == null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            // Unknown extensions are cached as "" too, so the system map is asked only once per
            // extension.
            type = type == null ? "" : type;
            byExtension.put(ext, type);
        }
        return type;
    }

    private static int indexOfAny(String s, char a, char b) {
        int i = s.indexOf(a);
        int j = s.indexOf(b);
        return i < 0 ? j : (j < 0 ? i : Math.min(i, j));
    }

    /** The media type of the Content-Type line in raw header text, without parameters. */
    static String parseContentType(String headers, String defValue) {
        String value = com.welvilio.buffer.ByteUtil.getHeaderValue("Content-Type", headers);
        // A value of length 0 returns defValue.
        if (value.length() == 0) {
            return defValue;
        }
        int semicolon = value.indexOf(';');
        // "text/html; charset=utf-8" gives "text/html".
        return (semicolon >= 0 ? value.substring(0, semicolon) : value).trim();
    }

    static void reset() {
        byExtension.clear();
    }
}
