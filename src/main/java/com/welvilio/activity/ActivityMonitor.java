/*
 * Tracks activity and fragment lifecycle timing for a monitoring agent through a single shared
 * instance built by a holder class. Lifecycle hooks stamp uptime timestamps such as pending start,
 * resume, pause and touch, and forward them to InteractCollector, while fragment and some activity
 * events are posted as Messages to a handler on a dedicated HandlerThread. The package-private
 * handleFragment methods apply fragment events to FragmentInfo records keyed by identity hash
 * code. onActivityStart opens the current activity record and appends to a "time@name" stream, and
 * onActivityEnd closes that record, turns pending user tracks into durations, rebuilds the bounded
 * userTrackStack that getUserTracks reads, and resets per-activity state. startHandler must run
 * before any message can be delivered, and the static mergeRecords collapses the records under
 * "udr"."d" of a JSON document into one.
 */
package com.welvilio.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.welvilio.action.UserActionTracker;
import com.welvilio.agent.android.comm.data.UserTrack;
import com.welvilio.agent.android.util.NamedHandlerThread;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.interact.InteractCollector;
import com.welvilio.json.JSONArray;
import com.welvilio.json.JSONObject;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;
import com.welvilio.lifecycle.ActionRecorder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActivityMonitor {

    private Logger logger;

    /**
     * Named "ActivityHandler"; started by startHandler, and both send helpers check isAlive before
     * posting to it.
     */
    private HandlerThread handlerThread;

    /**
     * Stays null until startHandler succeeds; while it is null, every posted activity, fragment or
     * check message is silently dropped.
     */
    private Handler handler;

    /**
     * Uptime in ms stamped by markActivityStart and cleared by markActivityPause and
     * onActivityEnd; it is the preferred base when the load time is computed.
     */
    private long pendingStartTime;

    /**
     * Uptime in ms stamped by markActivityResume; it is the last fallback base for the load time.
     */
    private long resumeTime;

    private long pauseTime;

    /**
     * Uptime in ms stamped by markTouch; it is the second choice base for the load time, after
     * pendingStartTime.
     */
    private long touchTime;

    /**
     * Names pushed by onActivityStart; onActivityEnd pops only when the top equals the ending
     * name, so a mismatched end leaves the stack unchanged.
     */
    private Stack<String> activityStack;

    /**
     * Stream of "time@name" entries guarded by lock; when a new activity starts, the previous
     * entry's time is rewritten into a duration.
     */
    private List<String> activityNames;

    /**
     * Pending tracks keyed by an int in insertion order; onActivityEnd re-keys finished ones,
     * copies them into userTrackStack and then empties this map.
     */
    LinkedHashMap<Integer, UserTrack> userTracks;

    /**
     * History read by getUserTracks; onActivityEnd trims it so it holds at most the crash trail
     * threshold of entries.
     */
    private Stack<UserTrack> userTrackStack;

    /**
     * Guards activityNames together with lastStreamTime in getActivityNames, clearActivityNames
     * and appendActivityStream.
     */
    private Lock lock;

    /**
     * Set through getInstance(AgentImpl); onActivityStart and onActivityEnd return early while it
     * is null.
     */
    AgentImpl agent;
    /**
     * Flipped to true once, by the first recordActivityRunning call, which also logs that the
     * agent is running.
     */
    public boolean agentRunning;

    /**
     * Start of the open activity in ms; zero means no activity is open, so onActivityStart acts
     * only at zero, onActivityEnd returns at zero, and onActivityEnd resets it to zero.
     */
    private long activityStartTime;

    private long activityEndTime;

    /**
     * Start time of the newest stream entry; zero means there is no earlier entry to rewrite on
     * the next append.
     */
    private long lastStreamTime;

    /**
     * One record reused for every activity; its fields are overwritten on each start and end
     * rather than replaced.
     */
    private ActivityInfo activityInfo;

    /**
     * Fragment records keyed by identity hash code, in insertion order; cleared when an activity
     * ends.
     */
    private LinkedHashMap<Integer, FragmentInfo> fragmentInfos;

    /**
     * Starts as "Launcher" and is updated by start, resume and create hooks for tracked names.
     */
    private String currentActivityName;

    /**
     * The byte argument is ignored; construction is delegated to the private constructor.
     */
    ActivityMonitor(byte unused) {
        this();
    }

    /**
     * Only builds the handler thread; the thread is not started until startHandler runs.
     */
    private ActivityMonitor() {

        agentRunning = false;
        currentActivityName = "Launcher";
        activityStartTime = 0L;
        activityEndTime = 0L;
        lastStreamTime = 0L;
        logger = LogManager.getDelegate();
        handlerThread = new NamedHandlerThread("ActivityHandler");
        activityInfo = new ActivityInfo(this);
        fragmentInfos = new LinkedHashMap<Integer, FragmentInfo>();
        activityStack = new Stack<String>();
        activityNames = new ArrayList<String>();
        userTracks = new LinkedHashMap<Integer, UserTrack>();
        userTrackStack = new Stack<UserTrack>();
        lock = new ReentrantLock();
    }

    /**
     * Class initialization of the holder creates the single instance on first access, and the JVM
     * runs that initializer only once.
     */
    private static class Holder {

        static ActivityMonitor instance;

        static {
            instance = new ActivityMonitor();
        }
    }

    /**
     * Never changes the stored agent, because it passes null.
     */
    public static ActivityMonitor getInstance() {

        return getInstance(null);
    }

    /**
     * A non-null agent replaces the stored one on the shared instance; null leaves the current
     * agent in place.
     */
    static ActivityMonitor getInstance(AgentImpl agentConfig) {
        if (agentConfig != null) {
            Holder.instance.agent = agentConfig;
        }
        return Holder.instance;
    }

    /**
     * HandlerThread.getLooper waits until the new thread has prepared its looper, so the handler
     * is bound to a live looper; a second call fails in Thread.start, and the Throwable is caught
     * and logged.
     */
    public final void startHandler() {
        try {
            handlerThread.start();
            handler = new TrackerHandler(this, handlerThread.getLooper());
            logger.info("Activity started successed!");
        } catch (Throwable e) {
            logger.error("ActivityHandler startHandler", e);
        }
    }

    /**
     * Builds the trail in this order: the stack history, then one synthetic entry for the current
     * activity, then the pending tracks in insertion order. It then drops from the front; for
     * example, 8 history entries, 1 synthetic entry and 4 pending tracks make 13 entries, and with
     * a threshold of 10 the oldest 3 are removed.
     */
    public final UserTrack[] getUserTracks() {
        List<UserTrack> tracks = new ArrayList<UserTrack>(userTrackStack);
        UserTrack userTrack = new UserTrack(-200);
        userTrack.activityName = resolveActivityName();
        userTrack.method = "";
        // Difference of the activity record's end and start, both in microseconds.
        userTrack.stavingTime = "" + (activityInfo.endTimeUs - activityInfo.startTimeUs);
        tracks.add(userTrack);
        for (Integer next : userTracks.keySet()) {
            tracks.add(userTracks.get(next));
        }
        int maxTracks = AgentConfig.getInstance().getCrashTrailThreshold();
        if (tracks.size() > maxTracks) {
            while (tracks.size() > 0) {
                tracks.remove(0);
                if (tracks.size() <= maxTracks) {
                    break;
                }
            }
        }
        UserTrack[] userTrackArr = new UserTrack[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            userTrackArr[i] = tracks.get(i);
        }
        return userTrackArr;
    }

    /**
     * Falls back to currentActivityName when there is no record or the record's name is empty.
     */
    final String resolveActivityName() {
        if (activityInfo == null) {
            return currentActivityName;
        }
        return TextUtils.isEmpty(activityInfo.activityName) ? currentActivityName : activityInfo.activityName;
    }

    public final String getCurrentActivityName() {
        return currentActivityName;
    }

    /**
     * Under this object's monitor, which onFragmentStart and onFragmentStop also hold, copies the
     * fragment map into fragmentResults in insertion order; an empty map leaves fragmentResults as
     * it was, and onActivityEnd sets it to null.
     */
    public final ActivityInfo getActivityInfo() {
        synchronized (this) {
            if (fragmentInfos != null) {
                if (!fragmentInfos.isEmpty()) {
                    activityInfo.fragmentResults = new FragmentInfo[fragmentInfos.size()];
                    int i = 0;
                    for (Integer num : fragmentInfos.keySet()) {
                        if (i <= activityInfo.fragmentResults.length) {
                            activityInfo.fragmentResults[i] = fragmentInfos.get(num);
                            i++;
                        }
                    }
                }
            }
        }
        return activityInfo;
    }

    public final long getActivityStartTime() {
        return activityStartTime;
    }

    public final List<String> getActivityNames() {
        lock.lock();
        try {
            List<String> arrayList = new ArrayList<String>();
            if (activityNames.size() > 0) {
                arrayList.addAll(activityNames);
            } else {
                long launchTime = AgentConfig.getUptimeMs();
                UserActionTracker.getInstance();
                arrayList.add(launchTime + "@Launcher");
            }
            return arrayList;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Zeroing lastStreamTime matters: otherwise the next append would try to rewrite the last
     * entry of the now empty list.
     */
    public final void clearActivityNames() {
        lock.lock();
        try {
            lastStreamTime = 0L;
            if (activityNames.size() > 0) {
                activityNames.clear();
            }
        } finally {
            lock.unlock();
        }
    }

    public final long getPendingStartTime() {
        return pendingStartTime;
    }

    public final long getResumeTime() {
        return resumeTime;
    }

    public final long getPauseTime() {
        return pauseTime;
    }

    public final long getTouchTime() {
        return touchTime;
    }

    /**
     * Only the first start after an end opens a record; later starts while one is open only update
     * currentActivityName. A null or empty name is stored as "err".
     */
    public final void onActivityStart(String activityName, long timeMs) {
        if (agent == null || !AgentConfig.getInstance().isReportActivity()) {
            return;
        }
        if (activityName == null || activityName.length() <= 0) {
            currentActivityName = "err";
        } else {
            currentActivityName = activityName;
        }
        if (activityStartTime == 0) {
            // normalizeDuration never returns zero or less, so once an activity has started, the
            // zero check above stays false until onActivityEnd resets the value.
            activityStartTime = normalizeDuration(timeMs);
            activityStack.push(currentActivityName);
            appendActivityStream(activityNames);
            // the activity path keeps milliseconds; the result is in microseconds, as the method,
            // sample and frame times it is matched with
            activityInfo.startTimeUs = activityStartTime * 1000;
            activityInfo.endTimeUs = 0L;
            activityInfo.activityName = currentActivityName;
            if (AgentConfig.getInstance().debugEnabled.get()) {
                logger.debug("ActivityInfo add record  activityName=" + currentActivityName + "\n" + activityInfo.toString());
            }
        }
    }

    /**
     * Converts through AgentConfig.toUptimeUs and back to ms by dividing by 1000; any non-positive
     * result becomes 10000, which keeps zero free as the "not set" marker that callers test.
     */
    static long normalizeDuration(long timeMs) {
        timeMs = AgentConfig.toUptimeUs(timeMs) / 1000;
        return timeMs <= 0 ? 10000 : timeMs;
    }

    /**
     * With the list ["5000@A"] and lastStreamTime 5000, starting B at 8000 rewrites the last entry
     * to "3000@A" and then appends "8000@B". Any exception is logged, and the lock is still
     * released.
     */
    private void appendActivityStream(List<String> list) {
        lock.lock();
        try {
            if (lastStreamTime != 0) {
                int size = list.size() - 1;
                String lastEntry = list.get(size);
                int indexOf = lastEntry.indexOf("@");
                lastEntry = (activityStartTime - lastStreamTime) + "@" + lastEntry.substring(indexOf + 1, lastEntry.length());
                list.remove(size);
                list.add(lastEntry);
            }
            String entry = activityStartTime + "@" + currentActivityName;
            lastStreamTime = activityStartTime;
            list.add(entry);
        } catch (Exception e) {
            logger.severe("ActivityInfo -- update createACStream exception");
        } finally {
            lock.unlock();
        }
    }

    /**
     * The name check comes first, so a null name is logged even when the agent is absent.
     */
    public final void onActivityEnd(String activityName, long timeMs) {
        if (activityName == null) {
            logger.severe("activity name null!!!");
            return;
        }
        if (agent == null || !AgentConfig.getInstance().isReportActivity()) {
            return;
        }
        if (activityStartTime == 0) {
            return;
        }
        // On a matching top, the end time is recorded and the agent notified; a mismatch skips
        // both, while an empty stack still notifies the agent. Track processing and the reset
        // below run in every case.
        if (activityStack.size() > 0) {
            if (activityStack.peek().equals(activityName)) {
                activityStack.pop();
                activityEndTime = normalizeDuration(timeMs);
                activityInfo.endTimeUs = activityEndTime * 1000;
                if (AgentConfig.getInstance().debugEnabled.get()) {
                    logger.debug(activityInfo.toString());
                }
                if (agent != null) {
                    agent.onActivityStopped();
                }
            }
        } else if (agent != null) {
            agent.onActivityStopped();
        }
        UserActionTracker.getInstance();
        // Taken before re-keying, and used below to choose how the stack is rebuilt.
        int size = userTracks.size();
        int maxTracks = AgentConfig.getInstance().getCrashTrailThreshold();
        LinkedHashMap<Integer, UserTrack> linkedHashMap = new LinkedHashMap<Integer, UserTrack>(userTracks.size());
        Iterator<Integer> iterator = userTracks.keySet().iterator();
        while (iterator.hasNext()) {
            Integer num = iterator.next();
            UserTrack userTrack = userTracks.get(num);
            // Only tracks whose stavingTime is empty, "null" or "0", and which have a fragment
            // record under their hashCode, get a computed duration; all others are carried over
            // unchanged.
            if (userTrack != null && fragmentInfos != null
                    && (TextUtils.isEmpty(userTrack.stavingTime) || "null".equals(userTrack.stavingTime) || "0".equals(userTrack.stavingTime))) {
                FragmentInfo fragmentInfo = fragmentInfos.get(userTrack.hashCode);
                if (fragmentInfo != null) {
                    long time;
                    // A missing start is filled from the first non-zero of stop, create and attach
                    // time, and otherwise from the init time.
                    if (fragmentInfo.startTimeUs == 0L) {
                        if (fragmentInfo.stopTimeMs != 0L) {
                            time = fragmentInfo.stopTimeMs;
                        } else if (fragmentInfo.createTimeMs != 0L) {
                            time = fragmentInfo.createTimeMs;
                        } else if (fragmentInfo.attachTimeMs != 0L) {
                            time = fragmentInfo.attachTimeMs;
                        } else {
                            time = fragmentInfo.initTimeMs;
                        }
                        fragmentInfo.startTimeUs = time;
                    }
                    // A missing end is filled from the first non-zero of pause, visible and ready
                    // time, and otherwise from the current normalized uptime.
                    if (fragmentInfo.endTimeUs == 0L) {
                        if (fragmentInfo.pauseTimeMs != 0L) {
                            time = fragmentInfo.pauseTimeMs;
                        } else if (fragmentInfo.visibleTimeMs != 0L) {
                            time = fragmentInfo.visibleTimeMs;
                        } else if (fragmentInfo.readyTimeMs != 0L) {
                            time = fragmentInfo.readyTimeMs;
                        } else {
                            time = normalizeDuration(SystemClock.uptimeMillis());
                        }
                        fragmentInfo.endTimeUs = time;
                    }
                    time = fragmentInfo.endTimeUs - fragmentInfo.startTimeUs;
                    StringBuilder stringBuilder = new StringBuilder();
                    // A non-positive duration is replaced by the fixed value 952700.
                    if (time <= 0L) {
                        time = 952700;
                    }
                    userTrack.stavingTime = stringBuilder.append(time).toString();
                    if (TextUtils.isEmpty(userTrack.activityName)) {
                        userTrack.activityName = resolveActivityName();
                    }
                    // Removing the entry first frees its old key in userTracks, so the probe below
                    // can land on it.
                    iterator.remove();
                    // Re-key the finished track to a free key derived from its old one
                    int attempt = 0;
                    while (true) {
                        // Each probe derives its key from the previous probe; for old key 5, the
                        // first candidate is Integer.MAX_VALUE - 5 and the second is 3. After 200
                        // tries the last candidate is used even if it is taken.
                        int intValue = Integer.MAX_VALUE - num.intValue();
                        int next = attempt + 1;
                        num = intValue - (attempt << 1);
                        if (userTracks.get(num) == null || next >= 200) {
                            break;
                        }
                        attempt = next;
                    }
                }
            }
            // Every track, re-keyed or not, goes into the new map in iteration order.
            linkedHashMap.put(num, userTrack);
        }
        userTracks.clear();
        userTracks = linkedHashMap;
        // size is the track count taken before re-keying. The kept tail is therefore the last
        // (size - maxTracks) onward of the rebuilt map. With size 12 and maxTracks 10, the first 2
        // entries are skipped.
        if (size > maxTracks) {
            userTrackStack.clear();
            List<UserTrack> arrayList = new ArrayList<UserTrack>();
            size -= maxTracks;
            int index = 0;
            for (Integer num : userTracks.keySet()) {
                if (index >= size) {
                    arrayList.add(userTracks.get(num));
                }
                index++;
            }
            userTrackStack.addAll(arrayList);
        } else if (size == maxTracks) {
            for (Map.Entry<Integer, UserTrack> entry : userTracks.entrySet()) {
                userTrackStack.add(entry.getValue());
            }
        } else {
            // Below the threshold, a synthetic entry for the ended activity comes first, with a
            // null method, unlike the empty method used in getUserTracks.
            UserTrack userTrack = new UserTrack(-200);
            userTrack.activityName = resolveActivityName();
            userTrack.method = null;
            userTrack.stavingTime = "" + (activityInfo.endTimeUs - activityInfo.startTimeUs);
            userTrackStack.add(userTrack);
            for (Map.Entry<Integer, UserTrack> entry : userTracks.entrySet()) {
                userTrackStack.add(entry.getValue());
            }
        }
        // The oldest entries are dropped from the bottom of the stack until at most maxTracks remain.
        if (userTrackStack.size() > maxTracks) {
            while (userTrackStack.size() > 0) {
                userTrackStack.remove(0);
                if (userTrackStack.size() <= maxTracks) {
                    break;
                }
            }
        }
        // From here on, finished tracks live only in userTrackStack.
        userTracks.clear();
        UserActionTracker.getInstance().clearActions();
        int streamSize = activityNames.size();
        if (streamSize > 0) {
            activityName = activityNames.get(streamSize - 1);
            activityNames.remove(streamSize - 1);
            activityNames.add(activityName);
        }
        // Resetting activityStartTime to zero is what lets the next onActivityStart open a new
        // record.
        pendingStartTime = 0;
        resumeTime = 0;
        activityStartTime = 0;
        pauseTime = 0;
        touchTime = 0;
        // Clearing both stops getActivityInfo from reporting this activity's fragments with the
        // next one.
        activityInfo.fragmentResults = null;
        fragmentInfos.clear();
    }

    /**
     * The timestamp is stamped for every name, but only tracked names update currentActivityName
     * and reach the collector; unlike the other hooks, this one does not check isReady.
     */
    public final void markActivityStart(String activityName) {
        try {
            pendingStartTime = SystemClock.uptimeMillis();
            if (AgentImpl.isTracked(activityName)) {
                currentActivityName = activityName;
                InteractCollector.recordOnCreateAt(activityName, pendingStartTime);
            }
        } catch (Exception e) {
            logger.error("BRSDK-ACI", e);
        }
    }

    final void recordActivityCreate(String activityName) {
        try {
            if (AgentConfig.getInstance().isReady() && AgentImpl.isTracked(activityName)) {
                InteractCollector.recordOnCreate(activityName);
            }
        } catch (Exception e) {
            logger.error("BRSDK-ACI", e);
        }
    }

    /**
     * Passes the pendingStartTime stamped by markActivityStart, so the value is zero if that hook
     * did not run first or if a pause already cleared it.
     */
    final void recordActivityResume(String activityName) {
        try {
            if (AgentConfig.getInstance().isReady()) {
                InteractCollector.recordOnCreateViewAt(activityName, pendingStartTime);
            }
        } catch (Exception e) {
            logger.error("BRSDK-ACI", e);
        }
    }

    final void recordActivityDestroy(String activityName) {
        try {
            if (AgentConfig.getInstance().isReady()) {
                InteractCollector.recordOnCreateView(activityName);
            }
        } catch (Exception e) {
            logger.error("BRSDK-ACI", e);
        }
    }

    /**
     * resumeTime is stamped even when the agent is not ready or the name is untracked.
     */
    public final void markActivityResume(String activityName) {
        try {
            resumeTime = SystemClock.uptimeMillis();
            if (AgentConfig.getInstance().isReady() && AgentImpl.isTracked(activityName)) {
                currentActivityName = activityName;
                InteractCollector.recordOnStartAt(activityName, resumeTime);
            }
        } catch (Exception e) {
            logger.error("BRSDK-ACI", e);
        }
    }

    public final void recordActivityPause(String activityName) {
        try {
            if (AgentConfig.getInstance().isReady() && AgentImpl.isTracked(activityName)) {
                InteractCollector.recordOnStart(activityName);
            }
        } catch (Exception e) {
            logger.error("BRSDK-ACI", e);
        }
    }

    public final void recordActivityStop(String activityName) {
        try {
            if (AgentConfig.getInstance().isReady() && AgentImpl.isTracked(activityName)) {
                InteractCollector.recordOnResumeAt(activityName, SystemClock.uptimeMillis());
            }
        } catch (Exception e) {
            logger.error("BRSDK-ACI", e);
        }
    }

    /**
     * For tracked names, the same uptime value goes to the collector and to the message posted
     * with code 8.
     */
    final void recordActivityRunning(String activityName) {
        try {
            if (!this.agentRunning) {
                this.agentRunning = true;
                AgentConfig.LOG.info("BRAgent running");
            }
            if (AgentConfig.getInstance().isReady() && AgentImpl.isTracked(activityName)) {
                long uptimeMillis = SystemClock.uptimeMillis();
                InteractCollector.recordOnResumeAt(activityName, uptimeMillis);
                ActionRecorder.recordActivity(activityName);
                sendActivityMessage(8, activityName, uptimeMillis);
            }
        } catch (Exception e) {
            logger.error("BRSDK-ACI", e);
        }
    }

    /**
     * Data travels in a Bundle under "acName" and "acTimeMs"; the message is dropped when the
     * handler is null or the thread is not alive.
     */
    private void sendActivityMessage(int what, String activityName, long timeMs) {
        if (handler != null) {
            if (handlerThread != null) {
                if (handlerThread.isAlive()) {
                    Message obtain = Message.obtain(handler);
                    obtain.what = what;
                    Bundle bundle = new Bundle();
                    bundle.putString("acName", activityName);
                    bundle.putLong("acTimeMs", timeMs);
                    obtain.setData(bundle);
                    handler.sendMessage(obtain);
                }
            }
        }
    }

    /**
     * Base priority is pending start, then touch, then resume, and it defaults to 100 ms. For
     * example, a pending start of 1000 and a pause at 1450 give 450 ms, stored as 450000 µs.
     * Clearing pendingStartTime makes a later pause without a new start use touch or resume
     * instead.
     */
    final void markActivityPause(String activityName) {
        try {
            pauseTime = SystemClock.uptimeMillis();
            long loadTimeMs = 100;
            if (pendingStartTime != 0) {
                loadTimeMs = pauseTime - pendingStartTime;
            } else if (touchTime != 0) {
                loadTimeMs = pauseTime - touchTime;
            } else if (resumeTime != 0) {
                loadTimeMs = pauseTime - resumeTime;
            }
            activityInfo.loadTimeUs = loadTimeMs * 1000;
            pendingStartTime = 0;
            if (AgentConfig.getInstance().isReady() && AgentImpl.isTracked(activityName)) {
                InteractCollector.recordOnResumeEnd(activityName, pauseTime);
            }
        } catch (Exception e) {
            logger.error("BRSDK-ACI", e);
        }
    }

    final void markTouch() {
        touchTime = SystemClock.uptimeMillis();
    }

    /**
     * Unlike recordActivityRunning, this also requires an agent; it posts code 9 with the current
     * uptime.
     */
    final void recordActivityEvent(String activityName) {
        try {
            if (AgentConfig.getInstance().isReady() && this.agent != null && AgentImpl.isTracked(activityName)) {
                sendActivityMessage(9, activityName, SystemClock.uptimeMillis());
            }
        } catch (Exception e) {
            logger.error("BRSDK-ACI", e);
        }
    }

    final void flushActivities() {
        try {
            if (this.agent != null && AgentConfig.getInstance().isReady()) {
                ActionRecorder.flush();
            }
        } catch (Exception e) {
            logger.error("BRSDK-ACI", e);
        }
    }

    final void recordActivityAction(String activityName) {
        try {
            if (AgentConfig.getInstance().isReady() && this.agent != null && AgentImpl.isTracked(activityName)) {
                ActionRecorder.recordAction(activityName);
            }
        } catch (Exception e) {
            logger.error("BRSDK-ACI", e);
        }
    }

    /**
     * Empty fragment names are skipped; code 19 is always sent with isStart false.
     */
    final void onFragmentCreateBegin(String activityName, String fragmentName, int identityHashCode) {
        if (AgentConfig.getInstance().isReady() && AgentImpl.isTracked(activityName)) {
            try {
                if (!TextUtils.isEmpty(fragmentName)) {
                    sendFragmentMessage(19, activityName, fragmentName, false, identityHashCode);
                }
            } catch (Exception e) {
                logger.error("BRSDK-ACI fragmentOnCreateBegin : ", e);
            }
        }
    }

    /**
     * The identity hash code travels in arg1, and the names and flag travel in the Bundle; the
     * message is dropped when the handler is null or the thread is not alive.
     */
    private void sendFragmentMessage(int what, String activityName, String fragmentName, boolean isStart, int identityHashCode) {
        if (handler != null) {
            if (handlerThread != null) {
                if (handlerThread.isAlive()) {
                    Message obtain = Message.obtain(handler);
                    obtain.what = what;
                    obtain.arg1 = identityHashCode;
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isStart", isStart);
                    bundle.putString("activityName", activityName);
                    bundle.putString("fragmentName", fragmentName);
                    obtain.setData(bundle);
                    handler.sendMessage(obtain);
                }
            }
        }
    }

    /**
     * Posts code 21 with the caller's isStart flag unchanged.
     */
    public final void onFragmentEvent(String activityName, String fragmentName, boolean isStart, int identityHashCode) {
        if (AgentConfig.getInstance().isReady() && AgentImpl.isTracked(activityName)) {
            sendFragmentMessage(21, activityName, fragmentName, isStart, identityHashCode);
        }
    }

    public final void onFragmentCreateEnd(String activityName, String fragmentName, int identityHashCode) {
        try {
            if (AgentConfig.getInstance().isReady() && AgentImpl.isTracked(activityName)) {
                sendFragmentMessage(20, activityName, fragmentName, false, identityHashCode);
            }
        } catch (Exception e) {
            logger.error("BRSDK-ACI", e);
        }
    }

    /**
     * When isUserVisible is true, nothing is sent.
     */
    public final synchronized void onFragmentStart(boolean isUserVisible, String activityName, String fragmentName, boolean isHidden, int identityHashCode) {
        if (isUserVisible) {
            return;
        }
        if (AgentConfig.getInstance().isReady() && AgentImpl.isTracked(activityName)) {
            sendFragmentMessage(22, activityName, fragmentName, isHidden, identityHashCode);
        }
    }

    /**
     * Returns without sending when isUserVisible is true; otherwise it posts code 23, with
     * isHidden carried in the "isStart" key.
     */
    public final synchronized void onFragmentStop(boolean isUserVisible, String activityName, String fragmentName, boolean isHidden, int identityHashCode) {
        if (isUserVisible) {
            return;
        }
        if (AgentConfig.getInstance().isReady() && AgentImpl.isTracked(activityName)) {
            sendFragmentMessage(23, activityName, fragmentName, isHidden, identityHashCode);
        }
    }

    /**
     * Posts empty message 10 only when the agent, its settings, context and scheduler are all
     * non-null, the "safeGuard" preference under "CrashSafeGuard" is false, safe guard is enabled
     * in the config, and the handler's thread is alive; exceptions are swallowed.
     */
    public final void sendDelayedCheck() {
        try {
            if (agent != null) {
                if (agent.getSettings() != null) {
                    if (agent.getContext() != null) {
                        if (agent.getScheduler() != null) {
                            if (!ConfigHelper.getBooleanPref(agent.getContext(), "CrashSafeGuard", "safeGuard") && AgentConfig.getInstance().isSafeGuard()) {
                                if (handler != null && handler.getLooper().getThread().isAlive()) {
                                    handler.sendEmptyMessage(10);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * This only creates a record when create is true. Otherwise it returns the existing record or null,
     * so end-type events never create fragments.
     */
    private FragmentInfo getOrCreateFragmentInfo(String activityName, String fragmentName, int identityHashCode, boolean create) {
        // An existing record keeps its stored names; only a new record takes the names passed in.
        FragmentInfo fragmentInfo = fragmentInfos.get(identityHashCode);
        if (create && fragmentInfo == null) {
            fragmentInfo = new FragmentInfo(this);
            // An empty activity name leaves the new record's activityName at its constructor
            // value.
            if (!TextUtils.isEmpty(activityName)) {
                fragmentInfo.activityName = activityName;
            }
            fragmentInfo.fragmentName = fragmentName;
            fragmentInfo.hashCode = identityHashCode;
            fragmentInfos.put(identityHashCode, fragmentInfo);
        }
        return fragmentInfo;
    }

    /**
     * Always creates a record. With isStart false, it records the stop time and saves a user
     * track; with isStart true, it stamps createTimeMs.
     */
    void handleFragmentCreate(Message message, Bundle bundle) {
        FragmentInfo fragmentInfo = getOrCreateFragmentInfo(bundle.getString("activityName"), bundle.getString("fragmentName"), message.arg1, true);
        if (fragmentInfo != null) {
            if (!bundle.getBoolean("isStart")) {
                fragmentInfo.recordStopTime();
                fragmentInfo.saveUserTrack();
                return;
            }
            fragmentInfo.createTimeMs = normalizeDuration(SystemClock.uptimeMillis());
        }
    }

    void handleFragmentViewCreate(Message message, Bundle bundle) {
        FragmentInfo fragmentInfo = getOrCreateFragmentInfo(bundle.getString("activityName"), bundle.getString("fragmentName"), message.arg1, true);
        if (fragmentInfo != null) {
            fragmentInfo.resumeTimeMs = normalizeDuration(SystemClock.uptimeMillis());
        }
    }

    /**
     * Never creates a record, so an event for an unknown fragment is ignored.
     */
    void handleFragmentComplete(Message message, Bundle bundle) {
        FragmentInfo fragmentInfo = getOrCreateFragmentInfo(bundle.getString("activityName"), bundle.getString("fragmentName"), message.arg1, false);
        if (fragmentInfo != null) {
            fragmentInfo.recordPauseTime();
            fragmentInfo.finalizeResult();
        }
    }

    /**
     * Creates a record only for isStart; an unknown fragment with isStart false is ignored.
     */
    void handleFragmentVisibility(Message message, Bundle bundle) {
        boolean isStart = bundle.getBoolean("isStart");
        FragmentInfo fragmentInfo = getOrCreateFragmentInfo(bundle.getString("activityName"), bundle.getString("fragmentName"), message.arg1, isStart);
        if (fragmentInfo != null) {
            if (isStart) {
                fragmentInfo.initTimeMs = normalizeDuration(SystemClock.uptimeMillis());
                fragmentInfo.saveUserTrack();
                return;
            }
            fragmentInfo.readyTimeMs = normalizeDuration(SystemClock.uptimeMillis());
            fragmentInfo.finalizeResult();
        }
    }

    /**
     * As in handleFragmentVisibility, a record is created only when isStart is true.
     */
    void handleFragmentHiddenChange(Message message, Bundle bundle) {
        boolean isStart = bundle.getBoolean("isStart");
        FragmentInfo fragmentInfo = getOrCreateFragmentInfo(bundle.getString("activityName"), bundle.getString("fragmentName"), message.arg1, isStart);
        if (fragmentInfo != null) {
            if (isStart) {
                fragmentInfo.visibleTimeMs = normalizeDuration(SystemClock.uptimeMillis());
                fragmentInfo.finalizeResult();
                return;
            }
            fragmentInfo.attachTimeMs = normalizeDuration(SystemClock.uptimeMillis());
            fragmentInfo.saveUserTrack();
        }
    }

    // Merges all records under "udr"."d" into a single record and groups "ti" entries by "cuf".
    public static String mergeRecords(String json) {
        // Any failure outside the inner catches, such as a missing "udr", "d", "cmt", "mt" or
        // "si", makes the whole method return null. cmt, mt and si come from the last record, and
        // ci from the last record that has one.
        try {
            JSONObject root = new JSONObject(json);
            JSONObject udr = root.getJSONObject("udr");
            JSONArray records = udr.getJSONArray("d");
            int length = records.length();
            JSONArray mergedRecords = new JSONArray();
            JSONObject merged = new JSONObject();
            JSONArray wcArray = new JSONArray();
            JSONArray arArray = new JSONArray();
            JSONArray wrArray = new JSONArray();
            JSONArray wiArray = new JSONArray();
            JSONArray weArray = new JSONArray();
            JSONArray waArray = new JSONArray();
            JSONArray dciArray = new JSONArray();
            JSONArray iArray = new JSONArray();
            JSONArray dlArray = new JSONArray();
            JSONArray nrArray = new JSONArray();
            JSONArray sArray = new JSONArray();
            JSONArray aarArray = new JSONArray();
            JSONArray tiArray = new JSONArray();
            String si = "";
            long cmt = 0L;
            long mt = 0L;
            JSONObject ci = null;
            for (int i = 0; i < length; i++) {
                JSONObject record = records.getJSONObject(i);
                copyJsonArray(record, wcArray, "wc");
                copyJsonObject(record, arArray, "ar");
                // Later records skip their first row; two records of 3 rows each merge into 5
                // rows.
                copyJsonArrayRows(record, wrArray, "wr", i);
                copyJsonArrayRows(record, wiArray, "wi", i);
                copyJsonArrayRows(record, weArray, "we", i);
                copyJsonArrayRows(record, waArray, "wa", i);
                copyJsonArray(record, dciArray, "dci");
                copyJsonObject(record, iArray, "i");
                copyJsonArray(record, dlArray, "dl");
                try {
                    JSONArray nr = record.getJSONArray("nr");
                    // Same first-row rule as copyJsonArrayRows; in addition, rows of later records
                    // are kept only when their first string is non-empty.
                    for (int j = 0; j < nr.length(); j++) {
                        JSONArray row = nr.getJSONArray(j);
                        if (i == 0) {
                            nrArray.put(row);
                        } else if (j != 0 && row.getString(0) != null) {
                            if (row.getString(0) != "" && row.getString(0).length() > 0) {
                                nrArray.put(row);
                            }
                        }
                    }
                } catch (Exception e) {
                }
                copyJsonArray(record, sArray, "s");
                copyJsonArray(record, aarArray, "aar");
                cmt = record.getLong("cmt");
                mt = record.getLong("mt");
                si = record.getString("si");
                try {
                    ci = record.getJSONObject("ci");
                } catch (Exception e) {
                }
                try {
                    JSONArray ti = record.getJSONArray("ti");
                    for (int j = 0; j < ti.length(); j++) {
                        // An entry without "cuf" throws, which ends copying of that record's
                        // remaining "ti" entries but keeps the ones already copied.
                        if (ti.getJSONObject(j).getString("cuf") != null) {
                            tiArray.put(ti.getJSONObject(j));
                        }
                    }
                } catch (Exception e) {
                }
            }
            merged.put("cmt", cmt);
            merged.put("wc", wcArray);
            merged.put("ar", arArray);
            merged.put("wr", wrArray);
            merged.put("wi", wiArray);
            merged.put("we", weArray);
            merged.put("wa", waArray);
            merged.put("dci", dciArray);
            merged.put("i", iArray);
            merged.put("dl", dlArray);
            merged.put("nr", nrArray);
            merged.put("s", sArray);
            merged.put("si", si);
            merged.put("ci", ci);
            merged.put("aar", aarArray);
            merged.put("mt", mt);
            merged.put("ti", tiArray);
            JSONArray groupedTi = new JSONArray();
            JSONArray allTi = merged.getJSONArray("ti");
            List<String> cufs = new ArrayList<String>();
            // Collects the distinct "cuf" values in first-seen order; each one becomes one group
            // below.
            for (int i = 0; i < allTi.length(); i++) {
                if (!cufs.contains(allTi.getJSONObject(i).getString("cuf"))) {
                    cufs.add(allTi.getJSONObject(i).getString("cuf"));
                }
            }
            if (!cufs.isEmpty()) {
                for (int i = 0; i < cufs.size(); i++) {
                    JSONObject group = new JSONObject();
                    JSONArray groupEntries = new JSONArray();
                    group.put("cuf", cufs.get(i));
                    int bncCount = 0;
                    // Concatenates the "tc" entries of every "ti" entry that shares the group's
                    // cuf, in merge order; two entries with 2 and 3 items give one group of 5.
                    for (int j = 0; j < allTi.length(); j++) {
                        if (cufs.get(i).equals(allTi.getJSONObject(j).getString("cuf"))) {
                            JSONArray tc = allTi.getJSONObject(j).getJSONArray("tc");
                            for (int k = 0; k < tc.length(); k++) {
                                JSONArray entry = tc.getJSONArray(k);
                                // Only the first ["nsi","bnc"] entry of a group is kept
                                if ("[\"nsi\",\"bnc\"]".equals(entry.toString()) && ++bncCount != 1) {
                                    entry = null;
                                }
                                if (entry != null) {
                                    groupEntries.put(entry);
                                }
                            }
                        }
                    }
                    group.put("tc", groupEntries);
                    groupedTi.put(group);
                }
            }
            merged.remove("ti");
            merged.put("ti", groupedTi);
            // "d" becomes a one-element array that holds the merged record, and "udr" is put back
            // on the root.
            udr.remove("d");
            mergedRecords.put(merged);
            udr.put("d", mergedRecords);
            root.remove("udr");
            root.put("udr", udr);
            return root.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies object elements; a missing key or a non-object element stops the copy for that key,
     * and elements already copied stay.
     */
    private static void copyJsonArray(JSONObject source, JSONArray target, String key) {
        try {
            JSONArray array = source.getJSONArray(key);
            for (int i = 0; i < array.length(); i++) {
                target.put(array.getJSONObject(i));
            }
        } catch (Exception e) {
        }
    }

    // Copies a nested JSONObject field into an array.
    private static void copyJsonObject(JSONObject source, JSONArray target, String key) {
        // A missing or non-object value adds nothing.
        try {
            target.put(source.getJSONObject(key));
        } catch (Exception e) {
        }
    }

    /**
     * Every row of record 0 is copied; for later records, the first row is skipped.
     */
    private static void copyJsonArrayRows(JSONObject source, JSONArray target, String key, int recordIndex) {
        try {
            JSONArray array = source.getJSONArray(key);
            for (int i = 0; i < array.length(); i++) {
                JSONArray row = array.getJSONArray(i);
                if (recordIndex == 0) {
                    target.put(row);
                } else if (i != 0) {
                    target.put(row);
                }
            }
        } catch (Exception e) {
        }
    }

}
