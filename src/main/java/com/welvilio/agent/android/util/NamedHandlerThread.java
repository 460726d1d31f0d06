package com.welvilio.agent.android.util;

import android.os.HandlerThread;
import android.os.Process;

/**
 * A background-priority handler thread named after its job, so the agent's threads are easy to
 * tell apart in traces.
 */
public class NamedHandlerThread extends HandlerThread {
    public NamedHandlerThread(String name) {
        // Adds the BR- prefix, so "Upload" becomes "BR-Upload".
        super("BR-" + name, Process.THREAD_PRIORITY_BACKGROUND);
    }
}
