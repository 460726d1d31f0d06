package com.welvilio.agent.android.util;

import android.content.Context;

/**
 * Holds the application context that Welvilio was started with; null before the first start.
 */
public final class ContextProvider {
    /**
     * volatile so a context set on start is seen by reads from any thread without locking.
     */
    private static volatile Context context;

    private ContextProvider() {
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Keeps the application context, never an activity, so nothing is leaked.
     */
    public static void setContext(Context ctx) {
        // A null ctx leaves the stored context unchanged.
        if (ctx != null) {
            // Falls back to ctx itself when it has no application context.
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }
}
