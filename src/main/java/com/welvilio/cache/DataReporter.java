/*
 * Public entry point for custom monitoring data: static record methods check the agent
 * configuration and push into the package's singleton stores, and the drain methods turn what has
 * built up into beans for upload. Events, custom logs and page visits sit in in-memory concurrent
 * queues that draining empties. Custom info sits in the InfoQueueHolder queue, where only entries
 * flagged pendingUpload are removed on drain. User crashes are persisted through CrashStore and
 * returned once per process until they expire or are cleared. Draining page visits keeps the last
 * visit queued so that the next drain can report it as the previous page.
 */
package com.welvilio.cache;

import com.welvilio.agent.android.comm.data.ActionActivityBean;
import com.welvilio.agent.android.comm.data.ActionActivityResultBean;
import com.welvilio.agent.android.comm.data.DefinedContentBean;
import com.welvilio.agent.android.comm.data.DefinedCrashLogBean;
import com.welvilio.agent.android.comm.data.DefinedInfoBean;
import com.welvilio.agent.android.comm.data.DefinedLogBean;
import com.welvilio.agent.android.comm.data.NetStateInfoBean;
import com.welvilio.agent.android.comm.data.SessionBean;
import com.welvilio.agent.android.util.AgentUtil;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.core.AgentModule;
import com.welvilio.json.JSONException;
import com.welvilio.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * 
 * <p>说明：上报自定义数据</p>
 */
public final class DataReporter extends AgentModule {

    public DataReporter(AgentImpl agent) {
        super(agent);
    }

    /**
     * start场景，即Action事件的开始节点.
     *
     * @return a boolean.
     */
    public final boolean startAction() {
        // Only logs; no state is recorded, and the result is always true.
        log.info("Action started...");
        return true;
    }

    /**
     * 保存自定义crash异常数据.
     *
     * @param errorName a {@link java.lang.String} object.
     * @param errorDesc a {@link java.lang.String} object.
     * @param errorDump a {@link java.lang.String} object.
     */
    public static void saveCrash(String errorName, String errorDesc,
    		                     String errorDump) {
        // Nothing is saved when the SDK is not ready or session reporting is off, or when any of
        // the three strings is null.
        if (isSdkDisabled()) {
            return;
        }

        if (errorName == null || errorDesc == null || errorDump == null) {
            return;
        }

        // The description gets this prefix in both fields: for a description "timeout", the cause
        // becomes "Caused by: timeout", and the dump is that line, then CRLF, then errorDump.
        String startLine = "Caused by: ";

        CrashStore userCrashStore = CrashStore.getInstance();
        DefinedCrashLogBean userCrash = userCrashStore.buildCrashRecord(
        		                   errorName, startLine + errorDesc,
        		                   startLine + errorDesc + "\r\n" + errorDump);
        // buildCrashRecord may return null, in which case saveCrash returns false and nothing is
        // stored.
        userCrashStore.saveCrash(userCrash);
    }

    /**
     *  自定义log情况保存.
     *
     * @param memberId a {@link java.lang.String} object.
     * @param defineInfo a {@link java.lang.String} object.
     */
    public static void recordDefinedLog(String memberId, String defineInfo) {
        if (isSdkDisabled()) {
            return;
        }
        // offerLog silently drops a null memberId or defineInfo.
        DefinedLogQueueHolder.getInstance().offerLog(memberId, defineInfo);
    }

    /**
     *  功能是否可用，采集、缓存、上报
     */
    private static boolean isSdkDisabled() {
        // True when the agent is not ready or session reporting is disabled; each record method
        // that calls it then returns without storing anything.
        return !AgentConfig.getInstance().isReady() || !AgentConfig.getInstance().isReportSession();
    }

    /**
     * 自定义事件保存.
     *
     * @param eventId a {@link java.lang.String} object.
     * @param eventName a {@link java.lang.String} object.
     */
    public static void recordEventWithoutParams(String eventId, String eventName) {
        // Same as recordEvent with no parameters, so no key-value JSON is attached when the event
        // is drained.
        recordEvent(eventId, eventName, null);
    }

    /**
     *  自定义事件，匹配EVENTID和事件名称.
     *
     * @param eventId a {@link java.lang.String} object.
     * @param eventName a {@link java.lang.String} object.
     * @param params a {@link java.util.Map} object.
     */
    public static void recordEvent(String eventId, String eventName, Map<String, Object> params) {
        if (isSdkDisabled()) {
            return;
        }

        if (!AgentConfig.getInstance().isReportSession()) {
            return;
        }
        SessionQueue sessQueue = SessionQueueHolder.getInstance();
        // offerEvent rejects events with a null or empty id. The params map is kept by reference,
        // so changes made to it before the next drain show up in the uploaded JSON.
        sessQueue.offerEvent(eventId, eventName, params);
    }

    /**
     * 创建自定义活动page页面.
     *
     * @param activityId a {@link java.lang.String} object.
     * @param activityName a {@link java.lang.String} object.
     */
    public static void startActivity(String activityId, String activityName) {
        if (isSdkDisabled()) {
            return;
        }

        // Page tracking also needs the action-activity switch, on top of the general check.
        if (!AgentConfig.getInstance().isReportActionActivity()) {
            return;
        }

        ActivityQueue actQueue = ActivityQueueHolder.getInstance();
        // Starting a page while another is open replaces the open one rather than ending it.
        actQueue.beginActivity(activityId, activityName);
    }

    /**
     * 结束自定义活动page页面.
     *
     * @param activityId a {@link java.lang.String} object.
     * @param activityName a {@link java.lang.String} object.
     */
    public static void endActivity(String activityId, String activityName) {

        if (isSdkDisabled()) {
            return;
        }

        if (!AgentConfig.getInstance().isReportActionActivity()) {
            return;
        }

        ActivityQueue actQueue = ActivityQueueHolder.getInstance();
        // Only the name is matched: activityId is not used to end the visit, and a name that
        // differs from the open page is ignored.
        actQueue.endActivity(activityName);
    }

    /**
     * <p>recordDefinedInfo.</p>
     *
     * @param customerUniqueFlag a {@link java.lang.String} object.
     * @param businessContent a {@link java.lang.String} object.
     * @param pendingUpload a boolean.
     */
    public static void recordDefinedInfo(String customerUniqueFlag, String businessContent, boolean pendingUpload) {
        // Only readiness is checked here, so custom info is recorded even when session reporting
        // is off.
        if (!AgentConfig.getInstance().isReady()) return;
        final ConfigHelper qu = InfoQueueHolder.getInstance();
        qu.addEntry(customerUniqueFlag, businessContent, pendingUpload);
    }

    /**
     * <p>clearSavedCrashes.</p>
     */
    public static void clearSavedCrashes() {
        // Only ids that getSavedCrashes has already returned are listed here, so crashes that were
        // saved but not yet drained stay in storage.
        List<String> crashIds = CrashStore.getInstance().crashIds;

        for (String key : crashIds) {
            CrashStore.getInstance().removeCrash(key);
        }
        // Empties the list after every listed key is deleted, so getSavedCrashes starts again with
        // an empty duplicate filter.
        CrashStore.getInstance().crashIds.clear();
    }

    /**
     * <p>getSavedCrashes.</p>
     *
     * @return a {@link java.util.List} object.
     */
    public final List<DefinedCrashLogBean> getSavedCrashes() {
        List<CrashRecord> records = CrashStore.getInstance().loadCrashRecords();
        log.info("Get user saved crash records : " + records.size());
        int keepTime = ConfigHelper.getIntPref(agent.getContext(), "CrashKeepTime",
                                              "crashKeepTime");

        List<DefinedCrashLogBean> cleaned = new ArrayList<DefinedCrashLogBean>();
        // keepTime is in seconds; a value of zero or less selects the default of 3 * 24 * 3600 =
        // 259200 seconds.
        keepTime = keepTime <= 0 ? 3 * 24 * 3600 : keepTime;
        if (records != null && records.size() > 0) {
            CrashStore userCrashStore = CrashStore.getInstance();
            for (CrashRecord record : records) {
                // 用户自定义crash缓存数据默认3天
                // 毫秒
                long ms = System.currentTimeMillis() - record.savedTime;
                // 秒
                ms = ms / 1000;
                // Example: a crash saved 4 days ago is 345600 seconds old, which is at least
                // 259200, so it is deleted from storage and not returned.
                if (ms >= keepTime) {
                    userCrashStore.removeCrash(record.crashId);
                    continue;
                }
                try {
                    // Decompresses and deserializes the stored bytes. A record that fails is
                    // skipped but stays in storage, so it is tried again on later calls until it
                    // expires.
                    DefinedCrashLogBean selfDefined = (DefinedCrashLogBean) AgentUtil.deserialize(
                            ConfigHelper.gzipDecompress(record.data),
                            DefinedCrashLogBean.class);
                    // Ids already returned in this process are skipped, so each crash is reported
                    // at most once per process until clearSavedCrashes empties the list. The
                    // record itself stays stored until then, or until it expires.
                    if (!userCrashStore.crashIds.contains(selfDefined.mCrashId)) {
                        cleaned.add(selfDefined);
                        userCrashStore.addCrashId(selfDefined.mCrashId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
        return cleaned;
    }

    /**
     * 提供抽取方法，访问DefinedLogQueue对象.
     *
     * @return a {@link java.util.List} object.
     */
    public static List<DefinedLogBean> drainDefinedLogs() {
        List<DefinedLogBean> result = new ArrayList<DefinedLogBean>();
        DefinedLogQueue qu = DefinedLogQueueHolder.getInstance();
        Queue<DefinedLogEntry> logs = qu.getLogs();
        // Polls until the queue is empty, so each log is returned once; entries added during the
        // drain may land in this batch.
        while (!logs.isEmpty()) {
            DefinedLogEntry ent = logs.poll();
            DefinedLogBean log = new DefinedLogBean();
            log.mStartTimeUs = ent.startTimeUs;
            log.mDefineInfo = ent.defineInfo;
            log.mMemberId = ent.memberId;

            result.add(log);
        }
        return result;
    }

    /**
     * <p>drainSessions.</p>
     *
     * @return a {@link java.util.List} object.
     */
    public final List<SessionBean> drainSessions() {
        List<SessionBean> sessions = new ArrayList<SessionBean>();

        SessionQueue sessQu = SessionQueueHolder.getInstance();
        Queue<SessionEvent> events = sessQu.getEvents();

        // Each event is removed from the queue as it is converted.
        while (!events.isEmpty()) {
            SessionEvent evt = events.poll();

            SessionBean sess = new SessionBean();

            sess.mEventId = evt.eventId;
            sess.mEventName = evt.eventName;
            sess.mEventStartTimeUs = evt.startTimeUs;
            if (evt.params != null) {
                sess.mKeyValue = toJsonString(evt.params);
            }
            // The network state attached is the one current at drain time, not the one from when
            // the event was recorded.
            sess.mDeviceNetStateInfo = agent.getDeviceMonitor().getNetStateInfo();

            sessions.add(sess);

            // Each bean is logged only while the debug flag is on.
            if (AgentConfig.getInstance().debugEnabled.get()) {
                log.info(sess.toString());
            }
        }

        return sessions;
    }

    /**
     * Builds one JSON object from the map; a key whose put fails is logged and left out, and the
     * remaining keys are still added.
     */
    private String toJsonString(Map<String, Object> params) {
        JSONObject jObj = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();

            Object value = entry.getValue();
            // Values that are not strings or numbers are stored as their toString text; a null
            // value is stored as the text "null".
            if (!(value instanceof String) && !(value instanceof Number)) {
                value = String.valueOf(value);
            }

            try {
                jObj.put(key, value);
            } catch (JSONException e) {
                log.error("event param error", e);
            }
        }
        return jObj.toString();
    }

    /**
     *  提供抽取方法，抽取ActivityQueue对象.
     *
     * @param end
     *            页面是否结束。当App退出时需要调用
     * @return a {@link java.util.List} object.
     */
    public final List<ActionActivityResultBean> drainActivities(boolean end) {

        List<ActionActivityResultBean> acts = new ArrayList<ActionActivityResultBean>();

        ActivityQueue actQueue = ActivityQueueHolder.getInstance();
        Queue<ActivityEntry> activities = actQueue.getActivities();

        // When ending with nothing queued, the open visit is closed and enqueued first so that it
        // is included; if the queue already holds entries, the open visit stays open.
        if (activities.isEmpty() && end) {
            // 如果app退出，activities要更新状态
            actQueue.endCurrentActivity();
        }

        ActivityEntry entry = null;
        ActionActivityBean currAct, lastAct = null;

        // The size is read after that close, so the closed visit is counted; entries queued after
        // this point wait for the next drain.
        int len = activities.size();
        NetStateInfoBean netStateInfo = agent.getDeviceMonitor().getNetStateInfo();

        // Walks the queue with peek and a delayed poll: each step removes the previous entry and
        // peeks the next, so the last entry stays queued, marked reported. Example with A, B, C
        // queued: the results are A with no previous page, B after A and C after B, and C remains
        // queued. If D then arrives, the next drain skips C as already reported but passes it as
        // D's previous page.
        for (int i = 0; i < len; i++) {
            if (entry != null) {// 非第一个activity时移除上一个
                activities.poll();
            }

            entry = activities.peek();

            currAct = new ActionActivityBean();
            currAct.mActivityId = entry.activityId;
            currAct.mActivityName = entry.activityName;
            currAct.mStartTimeUs = entry.startTimeUs;
            currAct.mEndTimeUs = entry.endTimeUs;
            if (!entry.reported) {
                ActionActivityResultBean actResult = new ActionActivityResultBean();
                actResult.mActionActivity = currAct;
                actResult.mLastActionActivity = lastAct;
                actResult.mNetStateInfo = netStateInfo;
                // 当Action没有activity，或者是末尾activity、应用退出
                if (end && i == len - 1) {
                    actResult.mIsQuit = end;
                }

                // Marking the entry keeps the retained last entry from being reported again on the
                // next drain.
                entry.reported = true;
                acts.add(actResult);
            }
            // Set even for skipped entries, which is how the retained entry becomes the previous
            // page.
            lastAct = currAct;
        }

        return acts;
    }

    /**
     * <p>drainDefinedInfos.</p>
     *
     * @return a {@link java.util.List} object.
     */
    public static List<DefinedInfoBean> drainDefinedInfos() {

        List<DefinedInfoBean> rs = new ArrayList<>();
        ConfigHelper queue = InfoQueueHolder.getInstance();
        // Builds one bean per registered unique flag, in the order InfoEntry first registered
        // them; the names list itself is not pruned here.
        for (int i = 0; i < queue.names.size(); i++) {

            String uniName = queue.names.get(i);
            List<InfoEntry> entries = queue.findEntries(uniName);
            DefinedInfoBean bean = new DefinedInfoBean();
            List<DefinedContentBean> ens = new ArrayList<>();
            for (int j = 0; j < entries.size(); j++) {
                DefinedContentBean definedContentBean = new DefinedContentBean();
                InfoEntry entry = entries.get(j);
                definedContentBean.mNetStateInfo = entry.netStateInfo;
                definedContentBean.mBusniessContent = entry.businessContent;
                // The flag is copied from each entry, so the bean ends up with the last entry's
                // flag; with no entries it stays unset.
                bean.mCustomerUniqueFlag = entry.uniqueFlag;
                ens.add(definedContentBean);
                // Only entries flagged pendingUpload are passed to removeEntry; the others stay
                // and are reported again on later drains.
                if (entry.pendingUpload) {
                    queue.removeEntry(entry);
                }
            }
            bean.mDefinedContentBeans = ens;
            rs.add(bean);
        }
        return rs;
    }
}
