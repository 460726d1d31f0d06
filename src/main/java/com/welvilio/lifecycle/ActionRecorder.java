package com.welvilio.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.welvilio.activity.ActivityTracer;
import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.util.ContextProvider;
import com.welvilio.agent.android.webview.WelvilioJavaScriptBridge;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.logging.LogManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app between foreground and background, from the activity lifecycle and from the
 * activity hooks, and tells the registered modules. Going to the background stores the exit time
 * and sends what was collected. The activity and fragment lifecycles also call the ActivityTracer
 * hooks, in the places the class rewriter would put them into the lifecycle methods.
 */
public final class ActionRecorder {
    /**
     * Copy-on-write, so listeners can be added or removed while a lifecycle callback iterates the
     * list.
     */
    private static final List<Object> listeners = new CopyOnWriteArrayList<Object>();
    private static Application application;
    /**
     * Activities started and not yet stopped; only the lifecycle callbacks change it, on the main
     * thread.
     */
    private static int startedActivities;
    private static volatile boolean inBackground;
    private static volatile long backgroundSince;

    private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // onCreate begins
            ActivityTracer.enterActivity(activity.getClass().getName());
            // Registered recursively, so nested fragments are traced too.
            if (activity instanceof FragmentActivity) {
                ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks, true);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only the first start, from zero, marks the return to the foreground.
            if (startedActivities++ == 0) {
                foreground();
            }
            String name = activity.getClass().getName();
            // onCreate has ended, onStart begins
            ActivityTracer.beginLoad(name);
            ActivityTracer.onPageStart(name);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            String name = activity.getClass().getName();
            // onStart has ended; onResume begins the page's trace and ends its load
            ActivityTracer.onActivityDestroy(name);
            ActivityTracer.enterFragment(name, null);
            ActivityTracer.exitFragment(name);
            attachBridge(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // the page's trace ends
            ActivityTracer.onFragmentEvent(activity.getClass().getName());
            attachBridge(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The guard keeps the count from going below zero when an activity started before
            // start() registered the callbacks is stopped.
            if (startedActivities > 0 && --startedActivities == 0) {
                background();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            ActivityTracer.onViewClose(activity.getClass().getName());
        }
    };

    /** A fragment's trace: its load from creation to resume, its stay from resume to pause. */
    private static final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
            ActivityTracer.stopTrace(f.getActivity(), f);
        }

        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment f) {
            // identityHashCode tells apart two instances of the same fragment class.
            ActivityTracer.recordEvent(f.getActivity().getClass().getName(), f.getClass().getName(), System.identityHashCode(f));
        }

        @Override
        public void onFragmentPaused(FragmentManager fm, Fragment f) {
            ActivityTracer.endTrace(f.getActivity(), f);
        }
    };

    /**
     * With the JS bridge on, the activity's WebViews get the bridge and the page probe: on resume,
     * and again on pause for a page that loaded meanwhile.
     */
    private static void attachBridge(Activity activity) {
        if (AgentConfig.getInstance().isJsBridgeEnabled() && activity.getWindow() != null) {
            WelvilioJavaScriptBridge.getInstance().attach(activity.getWindow().getDecorView(), activity.getClass().getName());
        }
    }

    private ActionRecorder() {
    }

    /**
     * Only the first application is registered; later calls do nothing until stop.
     */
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
        // Listeners are told and dropped even when start was never called.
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
        // Null is ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(Object listener) {
        listeners.remove(listener);
    }

    /** A traced activity is running, so the app is in the foreground. */
    public static void recordActivity(String activityName) {
        // Runs foreground() only on a change from background, so the listeners are not told again
        // on every activity.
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
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes: 90 s
        // after going to the background this returns 90000.
        return inBackground ? SystemClock.elapsedRealtime() - backgroundSince : 0L;
    }

    private static void foreground() {
        inBackground = false;
        // A listener implementing both interfaces gets both calls.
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
        // The flag is set before the listeners run, so they already see isInBackground() true.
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
        // Exit time in wall-clock milliseconds, stored in the "configuration" preferences.
        ConfigHelper.putLongPref(ContextProvider.getContext(), "configuration", "exitTime", System.currentTimeMillis());
        AgentImpl impl = Agent.getImpl();
        // Without an agent implementation nothing is scheduled, but the flag and the exit time are
        // still updated.
        if (impl != null) {
            impl.getScheduler().schedule(2);
        }
        LogManager.getDelegate().info("app went to background");
    }
}
