package com.welvilio.agent.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

/**
 * Permission and storage queries.
 */
public final class SystemUtil {
    private SystemUtil() {
    }

    public static boolean hasPermission(Context context, String permission) {
        try {
            // A null context or any platform failure reads as not granted.
            return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The external storage root when mounted, else the data partition.
     */
    public static String getStoragePath() {
        // Null when the platform call throws, so callers must check before building a path on it.
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return Environment.getExternalStorageDirectory().getPath();
            }
            return Environment.getDataDirectory().getPath();
        } catch (Throwable t) {
            return null;
        }
    }
}
