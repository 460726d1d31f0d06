/*
 * Static entry points forward activity, fragment and view lifecycle events to the ActivityMonitor
 * from getInstance(), while startCount tracks activities entered but not yet closed; reaching zero
 * can trigger the monitor's delayed check. buildActivityPath turns the monitor's "time@name"
 * records into a ";"-joined trail, normalizeActivityPath converts fragment times to durations, and
 * trimActivityPath keeps only the newest entries. The instance side starts the monitor's handler
 * once, registers with ActionRecorder, and builds ActivityResultBean values from the monitor's
 * ActivityInfo, deriving timings when no activity is named yet.
 */
package com.welvilio.activity;

import android.app.Activity;

import com.welvilio.action.UserActionTracker;
import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.comm.data.ActivityResultBean;
import com.welvilio.agent.android.util.StringUtil;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.core.AgentState;
import com.welvilio.core.AgentModule;
import com.welvilio.lifecycle.ActionRecorder;
import com.welvilio.lifecycle.ActivityCallback;
import com.welvilio.logging.LogManager;

import java.util.List;

public final class ActivityTracer extends AgentModule implements ActivityCallback {
    /**
     * Static, so shared by every tracer and the static entry points; enterActivity adds one,
     * onViewClose subtracts one.
     */
    private static int startCount;
    /**
     * Resolved with the agent in the constructor; the static methods use the no-argument
     * getInstance() instead.
     */
    private ActivityMonitor monitor;

    public ActivityTracer(AgentImpl agent) {
        super(agent);
        this.monitor = ActivityMonitor.getInstance(agent);
    }

    /**
     * The one-line static methods below each call a single ActivityMonitor method and add no
     * logic; enterFragment passes only activityName and ignores detail.
     */
    public static void flush() {
        ActivityMonitor.getInstance().markTouch();
    }

    /**
     * Increments before marking the start, so the count already includes this activity; each
     * matching onViewClose undoes one increment.
     */
    public static void enterActivity(String activityName) {
        startCount++;
        ActivityMonitor.getInstance().markActivityStart(activityName);
    }

    public static void beginLoad(String activityName) {
        ActivityMonitor.getInstance().recordActivityCreate(activityName);
    }

    public static void endLoad(String activityName) {
        ActivityMonitor.getInstance().recordActivityStop(activityName);
    }

    public static void onActivityDestroy(String activityName) {
        ActivityMonitor.getInstance().recordActivityPause(activityName);
    }

    public static void enterFragment(String activityName, String detail) {
        ActivityMonitor.getInstance().recordActivityRunning(activityName);
    }

    public static void onFragmentEvent(String activityName) {
        ActivityMonitor.getInstance().recordActivityEvent(activityName);
    }

    public static void exitFragment(String activityName) {
        ActivityMonitor.getInstance().markActivityPause(activityName);
    }

    public static void clearActivities() {
        ActivityMonitor.getInstance().flushActivities();
    }

    public static void onViewEvent(String activityName) {
        ActivityMonitor.getInstance().recordActivityResume(activityName);
    }

    /**
     * Decrements on every call, even with reporting off: two enters then two closes take the count
     * 2, 1, 0, and only the second close can trigger the check. Extra closes push it below zero,
     * and enters must bring it back before zero fires again.
     */
    public static void onViewClose(String activityName) {
        ActivityMonitor.getInstance().recordActivityDestroy(activityName);
        // the last started activity is gone while the agent is running
        if (--startCount == 0 && AgentConfig.getInstance().isReportActivity()) {
            AgentImpl impl = Agent.getImpl();
            // onAllActivitiesStopped fires only when the agent implementation is an AgentImpl
            // in the STARTED state.
            if (impl != null && impl instanceof AgentImpl && impl.getState().equals(AgentState.STARTED)) {
                ActivityMonitor.getInstance().sendDelayedCheck();
            }
        }
    }

    public static void recordEvent(String name, String detail, int type) {
        ActivityMonitor.getInstance().onFragmentCreateBegin(name, detail, type);
    }

    public static void onPageStart(String activityName) {
        ActivityMonitor.getInstance().markActivityResume(activityName);
    }

    public static void onPageEnd(String activityName) {
        ActivityMonitor.getInstance().recordActivityAction(activityName);
    }

    public static long getElapsedTime() {
        return ActivityMonitor.getInstance().getActivityStartTime();
    }

    /**
     * Only the last record is parsed here and must be "<number>@<rest>": without "@" substring(0,
     * -1) throws, and a non-numeric prefix makes parseLong throw. Example: timeMs 400 and records
     * ["100@A", "250@B"] turn the last into "150@B", giving "100@A;150@B" before normalizing and
     * trimming.
     */
    public static String buildActivityPath(long timeMs) {
        // The returned list object itself is modified: its last element is removed and replaced by
        // the updated record.
        List<String> records = ActivityMonitor.getInstance().getActivityNames();
        if (records.size() <= 0) {
            LogManager.getDelegate().severe("No activities!");
            return "";
        }
        String path = "";
        int last = records.size() - 1;
        String lastRecord = records.get(last);
        int indexOf = lastRecord.indexOf("@");
        // the last record's start time is replaced by its duration up to timeMs
        String updated = (timeMs - Long.parseLong(lastRecord.substring(0, indexOf))) + "@" + lastRecord.substring(indexOf + 1, lastRecord.length());
        records.remove(last);
        records.add(updated);
        for (String record : records) {
            if (path.length() <= 0) {
                path = path + record;
            } else {
                path = path + ";" + record;
            }
        }
        UserActionTracker.getInstance();
        return normalizeActivityPath(path);
    }

    /**
     * Each ";"-separated entry either stays "time@activity" with its time clamped by
     * parseTimestamp, or, as "time@activity@fragments", becomes one "duration@activity@fragment"
     * entry per fragment; a null path returns null.
     */
    private static String normalizeActivityPath(String path) {
        if (path == null) {
            return null;
        }
        StringBuffer stringBuffer = new StringBuffer();
        String fallback = "";
        String[] entries = path.split(";");
        for (int i = 0; i < entries.length; i++) {
            String[] parts = entries[i].split("@");
            if (parts.length == 2) {
                stringBuffer.append(parseTimestamp(parts[0]));
                stringBuffer.append("@");
                stringBuffer.append(parts[1]);
                stringBuffer.append(";");
            } else {
                // Skips "time@activity@" by counting both parts plus two "@"; the byte count
                // equals the character offset only while those parts are single-byte in the
                // default charset.
                int offset = (parts[0] + parts[1]).getBytes().length + 2;
                String fragmentPart = entries[i].substring(offset);
                String[] fragments = fragmentPart.split(StringUtil.SEPARATOR);
                if (fragments.length == 1) {
                    String substring = fragmentPart.substring(0, fragmentPart.lastIndexOf("("));
                    stringBuffer.append(parseTimestamp(parts[0]));
                    stringBuffer.append("@");
                    stringBuffer.append(parts[1]);
                    stringBuffer.append("@");
                    stringBuffer.append(substring);
                    stringBuffer.append(";");
                } else if (fragments.length > 1) {
                    long previous = 0;
                    long total = 0;
                    int k = 0;
                    // each fragment is "name(time)"; times become durations since the previous fragment
                    while (k < fragments.length) {
                        String fragment = fragments[k];
                        int lastIndexOf = fragment.lastIndexOf("(");
                        String fragmentName = fragment.substring(0, lastIndexOf);
                        long current = parseTimestamp(fragment.substring(lastIndexOf + 1, fragments[k].length() - 1));
                        // A duration at or below zero becomes 1000000 via parseTimestamp, and that
                        // clamped value is what total accumulates.
                        long duration = parseTimestamp(Long.valueOf(current - previous));
                        if (k == fragments.length - 1) {
                            stringBuffer.append(parseTimestamp(Long.valueOf(Long.parseLong(parts[0]) - total)));
                            stringBuffer.append("@");
                            stringBuffer.append(parts[1]);
                            stringBuffer.append("@");
                            stringBuffer.append(fragmentName);
                            stringBuffer.append(";");
                        } else {
                            total += duration;
                            stringBuffer.append(duration);
                            stringBuffer.append("@");
                            stringBuffer.append(parts[1]);
                            stringBuffer.append("@");
                            stringBuffer.append(fragmentName);
                            stringBuffer.append(";");
                        }
                        k++;
                        previous = current;
                    }
                }
            }
        }
        // Every append ends with ";", so only an empty buffer takes the "" fallback, which
        // trimActivityPath returns as "".
        return trimActivityPath(stringBuffer.toString().endsWith(";") ? stringBuffer.substring(0, stringBuffer.length() - 1) : fallback);
    }

    /**
     * Strings go through Long.parseLong, so non-numeric text throws NumberFormatException; a Long
     * is unboxed and any other object counts as 0. Results at or below zero become 1000000: "0"
     * and "-5" give 1000000, "42" stays 42.
     */
    private static long parseTimestamp(Object obj) {
        long value = obj instanceof String ? Long.parseLong((String) obj) : 0;
        if (obj instanceof Long) {
            value = ((Long) obj).longValue();
        }
        return value <= 0 ? 1000000 : value;
    }

    /**
     * Keeps only the last getCrashTrailThreshold() entries, so threshold 3 turns "a;b;c;d;e" into
     * "c;d;e"; a threshold of zero or below yields "" because the copy loop starts at or past the
     * end.
     */
    private static String trimActivityPath(String path) {
        if (path == null || path.length() <= 0) {
            return "";
        }
        String[] split = path.split(";");
        if (split.length <= AgentConfig.getInstance().getCrashTrailThreshold()) {
            return path;
        }
        int limit = AgentConfig.getInstance().getCrashTrailThreshold();
        StringBuffer stringBuffer = new StringBuffer();
        for (int index = split.length - limit; index < split.length; index++) {
            stringBuffer.append(split[index]);
            stringBuffer.append(";");
        }
        String result = stringBuffer.toString();
        if (result.endsWith(";")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * A fragment is identified by class name plus System.identityHashCode, keeping two instances
     * of one class apart; a null fragment is ignored, a null activity becomes "", and the flag
     * passed to onFragmentEvent is false here and true in endTrace.
     */
    public static void startTrace(Activity activity, Object fragment) {
        if (fragment != null) {
            String name = fragment.getClass().getName();
            int identityHashCode = System.identityHashCode(fragment);
            ActivityMonitor instance = ActivityMonitor.getInstance();
            String activityName = "";
            if (activity != null) {
                activityName = activity.getClass().getName();
            }
            instance.onFragmentEvent(activityName, name, false, identityHashCode);
        }
    }

    /**
     * Same identification as startTrace, passing both visibility flags to onFragmentStart;
     * stopTraceWithFlag mirrors it with onFragmentStop.
     */
    public static void startTraceWithFlag(boolean isUserVisible, Activity activity, Object fragment, boolean isHidden) {
        if (fragment != null) {
            String name = fragment.getClass().getName();
            int identityHashCode = System.identityHashCode(fragment);
            ActivityMonitor instance = ActivityMonitor.getInstance();
            String activityName = activity == null ? "" : activity.getClass().getName();
            instance.onFragmentStart(isUserVisible, activityName, name, isHidden, identityHashCode);
        }
    }

    public static void stopTraceWithFlag(boolean isUserVisible, Activity activity, Object fragment, boolean isHidden) {
        if (fragment != null) {
            String name = fragment.getClass().getName();
            int identityHashCode = System.identityHashCode(fragment);
            ActivityMonitor instance = ActivityMonitor.getInstance();
            String activityName = activity == null ? "" : activity.getClass().getName();
            instance.onFragmentStop(isUserVisible, activityName, name, isHidden, identityHashCode);
        }
    }

    public static void endTrace(Activity activity, Object fragment) {
        if (fragment != null) {
            String name = fragment.getClass().getName();
            int identityHashCode = System.identityHashCode(fragment);
            ActivityMonitor instance = ActivityMonitor.getInstance();
            String activityName = "";
            if (activity != null) {
                activityName = activity.getClass().getName();
            }
            instance.onFragmentEvent(activityName, name, true, identityHashCode);
        }
    }

    public static void stopTrace(Activity activity, Object fragment) {
        if (fragment != null) {
            String name = fragment.getClass().getName();
            int identityHashCode = System.identityHashCode(fragment);
            ActivityMonitor instance = ActivityMonitor.getInstance();
            String activityName = "";
            if (activity != null) {
                activityName = activity.getClass().getName();
            }
            instance.onFragmentCreateEnd(activityName, name, identityHashCode);
        }
    }

    @Override
    public final void onCollectorStopped() {
    }

    /**
     * The log reads collectorStarted before the lock; only the synchronized check decides, so
     * startHandler runs at most once per tracer. ActionRecorder.register runs on every call
     * outside the lock, and the result is always true.
     */
    public final boolean startCollecting() {
        this.log.info("Activity started... isCollectorStarted == " + this.collectorStarted);
        synchronized (this) {
            if (!this.collectorStarted) {
                this.monitor.startHandler();
                this.collectorStarted = true;
            }
        }
        ActionRecorder.register(this);
        return true;
    }

    public static boolean isCollecting() {
        return ActivityMonitor.getInstance().agentRunning;
    }

    /**
     * With a named activity the bean copies its times from the monitor's ActivityInfo; otherwise
     * it reports "Launcher" starting now with end 0 and a derived launch time. isIgnoreLaunch
     * zeroes the launch time either way, and withEndTime overwrites the end with the current
     * uptime.
     */
    public final ActivityResultBean getActivityResult(boolean withEndTime) {
        ActivityResultBean activityResultBean = new ActivityResultBean();
        ActivityInfo activityInfo = this.monitor.getActivityInfo();
        String activityName = activityInfo.activityName;
        if (activityName != null && activityName.length() > 0) {
            activityResultBean.mStartTimeUs = activityInfo.startTimeUs;
            activityResultBean.mEndTimeUs = activityInfo.endTimeUs;
            activityResultBean.mActivityName = activityInfo.activityName;
            activityResultBean.mLaunchTimeUs = activityInfo.loadTimeUs;
        } else {
            this.log.warn("Get ActivityInfo before initializing activity info, return default ActivityInfo.");
            activityResultBean.mStartTimeUs = AgentConfig.uptimeUs();
            activityResultBean.mEndTimeUs = 0;
            activityResultBean.mActivityName = "Launcher";
            long launchTime;
            // Launch time is 0 when pause precedes pending start; else ActivityInfo end minus
            // start, and if that is not positive, pause minus the first non-zero of pending start,
            // touch or resume, or 100 when all are zero. Example: pending 0, touch 0, resume 400,
            // pause 1000 gives 600, stored as 600000.
            if (this.monitor.getPauseTime() - this.monitor.getPendingStartTime() >= 0) {
                launchTime = activityInfo.endTimeUs - activityInfo.startTimeUs;
                if (launchTime <= 0) {
                    if (this.monitor.getPendingStartTime() == 0) {
                        if (this.monitor.getTouchTime() == 0) {
                            if (this.monitor.getResumeTime() == 0) {
                                launchTime = 100;
                            } else {
                                launchTime = this.monitor.getPauseTime() - this.monitor.getResumeTime();
                            }
                        } else {
                            launchTime = this.monitor.getPauseTime() - this.monitor.getTouchTime();
                        }
                    } else {
                        launchTime = this.monitor.getPauseTime() - this.monitor.getPendingStartTime();
                    }
                }
            } else {
                launchTime = 0;
            }
            activityResultBean.mLaunchTimeUs = launchTime * 1000;
        }
        if (AgentConfig.getInstance().isIgnoreLaunch()) {
            activityResultBean.mLaunchTimeUs = 0;
        }
        if (withEndTime) {
            activityResultBean.mEndTimeUs = AgentConfig.uptimeUs();
        }
        if (AgentConfig.getInstance().debugEnabled.get()) {
            this.log.info(activityResultBean.toString());
        }
        return activityResultBean;
    }

    @Override
    public final void clearActivityNames() {
        ActivityMonitor.getInstance().clearActivityNames();
    }
}
