package com.welvilio.agent.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * A stable device id: ANDROID_ID when the system has one, otherwise a random id kept in the
 * agent's preferences.
 */
public final class DeviceIdUtil {
    private DeviceIdUtil() {
    }

    public static String getDeviceId() {
        return getDeviceId(ContextProvider.getContext());
    }

    public static String getDeviceId(Context context) {
        // Without a context no id can be read or stored.
        if (context == null) {
            return "";
        }
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
            // fall back to the stored id below
        }
        if (id != null && id.length() > 0 && !"9774d56d682e549c".equals(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
        id = prefs.getString("deviceId", null);
        if (id == null) {
            // 32 hex characters: the 36-character UUID without its four dashes.
            id = UUID.randomUUID().toString().replace("-", "");
            // commit writes synchronously, so the id is stored before it is returned.
            prefs.edit().putString("deviceId", id).commit();
        }
        return id;
    }
}
