/*
 * Persists user-defined crash reports in a private SharedPreferences file, one string per crash,
 * keyed by crash id. buildCrashRecord assembles a DefinedCrashLogBean from the agent's current
 * state. saveCrash serializes, gzips and Base64-encodes that bean and appends the save time, and
 * loadCrashRecords splits those strings back into CrashRecord objects for DataReporter to
 * decompress. crashIds is an in-memory list of ids already handed out by
 * DataReporter.getSavedCrashes; it keeps a crash from being returned twice and tells
 * clearSavedCrashes which keys to remove.
 */
package com.welvilio.cache;

import android.content.SharedPreferences;
import android.util.Base64;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.comm.data.DefinedCrashLogBean;
import com.welvilio.agent.android.util.AgentUtil;
import com.welvilio.agent.android.util.ContextProvider;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;
import com.welvilio.activity.ActivityMonitor;
import com.welvilio.activity.ActivityTracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class CrashStore extends StoreBase {

    private static String logTag = "BRSDK-" + "UCS";
    private Logger logger = null;
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor = null;
    /**
     * Filled only through addCrashId and read directly by DataReporter; it is not persisted, so it
     * starts empty in each process.
     */
    protected List<String> crashIds = null;

    // 供持有类创建单例
    CrashStore(byte unused) {
        this();
    }

    /**
     * Needs ContextProvider.getContext() to return a context, so the first getInstance call has to
     * come after that is set up; mode 0 is Context.MODE_PRIVATE.
     */
    private CrashStore() {
        logger = LogManager.getDelegate();
        prefs = ContextProvider.getContext().getSharedPreferences("WelvilioUserCrashStore", 0);
        prefsEditor = prefs.edit();
        crashIds = new ArrayList<String>();
    }

    static CrashStore getInstance() {
        return CrashStoreHolder.getInstance();
    }

    protected final void addCrashId(String key) {
        crashIds.add(key);
    }

    /**
     * Returns false for a null bean, which buildCrashRecord produces when the agent is not ready,
     * and on any serialization or write failure.
     */
    public final boolean saveCrash(DefinedCrashLogBean userCrash) {
        boolean success = false;
        synchronized (this) {
            if (userCrash != null) {
                try {
                    String encodedData = Base64.encodeToString(ConfigHelper.gzipCompress(AgentUtil.serialize(userCrash)), 0);
                    // The stored value is the encoded data, then AgentUtil.SEPARATOR, then the
                    // wall-clock save time in milliseconds; loadCrashRecords depends on this
                    // layout, and getSavedCrashes uses the time for expiry.
                    String crashTime = AgentUtil.SEPARATOR + System.currentTimeMillis();
                    prefsEditor.putString(userCrash.mCrashId.toString(), encodedData + crashTime);
                    // commit writes synchronously, so the crash is on disk before this returns.
                    prefsEditor.commit();

                    logger.info("save user crash key : " + userCrash.mCrashId.toString());
                    success = true;
                    logger.info("Save user crash success.");
                } catch (Exception e) {
                    success = false;
                    logger.error(logTag, e);
                }
            }
        }
        return success;
    }

    /**
     * Returns null when the app version, the agent or its device monitor is missing; saveCrash
     * treats that as nothing to save.
     */
    final DefinedCrashLogBean buildCrashRecord(String errorName, String startLine, String errorDump) {
        if (AgentImpl.getAppVersion() == null) return null;
        if (Agent.getImpl() == null || Agent.getImpl().getDeviceMonitor() == null) return null;
        DefinedCrashLogBean crash = new DefinedCrashLogBean();

        // Crash time is in microseconds, unlike the millisecond save time that saveCrash appends.
        crash.mCrashTime = System.currentTimeMillis() * 1000;
        crash.mCausedBy = startLine;
        crash.mErrorName = errorName;
        crash.mErrorDump = errorDump;
        // A fresh random UUID becomes the bean's id and, in saveCrash, its preferences key.
        crash.mCrashId = UUID.randomUUID().toString();
        crash.mDeviceStateInfo = Agent.getImpl().getDeviceMonitor().getDeviceState();

        if (AgentConfig.getInstance().isSystemLogcat()) {
            crash.mLogcatInfo = AgentUtil.readLogcat(
                    1000);
        }

        crash.mLastAppVersion = AgentImpl.getAppVersion();
        crash.mCrashTrail = ActivityTracer.buildActivityPath(
                AgentConfig.getUptimeMs());
        crash.mUserTrack = ActivityMonitor.getInstance().getUserTracks();

        logger.info("DefinedCrashLogBean " + crash);
        return crash;
    }

    /**
     * Reads every entry in the preference file and skips values that are not strings. An entry
     * that does not split into data and time, or fails to parse, is logged and left out of the
     * result, but it is not deleted from storage.
     */
    public final List<CrashRecord> loadCrashRecords() {
        List<CrashRecord> ret = new ArrayList<CrashRecord>();
        Map<String, ?> records = prefs.getAll();
        Set<String> keys = records.keySet();
        for (String key : keys) {
            Object val = records.get(key);
            if (val != null && val instanceof String) {
                try {
                    String encodedData = (String) val;
                    // String.split treats the separator as a regular expression; vals[0] is the
                    // Base64 payload and vals[1] the millisecond save time.
                    String[] vals = encodedData.split(AgentUtil.SEPARATOR);

                    long crashTime = Long.parseLong(vals[1]);
                    byte[] data = Base64.decode(vals[0], 0);
                    CrashRecord crashData = new CrashRecord(this, key, data, crashTime);
                    ret.add(crashData);
                } catch (Exception e) {
                    logger.error("Exception encountered while deserializing crash", e);
                }
            }
        }
        return ret;
    }

    /**
     * Deletes one key and commits at once; called for expiry by getSavedCrashes and for bulk
     * removal by clearSavedCrashes.
     */
    public final void removeCrash(String key) {
        synchronized (this) {
            prefsEditor.remove(key);
            prefsEditor.commit();
            logger.info("remove user crash key : " + key);
        }
    }
}
