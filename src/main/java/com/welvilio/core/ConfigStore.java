package com.welvilio.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvilio.agent.android.util.ContextProvider;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Persists the server's module switches ("configResponse*") and the resolved host lists
 * ("configUrl", "uploadUrl", "tcpingUrl") in the "configuration" preferences, so the next start
 * applies them before the config reply arrives.
 */
public final class ConfigStore {
    private ConfigStore() {
    }

    private static SharedPreferences prefs() {
        Context context = ContextProvider.getContext();
        // Null before the context provider has a context. Reads then return the default, and
        // writes are dropped.
        return context == null ? null : context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defValue : prefs.getBoolean(key, defValue);
    }

    public static void putFlag(String key, boolean value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // commit writes synchronously, so the value is persisted when this returns.
            prefs.edit().putBoolean(key, value).commit();
        }
    }

    public static void saveStrings(String key, String[] values) {
        saveStrings(key, values, false);
    }

    /**
     * Stores the values ";"-joined; with append, values already stored are kept in front and
     * duplicates are dropped.
     */
    public static void saveStrings(String key, String[] values, boolean append) {
        SharedPreferences prefs = prefs();
        if (prefs == null || values == null) {
            return;
        }
        // Keeps first-seen order and drops duplicates. Example: stored "a;b" with new {"b","c"}
        // and append gives "a;b;c".
        Set<String> all = new LinkedHashSet<String>();
        String old = prefs.getString(key, "");
        if (append && old.length() > 0) {
            for (String v : old.split(";")) {
                all.add(v);
            }
        }
        for (String v : values) {
            // Null and empty values are skipped. Without append, an all-empty array stores an
            // empty string.
            if (v != null && v.length() > 0) {
                all.add(v);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String v : all) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(v);
        }
        prefs.edit().putString(key, sb.toString()).commit();
    }
}
