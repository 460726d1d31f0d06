package com.welvilio.agent.android.util;

import android.content.Context;

import java.io.Closeable;
import java.io.FileOutputStream;

/**
 * Small private files of the agent in the app's files directory.
 */
public final class FileUtil {
    private FileUtil() {
    }

    public static boolean writeFile(Context context, String name, String text) {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any existing file with this name.
            out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    public static boolean deleteFile(Context context, String name) {
        return context.deleteFile(name);
    }

    /**
     * Accepts null, so it can be called from finally blocks before the stream was opened.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // nothing left to do with a stream that fails to close
            }
        }
    }
}
