package com.welvilio.agent.android.util;

import com.welvilio.logging.LogManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialization of stored crashes and logcat capture.
 */
public final class AgentUtil {
    /**
     * Separates the encoded record from its save time in stored values. It is used as a split
     * regex, so it holds no regex metacharacters and never occurs in Base64 text.
     */
    public static final String SEPARATOR = "_BRT_";

    private AgentUtil() {
    }

    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(obj);
        } finally {
            out.close();
        }
        // Read only after close, because the object stream buffers data until it is flushed and
        // reading earlier could miss bytes.
        return bytes.toByteArray();
    }

    /**
     * Throws ClassCastException when the stored object is not of the given type.
     */
    public static Object deserialize(byte[] data, Class<?> type) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return type.cast(in.readObject());
        } finally {
            in.close();
        }
    }

    /**
     * The last lines of this process's logcat, or "" when logcat cannot be read.
     */
    public static String readLogcat(int lines) {
        StringBuilder sb = new StringBuilder();
        Process process = null;
        try {
            // -d dumps the log and exits instead of streaming, so the read loop ends. --pid keeps
            // other processes' lines out.
            process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "threadtime", "-t", String.valueOf(lines),
                    "--pid=" + android.os.Process.myPid() });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with CRLF.
                    sb.append(line).append("\r\n");
                }
            } finally {
                FileUtil.closeQuietly(reader);
            }
        } catch (Throwable t) {
            // Any failure, including a missing logcat binary, still returns whatever was read so
            // far, possibly "".
            LogManager.getDelegate().warn("read logcat failed: " + t);
        } finally {
            if (process != null) {
                // Ends the logcat process even when reading failed halfway.
                process.destroy();
            }
        }
        return sb.toString();
    }
}
