package com.welvilio.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.util.ContextProvider;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.core.AgentImpl;
import com.welvilio.logging.LogManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app between foreground and background, from the activity lifecycle and from the
 * activity hooks, and tells the registered modules. Going to the background stores the exit time
 * and sends what was collected.
 */
public final class ActionRecorder {
    private static final List<Object> listeners = new CopyOnWriteArrayList<Object>();
    private static Application application;
    private static int startedActivities;
    private static volatile boolean inBackground;
    private static volatile long backgroundSince;

    private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (startedActivities++ == 0) {
                foreground();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedActivities > 0 && --startedActivities == 0) {
                background();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private ActionRecorder() {
    }

    public static synchronized void start(Application app) {
        if (application == null) {
            application = app;
            app.registerActivityLifecycleCallbacks(callbacks);
        }
    }

    public static synchronized void stop() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
            application = null;
        }
        for (Object listener : listeners) {
            if (listener instanceof ActivityCallback) {
                ((ActivityCallback) listener).onCollectorStopped();
            }
        }
        listeners.clear();
    }

    /**
     * Takes any of ActivityCallback, ForegroundListener and LifecycleListener; registering twice
     * has no effect.
     */
    public static void register(Object listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(Object listener) {
        listeners.remove(listener);
    }

    /** A traced activity is running, so the app is in the foreground. */
    public static void recordActivity(String activityName) {
        if (inBackground) {
            foreground();
        }
    }

    /** A user action happened; actions only occur in the foreground. */
    public static void recordAction(String action) {
        if (inBackground) {
            foreground();
        }
    }

    /** The activity path was handed out: the modules start a new one. */
    public static void flush() {
        for (Object listener : listeners) {
            if (listener instanceof ActivityCallback) {
                ((ActivityCallback) listener).clearActivityNames();
            }
        }
    }

    public static boolean isInBackground() {
        return inBackground;
    }

    /** Milliseconds since the app went to the background; 0 in the foreground. */
    public static long getBackgroundDuration() {
        return inBackground ? SystemClock.elapsedRealtime() - backgroundSince : 0L;
    }

    private static void foreground() {
        inBackground = false;
        for (Object listener : listeners) {
            if (listener instanceof ForegroundListener) {
                ((ForegroundListener) listener).applicationForegrounded();
            }
            if (listener instanceof LifecycleListener) {
                ((LifecycleListener) listener).onStart();
            }
        }
    }

    private static void background() {
        inBackground = true;
        backgroundSince = SystemClock.elapsedRealtime();
        for (Object listener : listeners) {
            if (listener instanceof ForegroundListener) {
                ((ForegroundListener) listener).applicationBackgrounded();
            }
            if (listener instanceof LifecycleListener) {
                ((LifecycleListener) listener).onStop();
            }
        }
        ConfigHelper.putLongPref(ContextProvider.getContext(), "configuration", "exitTime", System.currentTimeMillis());
        AgentImpl impl = Agent.getImpl();
        if (impl != null) {
            impl.getScheduler().schedule(2);
        }
        LogManager.getDelegate().info("app went to background");
    }
}
