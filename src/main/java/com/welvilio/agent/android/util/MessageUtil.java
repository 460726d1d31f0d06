package com.welvilio.agent.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welvilio.core.AgentConfig;

/**
 * Developer feedback: every message goes to the agent log, and to a toast when toasts are
 * enabled in the settings.
 */
public final class MessageUtil {
    private MessageUtil() {
    }

    public static void show(final String message) {
        // The message is logged even when there is no context or toasts are off.
        AgentConfig.LOG.info(message);
        final Context context = ContextProvider.getContext();
        if (context == null || !AgentConfig.getInstance().isToast()) {
            return;
        }
        // Toasts have to be shown on the main thread; posting there lets show be called from any
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
