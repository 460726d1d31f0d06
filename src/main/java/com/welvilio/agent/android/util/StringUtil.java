package com.welvilio.agent.android.util;

import java.net.URL;

/**
 * String helpers shared by the collectors.
 */
public final class StringUtil {
    /** separates the "name(time)" fragment entries of one activity record; used as a split regex */
    public static final String SEPARATOR = ",";
    /** separates the "name@type@duration@fetchStart@responseEnd" webview element entries */
    public static final String ITEM_SEPARATOR = "\n";

    private StringUtil() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Resolves a relative URL against the page it was found on; "" when either is unusable.
     */
    public static String resolveUrl(String pageUrl, String relative) {
        try {
            // Any failure, including a null or malformed page URL, gives "" rather than an
            // exception.
            return new URL(new URL(pageUrl), relative).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Two host names are the same domain when their last labels outside the ignored ones match,
     * e.g. "www.example.com" and "img.example.com" with "www", "com" ignored.
     */
    public static boolean isSameDomain(String[] hostA, String[] hostB, String[] ignored) {
        String a = lastSignificant(hostA, ignored);
        String b = lastSignificant(hostB, ignored);
        // A null on either side, such as a host made only of ignored labels, never counts as a
        // match.
        return a != null && a.equalsIgnoreCase(b);
    }

    private static String lastSignificant(String[] labels, String[] ignored) {
        if (labels == null) {
            return null;
        }
        // Scans from the right, so the label nearest the top-level part decides. Null and empty
        // labels are passed over too.
        for (int i = labels.length - 1; i >= 0; i--) {
            boolean skip = false;
            // ignored must be non-null and hold no null entries, or this throws.
            for (String ign : ignored) {
                if (ign.equalsIgnoreCase(labels[i])) {
                    skip = true;
                    break;
                }
            }
            if (!skip && !isEmpty(labels[i])) {
                return labels[i];
            }
        }
        return null;
    }
}
