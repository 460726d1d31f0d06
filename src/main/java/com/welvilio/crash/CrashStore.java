/*
 * Persists crash reports in SharedPreferences and filters repeats by fingerprint. saveCrash and
 * saveNativeCrash build a fingerprint from hashes of a report's fields and skip recent repeats.
 * They then store the report gzipped and Base64-encoded. loadCrashRecords reads entries back,
 * deleting those past the keep time and turning the rest into CrashRecord objects with pending
 * logs. The log last taken by saveCrash stays available through getLastCrashLog until
 * clearLastCrashLog.
 */
package com.welvilio.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import com.welvilio.cache.ConfigHelper;
import com.welvilio.agent.android.comm.data.ANRLogBean;
import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.util.AgentUtil;
import com.welvilio.agent.android.util.ContextProvider;
import com.welvilio.agent.android.util.StringUtil;
import com.welvilio.core.AgentConfig;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stores crashes in "WelvilioCrashStore", keyed by crash id, with each value in the form
 * base64(gzip(serialized log)) + SEPARATOR + time. "WelvilioCrashedStore" maps each crash
 * fingerprint to its last save time for the five-minute repeat filter.
 */
public final class CrashStore
{
    /**
     * Used as the message when saveNativeCrash logs an exception.
     */
    private static String logTag = "BRSDK-CS";
    private static CrashStore instance;
    private Context context;
    private Logger logger;
    private String crashPrefsName;
    private String crashedPrefsName;
    /**
     * Log most recently taken by saveCrash; kept even when that save is skipped or fails.
     */
    private CrashLogBean lastCrashLog;
    /**
     * Read once at construction; loadCrashRecords removes entries at least this many seconds old.
     */
    private int crashKeepSeconds;

    private CrashStore()
    {
        crashPrefsName = "WelvilioCrashStore";
        crashedPrefsName = "WelvilioCrashedStore";
        logger = LogManager.getDelegate();
        context = ContextProvider.getContext();
        crashKeepSeconds = ConfigHelper.getIntPref(ContextProvider.getContext(), "CrashKeepTime", "crashKeepTime");
    }

    /**
     * Get singleton instance of CrashStore
     *
     * @return CrashStore singleton instance
     */
    public static CrashStore getInstance()
    {
        // Created on the first call; later calls reuse it, including the context captured then.
        if (instance == null)
            instance = new CrashStore();
        return instance;
    }

    public final CrashLogBean getLastCrashLog()
    {
        return lastCrashLog;
    }

    public final void clearLastCrashLog()
    {
        lastCrashLog = null;
    }

    /**
     * A string StringUtil.isEmpty reports as empty maps to 0. Because 0 also marks a left-out part
     * of the fingerprint, a non-empty string whose hashCode is 0 is left out too.
     */
    private static int hashOrZero(String str)
    {
        if (StringUtil.isEmpty(str))
            return 0;
        else
            return str.hashCode();
    }

    /**
     * Taking the record's pending log means a second call on the same record finds none and
     * returns false. The whole save runs under the instance lock, so two concurrent saveCrash
     * calls for one crash cannot both pass the repeat check. It returns true only once the report
     * is written.
     */
    final boolean saveCrash(final CrashRecord record)
    {
        boolean saved = false;
        synchronized (this)
        {
        	lastCrashLog = record.takePendingLog();
            if (lastCrashLog == null)
                return false;

            try
            {
            	String crashId = null;
            	CrashLogBean crashData = lastCrashLog;
                if (crashData != null) 
                {
                    StringBuilder crashFeatureBuffer = new StringBuilder();
                    int errorNameHashCode = hashOrZero(crashData.mCausedBy);
                    int errorHashCode = hashOrZero(crashData.mErrorName);
                    int errorDumpHashCode = hashOrZero(crashData.mErrorDump);
                    // Example: hashes 12, 0 and -7 give the fingerprint "12-7". If all three are
                    // zero, the ANR fields are tried instead.
                    if (errorNameHashCode + errorHashCode + errorDumpHashCode != 0) {
                        crashId = crashFeatureBuffer
                                .append(errorNameHashCode != 0? errorNameHashCode :"")
                                .append(errorHashCode != 0 ? errorHashCode : "")
                                .append(errorDumpHashCode != 0 ? errorDumpHashCode : "")
                                .toString();
                    } else {
                        ANRLogBean anrLogBean = crashData.mAnrLog;
                        // With no ANR log, or all six ANR hashes zero, crashId stays null and
                        // nothing is saved.
                        if( anrLogBean != null) {
                            errorNameHashCode = hashOrZero(anrLogBean.mCausedBy);
                            errorHashCode = hashOrZero(anrLogBean.mAnrThread);
                            errorDumpHashCode = hashOrZero(anrLogBean.mAnrTrace);
                            int anrMessageHashCode = hashOrZero(anrLogBean.mAnrMessage);
                            int anrTypeHashCode = hashOrZero(anrLogBean.mAnrType);
                            int anrPartHashCode = hashOrZero(anrLogBean.mAnrPart);
                            if (errorNameHashCode + errorHashCode + errorDumpHashCode + anrMessageHashCode + anrTypeHashCode + anrPartHashCode != 0) {
                                crashId = crashFeatureBuffer
                                        .append(errorNameHashCode!= 0 ? errorNameHashCode : "")
                                        .append(errorHashCode != 0 ? errorHashCode : "")
                                        .append(errorDumpHashCode != 0 ? errorDumpHashCode : "")
                                        .append(anrMessageHashCode !=0 ? anrMessageHashCode: "")
                                        .append(anrTypeHashCode != 0 ? anrTypeHashCode : "")
                                        .append(anrPartHashCode != 0 ? anrPartHashCode : "")
                                        .toString();
                            }
                        }
                    }
                }

                boolean needSave = crashId != null;
                if (crashId != null) {
                    SharedPreferences preferences = context.getSharedPreferences(crashedPrefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    long lastTime = preferences.getLong(crashId, 0);
                    // A fingerprint never seen reads as 0 and is always saved.
                    long now = SystemClock.uptimeMillis();
                    // skip if the same crash was saved within 5 minutes
                    if (lastTime != 0 && now >= lastTime && now - lastTime < 5L * 60L * 1000L) {
                        if (AgentConfig.getInstance().debugEnabled.get()) {
                            logger.warn("no need save the crash because it has the same crash in 5 minutes");
                        }
                        needSave = false;
                    } else {
                        // Committed before the report is encoded, so the fingerprint stays
                        // recorded even if encoding below throws.
                        editor.putLong(crashId, now);
                        editor.commit();
                    }
                }
                
                if (!needSave) {
                    if (AgentConfig.getInstance().debugEnabled.get())
                        logger.warn("no need save crash in crashstore!");
                    return false;
                } else {
                    SharedPreferences preferences = context.getSharedPreferences(crashPrefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    //Crash日志压缩转换
                    byte[] crashBytes = AgentUtil.serialize(crashData);
                    crashBytes = ConfigHelper.gzipCompress(crashBytes);
                    String b64String = Base64.encodeToString(crashBytes, Base64.DEFAULT);
                    StringBuffer valueBuffer = new StringBuffer()
                            .append(b64String)
                            .append(AgentUtil.SEPARATOR)
                            .append(record.crashTime);
                    
                    // Keyed by the record's crashId, which loadCrashRecords restores through
                    // setCrashId; the appended crashTime is what loadCrashRecords reads as the
                    // entry's timestamp.
                    editor.putString(record.getCrashId().toString(), valueBuffer.toString());
                    editor.commit();
                    saved = true;
                    if (AgentConfig.getInstance().debugEnabled.get()) {
                        logger.info("save crash key : " + record.getCrashId().toString());
                        logger.info("Save crash success.");
                    }
                }
                
            }
            catch (Exception e)
            {
                logger.error("save crash exception", e);
            }

            return saved;
        }
    }

    /**
     * Values under "ed" and "en" must be Strings and "av" must be non-null. Otherwise the
     * exception is caught and false returned. Unlike saveCrash, it is not synchronized and times
     * repeats by wall clock.
     */
    public final boolean saveNativeCrash(Map<String, Object> requestParams) {
        boolean saved = false;
        try {
            boolean needSave = true;
            SharedPreferences preferences = context.getSharedPreferences(crashedPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            StringBuffer crashFeatureBuffer = new StringBuffer();
            // No empty-part check here: hashes 4, -9 and 31 give "4-931".
            String crashId = crashFeatureBuffer
                             .append(((String)requestParams.get("ed")).hashCode())
                             .append(((String)requestParams.get("en")).hashCode())
                             .append(requestParams.get("av").hashCode())
                             .toString();

            long lastTime = preferences.getLong(crashId, 0);
            // An unseen fingerprint reads as 0, so the difference exceeds five minutes and the
            // crash is saved.
            if(System.currentTimeMillis() - lastTime > 5L * 60L * 1000L) {
                editor.putLong(crashId, System.currentTimeMillis());
                editor.commit();
                needSave = true;
            } else {
                if (AgentConfig.getInstance().debugEnabled.get()) {
                    logger.info("filter native crash");
                }
                needSave = false;
            }

            if(!needSave) {
                return false;
            } else {
                SharedPreferences crashPrefs = context.getSharedPreferences(crashPrefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor crashEditor = crashPrefs.edit();

                //Crash日志压缩转换
                byte[] crashData = AgentUtil.serialize(requestParams);
                crashData = ConfigHelper.gzipCompress(crashData);
                String b64String = Base64.encodeToString(crashData, Base64.DEFAULT);
                StringBuffer valueBuffer = new StringBuffer()
                        .append(b64String)
                        .append(AgentUtil.SEPARATOR)
                        .append(System.currentTimeMillis());

                // Stored under the map's "cg" value, with the current wall-clock time as the
                // timestamp.
                crashEditor.putString((String)requestParams.get("cg"), valueBuffer.toString());
                crashEditor.commit();
                saved = true;
                if (AgentConfig.getInstance().debugEnabled.get()) {
                    logger.info("save crash key : " + (String)requestParams.get("cg"));
                    logger.info("Save crash success.");
                }
            }
        } catch (Exception e) {
            logger.error(logTag, e);
        }

        return saved;
    }
    
    /**
     * The returned list is never null: an empty ArrayList comes back when nothing qualifies. Each
     * record gets its log pending and its crashTime and crashId restored from the entry.
     */
    public final List<CrashRecord> loadCrashRecords()
    {
        SharedPreferences sharedPref = context.getSharedPreferences(crashPrefsName, Context.MODE_PRIVATE);
        List<CrashRecord> records = new ArrayList<CrashRecord>();

        Map<String, ?> kv = sharedPref.getAll();
        Iterator<String> it = kv.keySet().iterator();

        while (it.hasNext())
        {
            String prefKey = it.next();
            Object value = kv.get(prefKey);
            // Non-string values are ignored and left in the store.
            if ((value != null) && (value instanceof String))
            {
                try
                {
                    // split treats SEPARATOR as a regular expression. A value with no second part
                    // throws and is logged, and the entry stays stored.
                    String[] valuePair = ((String) value).split(AgentUtil.SEPARATOR);
                    long crashTime = Long.parseLong(valuePair[1]);
                    byte[] crashArray = Base64.decode(valuePair[0], Base64.DEFAULT);
                    long lastTime = Long.parseLong(valuePair[1]);
                    // Age in whole seconds against the wall clock. With a keep time of 3600, an
                    // entry 1,000,000 ms old is 1000 s and kept, while one 4,000,000 ms old is
                    // 4000 s and removed.
                    boolean needRemove =  ((System.currentTimeMillis() - lastTime) / 1000) >= crashKeepSeconds;
                    if (needRemove)
                    {
                      // Takes the same lock as saveCrash, so a removal does not interleave with a
                      // save in progress.
                      synchronized (this)
                      {
                            SharedPreferences preferences = context.getSharedPreferences(crashPrefsName, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove(prefKey);
                            editor.commit();
                      }
                    }
                    else
                    {
                        CrashLogBean crashLog = (CrashLogBean) AgentUtil.deserialize(ConfigHelper.gzipDecompress(crashArray), CrashLogBean.class);
						// The new record's sessionStart is the current uptime; only its time, id
						// and log come from storage.
						CrashRecord crashRecord = new CrashRecord();
						crashRecord.setPendingLog(crashLog);
						crashRecord.crashTime = crashTime;
						crashRecord.setCrashId(prefKey);
						records.add(crashRecord);
                    }
                }
                catch (Exception e)
                {
                    logger.error("Exception encountered while deserializing crash", e);
                }
            }
        }
        return records;
    }

    /**
     * Only the report store is cleared; fingerprints remain, so the repeat filter still applies
     * afterwards.
     */
    public final void clearAllCrashes()
    {
        synchronized (this)
        {
            SharedPreferences.Editor editor = context.getSharedPreferences(crashPrefsName, Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
        }
    }
}
